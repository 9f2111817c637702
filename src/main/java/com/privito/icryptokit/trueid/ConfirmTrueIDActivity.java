/*
 * Shows the scanned identity data held in the static JSON object ConfirmTrueIDDetails.userDetails:
 * three Base64 images and seven text fields. The screen is redrawn in onResume, so values written
 * by EditTrueIdDataActivity appear as soon as the user returns from it. Edit always opens that
 * editor. Next finishes with RESULT_OK only when every text field is filled and otherwise opens
 * the editor. No data is returned; the confirmed values stay in userDetails.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.privito.icryptokit.R;

public class ConfirmTrueIDActivity extends AppCompatActivity {
    /**
     * These views are looked up once in onCreate and refilled from userDetails on every resume.
     */
    Button editButton, nextButton;
    ShapeableImageView idPicImgView, selfieImgView, idImgView;
    TextView idNumberText, fullNameText, dobText, issuingDateText, userGenderText, userNationalityText, addressText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_true_idactivity);
        idImgView = findViewById(R.id.userIdPic);
        selfieImgView = findViewById(R.id.userSelfiePic);
        idPicImgView = findViewById(R.id.idPic);
        idNumberText = findViewById(R.id.userIdNumber);
        fullNameText = findViewById(R.id.userFullname);
        dobText = findViewById(R.id.userDob);
        issuingDateText = findViewById(R.id.userIssuingDate);
        userGenderText = findViewById(R.id.userGender);
        userNationalityText = findViewById(R.id.userNationality);
        addressText = findViewById(R.id.userAddress);
        editButton = findViewById(R.id.editButton);
        nextButton = findViewById(R.id.nextButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing here rather than in onCreate is what picks up edits saved in userDetails while
        // the editor was on top. The click listeners are also set again, each time replacing the
        // previous ones.
        updateUI();
    }

    private void updateUI() {
        // With the "" default a missing key yields an empty string, which decodes to no bytes, so
        // the image view gets no picture.
        String idPic = ConfirmTrueIDDetails.userDetails.optString("faceImage", "");

        if (idPic != null) {
            byte[] imageBytes = Base64.decode(idPic, Base64.DEFAULT);

            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            idImgView.setImageBitmap(decodedImage);
            idImgView.setAdjustViewBounds(true);
            idImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Rounds all four corners with a radius of 10 pixels. The same styling is repeated for
            // the selfie and the document image.
            idImgView.setShapeAppearanceModel(
                    idImgView.getShapeAppearanceModel()
                            .toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED,10.0f)
                            .build());
        }

        String selfiePic = ConfirmTrueIDDetails.userDetails.optString("selfieImage","");

        if (selfiePic != null){
            byte[] imageBytes = Base64.decode(selfiePic, Base64.DEFAULT);

            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            selfieImgView.setImageBitmap(decodedImage);
            selfieImgView.setAdjustViewBounds(true);
            selfieImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            selfieImgView.setShapeAppearanceModel(
                    selfieImgView.getShapeAppearanceModel()
                            .toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED,10.0f)
                            .build());
        }

        String doc = ConfirmTrueIDDetails.userDetails.optString("fullImage", "");

        if (doc != null){
            byte[] imageBytes = Base64.decode(doc, Base64.DEFAULT);

            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            idPicImgView.setImageBitmap(decodedImage);
            idPicImgView.setAdjustViewBounds(true);
            idPicImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            idPicImgView.setShapeAppearanceModel(
                    idPicImgView.getShapeAppearanceModel()
                            .toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED,10.0f)
                            .build());
        }

        String userId = ConfirmTrueIDDetails.userDetails.optString("documentNumber", "");
        if (userId != null){
            // Values saved by the editor are wrapped in single quotes, and the first and last
            // characters are dropped to show them. For example "'A123'" is shown as A123. Unquoted
            // scanner values are shown as they are.
            if(userId.startsWith("'")) {
                idNumberText.setText(userId.substring(1,userId.length()-1));
            } else {
                idNumberText.setText(userId);
            }
        }

        String firstName = ConfirmTrueIDDetails.userDetails.optString("firstName", "");
        String lastName = ConfirmTrueIDDetails.userDetails.optString("lastName", "");
        if(firstName != null && lastName != null ){
            // Quotes are removed only when both names start with one, as they do after the editor
            // saves them together. For example "'Ann'" and "'Lee'" become "Ann Lee"; otherwise
            // both names are joined as stored.
            if (firstName.startsWith("'") && lastName.startsWith("'")){
                fullNameText.setText(firstName.substring(1,firstName.length()-1)+" "+lastName.substring(1,lastName.length()-1));
            }else{
                fullNameText.setText(firstName + " " + lastName);
            }

        }

        String dob = ConfirmTrueIDDetails.userDetails.optString("dateOfBirth", "");
        if (dob != null){
            if(dob.startsWith("'")){
                dobText.setText(dob.substring(1,dob.length()-1));
            }else{
                dobText.setText(dob);
            }

        }

        String issuingDate = ConfirmTrueIDDetails.userDetails.optString("issueDate", "");
        if (issuingDate != null){
            if(issuingDate.startsWith("'")){
                issuingDateText.setText(issuingDate.substring(1,issuingDate.length()-1));
            }else{
                issuingDateText.setText(issuingDate);
            }
        }

        String gender = ConfirmTrueIDDetails.userDetails.optString("sex", "");
        if (gender != null){
            if(gender.startsWith("'")){
                userGenderText.setText(gender.substring(1,gender.length()-1));
            }else{
                userGenderText.setText(gender);
            }
        }

        String nationality = ConfirmTrueIDDetails.userDetails.optString("nationality", "");
        if (nationality != null){
            if(nationality.startsWith("'")){
                userNationalityText.setText(nationality.substring(1,nationality.length()-1));
            }else{
                userNationalityText.setText(nationality);
            }
        }

        String address = ConfirmTrueIDDetails.userDetails.optString("address", "");
        if (address != null){
            if(address.startsWith("'")){
                addressText.setText(address.substring(1,address.length()-1));
            }else{
                addressText.setText(address);
            }
        }



        editButton.setOnClickListener(v ->{
            Intent i = new Intent(this, EditTrueIdDataActivity.class);
            startActivity(i);
        });

        nextButton.setOnClickListener(v -> {
            // The name field is trimmed before its check because joining two empty names still
            // leaves a single space. The other fields are compared to "" directly. Any empty field
            // sends the user to the editor instead of finishing.
            if (idNumberText.getText() != null && !idNumberText.getText().equals("") &&
                    fullNameText.getText() != null && !fullNameText.getText().toString().trim().equals("") &&
                    dobText.getText() != null && !dobText.getText().equals("") &&
                    issuingDateText.getText() != null && !issuingDateText.getText().equals("") &&
                    userGenderText.getText() != null && !userGenderText.getText().equals("") &&
                    userNationalityText.getText() != null && !userNationalityText.getText().equals("") &&
                    addressText.getText() != null && !addressText.getText().equals("")){
                startResultActivity();
            }else{
                Intent i = new Intent(this, EditTrueIdDataActivity.class);
                startActivity(i);
            }

        });



    }



    /**
     * Finishes with RESULT_OK and a null data intent, so the caller must read the confirmed values
     * from ConfirmTrueIDDetails.userDetails. As elsewhere, the result goes to the parent when one
     * exists.
     */
    private void startResultActivity() {

        if (this.getParent() == null) {
            this.setResult(Activity.RESULT_OK, null);
        } else {
            this.getParent().setResult(Activity.RESULT_OK, null);
        }

        this.finish();

    }
}
