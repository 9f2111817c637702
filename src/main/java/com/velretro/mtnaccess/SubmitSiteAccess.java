/*
 * Shows the site-access submission layout under a toolbar. The toolbar's back arrow and the system
 * back button both just finish the screen.
 */
package com.velretro.mtnaccess;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SubmitSiteAccess extends AppCompatActivity {

    ImageView imageView9;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_site_access);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        imageView9 = toolbar.findViewById(R.id.imageView9);
        // Toolbar back arrow finishes the screen; nothing is returned to the caller.
        imageView9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
