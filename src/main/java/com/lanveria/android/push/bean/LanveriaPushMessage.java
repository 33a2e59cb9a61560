/*
 * Immutable value for one received push message, built by PushConnection from a PUSH line and
 * handed to NotificationHelper. It is Serializable so it can travel as an intent extra, which the
 * click service reads back and logs through toString.
 */
package com.lanveria.android.push.bean;

import java.io.Serializable;

/**
 * 推送消息: type 1 is a text message.
 */
public class LanveriaPushMessage implements Serializable {
    /**
     * Kept fixed so a message serialized into an intent extra reads back into this class.
     */
    private static final long serialVersionUID = 1L;

    private final long msgid;
    private final int type;
    private final String title;
    private final String content;

    public LanveriaPushMessage(long msgid, int type, String title, String content) {
        this.msgid = msgid;
        this.type = type;
        this.title = title;
        this.content = content;
    }

    public long getMsgid() {
        return msgid;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "LanveriaPushMessage{msgid=" + msgid + ", type=" + type + ", title='" + title
                + "', content='" + content + "'}";
    }
}
