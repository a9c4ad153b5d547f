/*
 * Read-only answer bean. Translator delivers it only when it parses and the answer's result is 0,
 * so translateId, srcText and destText come from a successful call.
 */
package com.fenberix.extension.translate.model;

/**
 * The answer to a voice translation: its id and the source and translated text.
 */
public class VoiceTranslateRes {

    private int result;
    private String msg;
    private String translateId;
    private String srcText;
    private String destText;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getTranslateId() {
        return translateId;
    }

    public String getSrcText() {
        return srcText;
    }

    public String getDestText() {
        return destText;
    }
}
