/*
 * Shows a full-screen notice dialog whose title and messages come from string resources, and
 * reports the user's choice to its host activity. newInstance packs a flow id, a title resource
 * and the title's argument resources into the fragment arguments. onCreate reads them back, and
 * onCreateView builds the text and wires the continue and check buttons. The listener is the
 * attached activity when it implements CompatibilityNoticeListener, and it is cleared on detach so
 * that later clicks reach no listener.
 */
package com.pv.twonkybeam.dtcp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pv.twonkybeam.R;

public class CompatibilityNoticeDialog
	extends DialogFragment
{
	protected static final String TAG = CompatibilityNoticeDialog.class.getSimpleName();
	
	public static String ARG_FLOW_ID				= "flowId";
	public static String ARG_TITLE_RESOURCE_ID		= "titleResourceId";
	public static String ARG_TITLE_RESOURCE_ARGS	= "titleResourceArgs";
	
	private CompatibilityNoticeListener listener = null;
	private Integer	flowId;
	private Integer titleResourceId;
	/**
	 * Each entry is a string resource id whose text becomes one format argument of the title. A
	 * null array leaves the title unformatted.
	 */
	private int 	titleResourceArgs[];
	
	/**
	 * The values travel in the argument bundle rather than in fields, so they are restored when
	 * the framework recreates the fragment.
	 */
	public static CompatibilityNoticeDialog newInstance( int flowId, int titleStrId, int titleStrArgs[] ) {
		CompatibilityNoticeDialog fragment = new CompatibilityNoticeDialog();
		
		Bundle args = new Bundle();
		args.putInt( ARG_FLOW_ID, flowId );
		args.putInt( ARG_TITLE_RESOURCE_ID, titleStrId );
		args.putIntArray(ARG_TITLE_RESOURCE_ARGS, titleStrArgs);
		fragment.setArguments( args );
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if ( args != null ) {
			// getInt yields 0 for a missing key.
			flowId				= args.getInt( ARG_FLOW_ID );
			titleResourceId		= args.getInt( ARG_TITLE_RESOURCE_ID );
			titleResourceArgs	= args.getIntArray( ARG_TITLE_RESOURCE_ARGS);
		}
		//Construct Dialog style UI
		setStyle(DialogFragment.STYLE_NO_TITLE,0);
		setCancelable(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		Dialog dialog = super.onCreateDialog( savedInstanceState );

		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int id = R.layout.compatibility_notice_dialog;
		View view = inflater.inflate(id,container);

		// Only touches outside the dialog are ignored; the back key still cancels because onCreate
		// called setCancelable(true).
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
									     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Resources resource = getResources();
		
		String twonkyLabel 	= resource.getString( R.string.twonky_label );
		String appname 		= resource.getString( R.string.app_name );

		//set Dialog title
		TextView title = (TextView) view.findViewById(R.id.comp_notice_overlay_title);
		// Each argument id is resolved to its text before formatting. For example, ids for strings
		// X and Y turn a title format with two %s into a title with X and Y filled in.
		String str = resource.getString( titleResourceId );
		if ( titleResourceArgs != null ) {
			int s = titleResourceArgs.length;
			Object args[] = new Object[s];
			int i=0;
			for ( int r : titleResourceArgs ) {
				args[i++] = resource.getString( r );
			}
			str = String.format( str, args );
		} 
		title.setText( str );
		
		//set message
		TextView msg1 = (TextView) view.findViewById(R.id.comp_notice_overlay_message1);
		// Both placeholders of the first message take the same label string.
		String msg1Str = String.format(resource.getString(R.string.str_dlg_msg_compatibility_notice_1), twonkyLabel,twonkyLabel);
		msg1.setText(msg1Str);

		TextView msg2 = (TextView) view.findViewById(R.id.comp_notice_overlay_message2);
		msg1Str = String.format(resource.getString(R.string.str_dlg_msg_compatibility_notice_2), appname);
		msg2.setText(msg1Str);
		
		//Continue  button
		Button continue_play = (Button) view.findViewById(R.id.comp_notice_continue_btn);
		if (continue_play!=null) {
			continue_play.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.v(TAG,"compa button pressed");
					// The dialog is dismissed before onContinue runs, and flowId is handed back so
					// the host can tell which flow this notice belongs to.
					dismiss();
					
					if (listener != null)
						listener.onContinue(flowId);
				}
			});
		}

		//check compatibility button
		Button checkComp = (Button) view.findViewById(R.id.comp_notice_check_compability_btn);
		if (checkComp != null) {
			checkComp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				// This button does not dismiss the dialog; it only notifies the listener.
				if (listener != null)
					listener.onCheckCompatibility();
				}
			});
		}
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// An activity that does not implement the interface leaves listener null. The continue
		// button then only dismisses the dialog, and the check button does nothing.
		if (activity instanceof CompatibilityNoticeListener)
			listener = (CompatibilityNoticeListener) activity;
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}
	
	public interface CompatibilityNoticeListener {
		public void onContinue(Integer flowId);
		public void onCheckCompatibility();
	}
}
