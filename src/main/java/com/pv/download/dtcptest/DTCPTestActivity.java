/*
 * Drives a manual DTCP move test screen: the bookmark key and title come in as intent extras, and
 * button clicks forward init, start, cancel, finish and the copy/move check to a
 * DtcpMoveController. The controller reports each asynchronous step back through the inner
 * listener, which shows the result code and enables or disables buttons, so start, cancel and
 * finish become usable only after an init that returned 0. While a move runs, a Timer polls the
 * controller's status once a second and posts it to the session status view.
 */
package com.pv.download.dtcptest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pv.twonkybeam.R;

import java.util.Timer;
import java.util.TimerTask;

public class DTCPTestActivity extends Activity {

	private DtcpMoveController controller;
	private String fileSize;
	private TextView canCopyView, canMoveView, statusView, sessionStatusView;
	private Button initButton, startButton, cancelButton, finishButton, checkButton;
	private Timer timer;
	private String bookmarkKey;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get intent data that was used to start this activity
		Intent intent = getIntent();		
		// A missing extra leaves its field null; the bookmark key is then passed to the controller
		// as null.
		if (intent != null) {
			bookmarkKey = intent.getStringExtra("DtcpTestBookmarkKey");
			title = intent.getStringExtra("DtcpTestTitleKey");
			fileSize = intent.getStringExtra("DtcpTestFileSizeKey");
		}

		setContentView(R.layout.dtcp_test);

		// setup views
		initButton = (Button)findViewById(R.id.btn_dtcp_init);
		startButton = (Button)findViewById(R.id.btn_dtcp_start);
		cancelButton = (Button)findViewById(R.id.btn_dtcp_cancel);
		finishButton = (Button)findViewById(R.id.btn_dtcp_finish);
		checkButton = (Button)findViewById(R.id.btn_dtcp_check);
		
		// Only init starts enabled; the listener enables start, cancel and finish once init
		// reports 0, and the check button keeps whatever state the layout gives it.
		initButton.setEnabled(true);
		startButton.setEnabled(false);
		cancelButton.setEnabled(false);
		finishButton.setEnabled(false);
		
		canCopyView = (TextView)findViewById(R.id.dtcp_can_copy);
		canMoveView = (TextView)findViewById(R.id.dtcp_can_move);
		statusView = (TextView)findViewById(R.id.dtcp_status);
		sessionStatusView = (TextView)findViewById(R.id.dtcp_session_status);
		
		((TextView)findViewById(R.id.dtcp_test_bookmark)).setText(bookmarkKey);
		((TextView)findViewById(R.id.dtcp_test_title)).setText(title);
		
		// The listener field is set when the activity is constructed, so it is already non-null
		// when handed to the controller here.
		controller = new DtcpMoveController();
		controller.setListener(listener);
	}

	/**
	 * Dispatches on the clicked button by comparing the view with each stored button; a null view
	 * or any other view does nothing.
	 */
	public void onDtcpAction(View view) {
		if (view != null) {
			if (view.equals(initButton)) {
				controller.init(bookmarkKey);
			} else if (view.equals(startButton)) {
				controller.start();
				// The task first fires one second after start and then every second, on the
				// Timer's own background thread.
				timer = new Timer();
				timer.schedule(newStatusUpdateTask(), 1000, 1000);
			} else if (view.equals(cancelButton)) {
				controller.cancel();
				// The timer stays null until start has been pressed, hence the check.
				if (timer != null) {
					timer.cancel();
				}
			} else if (view.equals(finishButton)) {
				controller.finish();
				if (timer != null) {
					timer.cancel();
				}
			} else if (view.equals(checkButton)) { 
				// Both checks run synchronously on the calling thread, and each opens its own
				// native context, so the copy and move answers come from two separate queries.
				boolean b = controller.canCopy(bookmarkKey);
				String yesNo = (b ? "YES" : "NO");
				canCopyView.setText("Can Copy: " + yesNo);

				boolean c = controller.canMove(bookmarkKey);
				yesNo = (c ? "YES" : "NO");
				canMoveView.setText("Can Move: " + yesNo);
				statusView.setText("Status: Can Copy: " + b + ", Can Move: " + c);
			}
		}
			
	}
	
	// A TimerTask runs on one Timer only, so each Start schedules a new one.
	private TimerTask newStatusUpdateTask() { return new TimerTask() {
		
		@Override
		public void run() {
			if (controller != null) {
				// The native status query runs on the Timer thread; only the view update is posted
				// to the UI thread, because views may only be changed there.
				final DtcpMoveController.MoveStatus moveStatus = controller.getStatus();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sessionStatusView.setText("Session status: ID=" + controller.downloadId + " status=[received: " + moveStatus.received +", filesize: " + moveStatus.fileSize + ", status: " + moveStatus.status + "]");
					}
				});
			}
		}
	}; }

	/**
	 * Callbacks arrive from AsyncTask.onPostExecute, which runs on the main thread, so the views
	 * can be updated directly.
	 */
	private class DtcpTestListener implements IDTCPMoveTestListener {
		@Override
		public void onMoveTestResult(DTCPMoveTestType type, int resultCode) {
			if (type == DTCPMoveTestType.DTCPMoveInit) {
				statusView.setText("Status: DTCP MOVE Init completed with: " + resultCode);
				if (resultCode == 0) {
					startButton.setEnabled(true);
					cancelButton.setEnabled(true);
					finishButton.setEnabled(true);
				}
			} else if (type == DTCPMoveTestType.DTCPMoveStart) {
				statusView.setText("Status: DTCP MOVE Start completed with: " + resultCode);
			} else if (type == DTCPMoveTestType.DTCPMoveCancel) {
				statusView.setText("Status: DTCP MOVE Cancel completed with: " + resultCode);
			} else if (type == DTCPMoveTestType.DTCPMoveFinish) {
				statusView.setText("Status: DTCP MOVE Finish completed with: " + resultCode);
				// Finish disables the move buttons whatever its result code, so another round
				// needs a new successful init.
				startButton.setEnabled(false);
				cancelButton.setEnabled(false);
				finishButton.setEnabled(false);
			}
		}
	}
	
	private final DtcpTestListener listener = new DtcpTestListener();

	/**
	 * When init never produced a download id, the controller skips the native finish step but
	 * still deletes its context before the screen closes.
	 */
	public void onClickClose(View v) {
		//stop checking if there is no activity
		controller.finish();
		if (timer != null) {
			timer.cancel();
		}
		finish();
	}

}
