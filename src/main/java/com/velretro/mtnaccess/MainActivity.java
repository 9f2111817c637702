/*
 * Shows the not-enrolled layout and nothing else; it holds no state and handles no input itself.
 */
package com.velretro.mtnaccess;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown while the app is not enrolled (state 0): it tells the user that the app is activated
 * through the enrolment link sent to them.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
