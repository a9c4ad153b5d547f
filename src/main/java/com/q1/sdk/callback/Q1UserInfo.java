/*
 * Holds the user data passed to login callbacks. Session, user id and pid are fixed at creation,
 * while open info and login type are set afterwards. Instances come only from the two factory
 * methods, one of which rebuilds the object from saved login state.
 */
package com.q1.sdk.callback;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.LoginPrefs;

/**
 * 登陆后的用户信息
 *
 */
public class Q1UserInfo {
    private String openInfo;
    private String session;
    private int userId;
    private int pid;
    private int loginType;

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    private Q1UserInfo(String session, int userID, int pid) {
        this.session = session;
        this.userId = userID;
        this.pid = pid;
    }

    public static Q1UserInfo create(String session, int userId, int pid){
        return new Q1UserInfo(session, userId, pid);
    }

    public String getOpenInfo() {
        return openInfo;
    }

    public void setOpenInfo(String openInfo) {
        this.openInfo = openInfo;
    }

    public String getSession() {
        return session;
    }

    public int getUserId() {
        return userId;
    }

    public int getPid() {
        return pid;
    }

    public static Q1UserInfo createFromExisting(){
        // Reads the stored session and user id from LoginPrefs and the pid from AppConfig.
        // getUserId returns "0" when no id was saved, so parseInt yields 0 rather than throwing.
        return create(LoginPrefs.getInstance().getSession(), Integer.parseInt(LoginPrefs.getInstance().getUserId()), AppConfig.getPid());
    }

}
