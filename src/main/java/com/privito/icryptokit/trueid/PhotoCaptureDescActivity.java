/*
 * Shows what photo the user should take, and the capture button only reports RESULT_OK and closes,
 * so the caller decides what to do next.
 */
package com.privito.icryptokit.trueid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.R;

/**
 * Activity to show the description of photo needs to be captured
 */
public class PhotoCaptureDescActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture_desc);
        Button capturePic = findViewById(R.id.capturePicButton);
        capturePic.setOnClickListener(view -> {
            startResultActivity();
        });
    }

    /**
     * Sets the result on the parent when embedded, otherwise on itself; no intent is attached, so
     * only the result code reaches the caller.
     */
    private void startResultActivity() {
        if(this.getParent() == null) {
            this.setResult(RESULT_OK, null);
        } else {
            this.getParent().setResult(RESULT_OK, null);
        }

        this.finish();
    }
}
