package com.evvino.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. Its @InjectLayer subclasses are injected by the Ioc hook (App.onCreate) while they
 * are created, so this class adds nothing of its own.
 */
public class CustomActivity extends FragmentActivity {
}
