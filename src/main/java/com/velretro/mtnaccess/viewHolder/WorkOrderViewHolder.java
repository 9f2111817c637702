/*
 * Renders one work-order card in a RecyclerView and connects its buttons to per-lock actions. The
 * constructor binds the common views and sets up the map and contact-menu listeners. The caller
 * must then call setWorkOrder before changeViewHolderAsPerWOType, because the state colors, the
 * visible lock sections and the per-lock buttons are all derived from the work order. Each lock
 * button stores its Lock on the WorkOrderListing activity, hands the lock the context and this
 * holder, and then runs the action; the lock can report back through setLockStatus,
 * showOverlayDialog and hideOverlayDialog. The context must be a WorkOrderListing, since it is
 * cast to one in several places.
 */
package com.velretro.mtnaccess.viewHolder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderDetails;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.model.WorkOrder;
import com.velretro.mtnaccess.model.WorkOrderOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds the views of a single card; lock-specific views are resolved only when
 * changeViewHolderAsPerWOType runs, not in the constructor.
 */
public class WorkOrderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Cast to WorkOrderListing by the lock buttons, the overlay and the rejection dialog, so a
     * holder created with any other kind of context fails when those run.
     */
    Context context;
    View view;

    // Views from the work order entry layout
    CardView cardview;
    /**
     * The overlay layout covers the card while a loading, success or error message is shown; the
     * two header sections are recolored per work-order state, and the bottom section is hidden
     * only for the assigned state.
     */
    LinearLayout overlay_msg_layout1, headerSection1, headerSection2, bottomSection;
    ProgressBar overlay_pbar1;
    ImageView overlay_imageView1;
    TextView overlay_msg_tv1 ;
    TextView remedyRefNo_tv ;
    TextView status_tv ;
    TextView shortDescription_tv ;
    TextView siteId_tv ;
    TextView siteAddress_tv ;
    ImageView locIcon_iv;
    ImageView calender_iv ;
    ImageView threedots_iv;
    LinearLayout rootWOLayout;

    TextView start_date_time_value_tv, start_date_time_label_tv, end_date_time_value, end_date_time_label;

    View divider2;

    // for lock specific action
    static final int NO_LOCK   = 0;
    /**
     * These constants index the three per-lock arrays below; NO_LOCK (0) is the slot for any lock
     * type not matched as cliq, bluelock or neocom.
     */
    static final int CLIQ_LOCK = 1;
    static final int BLUE_LOCK = 2;
    static final int NEOCOM_LOCK = 3;
    /**
     * Sizes the per-lock arrays, one slot for each of the four indices above.
     */
    static final int TOTAL_LOCKS = 4;

    // Defining all the layouts for header of the workorder  card
    LinearLayout      cardHeader, cardHeaderChilds;
    TextView          numberOfLocksText;
    /**
     * A slot is filled only when the work order has a lock of that type, so slots for absent types
     * remain null.
     */
    LinearLayout []   requestAccessButtons = new LinearLayout [TOTAL_LOCKS];

    TextView [] lockStatus = new TextView[TOTAL_LOCKS];

    Button viewDetailButton;

    // Defining all the layouts used for accepting and rejecting workorder
    Button acceptButton, rejectButton;

    // Defining all the layouts used for enabling  access of the workorder

    Button[] enableAccessButtons  = new Button[TOTAL_LOCKS];
    Button[] standDownButtons     = new Button[TOTAL_LOCKS];


    LinearLayout acceptRejectSecion, nolockSection, bluelockSection, cliqSection, neocomSection;

    // Defining Instance variables

    WorkOrder workOrder;

    /**
     * Rejection reason picked in the dialog; openRejectionReasonDialog resets it to empty each
     * time the dialog opens.
     */
    String reason = "";

    int position ;

    int sectionIndex ;

    /**
     * Static, so it is shared by every holder: it records whether any card's overlay or rejection
     * error message is currently showing, not just this card's.
     */
    static boolean isMessageDialogShown = false;


    /**
     * Builds a maps URL from the work order's latitude and longitude, for example 12.5 and 77.6
     * giving "...q=loc:12.5,77.6", and limits the intent to the Google Maps app. If no activity
     * can handle the intent, an error overlay is shown on the card instead. The work order must
     * already be set.
     */
    public void showMapViewOnLocationClick(){
        String geoUriString = "http://maps.google.com/maps?q=loc:" + workOrder.getWorkOrderData().getSynopsisFields().getLoc().getLatitude() + ","+workOrder.getWorkOrderData().getSynopsisFields().getLoc().getLongitude();
        Uri uri = Uri.parse(geoUriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            showOverlayDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.google_map_client_not_available));
        }
    }


    /**
     * Binds only the views shared by every work-order state; the lock and accept/reject views are
     * looked up later, in initLockSpecificElements.
     */
    public WorkOrderViewHolder(View itemView, Context context) {
        super(itemView);

        // initialize common elements
        this.view = itemView;
        this.context = context;

        cardview                   = view.findViewById(R.id.cardview);
        overlay_msg_layout1        = view.findViewById(R.id.overlay_msg_layout1);
        overlay_pbar1              = view.findViewById(R.id.overlay_pbar1);
        overlay_imageView1         = view.findViewById(R.id.overlay_imageView1);
        overlay_msg_tv1            = view.findViewById(R.id.overlay_msg_tv1);
        headerSection1             = view.findViewById(R.id.headerSection1);
        headerSection2             = view.findViewById(R.id.headerSection2);
        bottomSection              = view.findViewById(R.id.bottomSection);
        remedyRefNo_tv             = view.findViewById(R.id.remedyRefNo_tv);
        status_tv                  = view.findViewById(R.id.status_tv);
        shortDescription_tv        = view.findViewById(R.id.shortDescription_tv);
        siteId_tv                  = view.findViewById(R.id.siteId_tv);
        siteAddress_tv             = view.findViewById(R.id.siteAddress_tv);
        // The address is underlined because tapping it opens the map, just like the location icon.
        siteAddress_tv.setPaintFlags(siteAddress_tv.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        locIcon_iv                 = view.findViewById(R.id.locIcon_iv);
        calender_iv                = view.findViewById(R.id.calender_iv);
        threedots_iv               = view.findViewById(R.id.threedots_iv);
        rootWOLayout               = view.findViewById(R.id.rootWOLayout);

        // Builds the contact popup anchored to the three-dots icon every time it is tapped.
        threedots_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, threedots_iv);
                //inflating menu from xml resource
                popup.inflate(R.menu.menu_options_workorder_entry);

                // force the popup menu to show its icons
                try {
                    // Uses reflection to find the popup's internal "mPopup" helper and call
                    // setForceShowIcon(true) on it, stopping at the first matching field. Any
                    // failure is caught and printed, and the menu then appears without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                //adding click listener
                /*
                * "call" and "whatsapp" are the ids of the corresponding menu items;
                * the item title is passed on to the selected action*/

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The selected item's title serves as the number or handle handed to
                        // Utility; returning false leaves the click unconsumed.
                        switch (item.getItemId()){
                            case R.id.call :
                                /*
                                * call make phone call method of Utility class to make call */
                                Utility.makePhoneCall(context, item.getTitle().toString());
                                break;
                            case R.id.whatsapp :
                                /*
                                 * call make whatsapp chat method of Utility class to open a chat */
                                Utility.makeWhatsappChat(context, item.getTitle().toString());
                                break;
                        }
                        return false;
                    }
                });
                //displaying the popup
                popup.show();
            }
        });
        start_date_time_value_tv   = view.findViewById(R.id.start_date_time_value);
        start_date_time_label_tv   = view.findViewById(R.id.start_date_time_label_tv);
        end_date_time_value        = view.findViewById(R.id.end_date_time_value);
        end_date_time_label        = view.findViewById(R.id.end_date_time_label);

        Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");


        divider2                   = view.findViewById(R.id.divider2);

        // The location icon and the address text both lead to the same map action.
        locIcon_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapViewOnLocationClick();
            }
        });

        siteAddress_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapViewOnLocationClick();
            }
        });
    }

    /**
     * Sets the request-access button's look from the lock's current status, then attaches the
     * enable, request and stand-down listeners. The three array slots at id must be filled before
     * this call. Every listener follows the same order: store the lock on the activity, give it
     * the context, set this holder, then run the action. The holder is set before the action so
     * that the lock can report results to this card.
     */
    private void registerButtonClicks(final int id, Lock lock){
        setReqAccessButtonState(requestAccessButtons[id], Utility.getLockSpecificStatus(lock.getLockType(), workOrder.getWorkOrderData()), lock.getLockType());

        enableAccessButtons[id].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WorkOrderListing)context).lock = lock;
                lock.setContext(context);
                lock.setHolder(WorkOrderViewHolder.this);
                lock.enableAccess();
                // Clears the stored "enable failed message shown" flag, so a later enabling-failed
                // status can show its error once more.
                LocalDb.updateIsCliqEnableFailedMsgShown(workOrder.getWorkOrderData(), false);
            }
        });
        requestAccessButtons[id].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WorkOrderListing)context).lock = lock;
                lock.setContext(context);
                lock.setHolder(WorkOrderViewHolder.this);
                lock.requestAccess();
            }
        });
        standDownButtons[id].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WorkOrderListing)context).lock = lock;
                lock.setContext(context);
                lock.setHolder(WorkOrderViewHolder.this);
                lock.standDown();
            }
        });
        /*
        * set rounded corners to the respective buttons*/
        Utility.setRightRoundedCornders(enableAccessButtons[id], "#00b050");
        Utility.setLeftRoundedCornders(standDownButtons[id], "#ff0000");
    }

    /**
     * Needs workOrder set. Picks the header colors and the visible sections from the work-order
     * state, then resolves and wires the button group for each lock the work order has.
     */
    private void initLockSpecificElements(View view){

        cardHeader         = view.findViewById(R.id.cardHeader);
        cardHeaderChilds   = view.findViewById(R.id.cardHeaderChilds);
        // Tapping the header toggles its child area between visible and gone.
        cardHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cardHeaderChilds.getVisibility()== View.VISIBLE){
                    cardHeaderChilds.setVisibility(View.GONE);
                }
                else{
                    cardHeaderChilds.setVisibility(View.VISIBLE);
                }
            }
        });

        // The count shown is the size of the synopsis lock-type list; two lock types, for example,
        // display "2".
        String numberOfLocks = workOrder.getWorkOrderData().getSynopsisFields().getLockTypes().size()+"";
        numberOfLocksText  = view.findViewById(R.id.numberOfLocksText);
        numberOfLocksText.setText(numberOfLocks);

        viewDetailButton   = view.findViewById(R.id.viewDetailButton);
        Utility.setAllCorneredView(viewDetailButton, "#FCC500");

        // Initializing the layouts used for accept/reject workorder
        acceptButton       = view.findViewById(R.id.acceptButton);
        rejectButton       = view.findViewById(R.id.rejectButton);
        Utility.setRightRoundedCornders(acceptButton, "#00b050");
        Utility.setLeftRoundedCornders(rejectButton, "#ff0000");

        acceptRejectSecion = view.findViewById(R.id.acceptRejectSection);
        nolockSection      = view.findViewById(R.id.nolockSection);
        cliqSection        = view.findViewById(R.id.cliqSection);
        bluelockSection    = view.findViewById(R.id.blueLockSection);
        neocomSection      = view.findViewById(R.id.neocomSection);

        // Initialize layout used to make changes in UI acc to workOrder state
        ViewGroup cardContainer = view.findViewById(R.id.cardContainer);

        // The state is derived from the status and compared case-insensitively. Assigned shows
        // only the accept/reject section; approved shows one section per lock type; history hides
        // every action section. Any other state leaves section visibility untouched by this
        // method.
        if(WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("assigned")){
            headerSection1.setBackgroundColor(Color.parseColor("#AFC5D0"));
            headerSection2.setBackgroundColor(Color.parseColor("#AFC5D0"));
            acceptRejectSecion.setVisibility(View.VISIBLE);
            nolockSection.setVisibility(View.GONE);
            bluelockSection.setVisibility(View.GONE);
            cliqSection.setVisibility(View.GONE);
            neocomSection.setVisibility(View.GONE);
            bottomSection.setVisibility(View.GONE);
            cardContainer.setBackgroundResource(R.drawable.section_border_assigned);
        }else if(WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("approved")){
            headerSection1.setBackgroundColor(Color.parseColor("#CACBFB"));
            headerSection2.setBackgroundColor(Color.parseColor("#CACBFB"));
            acceptRejectSecion.setVisibility(View.GONE);
            nolockSection.setVisibility(View.GONE);
            bluelockSection.setVisibility(View.GONE);
            cliqSection.setVisibility(View.GONE);
            neocomSection.setVisibility(View.GONE);
            bottomSection.setVisibility(View.VISIBLE);
            // Reveals a section for each listed lock type, and any unrecognized name reveals the
            // no-lock section. For example, types "Cliq" and "Other" show both the cliq and the
            // no-lock sections.
            for(int i=0;i<workOrder.getWorkOrderData().getSynopsisFields().getLockTypes().size();i++){
                switch (workOrder.getWorkOrderData().getSynopsisFields().getLockTypes().get(i).getLock().toLowerCase())
                {
                    case "cliq":
                        cliqSection.setVisibility(View.VISIBLE);
                        break;
                    case "bluelock":
                        bluelockSection.setVisibility(View.VISIBLE);
                        break;
                    case "neocom":
                        neocomSection.setVisibility(View.VISIBLE);
                        break;
                    default:
                        nolockSection.setVisibility(View.VISIBLE);
                }
            }
            cardContainer.setBackgroundResource(R.drawable.section_border_approved);
        }else if(WorkOrderOptions.getWOStateFromStatus(workOrder.getWorkOrderData().getSynopsisFields().getStatus()).equalsIgnoreCase("history")){
            headerSection1.setBackgroundColor(Color.parseColor("#E1E1E1"));
            headerSection2.setBackgroundColor(Color.parseColor("#E1E1E1"));
            acceptRejectSecion.setVisibility(View.GONE);
            nolockSection.setVisibility(View.GONE);
            bluelockSection.setVisibility(View.GONE);
            cliqSection.setVisibility(View.GONE);
            neocomSection.setVisibility(View.GONE);
            bottomSection.setVisibility(View.VISIBLE);
            cardContainer.setBackgroundResource(R.drawable.section_border_history);
        }

        // Iterates the work order's Lock objects, which is a separate list from the synopsis lock
        // types used above, and matches on the lowercased lock type. If two locks map to the same
        // slot, the one registered last owns those buttons.
        for (Lock lock : workOrder.getLockTypes()) {
        switch (lock.getLockType().toLowerCase()) {
            case "cliq":
                // The slot's views must be assigned before registerButtonClicks, which reads them
                // straight away.
                enableAccessButtons[CLIQ_LOCK]  = view.findViewById(R.id.enableAccessCliqButton);
                requestAccessButtons[CLIQ_LOCK] = view.findViewById(R.id.requestAccessCliqButton);
                standDownButtons[CLIQ_LOCK]     = view.findViewById(R.id.standDownCliqButton);
                registerButtonClicks(CLIQ_LOCK, lock );
                lockStatus[CLIQ_LOCK] = view.findViewById(R.id.cliqStatus);
                lockStatus[CLIQ_LOCK].setText(Utility.getLockSpecificStatus("cliq", workOrder.getWorkOrderData()));
                break;
            case "bluelock":
                enableAccessButtons[BLUE_LOCK]  = view.findViewById(R.id.enableAccessBlueLockButton);
                requestAccessButtons[BLUE_LOCK] = view.findViewById(R.id.requestAccessBlueLockButton);
                standDownButtons[BLUE_LOCK]     = view.findViewById(R.id.standDownBlueLockButton);
                registerButtonClicks(BLUE_LOCK, lock );
                lockStatus[BLUE_LOCK] = view.findViewById(R.id.blueLockStatus);
                lockStatus[BLUE_LOCK].setText(Utility.getLockSpecificStatus("bluelock", workOrder.getWorkOrderData()));
                break;
            case "neocom":
                enableAccessButtons[NEOCOM_LOCK]  = view.findViewById(R.id.enableAccessNeocomButton);
                requestAccessButtons[NEOCOM_LOCK] = view.findViewById(R.id.requestAccessNeocomButton);
                standDownButtons[NEOCOM_LOCK]     = view.findViewById(R.id.standDownNeocomButton);
                registerButtonClicks(NEOCOM_LOCK, lock);
                lockStatus[NEOCOM_LOCK] = view.findViewById(R.id.neocomStatus);
                lockStatus[NEOCOM_LOCK].setText(Utility.getLockSpecificStatus("neocom", workOrder.getWorkOrderData()));
                break;
            default:
                enableAccessButtons[NO_LOCK]   = view.findViewById(R.id.enableAccessNolockButton);
                requestAccessButtons[NO_LOCK]  = view.findViewById(R.id.requestAccessNolockButton);
                standDownButtons[NO_LOCK]      = view.findViewById(R.id.standDownNolockButton);
                registerButtonClicks(NO_LOCK, lock);
                lockStatus[NO_LOCK] = view.findViewById(R.id.nolockStatus);
                // Every lock type without its own section reads its status under the "other" key.
                lockStatus[NO_LOCK].setText(Utility.getLockSpecificStatus("other", workOrder.getWorkOrderData()));
            }
        }

        // The details screen opens only while WorkOrderListing reports no network activity in
        // progress; at other times the tap does nothing. It passes the site access id and the
        // work-order category.
        viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!WorkOrderListing.networkActivityInProgress){
                    Intent intent = new Intent(context, WorkOrderDetails.class);
                    intent.putExtra("siteAccessId", workOrder.getWorkOrderData().getSiteAccessId());
                    intent.putExtra("current_state", workOrder.getWorkOrderData().getWo_category());
                    context.startActivity(intent);
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance always goes through the first Lock in the work order's array,
                // whatever its type, so the array needs at least one element.
                Lock lock = workOrder.getLockTypes()[0];
                ((WorkOrderListing)context).lock = lock;
                lock.setContext(context);
                lock.setHolder(WorkOrderViewHolder.this);
                lock.accept();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRejectionReasonDialog();
            }
        });
    }

    /**
     * Styles one request-access button from a lock status. Child text is white when the status is
     * "enabled" and dark gray otherwise; a child spinner shows only for a cliq lock in
     * "pending-enabled". The button is dark blue and clickable only when the status is "enabled".
     * For example, status "Pending-Enabled" with type "CLIQ" gives gray text, a visible spinner,
     * and a gray, disabled button.
     */
    private void setReqAccessButtonState(LinearLayout reqAccessButton, String lockStatus, String lockType) {
        for (int i = 0; i < reqAccessButton.getChildCount(); i++) {
            View childView = reqAccessButton.getChildAt(i);
            if (childView instanceof TextView) {
                if (lockStatus.equalsIgnoreCase("enabled")) {
                    ((TextView)childView).setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    ((TextView)childView).setTextColor(context.getResources().getColor(R.color.darkgray));
                }
            } else if (childView instanceof ProgressBar) {
                if (lockStatus.equalsIgnoreCase("pending-enabled") && lockType.equalsIgnoreCase("cliq")) {
                    childView.setVisibility(View.VISIBLE);
                } else {
                    childView.setVisibility(View.GONE);
                }
            }
        }
        if  (lockStatus.equalsIgnoreCase("enabled")) {
            reqAccessButton.setBackgroundColor(context.getResources().getColor(R.color.darkblue));
            reqAccessButton.setEnabled(true);
        } else {
            reqAccessButton.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
            reqAccessButton.setEnabled(false);
        }


        // The enabling-failed error appears only while the work order's end time has not passed.
        // The flag is saved to LocalDb before the overlay is shown, so later rebinds with the same
        // status do not show it again.
        if (!Utility.isGivenDatePassed(workOrder.getWorkOrderData().getSynopsisFields().getEndDateTime())) {
            if (lockStatus.equalsIgnoreCase("enabling-failed") && !workOrder.getWorkOrderData().getIsCliqEnableFailedMessageShow()) {
                Log.d("WorkOrderViewHolder", "status is " + lockStatus);
                LocalDb.updateIsCliqEnableFailedMsgShown(workOrder.getWorkOrderData(), true);
                showOverlayDialog(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_enabling_cliq_key));
            }
        }
    }

    /**
     * Shown with a fixed "Remedy Ref " prefix.
     */
    public void set_RemedyRefNo_tv(String remedyRefNo){
        remedyRefNo_tv.setText("Remedy Ref " + remedyRefNo);
    }

    public void set_status_tv(String status){
        status_tv.setText("- " + status);
    }

    /**
     * Entry point for a lock to report a new status. It updates the status text and the request
     * button in the slot for that lock type, and unmatched types use the NO_LOCK slot. It then
     * re-reads the work order's current status into the header. The slot must have been filled by
     * initLockSpecificElements.
     */
    public void setLockStatus(String status, String lockType) {
        switch (lockType.toLowerCase()) {
        case "cliq":
            lockStatus[CLIQ_LOCK].setText(status);
            setReqAccessButtonState(requestAccessButtons[CLIQ_LOCK], status, lockType);
            break;
        case "bluelock":
            lockStatus[BLUE_LOCK].setText(status);
            setReqAccessButtonState(requestAccessButtons[BLUE_LOCK], status, lockType);
            break;
        case "neocom":
            lockStatus[NEOCOM_LOCK].setText(status);
            setReqAccessButtonState(requestAccessButtons[NEOCOM_LOCK], status, lockType);
            break;
        default:
            lockStatus[NO_LOCK].setText(status);
            setReqAccessButtonState(requestAccessButtons[NO_LOCK], status, lockType);
        }
        set_status_tv(workOrder.getWorkOrderData().getSynopsisFields().getStatus());
    }

    public void set_shortDescription_tv(String shortDescription){
        shortDescription_tv.setText(shortDescription);
    }

    public void set_siteId_tv(String siteId){
        siteId_tv.setText(siteId);
    }

    public void set_siteAddress_tv(String siteAddress){
        siteAddress_tv.setText(siteAddress);
    }

    /**
     * A null or empty date shows "-" instead of being formatted.
     */
    public void set_start_date_time_value_tv(String startDate){
        if(startDate!=null && (!startDate.equalsIgnoreCase(""))){
            start_date_time_value_tv.setText(Utility.formatDate(startDate));
        }else{
            start_date_time_value_tv.setText("-");
        }
    }

    public void set_end_date_time_value(String endDate){
        if(endDate!=null && (!endDate.equalsIgnoreCase(""))){
            end_date_time_value.setText(Utility.formatDate(endDate));
        }else{
            end_date_time_value.setText("-");
        }
    }

    /**
     * Shows the rejection dialog, sized to the activity's visible display frame; the factor 1.0
     * makes it full width and full height. The reason is set from the radio choice, and submitting
     * with a non-blank reason rejects the work order through its first Lock and closes the dialog.
     */
    public void openRejectionReasonDialog(){
        AppCompatActivity activity = (WorkOrderListing) context;
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.rejection_reason_layout, viewGroup, false);
        dialogView.setMinimumWidth((int)(displayRectangle.width() * 1.0f));
        dialogView.setMinimumHeight((int)(displayRectangle.height() * 1.0f));

        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        EditText ed_rejection_reason = dialogView.findViewById(R.id.ed_rejection_reason);

        RadioGroup radioGroup = dialogView.findViewById(R.id.reason_options);
        radioGroup.clearCheck();
        reason = "";
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The first three options use the radio button's own label as the reason. The
                // fourth reads the text field at the moment it is checked, which may be empty, so
                // submit reads the field again.
                RadioButton radioButton = radioGroup.findViewById(checkedId);

                switch (checkedId){
                    case R.id.rej_radio_btn1:
                        reason = radioButton.getText().toString();
                        break;
                    case R.id.rej_radio_btn2:
                        reason = radioButton.getText().toString();
                        break;
                    case R.id.rej_radio_btn3:
                        reason = radioButton.getText().toString();
                        break;
                    case R.id.rej_radio_btn4:
                        reason = ed_rejection_reason.getText().toString();
                        break;
                    default:
                        break;
                }
                Log.d("WorkOrderListing1","radioGroup.setOnCheckedChange reason: " + reason);
            }
        });

        Button submitBtn = dialogView.findViewById(R.id.submitBtn);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the free-text option is selected, the reason is whatever is typed at submit
                // time, not what was typed when the option was checked.
                if(((RadioButton)(dialogView.findViewById(R.id.rej_radio_btn4))).isChecked()){
                    reason = ed_rejection_reason.getText().toString();
                }

                Log.d("WorkOrderListing1","submitBtn.setOnClick reason: " + reason);

                // A blank or whitespace-only reason, such as "  ", keeps the dialog open and shows
                // an inline error for 4000 ms, setting the shared message flag meanwhile.
                if(reason.trim().equals("")){
                    isMessageDialogShown = true;
                    LinearLayout error_msg_layout1 = dialogView.findViewById(R.id.error_msg_layout1);
                    error_msg_layout1.setVisibility(View.VISIBLE);
                    // The Handler binds to the current thread's looper, the UI thread in a click
                    // handler, so the timed hide runs there.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            error_msg_layout1.setVisibility(View.GONE);
                            isMessageDialogShown=false;
                        }
                    }, 4000);
                }
                else{
                    Lock lock = workOrder.getLockTypes()[0];
                    ((WorkOrderListing)context).lock = lock;
                    lock.setContext(context);
                    lock.setHolder(WorkOrderViewHolder.this);
                    lock.reject(reason);
                    alertDialog.dismiss();
                }
            }
        });

        Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the card overlay, choosing its behavior by comparing the title with string resources.
     * For loading, it shows a spinner and makes the whole activity window ignore touches, which
     * stays in place until hideOverlayDialog clears it. For success or error, it shows an icon and
     * hides itself after 4000 ms. Any other title shows the message without changing the icon
     * area, the shared flag or the auto-hide.
     */
    public void showOverlayDialog(String title, String message){
        Log.d("hideLoadingProgress", "called 1.1");
        overlay_msg_layout1.setVisibility(View.VISIBLE);

        // Loading sets no timer; it must be ended with hideOverlayDialog, or the window stays
        // untouchable.
        if(title.equals(context.getResources().getString(R.string.loading_title))){
            isMessageDialogShown = true;
            overlay_pbar1.setVisibility(View.VISIBLE);
            overlay_imageView1.setVisibility(View.GONE);
            ((WorkOrderListing) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }else if(title.equals(context.getResources().getString(R.string.success_title))){
            isMessageDialogShown = true;
            overlay_pbar1.setVisibility(View.GONE);
            overlay_imageView1.setVisibility(View.VISIBLE);
            overlay_imageView1.setImageResource(R.drawable.ic_baseline_check_24);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    overlay_msg_layout1.setVisibility(View.GONE);
                    isMessageDialogShown = false;
                }
            }, 4000);
        }else if(title.equals(context.getResources().getString(R.string.error_title))){
            Log.d("WorkOrderViewHolder", "Marking isMessageDialogShown as true");
            isMessageDialogShown = true;
            overlay_pbar1.setVisibility(View.GONE);
            overlay_imageView1.setVisibility(View.VISIBLE);
            overlay_imageView1.setImageResource(R.drawable.error_message);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    overlay_msg_layout1.setVisibility(View.GONE);
                    isMessageDialogShown = false;
                    Log.d("WorkOrderViewHolder", "Marking isMessageDialogShown as false");
                }
            }, 4000);
        }

        // The message is set after the branches, so every title, including an unrecognized one,
        // displays it.
        overlay_msg_tv1.setText(message);

    }

    /**
     * Undoes the loading state: it clears the shared flag, hides this card's overlay and gives
     * touch input back to the activity window.
     */
    public void hideOverlayDialog(){
        isMessageDialogShown = false;
        Log.d("hideLoadingProgress", "called 2");
        overlay_msg_layout1.setVisibility(View.GONE);
        ((WorkOrderListing) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Log.d("hideLoadingProgress", "called 3");
    }

    /**
     * Reports this card's overlay visibility only, unlike isUserMessageDisplaying, which reads the
     * flag shared by all holders.
     */
    public boolean isShowingOverlayDialog() {
        boolean flag = false;
        if(overlay_msg_layout1.getVisibility() == View.VISIBLE) {
            flag = true;
        }
        return flag;
    }

    /**
     * Must follow setWorkOrder. Each call looks the lock views up again and replaces their click
     * listeners, so it can run again when the holder is rebound to another work order.
     */
    public void changeViewHolderAsPerWOType(){
        initLockSpecificElements(view);

    }

    public void setWorkOrder(WorkOrder workOrder){
        this.workOrder = workOrder;
    }

    public int getSectionIndex(){
        return this.sectionIndex;
    }

    public void setSectionIndex(int sectionIndex){
        this.sectionIndex = sectionIndex;
    }

    public void setPosition(int position){
        this.position = position;
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero; for example, 10 dp
     * at density 2.625 gives 26.25, which becomes 26.
     */
    int xdp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the static flag, so it is true while any card's overlay or rejection error message
     * is active, not only this one's.
     */
    public boolean isUserMessageDisplaying() {
        Log.d("WorkOrderViewHolder", "Returning isUserMessageDisplaying as " + isMessageDialogShown);
        return isMessageDialogShown;
    }
}
