/*
 * Shows a selfie instruction screen whose button finishes the activity with RESULT_OK and an
 * "allgood" extra set to true, the key RegulaScanActivity reads from its confirmation result.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.R;

public class TakeASelfieDescActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_aselfie_desc);

        Button btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("allgood", true);
                // When this activity is hosted inside a parent activity, the result is set on the
                // parent; otherwise it is set on this activity before finishing.
                if (TakeASelfieDescActivity.this.getParent() == null) {
                    TakeASelfieDescActivity.this.setResult(Activity.RESULT_OK, intent);
                } else {
                    TakeASelfieDescActivity.this.getParent().setResult(Activity.RESULT_OK, intent);
                }
                TakeASelfieDescActivity.this.finish();
            }
        });
    }
}
