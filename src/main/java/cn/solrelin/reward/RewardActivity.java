/*
 * Shows a reward-offer page in a WebView and lets that page's JavaScript call fetch, fetchOut,
 * downLoadOut and downLoad through the "reward" interface. A claim first passes checkTime, which
 * records one claim time per offer in the "reward" preferences and blocks repeats. A worker thread
 * then requests the reward XML, parses it with MsnRssParser, and hands the item list to the
 * listener when the status is 1. The result title goes through mHandler to be shown as an alert on
 * the UI thread. The progress dialog covers page loads and claims, and pressing back while it
 * shows closes the activity.
 */
package cn.solrelin.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.solrelin.util.EMConstant;
import cn.solrelin.util.EMUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RewardActivity extends Activity {

	private final static int	MSG_SHOW_ALERT		= 1000;
	
	private final static String PRE_FILE			= "reward";
	private final static String INTERFACE_NAME		= "reward";
	
	/**
	 * The install flag sent in the outstatus URLs: 1 if the package is installed as a non-system
	 * app, 0 otherwise.
	 */
	private final static int	INSTALL_YES			= 1;
	private final static int	INSTALL_NO			= 0;
	
	/**
	 * The placeholders are filled with device id, app key, package name, version code, version
	 * name and language.
	 */
	public final static String URL_LOAD 			= "http://reward.game-service.example/list/%s/%s/%s/%d/%s/%s/1";
	
	public final static String URL_FETCH 			= "http://reward.game-service.example/reward/%s/%s/%s/%s/%d/%s/%s";
	public final static String URL_DOWNLOAD_OUT 	= "http://reward.game-service.example/outstatus/%s/%s/%s/1/%d";
	public final static String URL_FETCH_OUT		= "http://reward.game-service.example/outstatus/%s/%s/%s/2/%d";
	
	public final static String LOG_REWARD			= "em_reward";
	
	private WebView 		web;
	private ProgressDialog 	dialog;
	
	private String	sAppKey;
	private String	sDeviceId;
	private int		iVersion;
	private String	sLanguage;
	
	private boolean	bDebug;
	
	private OnGetRewardListener		mListener;
	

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
			sAppKey = metaData.getString("appKey");
			bDebug = metaData.getBoolean("debug");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		sDeviceId = EMUtil.getDeviceID(getApplicationContext());
		
		iVersion = 0;
		try {
			iVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		sLanguage = Locale.getDefault().getLanguage();
		
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		// The page reaches the @JavascriptInterface methods below through the name "reward".
		web.addJavascriptInterface(this, INTERFACE_NAME);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		web.setWebViewClient(mClient);
		
		initLoadingDlg();
		
		// The first page load starts here, and the dialog shown next is closed by mClient when the
		// page finishes.
		load();
		
		if (!dialog.isShowing() ) {
			dialog.show();
		}
	}
	
	@JavascriptInterface
	public void fetchOut(final String offerId, final String packageName) {
		
		// Returns right away on a repeated or throttled claim, so no dialog and no network call
		// happen.
		if (checkTime(offerId)) {
			return;
		}
		
		if (!dialog.isShowing() ) {
			dialog.show();
		}
		new Thread () {
			public void run () {
				super.run();
				
				String sURL = String.format(URL_FETCH_OUT, 
						sDeviceId, offerId, packageName, checkPackage(packageName));
				boolean bSuccess = EMUtil.connect(sURL);
				
				if (bDebug) {
					Log.v(LOG_REWARD, "url_download_out = " + sURL + "---conenct--" + bSuccess);
				}
				
				// The claim runs even if the status report failed.
				getFetchInfo(offerId);
			}
		}.start();
	
	}
	
	@JavascriptInterface
	public void fetch(final String offerId) {
		
		if (checkTime(offerId)) {
			return;
		}
		
		if (!dialog.isShowing() ) {
			dialog.show();
		}
		
		new Thread() {
			public void run() {
				super.run();
				
				getFetchInfo(offerId);
			}
		}.start();
	}
	
	/**
	 * Closes the loading dialog when any page finishes. On a load error it replaces the page with
	 * a message in the locale language read in onCreate.
	 */
	private WebViewClient mClient = new WebViewClient() {

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (RewardActivity.this.dialog != null
					&& RewardActivity.this.dialog.isShowing()) {
				RewardActivity.this.dialog.cancel();
			}
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			String sErrorPage;
			if (RewardActivity.this.sLanguage.equals("zh")) {
				sErrorPage = EMConstant.ERROR_INFO_ZH;
			} else if (RewardActivity.this.sLanguage.equals("ja")) {
				sErrorPage = EMConstant.ERROR_INFO_JA;
			} else {
				sErrorPage = EMConstant.ERROR_INFO_EN;
			}

			sErrorPage = "<script>document.write(\"<div style='text-align:center'>"
					+ sErrorPage + "</div>\");</script>";

			RewardActivity.this.web.loadDataWithBaseURL("", sErrorPage,
					"text/html", "utf-8", "");
		}
	};
	
	public void setOnGetRewardListener(OnGetRewardListener listener) {
		mListener = listener;
	}
	
	@JavascriptInterface
	public void downLoadOut(final String url, final String code, final String packageName) {
		
		if (!dialog.isShowing() ) {
			dialog.show();
		}
		
		Thread thread = new Thread() {
			public void run() {
				
				String sURL = String.format(URL_DOWNLOAD_OUT, 
									sDeviceId, code, packageName, checkPackage(packageName));
				boolean bSuccess = EMUtil.connect(sURL);
				
				if (bDebug) {
					Log.v(LOG_REWARD, "url_download_out = " + sURL + "---conenct--" + bSuccess);
				}
				
				if (RewardActivity.this.dialog != null
						&& RewardActivity.this.dialog.isShowing()) {
					RewardActivity.this.dialog.cancel();
				}
			}
		};
		thread.start();
		
		downLoad(url);
	}
	
	/**
	 * Scans every installed package and ignores system apps. So a package that exists only as a
	 * system app reports INSTALL_NO.
	 */
	private int checkPackage(String sPackage) {
		int iInstall = INSTALL_NO;
		PackageManager pm = getPackageManager();
		// 所有安装的程序
		List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_META_DATA);
		
		for (Iterator<PackageInfo> iterator = list.iterator(); iterator.hasNext();) {
			PackageInfo packageInfo = iterator.next();
			if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM))!=0) {
				// 系统程序, 跳过
			} else {
				if (packageInfo.packageName.equals(sPackage)) {
					iInstall = INSTALL_YES;
					break;
				}
			}
		}
		
		return iInstall;
	}
	
	/**
	 * Returns true when the claim must not go ahead. An offer with no saved time reads 0, so its
	 * gap is the whole current epoch time and it passes.
	 */
	private boolean checkTime(String offerId) {
		SharedPreferences pref = getSharedPreferences(PRE_FILE, Activity.MODE_PRIVATE);
		long lLastTime = pref.getLong(offerId, 0);
		long lCurTime = System.currentTimeMillis();
		
		// A gap under 2 s is treated as a double tap and blocked without any message. Example:
		// last claim at T, new claim at T+1500 gives true.
		if (lCurTime - lLastTime < 2000) {
			return true;
		}
		
		// A gap under 30 minutes shows a localized wait message. Example: T+600000 ms is under
		// 1800000, so an alert shows and true is returned.
		if (lCurTime - lLastTime < 1800000) {
			String sTitle;
			if (sLanguage.equals("zh")) {
				sTitle = "您请求奖励的频率过快, 30分钟内只允许请求一次, 请稍后再尝试!";
			} else if (sLanguage.equals("ja")) {
				sTitle = "30分間でワンアプリのボーナスコインしかゲットできません。 しばらく待ってください。";
			} else {
				sTitle = "You can only claim one reward every 30 minutes, please try again later.";
			}
			showDialog(sTitle);
			
			return true;
		}
		
		// The time is stored before the network claim starts. getFetchInfo removes it again if the
		// claim does not complete.
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(offerId, lCurTime);
		editor.commit();
		
		return false;
	}
	
	/**
	 * Runs on a worker thread. It blocks while downloading and parsing the claim XML, then posts
	 * the result text to mHandler for display.
	 */
	private void getFetchInfo(String offerId) {
		String sURL = String.format(URL_FETCH, 
				sDeviceId, sAppKey, offerId, this.getPackageName(), iVersion, EMConstant.VERSION_NAME, sLanguage);
		
		if (bDebug) {
			Log.v(LOG_REWARD, "url_fetch = " + sURL);
		}
		
		boolean bFetched = false;
		try {
			//1. 将URL地址传递给saxparser对象
			URL url = new URL(sURL);
			//2. 创建SaxParserFactory对象
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Needed so the parser receives localName, which MsnRssParser matches on.
			spf.setNamespaceAware(true);
			//3. 创建SaxParser
			SAXParser sp = spf.newSAXParser();
			//4. 得到SAX解析读取器
			XMLReader xr = sp.getXMLReader();
			// 不加载外部实体
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			//5. 创建一个事件处理类
			MsnRssParser rssParser = new MsnRssParser();
			xr.setContentHandler(rssParser);
			//6. 使用xmlParse，来对RSSXML数据进行转换操作
			InputSource is = new InputSource(url.openStream());
			is.setEncoding("UTF-8");
			xr.parse(is);
			
			RewardIfonItem rewardInfo = rssParser.getRewardInfo();
			
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SHOW_ALERT;
			if (rewardInfo == null) {
				msg.obj = "Connec error!";
			} else {
				// Only status 1 hands the parsed items to the listener, and that call happens on
				// this worker thread. The title is shown for every status.
				if (rewardInfo.getStatus() == 1) {
					if (mListener != null)
						mListener.onGetReward(rssParser.getRewardList());
				}
				msg.obj = rewardInfo.getsTitle();
			}
			
			mHandler.sendMessage(msg);
			// Set only after the result message is queued, so any exception above leads to the
			// failure path in finally.
			bFetched = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// a failed fetch gives no reward: say so, and let the offer be claimed again at once
			if (!bFetched) {
				getSharedPreferences(PRE_FILE, Activity.MODE_PRIVATE).edit().remove(offerId).commit();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!"));
			}
			// Runs on every outcome, so the dialog opened by fetch or fetchOut is always closed.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
		}
	}
	
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and can build
	 * dialogs for the worker threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_ALERT:
				showDialog((String)msg.obj);
				break;

			default:
				break;
			}
		}
	};
	
	private void showDialog(String sTitle) {
		 
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(sTitle);
		alert.setPositiveButton("OK", null);
		alert.show();
	}
	
	@JavascriptInterface
	public void downLoad(String url) {
		if (bDebug) {
			Log.v(LOG_REWARD, "url_download = " + url);
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	private void initLoadingDlg() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		// The key listener lets back close the whole activity while loading, not just the dialog.
		dialog.setOnKeyListener(mKey);
	}
	
	private void load() {
		String sURL = String.format(URL_LOAD, 
					sDeviceId, sAppKey, this.getPackageName(), iVersion, EMConstant.VERSION_NAME, sLanguage);
		
		if (bDebug) {
			Log.v(LOG_REWARD, "url_load = " + sURL);
		}
		
		web.loadUrl(sURL);
	}

	
	private DialogInterface.OnKeyListener mKey = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean bLoading;
			
			bLoading = ((keyCode == KeyEvent.KEYCODE_BACK) && (RewardActivity.this.dialog != null) && (RewardActivity.this.dialog.isShowing()));
			if (bLoading) {
				RewardActivity.this.dialog.cancel();
				RewardActivity.this.finish();
				return true;
			}
			return false;
		}

	};
}
