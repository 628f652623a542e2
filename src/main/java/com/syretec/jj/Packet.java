/*
 * Represents a protocol message as a PropTree header plus a list of byte arrays. A sender sets
 * fields and named values, then calls syncHeaders to copy the command, channel, sender and total
 * binary length into the tree. A receiver calls readPacket, which parses header bytes up to a
 * blank line and then reads length-prefixed chunks, and then calls loadHeaders to fill the fields
 * back from the tree. Named values live under the "c." prefix, while cmd, chn, from, result and
 * bin.length sit at the top level.
 */
package com.syretec.jj;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
A protocol message with a property tree header and optional
binary parts.
<p>
Property accessors prefix names with "c.". Remember this when
using the properties with custom markup or outside of the subtree.
*/

public class Packet
{
  static String CHILD_TAG="c";
  static String KEY_PREFIX="c.";

  public String command;
  public String channel;
  public String sender;
  public PropTree props=new PropTree();
  /**
   * Payload chunks in order; addBinary records each chunk's 1-based position under "<name>.bin".
   */
  public Vector binaries;

  /**
   * Each host is picked by getHost from two encoded values when the class is initialized.
   */
  public static final String HOST_MAIN=getHost("JBIFfifrykYb3hvYMmG8dF6bLSBizg","ElVPUgfNBsgUBrYD0CMlqHgVJ0");
  public static final String HOST_BACKUP=getHost("WdaIT17RPMPUJGXrHj1w22OyoQHzkVgn","oc46wpaKhDubRzMDfOFGX3CPbOoHD");
  public static final String HOST_TEST=getHost("lEeerbGwKvPgqsJcM71jSAy9e","4vP2qV158Gec2wTQrYBBCCCp6kj1");
  public static final String HOST_LOCAL=getHost("ROtHIFp4Q6jtsBWbwh1t5T0","ROtHIFp4Q6jtsBWbwh1t5T0");

  public Packet(String cmd)
  {
    this.command=cmd;
    if(command!=null) props.setString("cmd",command);
  }

  public Packet(String cmd,String channel)
  {
    this(cmd);
    this.channel=channel;
  }

  public Packet(String cmd,String varName,String varValue)
  {
    this(cmd);
    setString(varName,varValue);
  }

  public Packet(String cmd,String varName,int varValue)
  {
    this(cmd);
    setInteger(varName,varValue);
  }

  public synchronized void syncHeaders(String deChn)
  {
    if(command!=null) props.setString("cmd",command);
    // The channel is written only when it differs from deChn; otherwise a stored "chn" equal to
    // deChn is removed, so the default channel stays implicit.
    if(channel!=null && !channel.equals(deChn)) props.setString("chn",channel); else
    { String chn=props.getString("chn"); if(chn!=null && chn.equals(deChn)) props.removeFirstNode("chn"); }
    if(sender!=null) props.setString("from",sender);
    if(binaries!=null)
    {
      int len=0;
      for(int i=0;i<binaries.size();i++)
      {
        // Each entry counts a 4-byte length prefix plus its bytes, so chunks of 10 bytes and null
        // add up to 4+10+4 = 18, the total readPacket expects.
        len+=4;
        byte[] b=(byte[])binaries.elementAt(i);
        if(b!=null) len+=b.length;
      }
      if(len>0) props.setInteger("bin.length",len);
    }
  }

  public void loadHeaders(String deChn,String deFrom)
  {
    command=props.getString("cmd");
    channel=props.getString("chn");
    // A missing "chn" or "from" falls back to the given defaults, matching syncHeaders leaving out
    // the default channel.
    if(channel==null) channel=deChn;
    sender=props.getString("from");
    if(sender==null) sender=deFrom;
  }

  public Packet()
  {
  }

  public String getString(String name,String defaultValue)
  {
    return props.getString(KEY_PREFIX+name,defaultValue);
  }

  public void setString(String name,String value)
  {
    props.setString(KEY_PREFIX+name,value);
  }

  public int getInteger(String name,int defaultValue)
  {
    return props.getInteger(KEY_PREFIX+name,defaultValue);
  }

  public void setInteger(String name,int value)
  {
    props.setInteger(KEY_PREFIX+name,value);
  }

  public boolean getBoolean(String name,boolean defaultValue)
  {
    return props.getBoolean(KEY_PREFIX+name,defaultValue);
  }

  public void setIntegers(String name,int[] value)
  {
    props.setIntegers(KEY_PREFIX+name,value);
  }

  public void addBinary(String name,byte[] b)
  {
    if(b==null) return;
    if(binaries==null) binaries=new Vector();
    binaries.addElement(b);
    // Stores a 1-based position, so the first binary gets 1 and 0 can mean absent in getBinary.
    setInteger(name+".bin",binaries.size());
  }

  public byte[] getBinary(String name)
  {
    int n=getInteger(name+".bin",0);
    // A stored 0, no list, or a position past the end all give null.
    if(n==0 || binaries==null || n>binaries.size()) return null;
    return (byte[])binaries.elementAt(n-1);
  }

  public int getResult()
  {
    // Read without the "c." prefix; a packet with no result reads as CODE_5200.
    return props.getInteger("result",ResultCode.CODE_5200);
  }

  public void setResult(int value)
  {
    props.setInteger("result",value);
  }

  public static PropTree newRootNode()
  {
    return new PropTree(CHILD_TAG,null);
  }

  public PropTree getOrCreateNode()
  {
    PropTree p=props.getChild(CHILD_TAG);
    if(p==null) props.addChild(p=newRootNode());
    return p;
  }

  public void addSubtree(PropTree tree)
  {
    props.addChild(tree);
  }

  public void addNode(PropTree node)
  {
    getOrCreateNode().addChild(node);
  }

  public PropTree findLastNode(String tagName)
  {
    return props.getLastNode(KEY_PREFIX+tagName);
  }

  public static Packet readPacket(InputStream in,ByteArrayOutputStream wrap)
  {
    // Bytes already in a caller's buffer come before the new ones and are parsed as header too.
    if(wrap==null) wrap=new ByteArrayOutputStream();

    int cnt=0;

    // read headers up to the first empty line
    while(cnt<4)
    {
      int c=0;
      // A read error or the end of the stream before the blank line gives null.
      try { c=in.read(); } catch(IOException e) { return null; }
      if(c==-1) return null;

      // cnt tracks a line-break run: CR moves to 1 (or to 3 after a line feed), and LF moves from
      // 0 or 1 to 2 and from 2 or 3 to 4. So "\n\n", "\r\n\r\n" and "\n\r\n" all end the header,
      // and any other byte resets cnt to 0.
      switch(c)
      {
        case 13:
          if(cnt==2) cnt=3; else cnt=1;
          break;
        case 10:
          if(cnt==0 || cnt==1) cnt=2; else if(cnt==2 || cnt==3) cnt=4;
          break;
        default:
          cnt=0;
      }
      
      // Terminator bytes are kept too, so the buffer holds the raw header as received.
      wrap.write(c);
    }
    
    ByteArrayInputStream headers=new ByteArrayInputStream(wrap.toByteArray());
    Packet rv=new Packet();
    new PropTreeDocReader().load(headers,rv.props);

    // The total of 4 plus chunk length over all chunks, as syncHeaders computes it.
    int len=rv.props.getInteger("bin.length",0);
    if(len>0)
    {
      rv.binaries=new Vector();

      try
      {
        while(true)
        {
          // A remainder of 1 to 3 bytes cannot hold a length prefix, so those bytes are read and
          // the packet is rejected; exactly 0 ends the loop.
          if(len<4)
          {
            if(len>0)
            {
              byte[] b=new byte[len];
              in.read(b);
              return null;
            }
            break;
          }

          len-=4;
          int c1=in.read();
          int c2=in.read();
          int c3=in.read();
          int c4=in.read();
          if(c1==-1 || c2==-1 || c3==-1 || c4==-1) return null;
          // Big-endian 32-bit length: bytes 0,0,1,0 give 256.
          int chunkLen=((c1&0xff)<<24) | ((c2&0xff)<<16) | ((c3&0xff)<<8) | (c4&0xff);

          // With 10 bytes left after the prefix, a length of 12 rejects the packet, as does a
          // negative length from a set top bit.
          if(chunkLen>len || chunkLen<0) return null;
          len-=chunkLen;

          ByteArrayOutputStream chunk=new ByteArrayOutputStream();
          // The buffer is capped at 8192 bytes, and the loop repeats because a read may return
          // fewer bytes than asked.
          byte[] buf=new byte[Math.min(chunkLen,8192)];
          while(chunkLen>0)
          {
            int r=in.read(buf,0,Math.min(chunkLen,buf.length));
            if(r==-1) return null;
            chunk.write(buf,0,r); chunkLen-=r;
          }
          byte[] b=chunk.toByteArray();

          int n=0;
          while(n>0) n=in.read(b);

          // Chunks are kept in stream order, matching the positions addBinary stores.
          rv.binaries.addElement(b);
        }
      }
      catch(IOException e)
      {
        System.out.println(e.getMessage());
        return null;
      }
    }

    return rv;
  }

   private static final String getHost(String productionConfig,String testConfig)
   {
     boolean bProduction=true;
     // Class.forName returns the class or throws, so loading it selects the test value and its
     // absence keeps the production one; the chosen value is decoded with the class name as key.
     try { bProduction=(null==Class.forName("com.syretec.jj.JJX")); } catch(ClassNotFoundException x) { }
     return StringCodec.decodeWithKey(bProduction ? productionConfig : testConfig,"com.syretec.jj.JJX");
   }
}
