package com.garveno.garveno.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garveno.garveno.R;

/**
 * On the support library's AppCompatActivity; this screen only shows its layout.
 */
public class UnsupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsupport);
    }
}
