/*
 * Plays a video ad from data passed in the launching Intent, with a card below it that shows the
 * title, icon, client name, description and action buttons. onCreate reads the extras, URL-decodes
 * the text fields, builds the whole view tree in code and hands the movie URL to a VideoView. Its
 * prepared, completion, error and touch listeners then drive playback, the spinner and the replay
 * button. Beacon GET requests are built from the same adData keys plus appId, udid and the encoded
 * carrier. A start beacon goes out one second after playback starts, and an end beacon on
 * completion, on Back or on leaving the screen. Each click-through opens one shared URL through an
 * ACTION_VIEW intent and then finishes the activity.
 */
package com.nordelin.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * 動画広告を表示するActivityを実装します。
 */
public class AdActivity extends Activity
{
	  private VideoView videoView;
	  /**
	   * Static, so one value is shared by every instance of this activity; it holds when the video
	   * was last toggled by a tap and gives the one-second debounce.
	   */
	  private static long lastClickTime = 0;

	  /**
	   * Right and bottom edges of the video view, recorded on entering full screen by tap; Back or
	   * a second tap passes them to layout() to restore the frame.
	   */
	  private float savedRight = 0;
	  private float savedBottom = 0;
	  private String title;
	  private Context context;
	  private String buttonText;
	  private String udid;
	  private String carrier;
	  /**
	   * Set by onUserLeaveHint; once true, sendEndTracking posts to beaconEndUrl instead of
	   * building its own end URL.
	   */
	  private boolean leftApp = false;
	  private boolean fullScreen = false;
	  /**
	   * Becomes true only in the online completion path; it gates the replay button and stops the
	   * back paths from sending a second end beacon.
	   */
	  private boolean videoCompleted = false;
	  private String appId;
	  /**
	   * Whole seconds played, stored as a float because the end beacon formats it with %.1f.
	   */
	  private float playedSeconds;

	  private LinearLayout contentLayout;
	  /**
	   * Deserialized from the "arrayList" extra; its values are URL-encoded, so text fields and
	   * endUrl are decoded before use, while the path and id values are inserted into URLs as they
	   * are.
	   */
	  private HashMap<String, String> adData;
	  private ImageView iconView;

	  /** 広告再生用のレイアウト(videoViewを内包するレイアウト) */
	  private RelativeLayout videoLayout;
	  private FrameLayout videoContainer;

	  /** 動画再生前に表示されるプログレスバー */
	  private ProgressBar progressBar;
 
	  /** 再生ボタン */
	  private ImageView playButton;
	  private String beaconEndUrl;

	  /**
	   * Created with the activity on the main thread, so posted tasks run on the UI thread and can
	   * read videoView and adData.
	   */
	  private final Handler handler = new Handler();
	  /**
	   * Posted one second after each playback start, from the prepared listener and from the
	   * replay button.
	   */
	  private final Runnable startTrackingTask = new Runnable() {
		@Override
		public void run() {
			sendStartTracking();
		}
	  };

	/**
	* <p>Activityの作成時に呼び出されるメソッドです。</p>
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window flags and requestWindowFeature must come before setContentView below;
		// requesting a window feature after content is set throws.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;

		Intent intent = getIntent();
		appId = intent.getStringExtra("appId");
		udid = intent.getStringExtra("udid");
		// Encoded once here: every beacon and click URL carries it as a query value.
		try {
			// Encoded once here because every beacon and click URL inserts it as a raw query
			// value.
			carrier = URLEncoder.encode(intent.getStringExtra("carrier"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		beaconEndUrl = intent.getStringExtra("bannerBeaconEndUrl");
		adData = (HashMap<String, String>)intent.getSerializableExtra("arrayList");

		try {
			title = URLDecoder.decode(adData.get("title"),"utf-8").toString();
		} catch (UnsupportedEncodingException e) {
		}
		try {
			buttonText =  URLDecoder.decode(adData.get("buttonText"),"utf-8").toString();
		} catch (UnsupportedEncodingException e) {
		}

		/* メインレイアウトの設定 */
		contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));
		// The root is attached before it has children; views added to contentLayout later in this
		// method still show.
		setContentView(contentLayout);

		/* 広告再生用のレイアウト */
		videoLayout = new RelativeLayout(this);
		videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		/* 広告再生用のView */
		videoView = new VideoView(this);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		// 再生を終えた場合の処理
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When offline at completion nothing happens: no flag, no beacon and no dialog.
				if (AdActivity.isOnline(context)) {
					videoCompleted = true;
					playButton.setVisibility(View.VISIBLE);
					// false maps to closeFlag 1, so a natural finish reports cf=1 while Back or
					// leaving reports cf=0.
					sendEndTracking(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(title);
					builder.setMessage(buttonText);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String endUrl = null;
							try {
								endUrl = URLDecoder.decode(adData.get("endUrl"), "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							// Same click URL as the two card buttons: decoded endUrl, then
							// clickPath, then the query values, with rd=true added; the start and
							// end beacons omit it.
							Uri uri = Uri.parse(String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true",
								endUrl,
								adData.get("clickPath"),
								adData.get("transactionId"),
								appId,
								udid,
								adData.get("campaignId"),
								adData.get("fullId"),
								"Android",
								Build.VERSION.RELEASE,
								carrier));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							finish();
						}
					});
					// Cancel only dismisses the dialog; the play button stays visible so the user
					// can replay.
					builder.setNegativeButton("キャンセル",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setCancelable(true);
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		// 動画再生準備完了時のリスナを設定します。
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				// setVideoURI prepares asynchronously; the spinner covers that gap and is hidden
				// once preparation ends.
				progressBar.setVisibility(View.INVISIBLE);
				try{
					videoView.start();
					// Posting again on each start means every replay also sends its own start
					// beacon.
					handler.postDelayed(startTrackingTask, 1000);
				} catch (Exception e) {
					// If start() throws, the play button is shown and the dialog's OK closes the
					// activity.
					playButton.setVisibility(View.VISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("再生出来ませんでした");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						}
					});
					builder.setCancelable(true);
					AlertDialog alert = builder.create();
					alert.show();
				}

			}
		});
		// エラー発生時のリスナを設定します。
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playButton.setVisibility(View.VISIBLE);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("インターネットに接続されていません");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
				// Returning false reports the error as not handled by this listener.
				return false;
			}
		});

		// タップで全画面表示と通常表示を切り替えます(1秒以内の連続タップは無視)。
		videoView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP toggles; the method returns true for every other action, so down
				// and move events are consumed.
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					long t = System.currentTimeMillis();
					// Debounce example: a toggle at t=5000 sets lastClickTime; an up at 5800 is
					// 800 ms later and returns false, while one at 6100 toggles again.
					if(t - lastClickTime < 1 * 1000)
					return false;

					if(fullScreen == false){
						fullScreen = true;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						videoView.setLayoutParams(params);
						// Entering full screen forces landscape and records the view's current
						// right and bottom for the way back.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				        savedRight = videoView.getRight();
				        savedBottom = videoView.getBottom();
				        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						lastClickTime = t;
					} else {
						fullScreen = false;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
						params.addRule(RelativeLayout.ALIGN_BASELINE);
						params.addRule(RelativeLayout.ALIGN_BOTTOM);
						params.addRule(RelativeLayout.ALIGN_LEFT);
						params.addRule(RelativeLayout.ALIGN_RIGHT);
						// Restores the saved right and bottom edges, then falls back to
						// fill-width, wrap-height params for the portrait layout.
						videoView.layout(videoView.getLeft(), videoView.getTop(), (int)savedRight, (int)savedBottom);
						videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
						lastClickTime = t;
					}
					break;
				}
				return true;
			}
		});

		// The movie URL is set only when online; otherwise the dialog's OK closes the activity
		// before any playback listener can fire.
		if (isOnline(this)) {
			videoView.setVideoURI(Uri.parse(adData.get("fullMovieUrl")));

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("インターネットに接続されていません");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}


		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		videoView.setLayoutParams(videoParams);
		videoLayout.addView(videoView);
		// The FrameLayout stacks its children in the order added, so the spinner and the play
		// button are drawn over the video.
		videoContainer = new FrameLayout(this);
		videoContainer.addView(videoLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// プログレスバーの作成
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);

		// プログレスバーをフレームレイアウトに格納する。
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		videoContainer.addView(progressBar, layoutParams);

		// 再生ボタンを作成します。
		playButton = new ImageView(this);
		// The play button's image loads in the background; until it arrives the ImageView is
		// blank.
		ImageLoader task2 = new ImageLoader(playButton, this);
		task2.execute("http://cdn.example/playbutton.png");

		playButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taps before the first completion are consumed but ignored; replay is offered
				// only after the video has ended.
				if (
					event.getAction() == MotionEvent.ACTION_UP &&
					videoCompleted == true
				) {
					playButton.setVisibility(View.INVISIBLE);
					videoView.start();
					handler.postDelayed(startTrackingTask, 1000);
				}
				return true;
			}
		});

		// 再生ボタンを非表示にします。(Viewには追加します。)
		playButton.setVisibility(View.INVISIBLE);
		videoContainer.addView(playButton);
		contentLayout.addView(videoContainer);
		// 広告のフレームを作成します。
		ScrollView scrollView = new ScrollView(this);
		LinearLayout wrapLayout = new LinearLayout(this);
		wrapLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout ad = new LinearLayout(this);
		ad.setOrientation(LinearLayout.HORIZONTAL);
		ad.setPadding(10, 10, 10, 10);
		// This params object is shared by the ad card and the handle column; the later
		// reassignments create new objects, so both views keep these margins.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(15, 20, 15, 0);
		ad.setLayoutParams(params);
		GradientDrawable gradientDrawable_ad = new GradientDrawable();
		gradientDrawable_ad.setStroke(2, Color.parseColor("#cccccc"));	//区切り線の太さと色
		gradientDrawable_ad.setColor(Color.WHITE);			//背景色
		ad.setBackgroundDrawable(gradientDrawable_ad);

		// The icon is added only when iconUrl is present; otherwise the handle column starts at
		// the card's left edge.
		if (adData.get("iconUrl") != null) {
			iconView = new ImageView(this);
			// 画面の密度を取得します。
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			// Converts 60 dp to pixels with rounding: at density 2.0 this gives 120.5, cast to
			// 120; at 1.5 it gives 90.5, cast to 90.
			int r = (int) (60 * metrics.density + 0.5f);
			ad.addView(iconView, new LinearLayout.LayoutParams(r, r));
			ImageLoader task = new ImageLoader(iconView, this);
			String iconUrl = null;
			try {
				iconUrl = URLDecoder.decode(adData.get("iconUrl"),"utf-8").toString();
			} catch (UnsupportedEncodingException e) {
			}
			task.execute(iconUrl);
		}

		// Vertical column beside the icon holding the title, client name and install button.
		LinearLayout handle = new LinearLayout(this);
		handle.setOrientation(LinearLayout.VERTICAL);
		handle.setPadding(10, 0, 0, 0);
		handle.setLayoutParams(params);
		handle.setBackgroundColor(Color.WHITE);

		TextView adTitle = new TextView(this);
		adTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		adTitle.setTypeface(null, Typeface.BOLD);
		adTitle.setText(this.title);
		adTitle.setTextColor(Color.BLACK);
		handle.addView(adTitle);

		TextView clientName = new TextView(this);
		try {
			clientName.setText(URLDecoder.decode(adData.get("clientname"),"utf-8").toString());
		} catch (UnsupportedEncodingException e) {
		}
		clientName.setTextColor(Color.GRAY);
		handle.addView(clientName);
		// Weight 1 lets the column take the card width the icon leaves.
		ad.addView(handle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		Button installActionButton = new Button(this);
		installActionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        installActionButton.setTextColor(Color.parseColor("#007aff"));
        GradientDrawable gradientDrawable_button = new GradientDrawable();
        gradientDrawable_button.setStroke(2, Color.parseColor("#007aff"));  //枠線の太さと色
        gradientDrawable_button.setCornerRadius(8);    //角丸半径
        gradientDrawable_button.setColor(Color.WHITE);           //背景色
        installActionButton.setBackgroundDrawable(gradientDrawable_button);
		try {
			installActionButton.setText(URLDecoder.decode(adData.get("buttonText"),"utf-8").toString());
		} catch (UnsupportedEncodingException e) {
		}

		// Same click-through as the completion dialog: on ACTION_UP it builds the click URL, opens
		// it and finishes.
		installActionButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					String endUrl = null;
					try {
						endUrl = URLDecoder.decode(adData.get("endUrl"),"UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					Uri uri = Uri.parse(String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true",
						endUrl,
						adData.get("clickPath"),
						adData.get("transactionId"),
						appId,
						udid,
						adData.get("campaignId"),
						adData.get("fullId"),
						"Android",
						Build.VERSION.RELEASE,
						carrier));

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					finish();
				break;
				}
			return true;
			}
		});

		// Bottom-right gravity places the install button at the lower right of the handle column.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		handle.addView(installActionButton, params);
		ad.setGravity(Gravity.CENTER);

		LinearLayout footer = new LinearLayout(this);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		final Button backButton = new Button(this);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		backButton.setTypeface(null, Typeface.BOLD);
		backButton.setTextColor(Color.parseColor("#007aff"));
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setText("< アプリに戻る");
		// A Back tap before completion sends the end beacon with cf=0 and played seconds; after
		// completion the beacon was already sent.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					if (videoCompleted == false) {
						sendEndTracking(true);
					}
					finish();
				break;
				}
			return true;
			}
		});

		footer.addView(backButton, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final Button fullScreenButton = new Button(this);
		fullScreenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		fullScreenButton.setTypeface(null, Typeface.BOLD);
		fullScreenButton.setTextColor(Color.parseColor("#007aff"));
        fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
		fullScreenButton.setText("全画面表示");
		// Enters full screen the same way the video tap does, without recording savedRight and
		// savedBottom and without touching lastClickTime.
		fullScreenButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event){
				fullScreen = true;
				switch(event.getAction()){
					case MotionEvent.ACTION_UP:
						fullScreen = true;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						videoView.setLayoutParams(params);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					break;
				}
			return true;
			}
		});
		footer.addView(fullScreenButton, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// Weight 3 in a vertical parent, with fill-width and wrap-height params and 15-pixel side
		// margins.
		LinearLayout description = new LinearLayout(this);
		description.setOrientation(LinearLayout.VERTICAL);
		description.setPadding(10, 10, 10, 10);
		params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT, 3);
		params.setMargins(15, 0, 15, 0);
		description.setLayoutParams(params);
		description.setBackgroundColor(Color.WHITE);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setStroke(2, Color.parseColor("#cccccc"));	//区切り線の太さと色
		gradientDrawable.setColor(Color.WHITE);			//背景色
		description.setBackgroundDrawable(gradientDrawable);

		TextView descriptionText = new TextView(this);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		try {
			String msg = URLDecoder.decode(adData.get("description"),"utf-8").toString();
			descriptionText.setText(msg);
		} catch (UnsupportedEncodingException e) {
		}
		descriptionText.setTextColor(Color.BLACK);
		description.addView(descriptionText, new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button actionButton = new Button(this);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		actionButton.setTextColor(Color.parseColor("#007aff"));
		GradientDrawable gradientDrawable_button2 = new GradientDrawable();
		gradientDrawable_button2.setStroke(2, Color.parseColor("#007aff"));  //枠線の太さと色
		gradientDrawable_button2.setCornerRadius(8);    //角丸半径
		gradientDrawable_button2.setColor(Color.WHITE);           //背景色
		actionButton.setBackgroundDrawable(gradientDrawable_button2);
		try {
			 actionButton.setText(URLDecoder.decode(adData.get("buttonText"),"utf-8").toString());
			} catch (UnsupportedEncodingException e) {
		}
		// A third click-through with the same URL and behavior as the install button.
		actionButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					String endUrl = null;
					try {
						endUrl = URLDecoder.decode(adData.get("endUrl"),"UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					Uri uri = Uri.parse(String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true",
						endUrl,
						adData.get("clickPath"),
						adData.get("transactionId"),
						appId,
						udid,
						adData.get("campaignId"),
						adData.get("fullId"),
						"Android",
						Build.VERSION.RELEASE,
						carrier));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					finish();
				break;
				}
			return true;
			}
		});

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 40, 0, 0);
		actionButton.setLayoutParams(params);
		description.addView(actionButton);

		TextView cm = new TextView(this);
		cm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		cm.setTextColor(Color.GRAY);
		cm.setText("Ads by ExampleAds");
		cm.setGravity(Gravity.CENTER);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 20);

		// Scroll order: ad card, footer buttons, description block, then the credit line with a
		// 20-pixel bottom margin.
		wrapLayout.addView(ad);
		wrapLayout.addView(footer);
		wrapLayout.addView(description);
		wrapLayout.addView(cm, params);
		scrollView.addView(wrapLayout);
		contentLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/*
	 *  ネットワークの接続を確認する。
	 */
	private static boolean isOnline(Context context) {
		// Returns true only when an active network exists and reports itself connected; a null
		// NetworkInfo counts as offline.
		ConnectivityManager cm = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) {
			return false;
		}
		return true;
	}

	// Beacon処理メソッドです。
	private void sendStartTracking() {
		String endUrl = null;
		try {
			endUrl = URLDecoder.decode(adData.get("endUrl"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s",
				endUrl,
				adData.get("startPath"),
				adData.get("transactionId"),
				appId,
				udid,
				adData.get("campaignId"),
				adData.get("fullId"),
				"Android",
				Build.VERSION.RELEASE,
				carrier);
		new TrackingTask().execute(url, "start");
	}

	private void sendEndTracking(boolean val) {
		// true means the viewer closed early and maps to 0; false means the video completed and
		// maps to 1.
		int closeFlag = (val == true) ? 0 : 1;
		// After onUserLeaveHint has set leftApp, the end beacon is the prebuilt URL from the
		// intent and carries no cf or pt of its own.
		if (leftApp == true) {
			new TrackingTask().execute(beaconEndUrl, "end");
		} else {
			// Turns the position into seconds: at 12345 ms it builds "12.3" from 12 and (123 % 10)
			// = 3, and Math.round makes 12, sent as pt=12.0.
			playedSeconds = Math.round(Float.parseFloat((videoView.getCurrentPosition()/1000) + "." + (videoView.getCurrentPosition()/100) % 10));
			String endUrl = null;
			try {
				endUrl = URLDecoder.decode(adData.get("endUrl"),"UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&cf=%d&pt=%.1f",
					endUrl,
					adData.get("endPath"),
					adData.get("transactionId"),
					appId,
					udid,
					adData.get("campaignId"),
					adData.get("fullId"),
					"Android",
					Build.VERSION.RELEASE,
					carrier,
					closeFlag,
					playedSeconds);
			new TrackingTask().execute(url, "end");
		}
	}
	
  	@Override
  	public void onConfigurationChanged(Configuration cg) {
  		super.onConfigurationChanged(cg);
  	}
  	
	/*
	 * Activityが終了し、他activityに移動時の処理を実装します。
	 */
	@Override
	public void onUserLeaveHint(){
		// Sends a computed end beacon with cf=0 if the video had not completed, then sets leftApp
		// so the next call posts beaconEndUrl, and closes the activity.
		if (videoCompleted == false) {
			sendEndTracking(true);
		}
		leftApp = true;
		sendEndTracking(true);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

  	/**
  	 * 広告画面から一つ前の画面（アプリ）に戻る時を実装します。
  	 */
  	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
  		boolean ret = false;
  		// Back in full screen only leaves full screen: it returns to portrait and the saved frame,
  		// and ret stays false.
  		if ((keyCode == KeyEvent.KEYCODE_BACK) && fullScreen == true) {
  		    	fullScreen = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.ALIGN_BASELINE);
				params.addRule(RelativeLayout.ALIGN_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_LEFT);
				params.addRule(RelativeLayout.ALIGN_LEFT);
				videoView.layout(videoView.getLeft(), videoView.getTop(), (int)savedRight, (int)savedBottom);
				videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
  		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (videoCompleted == false) {
				sendEndTracking(true);
			}
  		    	// Any other Back sends the end beacon if the video had not completed, then
  		    	// finishes with no exit animation before the default key handling.
  		    	super.finish();
  		    	overridePendingTransition(0,0);
  		    	ret  = super.onKeyDown(keyCode, event);
  		} else {
  	  		ret  = super.onKeyDown(keyCode, event);
  		}
  		return ret;
  	}

	/**
	 * Downloads one image off the UI thread and sets it on the given ImageView in onPostExecute,
	 * which runs on the UI thread.
	 */
	class ImageLoader extends AsyncTask<String, Void, Bitmap> {
		private ImageView imageView;
		private Context context;

		@Override
		protected Bitmap doInBackground(String... url) {
			return downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		public ImageLoader(ImageView imageView, Context context) {
			this.imageView = imageView;
			this.context = context;
		}

		protected Bitmap downloadBitmap(String... url) {
			// Locks on the passed context; both loaders here get the activity, so the icon and the
			// play-button downloads run one at a time.
			synchronized (context) {
				Bitmap bitmap = null;
				try {
					// Any failure, such as a bad URL, a network error or undecodable data, leaves
					// bitmap null, so setImageBitmap clears the image.
					bitmap = BitmapFactory.decodeStream(
					new URL(url[0]).openStream());
				} catch (Exception e) {
				}
				return bitmap;
			}
		}

		protected void showBitmap(Bitmap result) {
			imageView.setImageBitmap(result);
		}
	}

	/**
	 * Fires one beacon GET per execute; only url[0] is read, and the second argument is passed but
	 * never used.
	 */
	private class TrackingTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... url) {
		return sendPing(url);
	}

	@Override
	protected void onPostExecute(String result) {
		onPingDone(result);
	}


	protected String sendPing(String... url) {
		// Uses the activity's context field; when offline no request is made.
		if (isOnline(context)) {
			HttpClient httpClient = new DefaultHttpClient();
			// Socket and connection timeouts are both 10 seconds, so a stalled beacon ties up its
			// background thread for at most about that long per phase.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			HttpGet get = new HttpGet(url[0]);
			HttpResponse response;
			try {
				response = httpClient.execute(get);
			} catch (IOException e) {
				return null;
			}
			// The status code is read but not returned; every path of this method returns null.
			int resultCode = response.getStatusLine().getStatusCode();
		}
		return null;
	}

	/**
	 * Receives that null result on the UI thread and does nothing with it.
	 */
	protected void onPingDone(String result) {
	}
	}
}
