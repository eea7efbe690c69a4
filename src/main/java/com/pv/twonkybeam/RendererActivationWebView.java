/*
 * WebView for a renderer activation page shown inside a player activity. initWebView must run
 * first: it stores the activity, enables JavaScript and wide-viewport zoom settings, installs the
 * client and exposes a bridge named ACTIVATION. Links under a fixed launch prefix are handed to
 * other apps through a chooser. Each http or https page that finishes loading gets two JavaScript
 * functions that call back into the bridge, so the page can dismiss the activation dialog.
 */
package com.pv.twonkybeam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.BasePlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class RendererActivationWebView extends WebView {
	private BasePlayerActivity activity;
	private Handler handler;

	private final String logTag = "RendererActivation";

	public RendererActivationWebView(Context context) {
		super(context);
	}

	public RendererActivationWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RendererActivationWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initWebView(Context context) {

		// The context has to be a BasePlayerActivity or this cast throws; the bridge callbacks and
		// the package manager lookup both go through it.
		activity = (BasePlayerActivity) context;

		getSettings().setJavaScriptEnabled(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		setWebViewClient(new ActivationWebViewClient());

		addJavascriptInterface(new RAJSInterface(), "ACTIVATION");

		// Bound to the thread that calls initWebView; it is used only for the delayed repaint.
		handler = new Handler();
	}

	private class ActivationWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.verbose(logTag, "shouldOverrideUrlLoading: " + url);

			boolean result = false;

			if (url.startsWith("http://launch.example/open/")) {
				result = true;
				// Everything after the prefix is the target URI. Because result is already true,
				// the click is consumed even when no app can handle the target.
				final String intentUrl = url.replace("http://launch.example/open/", "");

				final List<Intent> targetedShareIntents = new ArrayList<Intent>();
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));

				final List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(intent, 0);
				if (resInfos.isEmpty() == false) {
					for (ResolveInfo resInfo : resInfos) {
						String packageName = resInfo.activityInfo.packageName;
						Intent targetedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(intentUrl));
						// This app's own package is left out, so the chooser never offers to
						// reopen the link here.
						if ("com.pv.twonkybeam".equals(packageName) == false) {
							targetedIntent.setPackage(packageName);
							targetedShareIntents.add(targetedIntent);
						}
					}

					if (targetedShareIntents.isEmpty()) {
						return result;
					}
					// The last targeted intent becomes the chooser's main intent and the rest go
					// in as initial intents. For example, with resolvers A and B the chooser gets
					// B as main and A as extra.
					final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), activity.getString(R.string.open_with));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					view.getContext().startActivity(chooserIntent);
				}
			}
			return result;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.debug(logTag, "onPageFinished:" + url);

			if (url.startsWith("http://") || url.startsWith("https://")) {
				Logger.debug(logTag, "Load script");
				// Defines global page functions that forward to the injected ACTIVATION object.
				view.loadUrl("javascript: function cancelActivation(){window.ACTIVATION.cancel();}");
				view.loadUrl("javascript: function doneActivation(){window.ACTIVATION.done();}");

				// One second after the scripts are defined, the body is hidden and shown again so
				// the page is laid out and drawn once more.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Logger.debug(logTag, "Force a repaint ...");
						view.loadUrl("javascript: document.querySelector(\"body\").style.setProperty(\"display\", \"none\");");
						view.loadUrl("javascript: document.querySelector(\"body\").style.setProperty(\"display\", \"block\");");
					}

				}, 1000);
			}
		}
	};

	private class RAJSInterface {
		@JavascriptInterface
		public void cancel() {
			Logger.debug(logTag, "cancel callback received");
			if (activity != null) {
				// done() below makes the same call, so either page outcome only dismisses the
				// activation dialog.
				activity.cancelActivationDialog();
			}
		}

		@JavascriptInterface
		public void done() {
			Logger.debug(logTag, "done callback received");
			if (activity != null) {
				activity.cancelActivationDialog();
			}
		}
	};

}
