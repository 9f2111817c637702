/*
 * Drives enrolment as a chain of asynchronous SDK calls. The button opens the consent dialog, and
 * a continue choice calls activate, which initialises the SDK, then the ID-scanner licence, then
 * register. The button stays disabled from activate until a step fails, when showError enables it
 * again; on success the screen finishes. Every view change and navigation is posted to the UI
 * thread, so nothing depends on which thread the SDK calls back on. Activity results and
 * permission answers are forwarded to the SDK.
 */
package com.velretro.mtnaccess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.fragments.ConsentDialogFragment;
import com.velretro.mtnaccess.utils.CacheService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activation screen opened from the enrolment link (extras userId, workflowId, appId,
 * trueIdPolicyId, event). After the user consents it registers the user with the SDK; on success
 * the app is logged in (state 2) and the work orders open.
 */
public class EnrollmentIntro extends AppCompatActivity implements ConsentDialogFragment.OnFragmentInteractionListener {

    /**
     * Disabled while an activation is running, so a second tap cannot start another one.
     */
    View btnActivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment_intro);
        btnActivate = findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates a new dialog instance per tap, tagged "consent"; its choice comes back
                // through onFragmentInteraction.
                new ConsentDialogFragment().show(getSupportFragmentManager(), "consent");
            }
        });
    }

    /**
     * 0 (cancel) only closes the dialog; 1 (continue) starts the activation.
     */
    @Override
    public void onFragmentInteraction(int choice) {
        if (choice == 1) {
            activate();
        }
    }

    /**
     * SDK init on this screen, then the ID-scanner licence (its failure does not stop enrolment:
     * a scan needs it only if the server asks for one), then registration.
     */
    void activate() {
        // Disabled before the first asynchronous call; only showError turns it back on.
        btnActivate.setEnabled(false);
        Utility.initICrypto(this, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // The licence is read from the app cache; anything that is not a byte array is
                // replaced by an empty array rather than null.
                Object licence = CacheService.getQNCacheInstance(EnrollmentIntro.this).get(CacheService.cache_key_regula_licence);
                iCryptoCore.initializeRegula(EnrollmentIntro.this, licence instanceof byte[] ? (byte[]) licence : new byte[0], new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        register();
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        register();
                    }
                });
            }

            @Override
            public void onFailure(iCryptoError error) {
                showError(error);
            }
        });
    }

    private void register() {
        Intent intent = getIntent();
        Map<String, String> params = new HashMap<>();
        // Absent extras are left out of the map rather than sent as null values, and each extra is
        // renamed to the parameter key passed to register.
        putIfPresent(params, "wfid", intent.getStringExtra("workflowId"));
        putIfPresent(params, "appID", intent.getStringExtra("appId"));
        putIfPresent(params, "eventName", intent.getStringExtra("event"));
        putIfPresent(params, "trueIdPolicy", intent.getStringExtra("trueIdPolicyId"));
        String userId = intent.getStringExtra("userId");
        iCryptoCore.register(userId != null ? userId : "", params, true, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saving state 2 before starting the list records the login, and finish
                        // keeps Back from returning to the activation screen.
                        LocalDb.saveState(2);
                        startActivity(new Intent(EnrollmentIntro.this, WorkOrderListing.class));
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(iCryptoError error) {
                showError(error);
            }
        });
    }

    private static void putIfPresent(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    private void showError(final iCryptoError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-enabling lets the user retry the whole chain, starting again with consent.
                btnActivate.setEnabled(true);
                new AlertDialog.Builder(EnrollmentIntro.this)
                        .setTitle(R.string.error_title)
                        .setMessage(error.getDescription())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered, so the SDK gets the request codes as they are.
        iCryptoCore.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        iCryptoCore.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
