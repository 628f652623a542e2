/*
 * Integer result codes for a packet's "result" header; Packet.getResult returns CODE_5200 when the
 * header is absent.
 */
package com.syretec.jj;

/**
Result codes used by packets.
*/

public interface ResultCode
{
    /**
     * Zero, set apart from the numbered codes below.
     */
    public static final int CODE_NONE=0;
    public static final int CODE_5000=5000;
    public static final int CODE_5001=5001;
    public static final int CODE_5002=5002;
    public static final int CODE_5003=5003;
    public static final int CODE_5004=5004;
    public static final int CODE_5005=5005;
    public static final int CODE_5006=5006;
    public static final int CODE_5007=5007;
    public static final int CODE_5100=5100;
    public static final int CODE_5150=5150;
    public static final int CODE_5200=5200;
    public static final int CODE_5250=5250;
    public static final int CODE_5300=5300;
}
