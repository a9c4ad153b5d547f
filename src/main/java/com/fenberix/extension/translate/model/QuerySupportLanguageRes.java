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

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSupport() {
        return support;
    }

    public void setSupport(boolean support) {
        this.support = support;
    }

    public List<String> getLangs() {
        return langs;
    }

    public void setLangs(List<String> langs) {
        this.langs = langs;
    }
}
