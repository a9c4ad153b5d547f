/*
 * Stand-in for the voice SDK's account state: the account id YayaRTV.login assigned (null before).
 */
package com.yaya.sdk.account;

public class AccountState {
    private static final AccountState INSTANCE = new AccountState();
    private volatile Long fenberixId;

    public static AccountState getInstance() {
        return INSTANCE;
    }

    public Long getFenberixId() {
        return fenberixId;
    }

    public void setFenberixId(Long id) {
        fenberixId = id;
    }
}
