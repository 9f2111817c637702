/*
 * Edit form for the scanned identity data in the static ConfirmTrueIDDetails.userDetails. Fields
 * are prefilled with any surrounding single quotes removed, and the two date fields are set
 * through date pickers in yyyy/MM/dd format. Submit requires all eight fields to be non-empty,
 * writes each one back wrapped in single quotes and finishes, and ConfirmTrueIDActivity shows the
 * new values when it resumes. Cancel finishes without writing anything.
 */
package com.privito.icryptokit.trueid;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.R;
import com.privito.icryptokit.iCryptoCore.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

public class EditTrueIdDataActivity extends AppCompatActivity {

    /**
     * Form fields matching the userDetails keys documentNumber, address, firstName, lastName, sex,
     * nationality, dateOfBirth and issueDate.
     */
    EditText etPassport, etPhysicalAddress, etFirstName, etLastName, etGender, etNationality, etDOB, etIssuingDate;
    Button btnCancel, btnSubmit;
    static final String TAG ="EditTrueIdDataActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_true_id_data);
        etPassport = findViewById(R.id.etPassport);
        etPhysicalAddress = findViewById(R.id.etPhysicalAddress);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etNationality = findViewById(R.id.etNationality);
        etDOB = findViewById(R.id.etDOB);
        etIssuingDate = findViewById(R.id.etIssuingDate);
        etGender = findViewById(R.id.etGender);

        btnCancel = findViewById(R.id.btnCancel);
        btnSubmit = findViewById(R.id.btnSubmit);


        EditText editText = new EditText(this);


        DatePickerDialog.OnDateSetListener softExpiryDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            }
        };

        // The picker opens at today's date, not at the date already in the field, and a confirmed
        // choice replaces the field's text. The picker's zero-based month matches Calendar.MONTH,
        // so it is stored unchanged; for example picking 5 March 2020 passes 2 and gives
        // "2020/03/05".
        etIssuingDate.setOnClickListener(v -> {
            final Calendar myCalender = Calendar.getInstance();

            DatePickerDialog.OnDateSetListener myDateListener = (view, year, monthOfYear, dayOfMonth) -> {
                myCalender.set(Calendar.YEAR, year);
                myCalender.set(Calendar.MONTH, monthOfYear);
                myCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateIssuingDate(myCalender); //edittext
            };
            new DatePickerDialog(EditTrueIdDataActivity.this, myDateListener,
                    myCalender.get(Calendar.YEAR), myCalender.get(Calendar.MONTH),
                    myCalender.get(Calendar.DAY_OF_MONTH)).show();
        });

        etDOB.setOnClickListener(view -> {
            final Calendar myCalender = Calendar.getInstance();
            DatePickerDialog.OnDateSetListener myDateListener = (v, year, monthOfYear, dayOfMonth) -> {
                myCalender.set(Calendar.YEAR, year);
                myCalender.set(Calendar.MONTH, monthOfYear);
                myCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDOB(myCalender); //edittext
            };
            new DatePickerDialog(EditTrueIdDataActivity.this, myDateListener,
                    myCalender.get(Calendar.YEAR), myCalender.get(Calendar.MONTH),
                    myCalender.get(Calendar.DAY_OF_MONTH)).show();
        });

        String idNumber = ConfirmTrueIDDetails.userDetails.optString("documentNumber", "");
        if (idNumber != null){
            etPassport.setText(idNumber);
            // Removes the quotes that submit adds, so "'A123'" is edited as A123. The other
            // prefilled fields follow the same rule.
            if(idNumber.startsWith("'")) {
                etPassport.setText(idNumber.substring(1, idNumber.length() - 1));
            } else {
                etPassport.setText(idNumber);
            }
        }

        String address = ConfirmTrueIDDetails.userDetails.optString("address", "");
        if (address != null){
            if(address.startsWith("'")){
                etPhysicalAddress.setText(address.substring(1,address.length()-1));
            }else{
                etPhysicalAddress.setText(address);
            }
        }

        String firstName = ConfirmTrueIDDetails.userDetails.optString("firstName", "");
        if (firstName != null){
            if(firstName.startsWith("'")) {
                etFirstName.setText(firstName.substring(1, firstName.length() - 1));
            } else {
                etFirstName.setText(firstName);
            }
        }

        String lastName = ConfirmTrueIDDetails.userDetails.optString("lastName", "");
        if (lastName != null){
            if(lastName.startsWith("'")) {
                etLastName.setText(lastName.substring(1, lastName.length() - 1));
            } else {
                etLastName.setText(lastName);
            }
        }

        String dob = ConfirmTrueIDDetails.userDetails.optString("dateOfBirth", "");
        if (dob != null){
            if(dob.startsWith("'")) {
                etDOB.setText(dob.substring(1, dob.length() - 1));
            } else {
                etDOB.setText(dob);
            }
        }

        String nationality = ConfirmTrueIDDetails.userDetails.optString("nationality", "");
        if (nationality != null){
            if(nationality.startsWith("'")) {
                etNationality.setText(nationality.substring(1, nationality.length() - 1));
            } else {
                etNationality.setText(nationality);
            }
        }

        String issuingDate = ConfirmTrueIDDetails.userDetails.optString("issueDate", "");
        if (issuingDate != null){
            if(issuingDate.startsWith("'")) {
                etIssuingDate.setText(issuingDate.substring(1,issuingDate.length()-1));
            } else {
                etIssuingDate.setText(issuingDate);
            }
        }

        String gender = ConfirmTrueIDDetails.userDetails.optString("sex", "");
        if (gender != null){
            if(gender.startsWith("'")) {
                etGender.setText(gender.substring(1, gender.length() - 1));
            } else {
                etGender.setText(gender);
            }
        }

        // Finishing here leaves userDetails untouched, so ConfirmTrueIDActivity shows the previous
        // values again.
        btnCancel.setOnClickListener(v -> {
            finish();
        });
        
        // Values are trimmed and then checked in a fixed order; the first empty field shows its
        // toast and returns before anything is written, so a failed submit changes nothing.
        btnSubmit.setOnClickListener(v -> {
            String newPassport = etPassport.getText().toString().trim();
            String newFirstName = etFirstName.getText().toString().trim();
            String newLastName = etLastName.getText().toString().trim();
            String newDOB = etDOB.getText().toString().trim();
            String newNationality = etNationality.getText().toString().trim();
            String newAddress = etPhysicalAddress.getText().toString().trim();
            String newGender = etGender.getText().toString().trim();
            String newIssuingDate = etIssuingDate.getText().toString().trim();

            if(newPassport.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this, "Document Number is mandatory.");
                return;
            }
            if (newFirstName.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this, "First Name is mandatory");
                return;
            }
            if(newLastName.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this,  "Last Name is mandatory");
                return;
            }
            if(newDOB.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this,  "Date of birth is mandatory");
                return;
            }
            if(newNationality.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this,  "Nationality is mandatory");
                return;
            }
            if(newAddress.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this,  "Address is mandatory");
                return;
            }
            if (newIssuingDate.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this, "Issuing date is mandatory");
                return;
            }
            if(newGender.isEmpty()){
                Utils.showCustomErrorToast(EditTrueIdDataActivity.this,  "Gender is mandatory");
                return;
            }
            // Each value is stored wrapped in single quotes; for example "Smith" becomes
            // "'Smith'". The display and prefill code look for that leading quote and strip it.
            try {
                ConfirmTrueIDDetails.userDetails.put("documentNumber", "'" + newPassport + "'");
                ConfirmTrueIDDetails.userDetails.put("address", "'" + newAddress + "'");
                ConfirmTrueIDDetails.userDetails.put("firstName", "'" + newFirstName + "'");
                ConfirmTrueIDDetails.userDetails.put("lastName", "'" + newLastName + "'");
                ConfirmTrueIDDetails.userDetails.put("dateOfBirth", "'" + newDOB + "'");
                ConfirmTrueIDDetails.userDetails.put("nationality", "'" + newNationality + "'");
                ConfirmTrueIDDetails.userDetails.put("issueDate", "'" + newIssuingDate + "'");
                ConfirmTrueIDDetails.userDetails.put("sex", "'" + newGender + "'");
            } catch (JSONException e) {
                // A failure here is only logged: values already put stay changed, and the activity
                // still finishes.
                Log.e(TAG,"Error while editing the user details");
            }
            finish();
        });
    }

    private void updateIssuingDate(Calendar calendar) {
        // Locale.US keeps the formatted digits ASCII whatever the device locale; for example 5
        // March 2020 becomes "2020/03/05".
        String dateFormatDefault = "yyyy/MM/dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatDefault, Locale.US);
        etIssuingDate.setText(simpleDateFormat.format(calendar.getTime()));
    }

    private void updateDOB(Calendar calendar) {
        // Same format as the issuing date, so both date fields store text in the same shape.
        String dateFormatDefault = "yyyy/MM/dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatDefault, Locale.US);
        etDOB.setText(simpleDateFormat.format(calendar.getTime()));
    }


}
