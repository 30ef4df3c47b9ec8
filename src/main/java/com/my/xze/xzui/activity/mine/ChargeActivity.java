/*
 * Activity whose whole screen is a TextView built in code, showing the trial_procedure string
 * resource; it offers no actions.
 */
package com.my.xze.xzui.activity.mine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.my.xze.R;

/**
 * Says that the trials are used up and VIP is needed. Billing is not rebuilt: nothing here makes
 * the user VIP.
 */
public class ChargeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(R.string.trial_procedure);
        setContentView(textView);
    }
}
