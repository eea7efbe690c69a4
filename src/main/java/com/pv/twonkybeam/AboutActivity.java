/*
 * Shows the about screen: the app version with an optional billing SKU, the build date in the
 * device's own date format, a licenses dialog read from a raw resource, and a checkbox for
 * usage-data sharing. onResume loads the stored sharing flag into the checkbox and remembers it.
 * onPause compares the checkbox with that remembered value and, on a change, reports the choice
 * and switches TMS usage reporting. When the TMS manager is not available yet, the switch is kept
 * in a static field and run later by onReady, so the choice still takes effect after this activity
 * has gone.
 */
package com.pv.twonkybeam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.billing.access.BillingAccessItem;
import com.pv.twonkybeam.datasharing.DataSharingReporter;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkyserver.TMSManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends TwonkyBeamBaseActivity implements TMSManager.TMSManagerListener {
    private static final String logTag = AboutActivity.class.getSimpleName();
    private CheckBox allowSharingCheckBox;
    /**
     * Checkbox state as captured in onResume; onCancelled acts only when the user has changed the
     * box since then.
     */
    private boolean wasSharingAllowed;
    private TextView versionTextView;
    private TextView buildDateTextView;
    Context context = this;
    /**
     * Static so it outlives this activity until onReady runs it. Only the latest unrun
     * action is kept; a later change overwrites an earlier one.
     */
    private static Runnable pendingDataReportingAction = null;

    public void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onPause() {
        // This runs on every pause, so leaving the screen by any route applies a changed sharing
        // choice.
        onCancelled();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int versionNumber;
        String versionName;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_help);
        setupTitleBar(R.string.aboutTitle);

        TextView memoryInfoTextView = (TextView) findViewById(R.id.allow_media_sharing);
        memoryInfoTextView.setText(String.format(getString(R.string.allowInfoSharing), getString(R.string.app_name)));

        allowSharingCheckBox = (CheckBox) findViewById(R.id.allow_media_sharing_checkbox);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = pInfo.versionCode;
            versionName = pInfo.versionName;
            versionTextView = (TextView) findViewById(R.id.version_tv);
            // Shown as name-code, e.g. versionName 2.4 and versionCode 31 give "2.4-31". Only when
            // the license status is one of the two store-activator strings is " (sku)" appended,
            // taken from the license at index 0 if one exists.
            String devBranch = versionName + "-" + versionNumber;
            if (LicenseManager.getInstance().getLicenseStatus().contentEquals("Google-Play-Activator")
                    || (LicenseManager.getInstance().getLicenseStatus().contentEquals("Amazon-Store-Activator"))) {
                BillingAccessItem item = LicenseManager.getLicense(0);
                if (item != null) {
                    devBranch += " (" + item.sku + ")";
                }
            }
            Logger.debug(logTag, "onCreate set version name" + devBranch);
            versionTextView.setText(devBranch);
            String dateString;
            try {
                // The buildDate resource must be in month-day-year form with dashes. It is parsed
                // with US rules and shown in the device's short date format; on a parse failure
                // the raw string is shown instead.
                SimpleDateFormat parser = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
                Date date = new Date();
                date = parser.parse(getString(R.string.buildDate));
                dateString = android.text.format.DateFormat.getDateFormat(this).format(date);
            }
            catch (ParseException pe) {
                dateString = getString(R.string.buildDate);
                pe.printStackTrace();
            }
            buildDateTextView = (TextView) findViewById(R.id.date_tv);
            buildDateTextView.setText(dateString);

        }
        catch (PackageManager.NameNotFoundException e1) {
            // If the package lookup fails, neither the version nor the build date is filled in,
            // but the licenses button below is still wired.
            e1.printStackTrace();
        }
        Button licensesBtn = (Button) findViewById(R.id.licenses_btn);
        licensesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLicenses();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning false keeps this screen without an options menu.
        menu.clear();
        return false;
    }

    protected void showLicenses() {
        AlertDialog.Builder licDialogBuilder = new AlertDialog.Builder(this);
        licDialogBuilder.setTitle(R.string.licenses);
        licDialogBuilder.setPositiveButton(R.string.btnDone, null);
        try {
            InputStream is = getResources().openRawResource(R.raw.license_details);
            if (is != null) {
                StringBuilder licText = new StringBuilder();

                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                // Newlines go only between lines, so lines A and B become A, newline, B, with no
                // trailing newline.
                do {
                    line = br.readLine();
                    if (line != null) {
                        if (licText.length() > 0) {
                            licText.append('\n');
                        }

                        licText.append(line);
                    }
                } while (line != null);

                TextView licTV = new TextView(this);
                licTV.setText(licText.toString());

                // The text sits in a horizontal scroller inside a vertical one, so long unwrapped
                // lines scroll sideways while the whole text scrolls down.
                HorizontalScrollView hScroll = new HorizontalScrollView(this);
                hScroll.addView(licTV, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ScrollView scroll = new ScrollView(this);
                scroll.addView(hScroll, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                licDialogBuilder.setView(scroll);
                final AlertDialog dialog = licDialogBuilder.create();
                // Outside touches do not close the dialog; the Done button, which has no listener
                // and just dismisses it, or back does.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
        catch (IOException e) {
            // A read failure is only logged, and no dialog is shown.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDerivedIntent(Intent intent) {
        // nop
    }

    @Override
    protected void onResume() {
        // Reading the preference on each resume keeps both the checkbox and the baseline in step
        // with the stored value.
        boolean isTmsSharing = AppPreferences.isTmsDataSharing();

        allowSharingCheckBox.setChecked(isTmsSharing);
        wasSharingAllowed = isTmsSharing;
        super.onResume();
    }

    private void onCancelled() {
        final boolean allowed = allowSharingCheckBox.isChecked();
        if (allowed != wasSharingAllowed) {

            // The report is sent whether or not the TMS manager is ready.
            DataSharingReporter.reportDataSharing(this, allowed);

            // deal with tms; run now if the manager is available, otherwise once it is ready
            TMSManager tmsManager = TMSManager.getInstanceOrRegister(this);

            // The final allowed value is captured here, so a stored action applies the choice seen
            // at pause time even when it runs later.
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    if (allowed) {
                        Logger.info(logTag, "enabling data reporting");
                        TMSManager.getInstance().enableUsageReporting();
                    } else {
                        Logger.info(logTag, "disabling data reporting");
                        TMSManager.getInstance().disableUsageReporting();
                    }
                }
            };
            if (tmsManager != null) {
                action.run();
            } else {
                pendingDataReportingAction = action;
            }
        }
    }

    @Override
    public void onReady(TMSManager tmsManager) {
        // Runs the pending action once and then clears it. With a null manager or no pending
        // action, the field is left as it is.
        if (tmsManager != null && pendingDataReportingAction != null) {
            pendingDataReportingAction.run();
            pendingDataReportingAction = null;
        }
    }
}
