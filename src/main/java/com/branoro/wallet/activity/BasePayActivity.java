/*
 * Abstract FragmentActivity base for payment screens. Each concrete subclass must supply an
 * ActionBarActivity through getActionBarActivity, and the persistable onCreate overload only
 * delegates to super.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;

public abstract class BasePayActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public abstract ActionBarActivity getActionBarActivity();
}
