/*
 * Shows a title-less popup with a transparent window background, a checkbox and home and done
 * buttons. The checkbox writes its state to AppPreferences as soon as it changes. Each button
 * forwards to the optional WizardActionListener and then dismisses the dialog kept from
 * onCreateDialog.
 */
package com.pv.twonkybeam.download;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.AppPreferences;

public class WizardDownloadPopupFragment extends DialogFragment {
	public static final String TAG = WizardDownloadPopupFragment.class.getSimpleName();
	private final WizardActionListener	listener;
	/**
	 * The dialog is kept from onCreateDialog so that both button handlers can dismiss it.
	 */
	private Dialog dialog;
	
	public WizardDownloadPopupFragment(WizardActionListener listener) {
		this.listener = listener;
	}
	/**
	 * The framework recreates fragments through this no-argument constructor, so after a
	 * recreation listener is null and the buttons only dismiss the dialog.
	 */
	public WizardDownloadPopupFragment() {
		listener = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Color 0 is fully transparent, so only the inflated layout's own background is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.wizard_dl_started_overlay, container, false);
		
		CheckBox cbShowLess = (CheckBox)view.findViewById( R.id.cb_dl_confirm_dont_show_again );
		cbShowLess.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking undoes the earlier call, so the preference matches the checkbox's
				// last change.
				if ( isChecked ) {
					AppPreferences.setDownloadTipShown();
				}
				else {
					AppPreferences.resetDownloadTip();
				}
			}
		});

		Button					btn			= (Button)view.findViewById(R.id.copy_confirm_home_btn);
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( listener != null && listener instanceof WizardActionListener ) {
					( (WizardActionListener) listener ).onHomeClicked();
				}
				dialog.dismiss();
			}
		});
		
		btn	 = (Button)view.findViewById(R.id.copy_confirm_done_btn);
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( listener != null && listener instanceof WizardActionListener ) {
					( (WizardActionListener) listener ).onDoneClicked();
				}
				dialog.dismiss();
			}
		});

		return view;
	}
	
	public interface WizardActionListener {
		public void onHomeClicked();
		public void onDoneClicked();
	}
}
