/*
 * Shows one image that a caller passes as Base64 text in the "image" extra and lets the user
 * accept it or ask for a retake. Both buttons finish with RESULT_OK and an "allgood" boolean, so
 * the caller tells the two choices apart by that flag. The layout is picked from the string
 * returned by iCryptoCore.getSystem().
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.R;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;

public class ConfirmImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Matching ignores case: "c2g", "blt" and "vodacom" get branded layouts and any other
        // value gets the default one. Every layout must define looksGoodButton, retakeButton and
        // confirmImageView, because the views found below are used without null checks.
        if( iCryptoCore.getSystem().equalsIgnoreCase("c2g")){
            setContentView(R.layout.activity_confirm_image_c2g);
        }else
        if( iCryptoCore.getSystem().equalsIgnoreCase("blt")){
            setContentView(R.layout.activity_confirm_image_blt);
        }else
        if( iCryptoCore.getSystem().equalsIgnoreCase("vodacom")){
            setContentView(R.layout.activity_confirm_image_vodacom);
        }else {

            setContentView(R.layout.activity_confirm_image);
        }
        Button looksGoodButton = findViewById(R.id.looksGoodButton);
        Button retakeButton = findViewById(R.id.retakeButton);
        ImageView confirmImageView = findViewById(R.id.confirmImageView);
        String imageString = getIntent().getStringExtra("image");
        // The extra must be standard Base64 of encoded image bytes. If those bytes are not a
        // decodable image, decodeByteArray yields no bitmap and the view stays empty.
        byte[] imageBytes = Base64.decode(imageString, Base64.DEFAULT);
        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        confirmImageView.setImageBitmap(decodedImage);

        looksGoodButton.setOnClickListener(v ->
        {
            Intent intent = new Intent();
            intent.putExtra("allgood", true);
            // When this activity runs inside a parent activity, the result has to be set on the
            // parent for the original caller to receive it.
            if (this.getParent() == null) {
                this.setResult(Activity.RESULT_OK, intent);
            } else {
                this.getParent().setResult(Activity.RESULT_OK, intent);
            }

            this.finish();
        });

        retakeButton.setOnClickListener(v ->
        {
            Intent intent = new Intent();
            // A retake still reports RESULT_OK, so the caller has to check allgood == false, not
            // the result code.
            intent.putExtra("allgood", false);
            if (this.getParent() == null) {
                this.setResult(Activity.RESULT_OK, intent);
            } else {
                this.getParent().setResult(Activity.RESULT_OK, intent);
            }



            this.finish();

        });
    }
}
