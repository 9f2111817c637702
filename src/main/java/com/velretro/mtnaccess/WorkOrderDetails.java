/*
 * Activity that shows one work order loaded from LocalDb by the "siteAccessId" and "current_state"
 * intent extras, and lets the user act on the locks attached to it. onCreate binds the views,
 * fills the text from the order's synopsis and detailed fields, and colours the background by the
 * state that WorkOrderOptions derives from the status. initLockSpecificElements then chooses which
 * sections are visible and wires one set of buttons per lock type into slots of parallel arrays.
 * Each handler stores the chosen Lock in the shared `lock` field and sets its context before
 * calling it, so onActivityResult can forward results to that lock. setLockStatus and the overlay
 * methods refresh a lock's row and show loading, success or error messages.
 */
package com.velretro.mtnaccess;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.model.WorkOrder;
import com.velretro.mtnaccess.model.WorkOrderData;
import com.velretro.mtnaccess.model.WorkOrderOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WorkOrderDetails extends AppCompatActivity {
    /**
     * Used only by the log call in setReqAccessButtonState; other log calls use their own literal
     * tags.
     */
    final String TAG = "WorkOrderDetails";
    /**
     * Loaded once in onCreate and read by nearly every method; onCreate dereferences it without a
     * null check, so the LocalDb lookup must find a matching order.
     */
    WorkOrder workOrder;
    String siteAccessId;
    ImageView backArrow_iv;
    ImageView threedots_iv;
    TextView remedyRefNo_tv;
    TextView shortDescription_tv;
    TextView status_tv;
    TextView siteId_tv;
    TextView siteAddress_tv;
    ImageView loc_iv;
    TextView start_date_time_value_tv;
    TextView end_date_time_value;
    TextView on_site_arrival_value_tv;
    TextView work_start_value_tv;
    TextView work_completed_value_tv;
    TextView ticketSubmitter_value_tv;
    TextView ticketOriginator_value_tv;
    TextView siteAccessDesc_tv;
    /**
     * Passed with siteAccessId to LocalDb.getWorkOrderData; it is not read anywhere else in this
     * class.
     */
    String current_state;
    Button rejectButton;
    Button acceptButton;
    /**
     * Shown only when the order's state is "assigned"; hidden for "approved" and "history".
     */
    LinearLayout acceptRejectSecion;
    LinearLayout nolockSection;
    LinearLayout cliqSection;
    LinearLayout bluelockSection;
    LinearLayout neocomSection;
    TextView numberOfLocksText;

    /**
     * Slot indexes into the four per-lock arrays below: each slot holds the views for one lock
     * type, and any type name other than neocom, cliq or bluelock uses the NO_LOCK slot.
     */
    static final int NO_LOCK = 0;
    static final int CLIQ_LOCK = 1;
    static final int BLUE_LOCK = 2;
    static final int NEOCOM_LOCK = 3;
    static final int TOTAL_LOCKS = 4;
    /**
     * Every entry starts as null, and a slot is filled only when workOrder.getLockTypes() contains
     * a lock of that type, so setLockStatus must be called only with a type whose slot has been
     * filled.
     */
    Button [] enableAccessButtons = new Button[TOTAL_LOCKS];
    LinearLayout []requestAccessButtons = new LinearLayout[TOTAL_LOCKS];
    Button [] standDownButtons = new Button[TOTAL_LOCKS];
    TextView [] lockStatus = new TextView[TOTAL_LOCKS];

    /**
     * The lock acted on most recently; each button handler assigns it before calling into the
     * lock, and it stays null until one is pressed, which onActivityResult checks before
     * forwarding.
     */
    public Lock lock;

    Toolbar toolbar;
    /**
     * Set to this in onCreate; handlers cast it back to WorkOrderDetails to reach the `lock` field
     * and the helper methods.
     */
    Context context;
    ConstraintLayout cst_layout1; // main layout
    ImageView overlay_imageView1; //image drawable
    TextView overlay_msg_tv1; // message text view
    /**
     * Its visibility is the only overlay state: isShowingOverlayDialog reads it, and
     * hideOverlayDialog and the delayed runnables set it to GONE.
     */
    LinearLayout overlay_msg_layout1; // background dailog layout
    ProgressBar overlay_pbar1; // progressbar

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_work_order_details);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line before.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        context = this;

        siteAccessId = getIntent().getStringExtra("siteAccessId");
        current_state = getIntent().getStringExtra("current_state");
        // Every later step, including the colour and lock setup, reads this object, so the lookup
        // must come before them.
        workOrder = LocalDb.getWorkOrderData(siteAccessId, current_state);
        // The back arrow lives inside the toolbar's own layout, so it is looked up through the
        // toolbar view.
        backArrow_iv = toolbar.findViewById(R.id.backArrow_iv);
        backArrow_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        remedyRefNo_tv = findViewById(R.id.remedyRefNo_tv);
        shortDescription_tv = findViewById(R.id.shortDescription_tv);
        status_tv = findViewById(R.id.status_tv);
        siteId_tv = findViewById(R.id.siteId_tv);
        siteAddress_tv = findViewById(R.id.siteAddress_tv);
        // ORing in the underline flag keeps the view's existing paint flags and adds an underline
        // to the address, which is tappable and opens the map.
        siteAddress_tv.setPaintFlags(siteAddress_tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loc_iv = findViewById(R.id.loc_iv);
        ticketOriginator_value_tv = findViewById(R.id.ticketOriginator_value_tv);
        ticketSubmitter_value_tv = findViewById(R.id.ticketSubmitter_value_tv);
        start_date_time_value_tv = findViewById(R.id.start_date_time_value_tv);
        end_date_time_value = findViewById(R.id.end_date_time_value);
        on_site_arrival_value_tv = findViewById(R.id.on_site_arrival_value_tv);
        work_start_value_tv = findViewById(R.id.work_start_value_tv);
        work_completed_value_tv = findViewById(R.id.work_completed_value_tv);
        siteAccessDesc_tv = findViewById(R.id.siteAccessDesc_tv);
        threedots_iv = findViewById(R.id.threedots_iv);
        threedots_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(WorkOrderDetails.this, threedots_iv);
                //inflating menu from xml resource
                popup.inflate(R.menu.menu_options_workorder_entry);
                // force the popup to show menu icons
                try {
                    // Reflection scans PopupMenu's declared fields for one named "mPopup", reads
                    // its helper object and calls setForceShowIcon(true) on it; the loop stops at
                    // the first match. If the field or method is absent, the exception is caught
                    // and printed, and the menu still opens without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            // Class.forName on the object's own class name yields the same class
                            // that getClass() would, so getMethod finds the public method on the
                            // helper's actual type.
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Both items pass the menu item's title text as the argument to the
                        // Utility helper, so the title in the menu resource is the value used; any
                        // other item does nothing.
                        switch (item.getItemId()) {
                            case R.id.call:
                                Utility.makePhoneCall(context, item.getTitle().toString());
                                break;
                            case R.id.whatsapp:
                                Utility.makeWhatsappChat(context, item.getTitle().toString());
                                break;
                        }
                        // Returning false reports the click as not consumed.
                        return false;
                    }
                });
                popup.show();
            }
        });

        // The overlay and root layout views are bound before changeColorsAsPerWoCategory, which
        // sets cst_layout1's colour, and before anything can call showOverlayDialog.
        cst_layout1 = findViewById(R.id.cst_layout1);
        overlay_msg_layout1 = findViewById(R.id.overlay_msg_layout1);
        overlay_pbar1 = findViewById(R.id.overlay_pbar1);
        overlay_imageView1 = findViewById(R.id.overlay_imageView1);
        overlay_msg_tv1 = findViewById(R.id.overlay_msg_tv1);

        changeColorsAsPerWoCategory();

        WorkOrderData workOrderData = workOrder.getWorkOrderData();
        set_RemedyRefNo_tv(workOrderData.getSynopsisFields().getRemedyRefNo());
        set_status_tv(workOrderData.getSynopsisFields().getStatus());
        set_shortDescription_tv(workOrderData.getSynopsisFields().getShortDescription());
        set_siteId_tv(workOrderData.getSynopsisFields().getSiteId());
        set_siteAddress_tv(workOrderData.getSynopsisFields().getSiteAddress());

        // The five date setters show "-" for a null or empty value and pass any other value
        // through Utility.formatDate.
        setEndDateTime(workOrderData.getSynopsisFields().getEndDateTime());
        setStartDateTime(workOrderData.getSynopsisFields().getStartDateTime());
        setOnSiteArrival(workOrderData.getDetailedFields().getOnSiteArrival());
        setWorkStart(workOrderData.getDetailedFields().getWorkStart());
        setCompletedTime(workOrderData.getDetailedFields().getcompletedTime());

        // These three values go into the views as they are, with no "-" placeholder for empty
        // data.
        ticketOriginator_value_tv.setText(workOrderData.getDetailedFields().getTicketOriginator());
        ticketSubmitter_value_tv.setText(workOrderData.getDetailedFields().getTicketSubmitter());
        siteAccessDesc_tv.setText(workOrderData.getDetailedFields().getDetailedDesc());

        // Both the pin icon and the underlined address open the same map view.
        loc_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapViewOnLocationClick();
            }
        });

        siteAddress_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapViewOnLocationClick();
            }
        });

        // Runs last because it needs workOrder and calls methods that use views bound above.
        initLockSpecificElements();
    }

    public void showMapViewOnLocationClick() {
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=loc:" + workOrder.getWorkOrderData().getSynopsisFields().getLoc().getLatitude() + "," + workOrder.getWorkOrderData().getSynopsisFields().getLoc().getLongitude());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Setting the package limits the VIEW intent to the maps app rather than letting the
        // system choose among other handlers.
        mapIntent.setPackage("com.google.android.apps.maps");
        context.startActivity(mapIntent);
    }

    /**
     * Shared by the radio listener and the submit handler of the rejection dialog; reset to ""
     * each time the dialog opens.
     */
    String reason = "";
    public void openRejectionReasonDialog() {
        // The cast holds because context is set to this activity in onCreate.
        WorkOrderDetails activity = (WorkOrderDetails) context;
        int minWidth;
        int minHeight;
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Multiplying by 1.0f keeps the full size, so the dialog view's minimum equals the visible
        // frame; e.g. a 1080x2200 visible area gives minWidth 1080 and minHeight 2200.
        minWidth = (int) (displayRectangle.width() * 1.0f);
        minHeight = (int) (displayRectangle.height() * 1.0f);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);
        ViewGroup parent = activity.findViewById(android.R.id.content);
        // The parent supplies layout params, while attachToRoot false leaves adding the view to
        // the dialog builder.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.rejection_reason_layout, parent, false);
        dialogView.setMinimumWidth(minWidth);
        dialogView.setMinimumHeight(minHeight);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        EditText ed_rejection_reason = dialogView.findViewById(R.id.ed_rejection_reason);
        RadioGroup radioGroup = dialogView.findViewById(R.id.reason_options);
        // Clearing the check and the reason together makes each opening of the dialog start with
        // no choice.
        radioGroup.clearCheck();
        reason = "";
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = group.findViewById(checkedId);
                // The first three options take the radio button's label as the reason; the fourth
                // takes the edit field's text at the moment it is checked, which is empty if the
                // user types afterwards.
                switch(checkedId) {
                    case R.id.rej_radio_btn1:
                        reason = ((RadioButton)radioButton).getText().toString();
                        break;
                    case R.id.rej_radio_btn2:
                        reason = ((RadioButton)radioButton).getText().toString();
                        break;
                    case R.id.rej_radio_btn3:
                        reason = ((RadioButton)radioButton).getText().toString();
                        break;
                    case R.id.rej_radio_btn4:
                        reason = ed_rejection_reason.getText().toString();
                        break;
                }
                Log.d("WorkOrderListing1", "radioGroup.setOnCheckedChange reason: " + reason);
            }
        });

        Button submitBtn = dialogView.findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reading the edit field here picks up text typed after the fourth option was
                // checked, so that option submits the latest text.
                if (((RadioButton)dialogView.findViewById(R.id.rej_radio_btn4)).isChecked()) {
                    reason = ed_rejection_reason.getText().toString();
                }

                Log.d("WorkOrderListing1", "submitBtn.setOnClick reason: " + reason);
                // A reason that is empty or only whitespace keeps the dialog open and shows the
                // error layout for 4000 ms; e.g. "   " trims to "" and is refused.
                if (reason.trim().equals("")) {
                    LinearLayout error_msg_layout1 = dialogView.findViewById(R.id.error_msg_layout1);
                    error_msg_layout1.setVisibility(View.VISIBLE);
                    // hide the error message after certain duration
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            error_msg_layout1.setVisibility(View.GONE);
                        }
                    }, 4000);
                } else {
                    // Rejection always goes to the first lock in workOrder.getLockTypes(); it is
                    // stored in `lock` and given the context before reject so that later activity
                    // results reach it.
                    Lock lock = workOrder.getLockTypes()[0];
                    ((WorkOrderDetails)context).lock = lock;
                    lock.setContext(context);
                    lock.reject(reason);
                    // The dialog closes only after reject has been called with a non-blank reason.
                    alertDialog.dismiss();
                }
            }
        });
        Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void set_RemedyRefNo_tv(String remedyRefNo) {
        // Prefixes the reference, e.g. "12345" is shown as "Remedy Ref # 12345".
        remedyRefNo_tv.setText("Remedy Ref # " + remedyRefNo);
    }

    public void set_status_tv(String status) {
        // Prefixes the status with "- "; setLockStatus calls this again to refresh the header.
        status_tv.setText("- " + status);
    }

    public void set_shortDescription_tv(String shortDescription) {
        shortDescription_tv.setText(shortDescription);
    }

    public void set_siteId_tv(String siteId) {
        siteId_tv.setText(siteId);
    }

    public void set_siteAddress_tv(String siteAddress) {
        siteAddress_tv.setText(siteAddress);
    }


    /**
     * Adds nothing beyond the superclass, so on recreation onCreate rebuilds everything from the
     * intent extras and LocalDb.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Chooses the look by comparing title with three string resources: loading shows the progress
     * bar and stays until hideOverlayDialog; success and error show an icon and hide after 4000
     * ms. Any other title leaves the bar and icon as they were. The message is set in every case,
     * and title must be non-null.
     */
    public void showOverlayDialog(String title, String msg) {
        Log.d("hideLoadingProgress", "called 1.1");
        overlay_msg_layout1.setVisibility(View.VISIBLE);
        if (title.equals(getResources().getString(R.string.loading_title))) {
            overlay_pbar1.setVisibility(View.VISIBLE);
            overlay_imageView1.setVisibility(View.GONE);
        } else if (title.equals(getResources().getString(R.string.success_title))) {
            overlay_pbar1.setVisibility(View.GONE);
            overlay_imageView1.setVisibility(View.VISIBLE);
            overlay_imageView1.setImageResource(R.drawable.ic_baseline_check_24);
            // A Handler built without a looper uses the current thread's looper, here the main
            // thread, so the delayed hide runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlay_msg_layout1.setVisibility(View.GONE);
                }
            }, 4000);
        } else if (title.equals(getResources().getString(R.string.error_title))) {
            overlay_pbar1.setVisibility(View.GONE);
            overlay_imageView1.setVisibility(View.VISIBLE);
            overlay_imageView1.setImageResource(R.drawable.error_message);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlay_msg_layout1.setVisibility(View.GONE);
                }
            }, 4000);
        }
        overlay_msg_tv1.setText(msg);
    }

    public void setEndDateTime(String endDateTime) {
        // equalsIgnoreCase("") is true only for the empty string, so a whitespace-only value still
        // goes to formatDate.
        if (endDateTime == null || endDateTime.equalsIgnoreCase("")) {
            end_date_time_value.setText("-");
        } else {
            end_date_time_value.setText(Utility.formatDate(endDateTime));
        }
    }

    public void setStartDateTime(String startDateTime) {
        if (startDateTime == null || startDateTime.equalsIgnoreCase("")) {
            start_date_time_value_tv.setText("-");
        } else {
            start_date_time_value_tv.setText(Utility.formatDate(startDateTime));
        }
    }

    public void setOnSiteArrival(String On_site_arrival) {
        // Reads the detailed fields, unlike the two setters above, which read synopsis fields, but
        // applies the same "-" rule.
        if (On_site_arrival == null || On_site_arrival.equalsIgnoreCase("")) {
            on_site_arrival_value_tv.setText("-");
        } else {
            on_site_arrival_value_tv.setText(Utility.formatDate(On_site_arrival));
        }
    }

    public void setWorkStart(String workStart) {
        if (workStart == null || workStart.equalsIgnoreCase("")) {
            work_start_value_tv.setText("-");
        } else {
            work_start_value_tv.setText(Utility.formatDate(workStart));
        }
    }

    public void setCompletedTime(String completedTime) {
        if (completedTime == null || completedTime.equalsIgnoreCase("")) {
            work_completed_value_tv.setText("-");
        } else {
            work_completed_value_tv.setText(Utility.formatDate(completedTime));
        }
    }



    /**
     * Hides the overlay whatever title it was shown with; the log calls only trace the call.
     */
    public void hideOverlayDialog() {
        Log.d("hideLoadingProgress", "called 2");
        overlay_msg_layout1.setVisibility(View.GONE);
        Log.d("hideLoadingProgress", "called 3");
    }

    public boolean isShowingOverlayDialog() {
        // Only VISIBLE counts as showing; INVISIBLE and GONE both return false.
        if (overlay_msg_layout1.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    public void changeColorsAsPerWoCategory() {
        // The state string comes from the status via WorkOrderOptions and is compared
        // case-insensitively; "assigned", "approved" and "history" each get a colour, and any
        // other state keeps the layout's default background.
        if (WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("assigned")) {
            cst_layout1.setBackgroundColor(getResources().getColor(R.color.woassigned_back_color));
        } else if (WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("approved")) {
            cst_layout1.setBackgroundColor(getResources().getColor(R.color.woaccepted_back_color));
        } else if (WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("history")) {
            cst_layout1.setBackgroundColor(getResources().getColor(R.color.wohistory_back_color));
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling the superclass.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks the app as back in the foreground whenever a result arrives.
        MTNAccess.appInBackground = false;
        // iCryptoCore receives every result; the current lock receives it only if a button has set
        // one.
        iCryptoCore.onActivityResult(requestCode, resultCode, data);
        if (lock != null) {
            lock.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to iCryptoCore, not to the current lock.
        iCryptoCore.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void registerButtonClicks(int index, Lock lock) {
        // The request-access button first takes its look from the status stored for this lock's
        // type, so the row is right before any tap; the three slots at index must already hold
        // views.
        setReqAccessButtonState(requestAccessButtons[index], Utility.getLockSpecificStatus(lock.getLockType(), this.workOrder.getWorkOrderData() ), lock.getLockType());
        enableAccessButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WorkOrderDetails)context).lock = lock;
                lock.setContext(context);
                lock.enableAccess();
                // Clearing the flag after a new enable attempt lets a later "enabling-failed"
                // status show its overlay again; e.g. flag true after one failure, enable pressed,
                // flag false, next failure shows the message.
                LocalDb.updateIsCliqEnableFailedMsgShown(workOrder.getWorkOrderData(), false);
            }
        });

        requestAccessButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WorkOrderDetails)context).lock = lock;
                lock.setContext(context);
                lock.requestAccess();
            }
        });

        standDownButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WorkOrderDetails)context).lock = lock;
                lock.setContext(context);
                lock.standDown();
            }
        });

        // Styles the enable and stand-down buttons with rounded corners on opposite sides, each
        // with its own colour string.
        Utility.setRightRoundedCornders(enableAccessButtons[index], "#00b050");
        Utility.setLeftRoundedCornders(standDownButtons[index], "#ff0000");
    }

    private void initLockSpecificElements() {
        numberOfLocksText = findViewById(R.id.numberOfLocksText);
        int numberOfLocks = workOrder.getWorkOrderData().getSynopsisFields().getLockTypes().size();
        // Concatenating with "" makes a String; passing the int itself to setText would be taken
        // as a resource id.
        numberOfLocksText.setText("" + numberOfLocks);

        acceptButton = findViewById(R.id.acceptButton);
        Utility.setRightRoundedCornders(acceptButton, "#00b050");
        rejectButton = findViewById(R.id.rejectButton);
        Utility.setLeftRoundedCornders(rejectButton, "#ff0000");

        acceptRejectSecion = findViewById(R.id.acceptRejectSection);
        nolockSection = findViewById(R.id.nolockSection);
        cliqSection = findViewById(R.id.cliqSection);
        bluelockSection = findViewById(R.id.blueLockSection);
        neocomSection = findViewById(R.id.neocomSection);

        // Section visibility follows the state: "assigned" shows only accept/reject, "history"
        // hides every section, and "approved" hides all and then reveals sections by lock type.
        // Any other state leaves the layout's defaults.
        if (WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("assigned")) {
            acceptRejectSecion.setVisibility(View.VISIBLE);
            nolockSection.setVisibility(View.GONE);
            bluelockSection.setVisibility(View.GONE);
            cliqSection.setVisibility(View.GONE);
            neocomSection.setVisibility(View.GONE);
        } else if (WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("approved")) {
            acceptRejectSecion.setVisibility(View.GONE);
            nolockSection.setVisibility(View.GONE);
            bluelockSection.setVisibility(View.GONE);
            cliqSection.setVisibility(View.GONE);
            neocomSection.setVisibility(View.GONE);
            // Names are lower-cased before matching, and any unknown name reveals the no-lock
            // section; e.g. ["Cliq", "padlock"] makes the cliq and no-lock sections visible.
            for(int i = 0; i < workOrder.getWorkOrderData().getSynopsisFields().getLockTypes().size(); i++) {
                String lockType = workOrder.getWorkOrderData().getSynopsisFields().getLockTypes().get(i).getLock();
                switch (lockType.toLowerCase()) {
                    case "bluelock":
                        bluelockSection.setVisibility(View.VISIBLE);
                        break;
                    case "cliq":
                        cliqSection.setVisibility(View.VISIBLE);
                        break;
                    case "neocom":
                        neocomSection.setVisibility(View.VISIBLE);
                        break;
                    default:
                        nolockSection.setVisibility(View.VISIBLE);
                }
            }
        } else if (WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("history")) {
            acceptRejectSecion.setVisibility(View.GONE);
            nolockSection.setVisibility(View.GONE);
            bluelockSection.setVisibility(View.GONE);
            cliqSection.setVisibility(View.GONE);
            neocomSection.setVisibility(View.GONE);
        }

        // Iterates the Lock objects rather than the synopsis list used above, and wires buttons
        // whether or not their section is visible. A second lock of the same type replaces the
        // listeners in the same slot, so the later lock wins.
        for(Lock lock : workOrder.getLockTypes()) {
            switch (lock.getLockType().toLowerCase()) {
                case "neocom":
                    enableAccessButtons[NEOCOM_LOCK] = findViewById(R.id.enableAccessNeocomButton);
                    requestAccessButtons[NEOCOM_LOCK] = findViewById(R.id.requestAccessNeocomButton);
                    standDownButtons[NEOCOM_LOCK] = findViewById(R.id.standDownNeocomButton);
                    registerButtonClicks(NEOCOM_LOCK, lock);
                    lockStatus[NEOCOM_LOCK] = findViewById(R.id.neocomStatus);
                    // Each row's status text comes from Utility.getLockSpecificStatus with that
                    // row's type name.
                    lockStatus[NEOCOM_LOCK].setText(Utility.getLockSpecificStatus("neocom", this.workOrder.getWorkOrderData()));
                    break;
                case "cliq":
                    enableAccessButtons[CLIQ_LOCK] = findViewById(R.id.enableAccessCliqButton);
                    requestAccessButtons[CLIQ_LOCK] = findViewById(R.id.requestAccessCliqButton);
                    standDownButtons[CLIQ_LOCK] = findViewById(R.id.standDownCliqButton);
                    registerButtonClicks(CLIQ_LOCK, lock);
                    lockStatus[CLIQ_LOCK] = findViewById(R.id.cliqStatus);
                    lockStatus[CLIQ_LOCK].setText(Utility.getLockSpecificStatus("cliq", this.workOrder.getWorkOrderData()));
                    break;
                case "bluelock":
                    enableAccessButtons[BLUE_LOCK] = findViewById(R.id.enableAccessBlueLockButton);
                    requestAccessButtons[BLUE_LOCK] = findViewById(R.id.requestAccessBlueLockButton);
                    standDownButtons[BLUE_LOCK] = findViewById(R.id.standDownBlueLockButton);
                    registerButtonClicks(BLUE_LOCK, lock);
                    lockStatus[BLUE_LOCK] = findViewById(R.id.blueLockStatus);
                    lockStatus[BLUE_LOCK].setText(Utility.getLockSpecificStatus("bluelock", this.workOrder.getWorkOrderData()));
                    break;
                    default:
                        enableAccessButtons[NO_LOCK] = findViewById(R.id.enableAccessNolockButton);
                        requestAccessButtons[NO_LOCK] = findViewById(R.id.requestAccessNolockButton);
                        standDownButtons[NO_LOCK] = findViewById(R.id.standDownNolockButton);
                        registerButtonClicks(NO_LOCK, lock);
                        lockStatus[NO_LOCK] = findViewById(R.id.nolockStatus);
                        // The no-lock row queries status with the key "other" whatever the lock's
                        // actual type name is.
                        lockStatus[NO_LOCK].setText(Utility.getLockSpecificStatus("other", this.workOrder.getWorkOrderData()));
                        break;
            }
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance, like rejection, always uses the first lock in
                // workOrder.getLockTypes() and stores it before calling accept.
                Lock lock = workOrder.getLockTypes()[0];
                ((WorkOrderDetails)context).lock = lock;
                lock.setContext(context);
                lock.accept();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRejectionReasonDialog();
            }
        });
    }

    public void setLockStatus(String status, String lockType) {
        // Routes by the lower-cased type to its slot; any name outside the three known types
        // updates the no-lock row.
        switch (lockType.toLowerCase()) {
            case "neocom":
                lockStatus[NEOCOM_LOCK].setText(status);
                setReqAccessButtonState(requestAccessButtons[NEOCOM_LOCK], status, lockType);
                break;
            case "cliq":
                lockStatus[CLIQ_LOCK].setText(status);
                setReqAccessButtonState(requestAccessButtons[CLIQ_LOCK], status, lockType);
                break;
            case "bluelock":
                lockStatus[BLUE_LOCK].setText(status);
                setReqAccessButtonState(requestAccessButtons[BLUE_LOCK], status, lockType);
                break;
            default:
                lockStatus[NO_LOCK].setText(status);
                setReqAccessButtonState(requestAccessButtons[NO_LOCK], status, lockType);
                break;
        }
        // Re-reads the status from workOrder so the header line shows the work order's current
        // status after the row update.
        set_status_tv(workOrder.getWorkOrderData().getSynopsisFields().getStatus());
    }

    private void setReqAccessButtonState(LinearLayout reqAccessButton, String status, String lockType) {
        // Button is a subclass of TextView, so any button child is recoloured as well; text is
        // white only for "enabled" and dark gray otherwise.
        for (int i = 0 ; i < reqAccessButton.getChildCount(); i++) {
            View childView = reqAccessButton.getChildAt(i);
            if (childView instanceof TextView) {
                if (status.equalsIgnoreCase("enabled")) {
                    ((TextView)childView).setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    ((TextView)childView).setTextColor(context.getResources().getColor(R.color.darkgray));
                }
            } else if (childView instanceof ProgressBar) {
                // The spinner shows only for a cliq lock in "pending-enabled"; e.g. status
                // "pending-enabled" on cliq gives gray text, a visible spinner and a disabled
                // light-gray button.
                if (status.equalsIgnoreCase("pending-enabled") && lockType.equalsIgnoreCase("cliq")) {
                    childView.setVisibility(View.VISIBLE);
                } else {
                    childView.setVisibility(View.GONE);
                }
            }
        }

        // The button is clickable only in the "enabled" status; every other status disables it.
        if (status.equalsIgnoreCase("enabled")) {
            reqAccessButton.setBackgroundColor(context.getResources().getColor(R.color.darkblue));
            reqAccessButton.setEnabled(true);
        } else {
            reqAccessButton.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
            reqAccessButton.setEnabled(false);
        }

        // The failure message appears only when the end date has not passed, the status is
        // "enabling-failed" and the shown flag is false. It applies to whatever lock type is
        // passed, and setting the flag before showing the overlay means it appears once per
        // failure until enableAccess clears the flag.
        if (!Utility.isGivenDatePassed(workOrder.getWorkOrderData().getSynopsisFields().getEndDateTime()) && status.equalsIgnoreCase("enabling-failed") && !workOrder.getWorkOrderData().getIsCliqEnableFailedMessageShow()) {
            Log.d(TAG, "status is " + status);
            LocalDb.updateIsCliqEnableFailedMsgShown(workOrder.getWorkOrderData(), true);
            showOverlayDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_enabling_cliq_key));
        }
    }
}
