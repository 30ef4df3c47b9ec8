/*
 * Answers whether the signed-in user, held by UserManager, is VIP.
 */
package com.my.xze.manager;

import com.my.xze.network.db.UserManager;

/**
 * Whether the signed-in user is VIP.
 */
public class VipManager {
    private static final VipManager INSTANCE = new VipManager();

    public static VipManager getInstance() {
        return INSTANCE;
    }

    public boolean isVip() {
        // False when nobody is signed in, so loginInfo is only read when it is non-null.
        return UserManager.getInstance().isLogin() && UserManager.loginInfo.vip;
    }
}
