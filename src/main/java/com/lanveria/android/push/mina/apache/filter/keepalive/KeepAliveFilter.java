package com.lanveria.android.push.mina.apache.filter.keepalive;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

/**
 * Apache MINA's keep-alive filter under the name the push library uses: sends the heartbeat
 * request when the session has been idle for the request interval (seconds) and calls the timeout
 * handler when no answer came within the request timeout (seconds).
 */
public class KeepAliveFilter extends org.apache.mina.filter.keepalive.KeepAliveFilter {

    public KeepAliveFilter(KeepAliveMessageFactory messageFactory, IdleStatus interestedIdleStatus,
                           KeepAliveRequestTimeoutHandler policy, int keepAliveRequestInterval,
                           int keepAliveRequestTimeout) {
        super(messageFactory, interestedIdleStatus, policy, keepAliveRequestInterval, keepAliveRequestTimeout);
    }
}
