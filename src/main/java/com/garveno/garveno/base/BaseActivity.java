package com.garveno.garveno.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens, on the same support-library activity that UnsupportActivity extends.
 */
public class BaseActivity extends AppCompatActivity {
}
