/* Stand-in for the game's push server (not rebuilt here): a MINA acceptor on this machine that
 * answers each heartbeat request with its answer and sends push messages to the connected clients,
 * in the text line format PushConnection reads ("PING"/"PONG", "PUSH\tmsgid\ttype\ttitle\tcontent"). */
package com.lanveria.android.push.server;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PushServer {
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    /** Listens on 127.0.0.1 at the port (0: any free one); returns the port. */
    public int start(int port) throws IOException {
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                if ("PING".equals(message)) {
                    session.write("PONG");
                }
            }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        return acceptor.getLocalAddress().getPort();
    }

    /** Sends one push message to every connected client; returns how many it went to. */
    public int push(long msgid, int type, String title, String content) {
        String line = "PUSH\t" + msgid + "\t" + type + "\t" + title + "\t" + content;
        int sent = 0;
        for (IoSession session : acceptor.getManagedSessions().values()) {
            session.write(line);
            sent++;
        }
        return sent;
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose(true);
    }
}
