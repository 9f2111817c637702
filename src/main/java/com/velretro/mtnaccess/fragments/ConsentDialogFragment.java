/*
 * A dialog that cannot be cancelled and has two buttons. It reports the choice to the host
 * activity through OnFragmentInteractionListener, sending 0 for cancel and 1 for continue, and
 * then dismisses itself.
 */
package com.velretro.mtnaccess.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velretro.mtnaccess.R;

public class ConsentDialogFragment extends DialogFragment {

    TextView btnCancel, btnContinue;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int choice);
    }

    // Use this instance of the interface to deliver action events
    public OnFragmentInteractionListener mCallback;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and touches outside do not close the dialog, so only the two buttons close
        // it.
        setCancelable(false);
        getDialog().setTitle("Title");
        View view = inflater.inflate(R.layout.fragment_consent_dialog, null, false);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnContinue = view.findViewById(R.id.btnContinue);

        // The host activity is expected to implement the callback interface
        try {
            // If the activity does not implement the interface, the cast throws; the exception is
            // caught and logged.
            mCallback = (OnFragmentInteractionListener) getActivity();
        } catch (Exception e) {
            Log.d("Error: ", "Error while attaching fragment to activity");
        }

        btnCancel.setOnClickListener(v -> {
            mCallback.onFragmentInteraction(0);
            this.dismiss();
        });

        btnContinue.setOnClickListener(v -> {
            mCallback.onFragmentInteraction(1);
            this.dismiss();
        });
        return view;
    }


}
