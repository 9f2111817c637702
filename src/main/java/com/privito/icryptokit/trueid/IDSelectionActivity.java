/*
 * Shows a screen where the user picks an identity document, then starts a scan or a camera capture
 * and hands the outcome back to its caller. onCreate picks a layout from iCryptoCore.getSystem()
 * and labels or hides rows by country. The country label opens CountrySelection, and its result
 * relabels the same rows. startRegula maps country and document to a recognizableType and aspect
 * ratio and starts RegulaScanActivity; onActivityResult may start a second, back-side scan before
 * returning. The asylum row instead checks the camera permission, photographs into a temp file and
 * returns its path; country is static, so every instance shares it.
 */
package com.privito.icryptokit.trueid;

import static android.Manifest.permission.CAMERA;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.privito.icryptokit.R;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity to fetch the ID PhotoCapture
 */
public class IDSelectionActivity extends AppCompatActivity {

    /**
     * Label of the driving-licence row; its text follows the country, e.g. "ID Book" for SA or
     * "Pan Card/Aadhar Card" for India.
     */
    TextView dlTv;

    /**
     * Static, so its value outlives this activity until the next onCreate or country selection
     * overwrites it.
     */
    private static String country = "USA";
    /**
     * Lets onActivityResult tell the CountrySelection result apart from scan and camera results.
     */
    public static final int COUNTRY_SELECTION_REQUEST_CODE = 0;
    private TextView countryLabel;
    /**
     * Last chosen type, set by startRegula or the asylum click; onActivityResult reads it to
     * decide on a back-side scan and copies it into the returned intent.
     */
    private String recognizableType = "Usdl";
    TextView errorMsgTextView;

    /**
     * Kept as a field because a country change in onActivityResult toggles its visibility again.
     */
    LinearLayout idCardElement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the country with the launching intent's; without that extra it is "USA".
        String defaultCountry = getIntent().getStringExtra("defaultCountry");
        country = defaultCountry != null ? defaultCountry : "USA";
        // Shown above the choices when present and non-empty; otherwise hidden with INVISIBLE,
        // which keeps its space in the layout.
        String errorMsg = getIntent().getStringExtra("errorMsg");

        // Compared case-insensitively; any value other than the three names gets the default
        // layout.
        if(iCryptoCore.getSystem().equalsIgnoreCase("c2g")){
            setContentView(R.layout.activity_idselection_c2g);
        } else if(iCryptoCore.getSystem().equalsIgnoreCase("blt")){
            setContentView(R.layout.activity_idselection_blu);
        } else if(iCryptoCore.getSystem().equalsIgnoreCase("vodacom")){
            setContentView(R.layout.activity_idselection_vodacom);
        } else {
            setContentView(R.layout.activity_idselection);
        }

        ImageButton closeButton = findViewById(R.id.closeButton);
        LinearLayout passportElement = findViewById(R.id.passport);
        LinearLayout drivingLicense = findViewById(R.id.drivingLicense);
        idCardElement = findViewById(R.id.id_card);
        LinearLayout asylumDoc = findViewById(R.id.asylumDoc);
        TextView lastSeparator = null;
        // Looked up only outside c2g; in c2g it stays null, and the c2g branches below never use
        // it.
        if(!iCryptoCore.getSystem().equalsIgnoreCase("c2g")) {
            lastSeparator = findViewById(R.id.lastSeparator);
        }
        errorMsgTextView = findViewById(R.id.errorMsg);
        if(errorMsg != null && !errorMsg.equalsIgnoreCase("")) {
            errorMsgTextView.setVisibility(View.VISIBLE);
            errorMsgTextView.setText(errorMsg);
        } else {
            errorMsgTextView.setVisibility(View.INVISIBLE);
        }
        dlTv = findViewById(R.id.drivingLicenseLabel);
        // Only non-c2g layouts get a clickable country picker; mHandler skips the label for c2g in
        // the same way.
        if(!iCryptoCore.getSystem().equalsIgnoreCase("c2g")) {
            countryLabel = findViewById(R.id.countryLabel);
            countryLabel.setText(country);
            countryLabel.setOnClickListener(v -> startActivityForResult(new Intent(this, CountrySelection.class), COUNTRY_SELECTION_REQUEST_CODE));
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        passportElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passport always maps to "Mrtd" in startRegula, whatever the country.
                startRegula("passport");
            }
        });

        drivingLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For SA this row is labelled "ID Book", so it requests the "idcardold" type,
                // which startRegula turns into "Saidold" with ratio 0.75.
                if(country.equalsIgnoreCase("SA")){
                    startRegula("idcardold");
                } else {
                    startRegula("license");
                }
            }
        });

        idCardElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegula("idcard");
            }
        });

        asylumDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error before a new attempt.
                errorMsgTextView.setVisibility(View.INVISIBLE);
                // Bypasses startRegula; setting the type here makes the returned intent carry
                // "Asylum".
                recognizableType = "Asylum";
                if(checkPermission()){
                    launchCamera();
                } else {
                    // If granted, onRequestPermissionsResult later calls launchCamera, so the user
                    // need not tap again.
                    requestPermission();
                }
            }
        });

        // Only SA leaves the asylum row as the layout defines it; every other country hides it,
        // and outside c2g also hides the separator before it.
        if(!iCryptoCore.getSystem().equalsIgnoreCase("c2g")) {
            if (country != null && country.equalsIgnoreCase("SA")) {
                dlTv.setText("ID Book");
            } else if (country != null && country.equalsIgnoreCase("India")) {
                dlTv.setText("Pan Card/Aadhar Card");
                asylumDoc.setVisibility(View.INVISIBLE);
                lastSeparator.setVisibility(View.INVISIBLE);
            } else {
                dlTv.setText("Driving License");
                asylumDoc.setVisibility(View.INVISIBLE);
                lastSeparator.setVisibility(View.INVISIBLE);
            }
        } else {
            if (country != null && country.equalsIgnoreCase("SA")) {
                dlTv.setText("ID Book");
            } else if (country != null && country.equalsIgnoreCase("India")) {
                dlTv.setText("Pan Card/Aadhar Card");
                asylumDoc.setVisibility(View.INVISIBLE);
            } else {
                dlTv.setText("Driving License");
                asylumDoc.setVisibility(View.INVISIBLE);
            }
        }

        // Checked case-insensitively; every other country shows the ID card row.
        if(country.equalsIgnoreCase("UK") || country.equalsIgnoreCase("Greece") || country.equalsIgnoreCase("India")) {
            //not available in UK
            idCardElement.setVisibility(View.INVISIBLE);
        } else {
            idCardElement.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code that routes the camera result to the asylum branch of onActivityResult.
     */
    private static final int REQUEST_ASYLUM_CAPTURE = 9990;
    /**
     * Matched in onRequestPermissionsResult to pick out the camera request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1244;
    /**
     * Set by createImageFile just before the camera starts; returned as "camera_pic_path" once the
     * capture succeeds.
     */
    String currentPhotoPath;

    /**
     * Does nothing if no installed activity handles image capture, and stops after showing an
     * error if the file cannot be created.
     */
    private void launchCamera() {
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                System.out.println("Error creating the file "+ex);
                errorMsgTextView.setVisibility(View.VISIBLE);
                errorMsgTextView.setText("Could not create a file for the photo. Please try again.");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A content URI lets the camera app write into this app's files; the authority
                // must match a FileProvider declared in the manifest.
                Uri photoURI = FileProvider.getUriForFile(IDSelectionActivity.this,
                        "com.privito.mobilestage",
                        photoFile);
                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(imageCaptureIntent, REQUEST_ASYLUM_CAPTURE);
            }
        }
    }

    /**
     * Names the file "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_", after which createTempFile adds
     * unique characters and ".jpg". It goes in the app's Pictures directory, and currentPhotoPath
     * is updated as a side effect.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Reset by each startRegula and set once the back-side scan is started, so the next successful
     * scan result is returned instead of starting another.
     */
    boolean frontSideDone;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True only when CAMERA is already granted.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(IDSelectionActivity.this,
                CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(IDSelectionActivity.this, new String[]{CAMERA},
                PERMISSION_REQUEST_CODE);
    }

    /**
     * The first matching branch wins, starting from ratio 1.59. USA and SA compare
     * case-insensitively, UAE and UK exactly. Passport is tested before UAE and UK, so it always
     * gives "Mrtd" at 1.4, and the UK branch catches every other UK type, keeping 1.59.
     */
    private void startRegula(String identificationType) {
        frontSideDone = false;
        double aspectRatio = 1.59;
        if(country.equalsIgnoreCase("USA") && identificationType.equalsIgnoreCase("license")){
            recognizableType = "Usdl";
            aspectRatio = 1.6;
        } else if(country.equalsIgnoreCase("USA") && identificationType.equalsIgnoreCase("idcard")){
            recognizableType = "UsaId";
            aspectRatio = 1.6;
        } else if(identificationType.equals("passport")){
            recognizableType = "Mrtd";
            aspectRatio = 1.4;
        } else if(country.equals("UAE") && identificationType.equalsIgnoreCase("idcard")){
            recognizableType = "Uaeid";
            aspectRatio = 1.6;
        } else if(country.equals("UAE") && identificationType.equalsIgnoreCase("license")){
            recognizableType = "Uaedl";
            aspectRatio = 1.6;
        } else if(country.equals("UK")){
            recognizableType = "Ukdl";
        }else if(country.equalsIgnoreCase("SA") && identificationType.equalsIgnoreCase("idcard")){
            recognizableType = "Said";
            aspectRatio = 1.6;
        } else if(country.equalsIgnoreCase("SA") && identificationType.equalsIgnoreCase("license")){
            recognizableType = "Sadl";
            aspectRatio = 1.6;
        } else if(country.equalsIgnoreCase("SA") && identificationType.equalsIgnoreCase("idcardold")){
            recognizableType = "Saidold";
            aspectRatio = 0.75;
        } else if(country.equalsIgnoreCase("SA") && identificationType.equalsIgnoreCase("asylumDoc")){
            recognizableType = "Asylum";
            aspectRatio = 0.7061;
        } else if(identificationType.equalsIgnoreCase("document")){
            recognizableType = "document";
            aspectRatio = 0.7;
        } else{
            // Any other pair, e.g. a Greece licence, becomes "Ukdl" at 1.59.
            recognizableType = "Ukdl";
        }
        /*Metadata of double sided scans and their asspect ratio:
        * SA ID = 1.6
        * UAE DL = 1.6
        * UAE ID = 1.6
        * US DL = 1.6
        * US ID = 1.6
        * */
        Intent intent = new Intent(IDSelectionActivity.this, RegulaScanActivity.class);
        intent.putExtra("recognizableType", recognizableType);
        intent.putExtra("country", country);
        // A front-side scan is always started first; onActivityResult may later ask for the back
        // side.
        intent.putExtra("frontSide", true);
        intent.putExtra("aspectRatio", aspectRatio);
        startActivityForResult(intent, MY_REGULA_REQUEST_CODE);
    }

    public final static int MY_REGULA_REQUEST_CODE = 123;

    /**
     * Starts nothing: it adds recognizableType and sets RESULT_OK with the given intent on the
     * parent when embedded, else on itself, then finishes.
     */
    private void startResultActivity(Intent intent) {
        intent.putExtra("recognizableType", recognizableType);
        if(this.getParent() == null) {
            this.setResult(RESULT_OK, intent);
        } else {
            this.getParent().setResult(RESULT_OK, intent);
        }

        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Tested first. The photo is already in the file at currentPhotoPath, so the returned
        // intent is not read.
        if(requestCode == REQUEST_ASYLUM_CAPTURE && resultCode == RESULT_OK)  {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("camera_pic_path", currentPhotoPath);
            startResultActivity(returnIntent);
        } else if ((requestCode == MY_REGULA_REQUEST_CODE || requestCode == REQUEST_ASYLUM_CAPTURE) && resultCode == Activity.RESULT_OK && intent != null) {
            // handle success result here
            if((recognizableType.equalsIgnoreCase("Said") || recognizableType.equalsIgnoreCase("Uaeid") || recognizableType.equalsIgnoreCase("Uaedl")
                || recognizableType.equalsIgnoreCase("Usdl") || recognizableType.equalsIgnoreCase("UsaId")) && !frontSideDone) {
                Intent regIntent = new Intent(IDSelectionActivity.this, RegulaScanActivity.class);
                regIntent.putExtra("recognizableType", recognizableType);
                regIntent.putExtra("frontSide", false);
                regIntent.putExtra("country", country);
                startActivityForResult(regIntent, MY_REGULA_REQUEST_CODE);
                frontSideDone = true;
            } else {
                startResultActivity(intent);
            }
        } else if (requestCode == MY_REGULA_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED && intent != null) {
            if(intent.hasExtra("error_message")){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("error_message", intent.getStringExtra("error_message"));
                setResult(Activity.RESULT_CANCELED,returnIntent);
                finish();
            } else {
                Toast.makeText(this, "Scan cancelled!", Toast.LENGTH_SHORT).show();

            }
        } else if (requestCode == MY_REGULA_REQUEST_CODE) {
            // handle cancel result here
            Toast.makeText(this, "Scan cancelled!", Toast.LENGTH_SHORT).show();
        } else if (requestCode == COUNTRY_SELECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Overwrites the shared static country for later scans.
            country = intent.getStringExtra("country");
            LinearLayout asylumDoc = findViewById(R.id.asylumDoc);
            if(iCryptoCore.getSystem().equalsIgnoreCase("c2g")){
                // The picker returns "South Africa"; turning it into "SA" lets startRegula's and
                // the driving-licence row's SA checks match, and SA shows the old booklet label
                // and asylum row.
                if(country.equalsIgnoreCase("South Africa")){
                    country = "SA";
                    dlTv.setText("Identity Card - Old Booklet");
                    asylumDoc.setVisibility(View.VISIBLE);
                } else if (country != null && country.equalsIgnoreCase("India")) {
                    dlTv.setText("Pan Card/Aadhar Card");
                    asylumDoc.setVisibility(View.INVISIBLE);
                }  else {
                    dlTv.setText("Driving License");
                    asylumDoc.setVisibility(View.INVISIBLE);
                }
            }else {
                TextView lastSeperator = findViewById(R.id.lastSeparator);
                if (country.equalsIgnoreCase("South Africa")) {
                    country = "SA";
                    dlTv.setText("Identity Card - Old Booklet");
                    asylumDoc.setVisibility(View.VISIBLE);
                    lastSeperator.setVisibility(View.VISIBLE);
                } else if (country != null && country.equalsIgnoreCase("India")) {
                    dlTv.setText("Pan Card/Aadhar Card");
                    asylumDoc.setVisibility(View.INVISIBLE);
                    lastSeperator.setVisibility(View.INVISIBLE);
                } else {
                    dlTv.setText("Driving License");
                    asylumDoc.setVisibility(View.INVISIBLE);
                    lastSeperator.setVisibility(View.INVISIBLE);
                }
            }

            // The same rule as in onCreate, now applied to the newly selected country.
            if(country.equalsIgnoreCase("UK") || country.equalsIgnoreCase("Greece") || country.equalsIgnoreCase("India")) {
                //not available in UK
                idCardElement.setVisibility(View.INVISIBLE);
            } else {
                idCardElement.setVisibility(View.VISIBLE);
            }

            // The label refresh is posted to mHandler, so it runs on a later pass of the main
            // looper and shows the converted value, e.g. "SA".
            android.os.Message msg = new android.os.Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so only the first grant result is checked; a denial
        // leaves the explanation on screen.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                errorMsgTextView.setVisibility(View.VISIBLE);
                errorMsgTextView.setText("App requires the Camera permission to work correctly and looks like its not granted. Please go the settings of your phone and provide the Camera Permissions to the App.");
            }
        }
    }

    /**
     * Created with no looper argument, so it uses the looper of the thread creating the activity,
     * here the main thread; only what == 1 is acted on.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                if(!iCryptoCore.getSystem().equalsIgnoreCase("c2g")){
                    countryLabel.setText(country);
                }
            }
        }
    };
}
