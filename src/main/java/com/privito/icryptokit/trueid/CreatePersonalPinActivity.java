/*
 * Asks the user to enter a four-character passcode twice and, once both entries agree, returns it
 * as the "personal_pin" extra with RESULT_OK. Any failed check shows an error toast and keeps the
 * screen open so the user can correct the entry.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.R;
import com.privito.icryptokit.iCryptoCore.Utils;

public class CreatePersonalPinActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_personal_pin);
        EditText tvPasscode = findViewById(R.id.tvPasscode);
        EditText tvConfirmPasscode = findViewById(R.id.tvConfirmPasscode);
        Button btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(v -> {
            // Both fields must be non-empty after trimming before any further checks run. The
            // later checks then run in order and only the first failure is reported; for example
            // "123" and "1234" report the first field's length.
            if (!tvPasscode.getText().toString().trim().isEmpty() && !tvConfirmPasscode.getText().toString().trim().isEmpty()) {

                // Length counts characters after trimming, so this check alone does not ensure
                // they are digits.
                if (tvPasscode.getText().toString().trim().length() != 4) {
                    Utils.showCustomErrorToast(this,"Passcode should be 4 digit!");
                } else if (tvConfirmPasscode.getText().toString().trim().length() != 4) {
                    Utils.showCustomErrorToast(this,"Confirm passcode should be 4 digit!");
                } else if (!tvPasscode.getText().toString().trim().equals(tvConfirmPasscode.getText().toString().trim())) {
                    Utils.showCustomErrorToast(this,"Passcode and Confirm passcode does not match!");
                } else {

                    startResultActivity(tvPasscode.getText().toString().trim());
                }




            }else {

                Utils.showCustomErrorToast(this,"Passcode/Confirm Passcode should not be empty!");

            }
        });
    }

    /**
     * The trimmed PIN is placed in the result intent, which goes to the parent activity when one
     * exists. The activity then finishes.
     */
    private void startResultActivity(String pin) {

        Intent intent = new Intent();
        intent.putExtra("personal_pin", String.valueOf(pin));

        if (this.getParent() == null) {
            this.setResult(Activity.RESULT_OK, intent);
        } else {
            this.getParent().setResult(Activity.RESULT_OK, intent);
        }

        this.finish();

    }
}
