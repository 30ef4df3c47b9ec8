/*
 * Holds the signed-in user in one public static field that callers set directly, and reports
 * whether it is set.
 */
package com.my.xze.network.db;

import com.my.xze.network.requests.bean.LoginInfo;

/**
 * Holds the signed-in user, null while nobody is signed in.
 */
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();
    public static LoginInfo loginInfo;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * Signed in means only that loginInfo is non-null, whatever its fields hold.
     */
    public boolean isLogin() {
        return loginInfo != null;
    }
}
