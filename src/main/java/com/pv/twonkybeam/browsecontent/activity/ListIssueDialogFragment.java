/*
 * Shows the list-issue layout as a title-less dialog on a transparent window, which closes when
 * its positive button is pressed. onCreateDialog prepares the window, and onCreateView inflates
 * the layout and attaches the close handler.
 */
package com.pv.twonkybeam.browsecontent.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.pv.twonkybeam.R;

public class ListIssueDialogFragment extends DialogFragment {
	
	@Override
	public void onCreate (Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The title feature has to be removed before any content is set, otherwise the window
        // rejects the request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wizard_list_issue_dialog);
        Window window = dialog.getWindow();
        // A transparent background leaves only the layout's own drawing visible instead of the
        // default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
        // The close handler goes on this inflated view; the copy set in onCreateDialog gets no
        // listener.
        View v = inflater.inflate(R.layout.wizard_list_issue_dialog, container, false);
        Button closeDialogBtn = (Button) v.findViewById(R.id.wizard_list_issue_positive);
        closeDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getDialog().dismiss();
            }
        });
        return v;
    }
}
