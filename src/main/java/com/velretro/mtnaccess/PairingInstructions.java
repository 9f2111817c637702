/*
 * Walks the user through four pairing steps, then scans for a key over Bluetooth Low Energy and
 * returns a result to the caller. The step field drives everything. The back arrow and the next
 * button move it within 1 to 4, and setImageAsPerStep redraws the label, text, button caption and
 * animation to match. Step 3 keeps the next button disabled behind a 30-second countdown, run by a
 * Timer whose ticks are posted to the UI thread. That timer is cancelled on every redraw and on
 * destroy. On step 4 the button checks location and Bluetooth, then starts a scan through the
 * CliqBLELockManagement instance, which also receives this screen's activity results.
 */
package com.velretro.mtnaccess;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.cliq.CliqBLELockManagement;
import com.velretro.mtnaccess.lockproviders.cliq.ConnectedDeviceCallback;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public class PairingInstructions extends AppCompatActivity {

    static final String TAG = "PairingInstructions";
    Toolbar toolbar;
    TextView toolbar_tv;
    ImageView backarrow_iv;
    TextView stepno_tv;
    Button nextStep_btn;
    TextView step_desc_tv;
    /**
     * Kept within 1 to 4 by the two click handlers. Each change is followed by setImageAsPerStep
     * so that the views match it.
     */
    int step = 1; //by default it is showing the 1st step always

    GifImageView animationImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_instructions);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        toolbar_tv = toolbar.findViewById(R.id.toolbar_tv);

        backarrow_iv = toolbar.findViewById(R.id.imageView9);
        // Back goes one step down. On step 1 it leaves the screen without setting a result.
        backarrow_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(step > 1){
                    step--;
                    setImageAsPerStep();
                }else{
                    finish();
                }
            }
        });

        stepno_tv = findViewById(R.id.stepno_tv);
        step_desc_tv = findViewById(R.id.step_desc_tv);

        nextStep_btn = findViewById(R.id.nextStep_btn);
        nextStep_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps 1 to 3 only advance. On step 4 the button reads SCAN and runs the checks
                // and the scan below.
                if(step < 4) {
                    step++;
                    setImageAsPerStep();
                }else{
                    //Location services must be enabled before scanning for the keys
                    boolean isLocationOn = Utility.isLocationEnabled(PairingInstructions.this);
                    Log.d(TAG,"Is location turned on? "+isLocationOn);
                    if(!isLocationOn){
                        showError(getResources().getString(R.string.error_location_off));
                        return ;
                    }

                    //If Bluetooth is not running then show that it has to be enabled.
                    if(!Utility.isBluetoothEnabled()){
                        showError(getResources().getString(R.string.error_bluetooth_off));
                        return;
                    }

                    // onActivityResult fetches the manager through the same getInstance call and
                    // forwards results to it.
                    CliqBLELockManagement cliqBleLockManagement = CliqBLELockManagement.getInstance(PairingInstructions.this);
                    cliqBleLockManagement.scan(new ConnectedDeviceCallback() {
                        @Override
                        public void onSuccess(BleCliqKeyConnection connection) {
                            // Closes any screen this activity started with that request code, such
                            // as the device list shown during scanning.
                            finishActivity(CliqBLELockManagement.BLE_SCANNING_DEVICE_LIST_REQUEST_CODE);

                            Log.d(TAG,"New Device added so making the updation done as false for all the open site access requests");
                            // Stored site-access requests are flagged as not yet updated because a
                            // new key has been paired.
                            LocalDb.markTheKeyUpdationFalse();

                            //make the callback null so it does not listen to keys
                            cliqBleLockManagement.callback =  null;

                            // Sends RESULT_OK to the caller with finishParentActivity set to false
                            // and newDeviceAdded set to true.
                            Intent intent = new Intent();
                            intent.putExtra("finishParentActivity", false);
                            intent.putExtra("newDeviceAdded",true);
                            setResult(RESULT_OK, intent);
                            finish();

                        }

                        @Override
                        public void onError(String error) {
                            // A scan error is only logged. The screen stays on step 4, so SCAN can
                            // be pressed again.
                            Log.d(TAG,"Error scanning"+error);
                        }
                    });
                }
            }
        });

        // The step is not read from savedInstanceState, so a recreated screen starts again at step
        // 1.
        setImageAsPerStep(); // by default the image will be visible as per the default step (by default first step)
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"On desstroy called of pairing instructions so invalidating the timer if any");
        // Stops the step-3 countdown so that its task no longer posts updates to the views of a
        // destroyed screen.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Cancels any running countdown first. Leaving step 3 through the back arrow therefore stops
     * its ticks before the new step is drawn.
     */
    public void setImageAsPerStep(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        if(step == 4){
            nextStep_btn.setText("SCAN");
        }else{
            nextStep_btn.setText("NEXT STEP");
        }
        stepno_tv.setVisibility(View.VISIBLE);
        stepno_tv.setText("Step "+step);
        if(step == 1){
            startAnimation(R.drawable.pairing_inst_step1_img);
            step_desc_tv.setText(getResources().getString(R.string.cliq_key_pairing_instruction1));
        }else if(step == 2){
            startAnimation(R.drawable.pairing_inst_step2_img);
            step_desc_tv.setText(getResources().getString(R.string.cliq_key_pairing_instruction2));
        }else if(step == 3){
            startAnimation(R.drawable.pairing_inst_step3_img);
            step_desc_tv.setText(getResources().getString(R.string.cliq_key_pairing_instruction3));
        }else if(step == 4){
            startAnimation(R.drawable.pairing_inst_step4_img);
            step_desc_tv.setText(getResources().getString(R.string.cliq_key_pairing_instruction4));
        }
    }

    //for the 3rd step the animation is shown only after a 30 seconds timer has run
    int timerCounter = 30;
    /**
     * Null whenever no countdown is running. It is set in startAnimation and cleared when the
     * countdown ends, on every redraw and on destroy.
     */
    Timer timer;
    /**
     * Shows the GIF for the current step. On step 3 it first runs the countdown, and only then
     * reveals the GIF and enables the next button again.
     */
    private void startAnimation(int resID){
        GifImageView animationImg = findViewById(R.id.animationImg);
        final TextView timerT = findViewById(R.id.timerText);
        if(step == 3) {
            timerCounter = 30; //whenever step 3 is shown the timer is reset to 30 sec
            nextStep_btn.setEnabled(false);
            nextStep_btn.setAlpha(0.2f);
            timerT.setVisibility(View.VISIBLE);
            animationImg.setVisibility(View.GONE);
            timerT.setText("00:00:30");
            // A new Timer is made for each visit to step 3, because setImageAsPerStep has already
            // cancelled the earlier one.
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the view updates are posted to
                    // the UI thread.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            System.out.println("Running timer "+timerCounter);
                            // Pads single digits: a count of 30 shows 00:00:30 and a count of 5
                            // shows 00:00:05.
                            if(timerCounter > 9) {
                                timerT.setText("00:00:"+timerCounter);
                            }else{
                                timerT.setText("00:00:0"+timerCounter);
                            }

                            // Ticks show 30 down to 0, one per second. The 31st tick comes about
                            // 30 s after start, shows 00:00:00 and then reveals the animation.
                            if(timerCounter <= 0){
                                System.out.println("Hiding timer and showing the animation now");
                                if(timer!=null) {
                                    timer.cancel();
                                }
                                timer = null;
                                nextStep_btn.setEnabled(true);
                                nextStep_btn.setAlpha(1f);
                                timerT.setVisibility(View.GONE);
                                animationImg.setVisibility(View.VISIBLE);
                                animationImg.setImageResource(resID);
                            }

                            // The decrement runs after the check, so the counter reaches -1 once
                            // the reveal has run.
                            timerCounter--;
                        }
                    });
                }
            };
            // The first tick runs at once, and the task then repeats every 1000 ms. At a fixed
            // rate, late ticks are caught up and may run back to back.
            timer.scheduleAtFixedRate(timerTask,0,1000);
        }else{
            // Other steps show the GIF at once. They also enable the button again in case step 3
            // left it disabled.
            nextStep_btn.setEnabled(true);
            nextStep_btn.setAlpha(1f);
            timerT.setVisibility(View.GONE);
            animationImg.setVisibility(View.VISIBLE);
            animationImg.setImageResource(resID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        CliqBLELockManagement ble = CliqBLELockManagement.getInstance(this);
        ble.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Modal alert whose single OK button only closes it. It is used when the location or Bluetooth
     * check fails before a scan.
     */
    private void showError(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.error_title))
                .setMessage(msg)
                .setNegativeButton(android.R.string.ok,null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
