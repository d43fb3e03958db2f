/*
 * Stand-in for the outside ihs app framework's base activity (not served by any registry): the
 * AppCompat activity the app's screens extend. Sessions are tracked by AppContextHolder.
 */
package com.ihs.app.framework.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
