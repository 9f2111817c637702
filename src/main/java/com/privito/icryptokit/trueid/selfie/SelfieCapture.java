/*
 * Runs the selfie capture flow by launching activities for a result and reporting the outcome
 * through an iCryptoCallback. When the core system is "blt", a description screen runs first and
 * its result chains to the live camera activity; otherwise the camera opens directly. The host
 * activity must forward its onActivityResult here. On success, the callback gets a JSON object
 * built from the static selfieImage1 and selfieImage2 fields.
 */
package com.privito.icryptokit.trueid.selfie;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.privito.icryptokit.trueid.TakeASelfieDescActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieCapture {
    public static final int REQUEST_CODE_SELFIE = 1437;
    public static final int REQUEST_CODE_SELFIE_DESC = 1440;
    static final String TAG = "SelfieCapture";
    FragmentActivity context;
    public iCryptoCallback callback;
    /**
     * These are static, so they are shared by every instance, and their values at result time are
     * what get reported.
     */
    public static String selfieImage1="",selfieImage2="";
    public static String faceImage;
    private static final String CANCELLED="cancelled";

    public SelfieCapture(FragmentActivity context ) {
        this.context = context;
    }

    public void startScan(String scanType, iCryptoCallback callback) {
        // The callback is stored before launching because onActivityResult reports through it.
        this.callback=callback;
        startSelfieCapture();
    }


    private void startSelfieCapture() {
        if(iCryptoCore.getSystem().equalsIgnoreCase("blt")){
            Intent intent=new Intent(context,TakeASelfieDescActivity.class);
            context.startActivityForResult(intent,REQUEST_CODE_SELFIE_DESC);
        }else {
            Intent intent=new Intent(context, CameraXLivePreviewActivity.class);
            context.startActivityForResult(intent,REQUEST_CODE_SELFIE);
        }
    }

    public void onActivityResult(int requestCode,int resultCode, Intent data){
        // Null data counts as a cancellation for either request code.
        if(data==null){
            JSONObject obj = new JSONObject();
            try {
                obj.put(CANCELLED, true);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            if(callback!=null){
                callback.onFailure(iCryptoError.userCancelledOperation);
            }
            return;
        }
        if(requestCode==REQUEST_CODE_SELFIE_DESC){
            // Description screen finished; continue to the live camera
            Intent intent=new Intent(context, CameraXLivePreviewActivity.class);
            context.startActivityForResult(intent,REQUEST_CODE_SELFIE);
        }else {
            // Any non-null result that is not from the description screen is a finished capture,
            // producing {"cancelled": false, "images": [two entries]}.
            JSONObject obj = new JSONObject();
            JSONArray imagesArr=new JSONArray();
            imagesArr.put("\""+selfieImage1+"\"");
            imagesArr.put("\""+selfieImage2+"\"");
            try {
                obj.put(CANCELLED, false);
                obj.put("images", imagesArr);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            callback.onSuccess(obj);
        }
    }

}
