/*
 * Shows a ranking web page in a full-screen WebView and can first send a score to the ranking
 * service. A caller runs loading() after onCreate. loading() stores the sort and difficulty, shows
 * the progress dialog, and starts a worker thread that may submit the score. The worker then moves
 * to the UI thread to load the ranking page. The page-finished callback closes the dialog. A load
 * error replaces the page with a localized message.
 */
package cn.solrelin.ranking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.solrelin.util.EMConstant;
import cn.solrelin.util.EMUtil;

import java.util.Locale;

public class EMRankingActivity extends Activity {

	/**
	 * The placeholders are filled, in order, with device id, difficulty, sort, game key and
	 * package name.
	 */
	private final static String URL_RANKING =
						"http://rank.game-service.example/app/index.php?id=%s&difficulty=%d&sort=%s&game=%s&packages=%s";
	/**
	 * The placeholders are filled with device id, user name, score, difficulty and game key.
	 */
	private final static String URL_SUBMIT  =
						"http://rank.game-service.example/service/setusernews.php?id=%s&name=%s&top=%d&difficulty=%d&game=%s";

	
	public final static String	LOG_RANKING		= "em_ranking";
	
	private WebView 		web;
	private ProgressDialog	dialog;
	
	private String	sGameId; 
	private String	sDeviceId;
	private String	sSort;
	private int		iDifficulty;
	private boolean	bDebug;
	
	/**
	 * Called on the worker thread, not the UI thread, once a submit attempt ends.
	 */
	private OnSubmitFinishListener mSubmitFinishListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		web = new WebView(getApplicationContext());
		setContentView(web);
		
		PackageManager packageManager = getPackageManager();
		try {
			ApplicationInfo applicationInfo =
							packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = applicationInfo.metaData;
			// The game key and the debug switch come from manifest meta-data. If the package
			// lookup fails, both keep their defaults (null and false).
			sGameId = metaData.getString("appKey");
			bDebug = metaData.getBoolean("debug");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		sDeviceId = EMUtil.getDeviceID(getApplicationContext());
		
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		web.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (EMRankingActivity.this.dialog != null
						&& EMRankingActivity.this.dialog.isShowing()) {
					EMRankingActivity.this.dialog.cancel();
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				String sErrorPage;
				String sLanguage = Locale.getDefault().getLanguage();
				if (sLanguage.equals("zh")) {
					sErrorPage = EMConstant.ERROR_INFO_ZH;
				} else if (sLanguage.equals("ja")) {
					sErrorPage = EMConstant.ERROR_INFO_JA;
				} else {
					sErrorPage = EMConstant.ERROR_INFO_EN;
				}

				// The message is put inside a centred div through document.write, which is why
				// JavaScript stays enabled.
				sErrorPage = "<script>document.write(\"<div style='text-align:center'>"
						+ sErrorPage + "</div>\");</script>";

				EMRankingActivity.this.web.loadDataWithBaseURL("", sErrorPage, "text/html", "utf-8", "");
			}
		});
		
		// The dialog is created here, so loading() must not run before onCreate.
		initLoadingDlg();
	}
	
	private void initLoadingDlg() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}
	
	/**
	 * Example: loading(true, 500, s, 2) shows the dialog, sends score 500 at difficulty 2, then
	 * loads the ranking page for s. With submit false, only the page is loaded.
	 */
	public void loading(final boolean submit, final int score,
						final String sort, final int difficulty) {
		// These are stored before the thread starts, because load() reads them later on the UI
		// thread.
		sSort = sort;
		iDifficulty = difficulty;
		
		if (!dialog.isShowing()) {
			dialog.show();
		}
		
		Thread thread = new Thread() {
			public void run () {
				submit(submit, score);
			}
		};
		thread.start();
	}
	
	private void submit(boolean submit, int score) {

		if (submit) {
			String sURL = String.format(URL_SUBMIT, 
								sDeviceId, EMUtil.getUserName(getApplicationContext()),
								score, 
								iDifficulty, 
								sGameId);
			if (bDebug) {
				Log.v(LOG_RANKING, "url_submit = " + sURL);
			}
			
			// The network call is blocking, which is why submit runs off the UI thread.
			boolean bSuccess = EMUtil.connect(sURL);
			if (mSubmitFinishListener != null) {
				mSubmitFinishListener.onSubmitFinish(bSuccess);
			}
		}
		
		// The ranking page loads whether or not the submit succeeded. It is posted to the UI
		// thread because the WebView must be used there.
		runOnUiThread(new Runnable() {
			public void run() {
				load();
			}
		});
	}
	
	private void load() {
		String sURL = String.format(URL_RANKING, 
							sDeviceId, 
							iDifficulty,
							sSort,
							sGameId,
							this.getPackageName());
		
		if (bDebug) {
			Log.v(LOG_RANKING, "url_ranking = " + sURL);
		}
		
		web.loadUrl(sURL);
	}
	
	
	public void setOnSubmitFinishListener(OnSubmitFinishListener listener) {
		mSubmitFinishListener = listener;
	}
}
