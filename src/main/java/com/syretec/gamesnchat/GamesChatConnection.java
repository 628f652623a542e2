/*
 * Holds one socket session to the chat server. login() runs authenticate on its own thread, which
 * does the serviceReq, optional authBegin and authorize exchanges; runLogin then starts or stops
 * the session and reports the result to the ChatHost through ThreadUtils.invokeLater. Packets on
 * the banner channel update a shared banner list in place. Every other packet first lets
 * rotateBanners advance the current banner, then goes through invokeLater to the ServiceHandler
 * registered for its channel. The handler map, banner array and index are read and written only
 * under this object's lock.
 */
package com.syretec.gamesnchat;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.ThreadUtils;
import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;
import com.syretec.jj.base.SocketSessionBase;

import java.io.IOException;
import java.net.Socket;

/**
* GNC服务器连接对象, 与GNC服务器建立连接后, 在此对象上, 可以同不同的协议频道打交道了
*
* @see com.syretec.gamesnchat.ChatHost
*/
public class GamesChatConnection extends SocketSessionBase {

    // 回调接口
    private final ChatHost listener;

    // 服务器地址, 端口号, 密钥, 本地的语言信息
    private final String host;
    private final int port;
    private final String secret;
    private final String language;

    // 在服务器上的id
    public String userId;

    /**
     * Maps a channel name to its ServiceHandler. dispatchPacket looks handlers up here, and the
     * banner code walks the map by index to notify each one.
     */
    private SortMap handlers;

    // 在登录线程中执行登录, 然后开始或结束会话, 并通知登录结果
    protected void runLogin(String code, String password, String userName, String sitename, String jjsession) {
        // start2 and stop come from the session base. The host hears the result only after one of
        // them has run.
        final int result = authenticate(code, password, userName, sitename, jjsession);

        if(result == 0) {
            start2();

        } else {
            stop();
        }

        // 登录结果异步通知一下
        ThreadUtils.invokeLater(new Runnable() {
            @Override
            public void run() {
                listener.onLoginResult(result);
            }
        });
    }

    // 连接服务器并登录, 返回 0 表示成功, 否则是错误码
    protected int authenticate(String code, String password, String userName, String sitename, String jjsession) {
        // Cleared first so that a failed attempt leaves no id from an earlier login.
        userId = null;
        try {
            attachSocket(new Socket(host, port)); // 建立连接

        } catch(IOException e) {
            return 5100; // 连接失败
        }

        Packet request = new Packet("serviceReq");
        request.setInteger("javugame", 2);

        writeMessage(request);
        Packet response = readMessage(null); // 读取响应
        if(response == null) { // 服务器断开连接了
            return 5150;
        }

        int result = response.getResult(); // 如果服务器返回了错误的结果, 那也得退出
        if(result != 0) {
            return result;
        }

        // Defaults for the password transform; a "d" code or a later keyCA reply replaces them.
        String enc = "a";
        String sale = null;

        // 以 "d" 开头的 code 里带有密码, 参数和 名字@站点
        if(StringCodec.isFirstCharIn(code, "d")) {
            // Values taken from the code override the password, userName and sitename arguments. A
            // name without '@' leaves both name arguments as passed.
            password = StringCodec.extractDecodedSegment(code);
            enc = StringCodec.secondChar(code);
            sale = StringCodec.extractTrailingPath(code);
            String name = StringCodec.extractPathSegment(code);
            if(name != null) {
                int p = name.indexOf('@');
                if(p != -1) {
                    userName = name.substring(0, p);
                    sitename = name.substring(p + 1);
                }
            }
        }

        // 有密码或会话, 并且有名字和站点时, 先向服务器要 keyC22
        String keyC22 = null;
        if((password != null || jjsession != null) && userName != null && sitename != null) {
            request = new Packet("authBegin");
            writeMessage(request);

            response = readMessage(null);
            if(response == null) {
                return 5150;
            }

            // A reply without keyC22 aborts the login with 5000.
            keyC22 = response.getString("keyC22", null);
            if(keyC22 == null) {
                return 5000;
            }
        }

        // Without keyC22, the raw code is sent as the token and passKey stays the session passed
        // in.
        String passKey = jjsession;
        String fullName = null;
        String passToken = code;
        int ret;

        // 服务器返回 5006 并给出 keyCA 时, 用新的参数再授权一次
        while(true) {
            // When keyC22 is set, the token is built from the full name, passKey and secret;
            // otherwise passToken is sent unchanged.
            if(keyC22 != null) {
                // 名字@站点
                fullName = new StringBuffer().append(userName).append("@").append(sitename).toString();

                // 没有会话时, 由密码算出 passKey
                if(jjsession == null) {
                    String pass = StringCodec.applyTransformSpec(enc, sale, password);
                    // 5007 is returned when the transform yields no result for the password.
                    if(pass == null) {
                        return 5007;
                    }
                    passKey = StringCodec.md5OfConcat(pass, sitename);
                }

                passToken = StringCodec.buildCToken(enc, keyC22, StringCodec.md5OfPair(passKey, secret), fullName);
            }

            Packet request1 = new Packet("authorize");
            request1.setString("jjsid", passToken);
            writeMessage(request1);

            response = readMessage(null);
            if(response == null) {
                return 5150;
            }
            ret = response.getResult();

            // The loop repeats only for a 5006 reply, when keyC22 and a password are present and
            // the reply carries keyCA. The new enc and sale then change the password transform for
            // the next authorize. Any other reply leaves the loop with its code in ret.
            if(!(ret == 5006 && keyC22 != null && password != null)) {
                break;
            }
            String keyCA = response.getString("keyCA", null);
            if(keyCA == null) {
                break;
            }
            enc = StringCodec.firstChar(keyCA);
            sale = StringCodec.decodeFromPrefixed(keyC22, keyCA);
        }

        if(ret != 0) {
            return ret;
        }

        userId = response.getString("userId", null); // 在服务器上的用户Id
        if(userId == null) {
            return 5200;
        }

        // 服务器没有直接给出会话时, 由 keyCB 和 keyCF 算出来
        jjsession = response.getString("jjsid", null);
        // passKey is null when no session was passed and no keyC22 exchange took place; jjsession
        // then stays null.
        if(jjsession == null) {
            String keyCB = response.getString("keyCB", null);
            String keyCF = response.getString("keyCF", null);
            if(keyCB != null && keyCF != null && passKey != null) {
                jjsession = StringCodec.buildJoinedToken(passKey, keyCB, keyCF, userId, secret);
            }
        }

        // A password login gives the host a token built from the password and name as the first
        // id, next to the session.
        if(keyC22 != null && password != null) {
            String jjusr = StringCodec.buildDToken(enc, sale, password, fullName);
            listener.setSessionIds(jjusr, jjsession); // 设置了用户session数据
        }

        // A session starting with "g" is reported as both ids, and one starting with "j" is paired
        // with the original code. These calls can follow the one above, so setSessionIds may run
        // more than once.
        if(StringCodec.isFirstCharIn(jjsession, "g")) {
            listener.setSessionIds(jjsession, jjsession);
        }
        if(StringCodec.isFirstCharIn(jjsession, "j")) {
            listener.setSessionIds(code, jjsession);
        }

        // 发送用户的语言信息
        Packet request2 = new Packet("userInfo");
        request2.setString("lang", language);
        writeMessage(request2);

        // userInfo is sent without waiting for a reply; 0 tells runLogin to start the session.
        return 0;
    }

    // 断开连接后, 通知 listener
    protected void onStopped() {
        ThreadUtils.invokeLater(new Runnable() {
            public void run() {
                listener.onDisconnect();
            }
        });
    }

    // 处理服务器发来的消息
    protected void onMessage(final Packet packet) {
        // banner 频道的消息在这里处理
        if("banner".equals(packet.channel)) {
            handleBannerPacket(packet);
            return;
        }

        // 到了轮换时间就换下一个 banner
        rotateBanners();

        // 其它消息交给对应频道的处理者
        ThreadUtils.invokeLater(new Runnable() {
            // Non-banner packets reach their handlers through invokeLater, while banner packets
            // are handled directly in onMessage.
            public void run() {
                dispatchPacket(packet);
            }
        });
    }

    // 把消息派发给注册在该频道上的处理者
    protected void dispatchPacket(Packet packet) {
        // Only the lookup holds the lock; handlePacket runs outside it, so a slow handler doesn't
        // block registration or banner updates.
        ServiceHandler handler;
        synchronized(this) {
            handler = (ServiceHandler) handlers.get(packet.channel);
        }
        if(handler != null) {
            handler.handlePacket(packet, this);
        }
    }

    synchronized public void registerHandler(ServiceHandler handler) {
        this.handlers.set(handler.getKey(), handler); // 以频道名为 key
    }

    synchronized public void unregisterHandler(ServiceHandler handler) {
        this.handlers.remove(handler.getKey());
    }

    public GamesChatConnection(ChatHost listener, String host, int port, String secret, String language) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.secret = secret;
        this.language = language;
        this.handlers = new SortMap();
    }

    // 只在空闲状态下开始登录, 登录在新线程中进行
    public void login(String code, String password, String userName, String sitename, String jjsession) {
        synchronized(this) {
            // The check and the set share one lock, so two concurrent login calls can't both start
            // a login thread.
            if(state != 0) {
                return;
            }
            state = 1;
        }

        new Thread(new Runnable() {
            public void run() {
                runLogin(code, password, userName, sitename, jjsession);
            }
        }).start();
    }

    // banner 列表
    private ChatMessage[] banners = new ChatMessage[1];

    // banner 轮换的间隔是 30秒
    private static final int ROTATION_INTERVAL_MILLIS = 30000;

    // 上次轮换的时间和当前的 banner 位置
    private long lastRotationTime = 0;
    /**
     * Slot of the current banner. rotateBanners wraps it around the list, and it goes back to 0
     * when the list shrinks below it.
     */
    private int bannerIndex;

    // 取第 i 个 banner, i 为 -1 或越界时取当前的 banner
    synchronized public ChatMessage getBanner(int i) {
        // An empty list yields null. An empty slot sends a bannerReq for that index on the banner
        // channel and returns null for now; handleBannerPacket fills the slot when a bannerUpdate
        // for it arrives.
        if(banners.length == 0) {
            return null;
        }

        // For example, with 3 banners and bannerIndex 1, getBanner(-1) and getBanner(5) both
        // resolve to slot 1.
        if(i == -1 || i >= banners.length) {
            i = bannerIndex;
        }

        // 还没有内容时向服务器请求
        if(banners[i] == null) {
            Packet request = new Packet("bannerReq");
            request.channel = "banner";
            request.setInteger("index", i);
            send(request);
        }

        // 引用了别的 banner 时, 递归取被引用的那个
        if(banners[i] != null && banners[i].kind > 0) {
            // kind n refers to slot n-1, so kind 3 means slot 2. The recursive call applies the
            // same range check, so a reference past the end falls back to the current banner.
            return getBanner(banners[i].kind - 1);
        }
        return banners[i];
    }

    // 每隔一段时间换到下一个 banner, 并通知所有处理者
    private synchronized void rotateBanners() {
        // This runs on every non-banner packet but acts at most once per 30 seconds. Because
        // lastRotationTime starts at 0, the first such packet advances the index at once.
        long time = System.currentTimeMillis();
        if(lastRotationTime + ROTATION_INTERVAL_MILLIS > time) {
            return;
        }
        lastRotationTime = time;

        if(banners.length == 0) {
            return;
        }

        // With 3 banners the index goes 0, 1, 2, 0. Handlers are notified while this lock is held,
        // on the thread that delivered the packet.
        bannerIndex = (bannerIndex + 1) % banners.length;
        for(int i = 0; i < handlers.size(); i++) {
            ((ServiceHandler) handlers.value(i)).onBannerChanged();
        }
    }

    // 处理服务器发来的 banner 数据
    private synchronized void handleBannerPacket(Packet packet) {
        if(packet.command.equals("bannerUpdate")) {
            // count is the new list length and index the slot being set; a missing count reads as
            // 0, which empties the list.
            int count = packet.getInteger("count", 0);
            int idx = packet.getInteger("index", 0);
            if(count < 0) {
                return;
            }
            if(count != banners.length) {
                // The resize keeps existing entries up to the smaller length; for example, growing
                // from 2 to 4 keeps slots 0 and 1 and adds two empty ones.
                ChatMessage[] next = new ChatMessage[count];
                int n = count > banners.length ? banners.length : count;
                System.arraycopy(banners, 0, next, 0, n);
                banners = next;
                if(bannerIndex >= count) {
                    bannerIndex = 0;
                }
            }
            if(banners.length == 0) {
                return;
            }
            if(idx < 0 || idx >= banners.length) {
                return;
            }

            ChatMessage banner = new ChatMessage();

            // 非 0 时引用别的 banner
            banner.kind = packet.getInteger("ref", 0);
            if(banner.kind == 0) {
                // Text banners carry colours and image banners carry raw image bytes. The shadow
                // and hilight colours go into style and fontSize, which BannerPanel draws as
                // offset text passes.
                banner.text = packet.getString("text", null);
                if(banner.text == null) {
                    // 没有文本时, banner 是图片
                    banner.data = packet.getBinary("image");

                } else {
                    banner.color = packet.getInteger("color", 0);
                    banner.foreground = packet.getInteger("foreground", 0);
                    banner.style = packet.getInteger("shadow", 0);
                    banner.fontSize = packet.getInteger("hilight", 0);
                }
                // The link is stored in sender, where BannerPanel reads it; reference banners
                // carry no link.
                banner.sender = packet.getString("link", null);
            }
            banners[idx] = banner;

            // Every registered handler is told, whichever slot changed.
            for(int i = 0; i < handlers.size(); i++) {
                ((ServiceHandler) handlers.value(i)).onBannerChanged();
            }
        }
    }
}
