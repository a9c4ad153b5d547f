/*
 * Read-only answer bean. Translator treats result 0 as success and otherwise reports result and
 * msg as an error.
 */
package com.fenberix.extension.translate.model;

import java.util.List;

/**
 * Which languages the translator knows, and whether the asked pair is among them.
 */
public class QuerySupportLanguageRes {

    private int result;
    private String msg;
    private boolean support;
    private List<String> langs;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSupport() {
        return support;
    }
}
