/*
 * Turns integer error codes into modal alert dialogs on the current activity, and also shows
 * purchase, license and notice dialogs. onDtcpError records a code in errorToDisplay and posts
 * message 301 to an ErrorHandler, whose processMessage calls showErrorDialog; with no current
 * activity the code is only stored, so showPendingError can post it again later. The errorDialog
 * field holds the one alert on screen, and showing another cancels it first, with replacingDialog
 * telling the old dismiss listener to keep the pending code. Notice dialogs go through the support
 * FragmentManager under the tag "dialog", which isDialogShowing looks up.
 */
package com.pv.twonkybeam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.pv.twonkybeam.LicenseManager;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.billing.PurchaseDialogs;
import com.pv.twonkybeam.billing.access.BillingAccessItem;
import com.pv.twonkybeam.billing.AmazonIapManager.PremiumDrmListener;
import com.pv.twonkybeam.dtcp.CompatibilityNoticeDialog;

public final class ErrorDialogManager 
{
	private static final String logTag = ErrorDialogManager.class.getSimpleName();
	/**
	 * Static, so one flag is shared by every ErrorDialogManager instance.
	 */
	private static boolean purchaseInProgress = false;
	private AlertDialog errorDialog;
	
	/**
	 * Delivers message 301 back to its owner; when it runs relative to sending is left to
	 * PausableMessageHandler.
	 */
	static class ErrorHandler extends PausableMessageHandler {
		
		protected final ErrorDialogManager owner;
		
		public ErrorHandler(ErrorDialogManager owner) {
			this.owner = owner;
		}
		
		@Override
		protected final boolean shouldQueue(Message msg) {
			// Answers true for every message, whatever its code.
			return true;
		}
		
		@Override
		protected final void processMessage(Message msg) {
			final ErrorDialogManager _owner = owner;
			if (_owner == null) return;
			
			switch (msg.what) {
			case 301:
				int errorToDisplay = msg.arg1;
				// -1 is the no-error value used throughout this class, so a message carrying it
				// shows nothing.
				if (errorToDisplay != -1) {
					_owner.showErrorDialog(errorToDisplay);
				}
				
				break;
				
			default:
				break;
			}
		}
	}
	
	private final Handler handler = new ErrorHandler(this);
	/**
	 * The pending error code, -1 when none; it stays set while its dialog is up and is cleared by
	 * OK or a non-replacing dismiss.
	 */
	private int errorToDisplay = -1;
	private boolean replacingDialog = false;
	
    public boolean hasPendingError() {
    	return  (getErrorToDisplay() != -1);
    }
    
	private int getErrorToDisplay() {
		Log.v(logTag, "getErrorToDisplay() " + this.errorToDisplay);
		return this.errorToDisplay;
	}
	
	public boolean isShowingError() {
		// True while an alert is on screen or a code is still waiting to be shown.
		boolean isShowingError = (this.errorDialog != null || hasPendingError());
		Log.v(logTag, "isShowingError() " + isShowingError);
		return isShowingError;
	}
	
	public void showPendingError() {
		Log.v(logTag, "showPendingError()");
		this.handler.sendMessage(this.handler.obtainMessage(301, getErrorToDisplay(), 0));
	}
	
	public void showErrorDialog(final int errorId) {
		
		// Without an activity no dialog can be built, so the code is kept for a later
		// showPendingError call.
		if (TwonkyBeamApplication.getCurrentActivity() == null) {
			this.errorToDisplay = errorId;
			
			Log.d(logTag, "showErrorDialog, id:" + errorId + ", no activity context available");
			return;
		}
		
		if (this.errorDialog != null) {
			// Set before cancel so the old dialog's dismiss listener keeps errorToDisplay for the
			// dialog replacing it.
			this.replacingDialog = true;
			this.errorDialog.cancel();
			this.errorDialog = null;
		}
		
		Log.v(logTag, "showErrorDialog: " + errorId);
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(TwonkyBeamApplication.getCurrentActivity());
		// Code 4 opens the purchase flow instead of an alert.
		if (errorId == 4) {
			showPurchaseDialog();
		} else {
			if (errorId == 1) {
				errorDialogBuilder.setTitle(R.string.dtcp_activation_failed);
				errorDialogBuilder.setMessage(R.string.dtcp_check_network);
			} else if (errorId == 3) {
				errorDialogBuilder.setTitle(R.string.dtcp_activation_failed);
				errorDialogBuilder.setMessage(R.string.dtcp_activation_failed);
			} else if (errorId == 5) {
				errorDialogBuilder.setTitle(R.string.dtcp_activation_failed);
				errorDialogBuilder.setMessage(R.string.dtcp_need_to_enable_wifi);
			} else if (errorId == 2) {
				errorDialogBuilder.setTitle(R.string.dtcp_activation_failed);
				errorDialogBuilder.setMessage(R.string.dtcp_try_again);
			} else if (errorId == 6) {
				errorDialogBuilder.setTitle(R.string.dtcp_activation_failed);
				errorDialogBuilder.setMessage(R.string.downloding_not_allowed_usupported_version);
			} else if (errorId == 6) {
				errorDialogBuilder.setTitle(R.string.str_dlg_cannot_beam_title);
				errorDialogBuilder.setMessage(R.string.str_dlg_content_error_title);
			} else if (errorId == 7) {
				errorDialogBuilder.setTitle(R.string.str_dlg_cannot_preview_title);
				errorDialogBuilder.setMessage(R.string.str_dlg_cannot_preview_unknown);
			} else if (errorId == 8) {
				errorDialogBuilder.setTitle(R.string.str_dlg_download_service_error_title);
				errorDialogBuilder.setMessage(R.string.str_dlg_download_service_error_text);
			} else {
				// Codes with no branch still get a dialog with fixed generic text.
				Log.e(logTag, "showErrorDialog - unknown error: " + errorId);
				errorDialogBuilder.setTitle("ERROR");
				errorDialogBuilder.setMessage("UNKNOWN ERROR");
			}
			
			errorDialogBuilder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// OK means the user has seen the error, so the pending code and the dialog
					// reference are both cleared.
					ErrorDialogManager.this.setErrorToDisplay(-1);
					ErrorDialogManager.this.errorDialog = null;
				}
			});
			// Not cancelable, so the back key cannot close it; only OK does.
			errorDialogBuilder.setCancelable(false);
			ErrorDialogManager.this.errorDialog = errorDialogBuilder.create();
			
			this.errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!replacingDialog) { //dismissal not caused by replacing with a new dialog, so reset the error to display
						ErrorDialogManager.this.setErrorToDisplay(-1);
					}
					// Cleared on every dismissal so only the one replacement is exempted.
					replacingDialog=false;
					ErrorDialogManager.this.errorDialog = null;
				}
			});
			this.errorDialog.show();
		}
	}
	
	public void showMessageDialog(final String title, final String message, final DialogInterface.OnClickListener okOnClickListener,
			final DialogInterface.OnClickListener cancelOnClickListener,  
			final DialogInterface.OnDismissListener onDismissListener) 
    {
		// Unlike showErrorDialog, nothing is stored here, so a message sent without an activity is
		// dropped.
		if (TwonkyBeamApplication.getCurrentActivity() == null) {
			Log.e(logTag, "showErrorDialog, no activity context available");
			return;
		} else if (title == null || message == null) {
			Log.e(logTag, "showErrorDialog, invalid title or message");
			return;
		}
		
		if (this.errorDialog != null) {
			this.replacingDialog=true;
			this.errorDialog.cancel();
			this.errorDialog = null;
		}

		Log.v(logTag, "showErrorDialog");
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(TwonkyBeamApplication.getCurrentActivity());
		errorDialogBuilder.setTitle(title);
		errorDialogBuilder.setMessage(message);


		// Buttons are added only for listeners given; with both null the dialog has no buttons.
		if (okOnClickListener !=null) {
			errorDialogBuilder.setPositiveButton(R.string.btnOk, okOnClickListener);
		}

		if (cancelOnClickListener !=null) {
			errorDialogBuilder.setNegativeButton(R.string.btnCancel, cancelOnClickListener);
		}
		
		final AlertDialog messageDialog = errorDialogBuilder.create();
		this.errorDialog = messageDialog;
		messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the field only if it still points at this dialog, so a dialog shown since
				// is not forgotten.
				if (ErrorDialogManager.this.errorDialog == dialog) {
					ErrorDialogManager.this.errorDialog = null;
				}
				if (onDismissListener !=null) {
					onDismissListener.onDismiss(dialog);
				}
			}
		});

		this.errorDialog.show();
    }
	
	public void showPurchaseDialog()
	{
		// Stops purchase dialogs from stacking. The flag is set when the purchase dialog shows and
		// reset only when a button on it is clicked.
		if (!purchaseInProgress) {
			// With no license item for index 0, nothing is shown and purchaseInProgress stays
			// false.
			BillingAccessItem billingAccessItem = LicenseManager.getLicense(0);
			
			final PremiumDrmListener purchasingListenerDrm = new PremiumDrmListener() {
				@Override
				public void onSuccess() {
					showLicenseInfoDialog();
				}

				@Override
				public void onFailure() {
					showLicenseErrorDialog();
				}
			};
			
			if (billingAccessItem != null) {
				purchaseInProgress = true;
				PurchaseDialogs.createPremiumPurchaseDialog(TwonkyBeamApplication.getCurrentActivity(), billingAccessItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Positive starts the purchase with a listener that shows the success or
						// cancelled dialog; negative shows the cancelled dialog at once.
						dialog.dismiss();
						switch( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							final LicenseManager licm = LicenseManager.getInstance();
							licm.buyLicense(TwonkyBeamApplication.getCurrentActivity(), 85858, purchasingListenerDrm);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							showLicenseErrorDialog();
							break;
						}
						// Any button ends the purchase flow, letting a later code 4 open the
						// dialog again, and clears the pending code.
						purchaseInProgress = false;
						setErrorToDisplay(-1);
					}
				}).show();
			}
		}
	}
	
	public void showLicenseInfoDialog() {
		BillingAccessItem billingAccessItem = LicenseManager.getLicense(0);
		if (billingAccessItem != null) {
			PurchaseDialogs.createPurchaseSuccessDialog(TwonkyBeamApplication.getCurrentActivity(), billingAccessItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						break;
					}
				}
			}).show();
		}
	}
	
	public void showLicenseErrorDialog() {
		BillingAccessItem billingAccessItem = LicenseManager.getLicense(0);
		if (billingAccessItem!=null) {
			PurchaseDialogs.createPurchaseCancelledDialog(TwonkyBeamApplication.getCurrentActivity(), billingAccessItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						break;
					}
				}
			}).show();
		}
	}

	
	public void onDtcpError(final int errorCode) {
		// Logs the new code and the one pending before it is replaced.
		Log.v(logTag, "onDTCPError() - is error already showing? " + errorCode + ", previous error: " + getErrorToDisplay());
		// A repeated code 1 while code 1 is still pending is only logged: a first 1 posts a
		// dialog, a second 1 before OK posts nothing, but a 2 arriving then replaces it.
		if (getErrorToDisplay() == 1 && errorCode == 1) {
			Log.v(logTag, "onDTCPError() - not showing error");
		} else {
			Log.v(logTag, "onDTCPError() - Showing error: " + errorCode);
			setErrorToDisplay(errorCode);
			this.handler.sendMessage(this.handler.obtainMessage(301, getErrorToDisplay(), 0));
		}
	}
	
	private void setErrorToDisplay(final int errorCode) {
		Log.v(logTag, "setErrorToDisplay() " + errorCode);
		this.errorToDisplay = errorCode;
	}
	
	public boolean showCompatibilityNotice(final int noticeXmlResourceId) {
		// Passes the app name string as an insert argument along with the notice content.
		return showNoticeDialog(noticeXmlResourceId, R.string.str_dlg_title_compatibility_notice, new int[] {R.string.app_name});
	}
	
	public boolean showPremiumUnavailable() {
		return showNoticeDialog(-1, R.string.str_msg_premium_package_unavailable, null);
	}
	
	/**
	 * Returns true only when a fragment was shown; with no activity it logs and returns false.
	 */
	protected boolean showNoticeDialog(final int contentResId, final int messageResId, final int[] insertArgsResIds) {
		boolean retVal = false;
		if (TwonkyBeamApplication.getCurrentActivity() != null) {
			FragmentManager fm=TwonkyBeamApplication.getCurrentActivity().getSupportFragmentManager();
			CompatibilityNoticeDialog.newInstance(contentResId, messageResId, insertArgsResIds).show(fm, "dialog");
			retVal = true;
		}
		else {
			Log.e(logTag, "current activity is null");	
		}
		return retVal;
	}
	
	
	public boolean isDialogShowing() {
		boolean showing=false;
		if (TwonkyBeamApplication.getCurrentActivity() !=null) {
			// Only finds fragments shown under the "dialog" tag, so the alerts held in errorDialog
			// are not counted.
			Fragment f=TwonkyBeamApplication.getCurrentActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (f!=null && f.isVisible()) {
				showing=true;
			}
		}
		return showing;
	}
	
}
