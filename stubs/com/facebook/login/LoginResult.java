/*
 * Stand-in for Facebook's login result: the new access token and the permissions granted.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    /**
     * Kept but never returned, unlike Facebook's getRecentlyGrantedPermissions.
     */
    private final Set<String> grantedPermissions;

    public LoginResult(AccessToken accessToken, Collection<String> grantedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = new HashSet<>(grantedPermissions);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
