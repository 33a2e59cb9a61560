/*
 * Holds one MINA text-line connection to the push server. The constructor builds the keep-alive
 * filter, whose response and timeout hooks report each heartbeat outcome to the AdaptiveHeartbeat.
 * connect must follow construction: it starts that heartbeat, puts the codec ahead of the filter
 * and blocks until a session exists. Incoming PUSH lines become notifications, and close ends the
 * session and frees the connector.
 */
package com.lanveria.android.push.mina;

import android.content.Context;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.utils.Constants;
import com.lanveria.android.push.utils.LogUtil;
import com.lanveria.android.push.utils.NotificationHelper;
import com.lanveria.android.push.utils.TextUtils;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 推送长连接: connects to the push server with MINA, keeps the connection alive with the adaptive
 * heartbeat and posts each push message it receives as a notification.
 * <p>
 * Wire format, UTF-8 text lines: heartbeat request {@code PING}, answer {@code PONG}; a push
 * message {@code PUSH<TAB>msgid<TAB>type<TAB>title<TAB>content}.
 */
public class PushConnection {
    static final String HEARTBEAT_REQUEST = "PING";
    static final String HEARTBEAT_RESPONSE = "PONG";
    static final String PUSH = "PUSH";

    private final Context context;
    private final String packageName;
    /**
     * Shared by the timeout handler, the filter's messageReceived override and the session
     * handler, which sets its state on close.
     */
    final AdaptiveHeartbeat heartbeat = new AdaptiveHeartbeat();
    final KeepAliveFilter filter;
    private NioSocketConnector connector;
    IoSession session;

    public PushConnection(Context context) {
        // Stores the application context, so an activity or service passed in is not retained; the
        // same context is published through Constants.mContext as a weak reference.
        this.context = context.getApplicationContext();
        Constants.mContext = new WeakReference<Context>(this.context);
        packageName = TextUtils.getPackageName(this.context);

        // Matches heartbeats by string equality on the decoded line, so the codec has to run
        // before this filter. A PING from either side is answered with PONG.
        KeepAliveMessageFactory messages = new KeepAliveMessageFactory() {
            @Override
            public boolean isRequest(IoSession session, Object message) {
                return HEARTBEAT_REQUEST.equals(message);
            }

            @Override
            public boolean isResponse(IoSession session, Object message) {
                return HEARTBEAT_RESPONSE.equals(message);
            }

            @Override
            public Object getRequest(IoSession session) {
                return HEARTBEAT_REQUEST;
            }

            @Override
            public Object getResponse(IoSession session, Object request) {
                return HEARTBEAT_RESPONSE;
            }
        };
        // 心跳超时: the strategy lowers the interval, and the session waits the new one.
        KeepAliveRequestTimeoutHandler onTimeout = new KeepAliveRequestTimeoutHandler() {
            @Override
            public void keepAliveRequestTimedOut(KeepAliveFilter f, IoSession session) {
                heartbeat.onHeartbeat(false, f, packageName);
                session.getConfig().setIdleTime(f.getInterestedIdleStatus(), f.getRequestInterval());
            }
        };
        // Sends PING after Constants.heart seconds with no incoming data and waits
        // heartbeat.timeout/1000 seconds for PONG. MINA takes both values in seconds, so the
        // timeout is read as milliseconds: 10000 becomes 10.
        filter = new KeepAliveFilter(messages, IdleStatus.READER_IDLE, onTimeout,
                Constants.heart, heartbeat.timeout / 1000) {
            @Override
            public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
                // 心跳应答: adjust first, so the filter's reset takes the new interval.
                if (getMessageFactory().isResponse(session, message)) {
                    heartbeat.onHeartbeat(true, this, packageName);
                }
                super.messageReceived(nextFilter, session, message);
            }
        };
    }

    /** Starts the heartbeat and connects to the push server; returns once connected. */
    public void connect(String host, int port) {
        heartbeat.start(context, filter);
        connector = new NioSocketConnector();
        // Added first so that the heartbeat filter and the handler see whole UTF-8 lines as
        // Strings.
        connector.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        connector.getFilterChain().addLast("heartbeat", filter);
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                // Limit 5 keeps any further tabs inside the content: "PUSH\t7\t1\tHi\ta\tb" gives
                // msgid 7, type 1, title "Hi" and content "a\tb". A line with fewer fields or
                // another first word is only logged, and a non-numeric msgid or type throws from
                // parseLong or parseInt.
                String[] parts = ((String) message).split("\t", 5);
                if (parts.length == 5 && PUSH.equals(parts[0])) {
                    NotificationHelper.showNotification(context, new LanveriaPushMessage(
                            Long.parseLong(parts[1]), Integer.parseInt(parts[2]), parts[3], parts[4]));
                } else {
                    LogUtil.error("PushConnection unknown message: " + message);
                }
            }

            @Override
            public void sessionClosed(IoSession session) {
                // Marks the heartbeat's state when the session closes.
                heartbeat.state = 4;
                LogUtil.info("PushConnection closed");
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                LogUtil.error("PushConnection " + cause);
            }
        });
        ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
        // Blocks the caller until the attempt ends; on a failed attempt getSession throws instead
        // of returning, so the log line only follows a real connect.
        session = future.awaitUninterruptibly().getSession();
        LogUtil.info("PushConnection connected to " + host + ":" + port);
    }

    public void close() {
        if (session != null) {
            // Waits for the close to finish before dispose tears down the connector. Each step is
            // skipped when connect never got that far.
            session.closeNow().awaitUninterruptibly();
        }
        if (connector != null) {
            connector.dispose();
        }
    }
}
