/*
 * Shows a splash screen, checks whether a forced update is needed, then routes the user. onResume
 * runs the update check each time the screen returns. If an update is needed, a dialog that cannot
 * be cancelled sends the user to the store. Otherwise, after a one-second delay, the screen reads
 * any Firebase dynamic link. A link with uuid and wfid, when the user is not logged in, is saved
 * and opens enrollment. The other cases go through launchMainActivity, which picks the next screen
 * from the stored state.
 */
package com.velretro.mtnaccess;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.utils.CacheService;
import com.velretro.mtnaccess.utils.ForceUpdateChecker;

public class Splash extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {

	/**
	 * Delay in milliseconds before navigation. It applies only when no update is needed.
	 */
	private final int SPLASH_LENGTH = 1000;

	final String TAG = "Splash";
	/** The update dialog last shown; a check on a later resume replaces it. */
	private AlertDialog updateDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalDb.initiateSharedPreferences(getApplicationContext()); // Easiest Way to initiliase shared preferences context byforce
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		//Initialise Cache service
		CacheService.getInstance(this).initCache();

		// The same fixed label as in the profile dialog, shown as "v 1.2.15 (5)".
		String version = "1.2.15" + " (" + "5" + ")";

		TextView versionTv = findViewById(R.id.appVersionText);
		versionTv.setText("v "+version);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the store runs the check again. This activity is
		// both the context and the listener.
		ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
	}

	/**
	 * Routes by the stored state and finishes the splash on each path that starts a screen. For
	 * any other state, or a saved link without uuid or wfid, it starts nothing.
	 */
	private void launchMainActivity() {
		int state = LocalDb.getState();
		if (state == 0) { // not logged in
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
		} else if (state == 2) { // logged in
			Intent i = new Intent(this, WorkOrderListing.class);
			// REORDER_TO_FRONT brings an existing listing instance forward instead of adding
			// another one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
		} else if (state == 1) { // enrollment link saved
			String linkLocal = LocalDb.getLink();
			if(linkLocal!=null && !linkLocal.equalsIgnoreCase("")) {//Meaning there is already a link in localDb open it
				// Reads the same query keys as checkFirebaseDeepLink, so a saved link reopens
				// enrollment with the same extras.
				Uri link = Uri.parse(linkLocal);
				// get the data from the link
				String userId = link.getQueryParameter("uuid");
				String workflowId = link.getQueryParameter("wfid");
				String appId = link.getQueryParameter("app");
				String trueIdPolicyId = link.getQueryParameter("t");
				String event = link.getQueryParameter("event");
				// Only uuid and wfid are required. The app, t and event values are passed even
				// when null.
				if (userId != null && workflowId != null) {
					// Redirect to Activation Intro Activity
					Intent enrollmentIntro = new Intent(this, EnrollmentIntro.class);
					enrollmentIntro.putExtra("userId",userId);
					enrollmentIntro.putExtra("workflowId",workflowId);
					enrollmentIntro.putExtra("appId",appId);
					enrollmentIntro.putExtra("trueIdPolicyId",trueIdPolicyId);
					enrollmentIntro.putExtra("event",event);
					startActivity(enrollmentIntro);
					finish();
				}
			}
		}
	}

	/**
	 * Asks Firebase for a dynamic link carried by the launch intent. The listeners are scoped to
	 * this activity, so they are removed if it stops before the task completes.
	 */
	private void checkFirebaseDeepLink() {
		FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
				.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						// Get deep link from result (may be null if no link is found)
						Uri deepLink = null;
						if (pendingDynamicLinkData != null) {
							deepLink = pendingDynamicLinkData.getLink();
						}

						if (deepLink != null) {
							// get the data from the link
							String userId = deepLink.getQueryParameter("uuid");
							String workflowId = deepLink.getQueryParameter("wfid");
							String appId = deepLink.getQueryParameter("app");
							String trueIdPolicyId = deepLink.getQueryParameter("t");
							String event = deepLink.getQueryParameter("event");

							// get the state of the application
							int state = LocalDb.getState();

							// A logged-in user (state 2) never enters enrollment from a link. For
							// example, state 0 with uuid and wfid present saves the link and moves
							// to state 1.
							if (userId != null && workflowId != null && state != 2) {
								// save the link
								LocalDb.saveDynamicLink(deepLink.toString());

								// Redirect to Activation Intro Activity
								Intent enrollmentIntro = new Intent(Splash.this, EnrollmentIntro.class);
								enrollmentIntro.putExtra("userId",userId);
								enrollmentIntro.putExtra("workflowId",workflowId);
								enrollmentIntro.putExtra("appId",appId);
								enrollmentIntro.putExtra("trueIdPolicyId",trueIdPolicyId);
								enrollmentIntro.putExtra("event",event);
								// State 1 together with the saved link lets launchMainActivity
								// reopen enrollment on a later start.
								LocalDb.saveState(1);
								startActivity(enrollmentIntro);
								finish();
							} else { // ignore this Link and move on to the right screen

								launchMainActivity();

							}
						} else {
							launchMainActivity();

						}

					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// When the lookup fails, the splash falls back to normal routing by state.
						launchMainActivity();
						Log.w(TAG, "getDynamicLink:onFailure", e);
					}
				});
	}

	@Override
	public void onUpdateNotNeeded() {
		// The Handler is tied to the calling thread's looper. NavigatorThread runs there after
		// SPLASH_LENGTH and does not start a new thread.
		new Handler().postDelayed(new NavigatorThread(), SPLASH_LENGTH);
	}

	@Override
	public void onUpdateNeeded(final String updateUrl) {

		// The wrapper applies the app theme to this framework dialog.
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AppTheme );
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle("New version available");
		// No cancel and no negative button, so Update is the only action offered.
		builder.setCancelable(false);
		builder.setIcon(R.drawable.google_play_icon);
		builder.setMessage("Please update app to the latest version for a seamless & enhanced performance.");
		builder.setPositiveButton("Update",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// When no Google Play Store app found on the device
						try {
							// The market scheme needs a store app. If none can handle it,
							// startActivity throws and the web store page is opened instead.
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ getPackageName())));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ getPackageName())));
						}
					}
				});

		AlertDialog dialog = builder.create();
		// Dismisses the dialog left from an earlier resume, so repeated checks leave only one
		// dialog on screen.
		if (updateDialog != null) updateDialog.dismiss();
		updateDialog = dialog;

		// The button exists only once the dialog is shown, so its colour is set in the show
		// listener.
		dialog.setOnShowListener( shownDialog -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.c2g_blue));
        });

		dialog.show();

	}

	/**
	 * Runnable posted by onUpdateNotNeeded. It starts the deep-link check when the delay ends.
	 */
	class NavigatorThread implements Runnable {

		@Override
		public void run() {
			checkFirebaseDeepLink();
		}
	}

}
