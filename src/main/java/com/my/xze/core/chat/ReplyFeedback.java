/*
 * Builds a vibration pattern of repeated pulses and plays it once on the system vibrator.
 */
package com.my.xze.core.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * A short vibration, given times over, when an answer starts to arrive.
 */
public class ReplyFeedback {
    private final Vibrator vibrator;

    public ReplyFeedback(Activity activity) {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void trigger(int times) {
        // In an Android pattern, even slots are waits and odd slots are vibrations. times 2 gives
        // {50, 30, 50, 30}: wait 50 ms, buzz 30 ms, twice. A negative times throws when the array
        // is created.
        long[] pattern = new long[times * 2];
        for (int i = 0; i < times; i++) {
            pattern[i * 2] = 50;
            pattern[i * 2 + 1] = 30;
        }
        // -1 plays the pattern once, without repeating.
        vibrator.vibrate(pattern, -1);
    }
}
