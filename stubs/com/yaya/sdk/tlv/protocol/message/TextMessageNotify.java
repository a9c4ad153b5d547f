/*
 * Stand-in for the voice SDK's room message notification: text, rich text (voice field), room
 * (troops) id, sender id, send time and expand, as the room delivers them.
 */
package com.yaya.sdk.tlv.protocol.message;

public class TextMessageNotify {
    private final String text;
    private final String richText;
    private final Long troopsId;
    private final Long fenberixId;
    private final Long time;
    private final String expand;

    public TextMessageNotify(String text, String richText, Long troopsId, Long fenberixId, Long time, String expand) {
        this.text = text;
        this.richText = richText;
        this.troopsId = troopsId;
        this.fenberixId = fenberixId;
        this.time = time;
        this.expand = expand;
    }

    public String getText() {
        return text;
    }

    public String getRichText() {
        return richText;
    }

    public Long getTroopsId() {
        return troopsId;
    }

    public Long getFenberixId() {
        return fenberixId;
    }

    public Long getTime() {
        return time;
    }

    public String getExpand() {
        return expand;
    }
}
