/*
 * Builds two full-screen dialogs over the activity it is given: an options menu and a profile
 * card. Each row of the menu either starts another screen or opens the profile dialog, and each
 * row closes the menu after it acts. Both dialogs size their inflated view to the visible frame of
 * the activity window. They read their data at the moment they open, so a dialog shows what was
 * stored then. The only shared state is the activity passed to the constructor, which supplies the
 * window, the inflater context and the screens to start or finish.
 */
package com.velretro.mtnaccess;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.cliq.CliqKeysListActivity;
import com.velretro.mtnaccess.model.MTNUser;

public class OverLayDialogbox {

    final String TAG = "OverLayDialogbox";
    /**
     * Host activity. Its window sets the dialog size, and its type decides whether the menu offers
     * the map view or the list view.
     */
    AppCompatActivity activity;


    public OverLayDialogbox(AppCompatActivity activity){
        this.activity = activity;
    }

    /**
     * Builds, wires and shows the options menu. Each call inflates a fresh view and creates a new
     * dialog.
     */
    public void openViewOptionsMenuDialog(){
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        // Fills the rect with the part of the window not covered by system bars. Its width and
        // height become the minimum size of the menu view below, so the dialog spans that area.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.CustomAlertDialog);
        final ViewGroup contentRoot = activity.findViewById(android.R.id.content);
        // Passing the content root lets the layout params resolve against a parent. The false flag
        // keeps the view detached so the builder can attach it to the dialog.
        View view = LayoutInflater.from(activity).inflate(R.layout.menu_options_layout,contentRoot,false);
        view.setMinimumWidth((int)(displayRectangle.width() * 1f));
        view.setMinimumHeight((int)(displayRectangle.height() * 1.0f));

        builder.setView(view);
        // Created before the listeners so that each listener can capture it and dismiss it.
        AlertDialog alertDialog = builder.create();
        LinearLayout menuLayout = view.findViewById(R.id.menu_layout1);
        LinearLayout switchToMapOrList_layout = view.findViewById(R.id.switchToMapORList_layout);

        LinearLayout addSiteAccess_layout = view.findViewById(R.id.addSiteAccess_layout);
        LinearLayout viewProfile_layout = view.findViewById(R.id.viewProfile_layout);
        LinearLayout manageCliqKeys_layout = view.findViewById(R.id.manageCliqKeys_layout);

        ImageView listOrMap_iv = view.findViewById(R.id.listOrMap_iv);
        TextView listOrMap_text = view.findViewById(R.id.listOrMap_text1);
        // WorkOrderListing is the host that gets the map option, and any other host gets the list
        // option. This check must agree with the branch in the click handler below.
        if(activity instanceof WorkOrderListing){
            listOrMap_iv.setImageResource(R.drawable.ic_baseline_map_24);
            listOrMap_text.setText("Switch to map view");
        }else{
            listOrMap_iv.setImageResource(R.drawable.ic_baseline_list_24);
            listOrMap_text.setText("Switch to list view");
        }
        // A tap on menu_layout1 that no option row consumes closes the menu and does nothing else.
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });


        switchToMapOrList_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a fetch is flagged as in progress, the toggle is ignored. The return also
                // skips the dismiss, so the menu stays open.
                if(WorkOrderListing.networkActivityInProgress){
                    Log.d(TAG,"Data is still being fetched from the server so cannot toggle between mapview/listview");
                    return;
                }

                // From WorkOrderListing the map view is started on top of it. From any other host
                // the host itself is finished.
                if(activity instanceof WorkOrderListing) {
                    Intent workOrderMapViewIntent = new Intent(activity, WorkOrderMapView.class);
                    activity.startActivity(workOrderMapViewIntent);
                }else{ //Finishing the WorkOrderMapView screen returns to the list view
                    Log.d(TAG,"Finishing the map view screen");
                    activity.finish();
                }
                alertDialog.dismiss();
            }
        });

        addSiteAccess_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent submitSiteAccess = new Intent(activity,SubmitSiteAccess.class);
                activity.startActivity(submitSiteAccess);
                alertDialog.dismiss();
            }
        });

        viewProfile_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile dialog is shown first, then this menu is dismissed. Both dialogs
                // belong to the same host activity.
                openViewProfileDialog();
                alertDialog.dismiss();
            }
        });

        manageCliqKeys_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pairedCliqKeysView = new Intent(activity,CliqKeysListActivity.class);
                activity.startActivity(pairedCliqKeysView);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the stored user's profile. Each field falls back to a dash when the user record or
     * that field is null, so a missing user gives a card of dashes and the placeholder picture.
     */
    public void openViewProfileDialog(){
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.CustomAlertDialog);
        final ViewGroup contentRoot = activity.findViewById(android.R.id.content);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_profile_layout,contentRoot,false);

        // Read once when the dialog opens. Later changes to the stored user appear only when the
        // dialog is opened again.
        MTNUser user = LocalDb.getUserDetailsObj();
        TextView name = view.findViewById(R.id.textView21);
        if(user!=null && user.getName()!=null){
            name.setText(user.getName());
        }else{
            name.setText("-");
        }

        ImageView selfie = view.findViewById(R.id.imageView11);
        if(user!=null && user.getSelfieImg()!=null){
            // The selfie is stored as Base64 text. BitmapFactory returns null for bytes that do
            // not form an image, and that null is then set on the ImageView.
            byte[] imageBytes = Base64.decode(user.getSelfieImg(),Base64.DEFAULT);
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length);
            selfie.setImageBitmap(decodedImage);
        }else{
            selfie.setImageResource(R.drawable.placeholder2);
        }

        TextView mobile = view.findViewById(R.id.textView22);
        if(user!=null && user.getTelephoneNumber()!=null){
            // The mobile and email lines keep their "M: " and "E: " prefixes even when the value
            // is missing, for example "M: -".
            mobile.setText("M: "+user.getTelephoneNumber());
        }else{
            mobile.setText("M: -");
        }

        TextView email = view.findViewById(R.id.textView23);
        if(user!=null && user.getEmail()!=null){
            email.setText("E: "+user.getEmail());
        }else{
            email.setText("E: -");
        }

        TextView dateJoinedValue = view.findViewById(R.id.textView25);
        if(user!=null && user.getDateJoined()!=null){
            dateJoinedValue.setText(Utility.formatDate(user.getDateJoined()));
        }else{
            dateJoinedValue.setText("-");
        }

        TextView contractorValue = view.findViewById(R.id.textView28);
        if(user!=null && user.getContractor()!=null){
            contractorValue.setText(user.getContractor());
        }else{
            contractorValue.setText("-");
        }

        TextView userIdValue = view.findViewById(R.id.userIDValue);
        if(user!=null && user.getIcryptoUserId()!=null){
            userIdValue.setText(user.getIcryptoUserId());
        }else{
            userIdValue.setText("-");
        }

        TextView versionValue = view.findViewById(R.id.versionValue);
        // The label is a fixed string: the version, then the build in brackets, giving "v 1.2.15
        // (5)".
        String version = "1.2.15" + " (" + "5" + ")";
        versionValue.setText("v "+version);



        // The view is sized after its fields are filled and before it is handed to the builder,
        // the same full-frame sizing as the menu.
        view.setMinimumWidth((int)(displayRectangle.width() * 1f));
        view.setMinimumHeight((int)(displayRectangle.height() * 1.0f));

        builder.setView(view);
        AlertDialog alertDialog = builder.create();

        // The back arrow is the only control wired in this dialog. It closes this dialog alone.
        ImageView back = view.findViewById(R.id.imageView12);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

}
