/*
 * Keeps app-wide screen metrics and the saved device identity. onCreate fills the static SCREEN_*
 * and DENSITY_* fields once, so any class can read them. setPreferFile must be called before
 * sDeviceID or sUserName are read, because nothing else fills them.
 */
package cn.solrelin;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import cn.solrelin.util.EMUtil;

public class EMApplication extends Application {

	private String	sPreferFile;
	private final static String	PREFER_TAG_PHONE_ID = "phoneid";
	private final static String	PREFER_TAG_USER_NAME = "username";

	
	public String sDeviceID;
	public String sUserName;
	
	
	/**
	 * Holds the longer screen side, whatever the current orientation; SCREEN_HEIGHT holds the
	 * shorter one.
	 */
	public static int				SCREEN_WIDTH;
	public static int				SCREEN_HEIGHT;
	public static float				DENSITY_LOCAL;
	public static float				DENSITY_DEFAULT;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 获取屏幕尺寸
		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		if (dm.heightPixels < dm.widthPixels) {
			EMApplication.SCREEN_WIDTH = dm.widthPixels;
			EMApplication.SCREEN_HEIGHT = dm.heightPixels;
		} else {
			EMApplication.SCREEN_WIDTH = dm.heightPixels;
			EMApplication.SCREEN_HEIGHT = dm.widthPixels;
		}


		EMApplication.DENSITY_DEFAULT = dm.density;

		// The scale is measured against a 320-pixel short side. A 1920x1080 screen gives
		// SCREEN_HEIGHT 1080, so the value is 1080 / 320 = 3.375.
		EMApplication.DENSITY_LOCAL = EMApplication.SCREEN_HEIGHT / 320f;

	}
	
	public void setPreferFile(String sPrefer) {
		
		sPreferFile = sPrefer;
		SharedPreferences pref = getSharedPreferences(sPreferFile, MODE_PRIVATE);
		// The literal "deviceID" marks a value that has never been saved; the check below tests
		// for it.
		sDeviceID = pref.getString(PREFER_TAG_PHONE_ID, "deviceID");
		sUserName = pref.getString(PREFER_TAG_USER_NAME, "username");
		// 尚未保存时取默认值, 此时重新获取并保存
		if (sDeviceID.equals("deviceID")) {
			sDeviceID = EMUtil.getDeviceID(getApplicationContext());
			sUserName = EMUtil.getUserName(getApplicationContext());
			
			// Saving both values means later calls with the same file reuse them instead of asking
			// EMUtil again.
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(PREFER_TAG_PHONE_ID, sDeviceID);
			edit.putString(PREFER_TAG_USER_NAME, sUserName);
			edit.commit();
		}
	}
}
