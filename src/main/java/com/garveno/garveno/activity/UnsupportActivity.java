package com.garveno.garveno.activity;

import android.os.Bundle;
import android.support.v7.a.d;

import com.garveno.garveno.R;

/**
 * The base class is the support-library activity type d; this screen only shows its layout.
 */
public class UnsupportActivity extends d {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsupport);
    }
}
