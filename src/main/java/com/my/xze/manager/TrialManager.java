/*
 * Reads the remaining free-question count from the signed-in user held by UserManager.
 */
package com.my.xze.manager;

import com.my.xze.network.db.UserManager;

/**
 * How many free questions the signed-in user has left.
 */
public class TrialManager {
    private static final TrialManager INSTANCE = new TrialManager();

    public static TrialManager getInstance() {
        return INSTANCE;
    }

    public int getRemainCount() {
        // Nobody signed in counts as zero remaining, the same as having used every trial.
        return UserManager.getInstance().isLogin() ? UserManager.loginInfo.remainCount : 0;
    }
}
