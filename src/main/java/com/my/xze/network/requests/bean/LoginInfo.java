/*
 * Plain holder for a user's id, VIP flag and remaining free questions; the fields stay public and
 * mutable.
 */
package com.my.xze.network.requests.bean;

/**
 * The signed-in user.
 */
public class LoginInfo {
    public String userId;
    public boolean vip;
    public int remainCount;

    public LoginInfo(String userId, boolean vip, int remainCount) {
        this.userId = userId;
        this.vip = vip;
        this.remainCount = remainCount;
    }
}
