/*
 * Base for per-channel packet handlers: the constructor registers the handler with the connection
 * under its channel key, the connection routes packets on that channel to handlePacket, and send
 * stamps outgoing packets with the same channel.
 */
package com.syretec.gamesnchat;

import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;

public abstract class ServiceHandler {

    // 客户端连接
    public final GamesChatConnection client;

    // 这个处理者负责的频道
    private String key;

    public String getKey() {
        return key;
    }

    public ServiceHandler(final GamesChatConnection client, final String key) {
        this.client = client;
        this.key = key;
        client.registerHandler(this); // 把自己注册到客户端的处理逻辑
    }

    // 处理发到自己频道的包
    public abstract void handlePacket(final Packet packet, final SocketSessionBase connx);

    public void send(Packet packet) {
        packet.channel = key;
        client.send(packet);
    }

    // banner 变化时调用
    public void onBannerChanged() {
    }

}
