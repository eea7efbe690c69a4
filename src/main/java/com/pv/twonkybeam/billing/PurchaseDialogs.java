package com.pv.twonkybeam.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.billing.access.BillingAccessItem;

public class PurchaseDialogs {

    /**
     * Builds the dialog shown after a purchase succeeds, with a title built from the SKU and a
     * message naming the app.
     */
    public static AlertDialog createPurchaseSuccessDialog(Context context, BillingAccessItem item, DialogInterface.OnClickListener callback) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String s1 = String.format(context.getString(R.string.purchase_success_dlg_title), item.sku);
        final String s2 = String.format(context.getString(R.string.purchase_success_dlg_message), context.getString(R.string.launcher_name));
        // Title and body go into one message split by a blank line, using the platform line
        // separator twice.
        builder.setMessage(s1 + System.getProperty("line.separator") + System.getProperty("line.separator") + s2);
        builder.setPositiveButton(context.getString(R.string.purchase_success_dlg_btn_positive), callback);
        // Not cancelable, so the user can only close it with the positive button, which reaches
        // callback.
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Builds the dialog shown after a cancelled purchase; the message string takes the SKU first
     * and the app name second.
     */
    public static AlertDialog createPurchaseCancelledDialog(Context context, BillingAccessItem item, DialogInterface.OnClickListener callback) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String s1 = String.format(context.getString(R.string.purchase_cancelled_dlg_title), item.sku);
        final String s2 = String.format(context.getString(R.string.purchase_cancelled_dlg_message), item.sku, context.getString(R.string.launcher_name));
        builder.setMessage(s1 + System.getProperty("line.separator") + System.getProperty("line.separator") + s2);
        builder.setPositiveButton(context.getString(R.string.purchase_cancelled_dlg_btn_positive), callback);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Builds the dialog that offers the premium item, with a buy button and a decline button.
     */
    public static AlertDialog createPremiumPurchaseDialog(Context context, BillingAccessItem item, DialogInterface.OnClickListener callback) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String s1 = String.format(context.getString(R.string.purchase_premium_dlg_title), context.getString(R.string.launcher_name));
        // The format string is filled with the SKU twice and then the price, in that order.
        final String s2 = String.format(context.getString(R.string.purchase_premium_dlg_message), item.sku, item.sku, item.price);
        builder.setMessage(s1 + System.getProperty("line.separator") + System.getProperty("line.separator") + s2);
        // The buy button label is formatted with the item title, so it changes with the catalogue
        // data.
        builder.setPositiveButton(String.format(context.getString(R.string.purchase_premium_dlg_btn_positive), item.title), callback);
        // Both buttons share the same listener, which tells them apart by the which argument
        // Android passes to onClick, positive or negative.
        builder.setNegativeButton(context.getString(R.string.purchase_premium_dlg_btn_negative), callback);
        builder.setCancelable(false);
        return builder.create();
    }
}
