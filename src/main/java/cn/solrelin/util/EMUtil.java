/*
 * Static helpers for loading numbered image series, reading device identity and app metadata,
 * counting days between dates and checking connectivity. The three decode methods fill a
 * caller-supplied Bitmap array with images named name0, name1 and so on. The images come from
 * drawable resources or from png or jpg files in a folder, and each one is scaled by a factor
 * taken from the screen metrics; recyArrBmp releases such an array. The remaining methods are
 * independent, and each reads from a system service, the package manager or the network.
 */
package cn.solrelin.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class EMUtil {

	
	// 批量解码图片
	public static void decodeBmp(Context context, Bitmap[] arrBmp, String sName, boolean bScale){
		int iCount = arrBmp.length;
		String sID;
		int iRes;
		Resources res = context.getResources();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Resources are treated as drawn for a screen 320 dp high. For example, heightPixels 1920
		// at density 3 gives 1920 / 960 = 2.0.
		float fRate = dm.heightPixels / (320 * dm.density);
		for (int i=0; i<iCount; i++){
			sID = String.format("%s%d", sName, i);
			// getIdentifier returns 0 when no drawable of that name exists.
			iRes = res.getIdentifier(sID, "drawable", context.getPackageName());
			arrBmp[i] = BitmapFactory.decodeResource(res, iRes);
			if (bScale) {
				// 缩放图片
				arrBmp[i] = Bitmap.createScaledBitmap(arrBmp[i], Math.round(arrBmp[i].getWidth() * fRate), Math.round(arrBmp[i].getHeight() * fRate), true);
			}
		}
	}
	//批量解码位与sd卡中的图片
	public static void decodeBmpFromSDCard(Context context, Bitmap[] arrBmp, String sName,String sceneFolder,boolean bScale)
	{
		String sFileName;
		File file;
		int iCount = arrBmp.length;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float fRate;
		if(bScale)
		{
			// SD-card images use a 480-pixel height as the reference, so a 960-pixel-high screen
			// doubles them.
			fRate = dm.heightPixels / 480f;
		}else
		{
			 // Even without bScale, the files are resized by density over 1.5; for example, the
			 // factor is 1.0 at density 1.5.
			 fRate = dm.density/1.5f;
		}
			
		for(int i = 0;i < iCount;i++)
		{
			sFileName = String.format(sceneFolder + File.separator + "%s%d.png", sName,i);
			file = new File(sFileName);
			if(!file.exists())
			{
				// A png is preferred, and otherwise the jpg path is used.
				sFileName = String.format(sceneFolder + File.separator + "%s%d.jpg", sName,i);
			}
			arrBmp[i] = BitmapFactory.decodeFile(sFileName);
			// Unlike decodeBmp, this method rescales every image, whatever bScale says.
			arrBmp[i] = Bitmap.createScaledBitmap(arrBmp[i], Math.round(arrBmp[i].getWidth() * fRate), Math.round(arrBmp[i].getHeight() * fRate), true);
		}
	}
	//首先查找sd卡上的文件载入，如果没有，读取android平台的文件载入
	public static void decodeBmpAutoPath(Context context, Bitmap[] arrBmp, String sName, String sceneFolder,boolean bScale){
		int iCount = arrBmp.length;
		String sFileName;
		String sID;
		float fRate;
		int iRes;
		File file;
		Resources res = context.getResources();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		boolean bInSDCard;
		for (int i=0; i<iCount; i++){
			sFileName = String.format(sceneFolder + File.separator + "%s%d.png", sName, i);
			file = new File(sFileName);
			// The lookup order is png file, then jpg file, then drawable resource of the same
			// numbered name.
			if(file.exists())
			{
				arrBmp[i] = BitmapFactory.decodeFile(sFileName);
				bInSDCard = true;
			}else
			{
				sFileName = String.format(sceneFolder + File.separator + "%s%d.jpg", sName, i);
				file = new File(sFileName);
				if(file.exists())
				{
					arrBmp[i] = BitmapFactory.decodeFile(sFileName);
					bInSDCard = true;
				}else
				{
					sID = String.format("%s%d", sName, i);
					iRes = res.getIdentifier(sID, "drawable", context.getPackageName());
					arrBmp[i] = BitmapFactory.decodeResource(res, iRes);
					bInSDCard = false;
				}
			}
			// The factor depends on where the image came from. At 1920 pixels high and density 3,
			// a resource scales by 2.0 and a card file by 4.0 with bScale set, and by 1.0 and 2.0
			// without it.
			if(bScale)
			{
				if(!bInSDCard)
				{
					fRate = dm.heightPixels / (320 * dm.density);
				}else
				{	
					fRate = dm.heightPixels / 480f;
				}			
			}else
			{
				if(!bInSDCard)
				{
					fRate = 1.0f;
				}else
				{	
					fRate = dm.density/1.5f;
				}	
			}
			arrBmp[i] = Bitmap.createScaledBitmap(arrBmp[i], Math.round(arrBmp[i].getWidth() * fRate), Math.round(arrBmp[i].getHeight() * fRate), true);
		}
	}
	// 释放图片内存
	public static void recyArrBmp(Bitmap[] arrBitmap){
		// A null array and null or already recycled entries are skipped, so calling this twice
		// does nothing extra.
		if (arrBitmap != null) {
			for (Bitmap bitmap : arrBitmap) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}			
		}
	}

	// 根据名字，获取id
	public static int getResIDByName(Context context, String sName, int index, String strType){
		// For example, sName "bg" with index 2 looks up "bg2" of type strType.
		String s = String.format("%s%d", sName, index);
		return context.getResources().getIdentifier(s, strType, context.getPackageName());
	}
	
	//字符串日期的算天数
	public static int getDaysBetween(String sDate){
		// Returns the days from the given yyyy-MM-dd date to today: positive when the date is in
		// the past, and negative when it is in the future.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		Date newdate = null;
		try {
			newdate = sd.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 当前的年月日
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		// 输入的年月日
		cal1.setTime(newdate);
		int iSign = 1;
		// 始终用较晚的时间减去较早的时间
		if (cal1.after(cal2)) {
			Calendar temp = cal1;
			cal1 = cal2;
			cal2 = temp;
			iSign = -1;
		}
		// 得到天数
		int day1 = cal1.get(Calendar.DAY_OF_YEAR);
		int day2 = cal2.get(Calendar.DAY_OF_YEAR);
		int days = day2 - day1;
		// 得到年数
		int year2 = cal2.get(Calendar.YEAR);
		// Across years, the length of each earlier year is added. For example, from day 365 of a
		// 365-day year to day 1 of the next: 1 - 365 + 365 = 1.
		if (cal1.get(Calendar.YEAR) != year2) {
			// 如果不在同一年份，用calendar克隆对象，
			cal1 = (Calendar) cal1.clone();
			do {
				// 加上较早年份中的天数，得到天数差
				days += cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
				// 年份加１ 重复以上工作
				cal1.add(Calendar.YEAR, 1);
			} while (cal1.get(Calendar.YEAR) != year2);
		}
		// 反过来差值为负
		return days * iSign;
	}
	
	
	/*得到设备号，由设备号、SIM卡序列号和ANDROID_ID生成的UUID*/
	
	public static String getDeviceID(Context cxt) {
		final TelephonyManager tm = (TelephonyManager) cxt
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Prefixing "" turns a null result into the text "null", so the hashCode calls below
		// cannot hit a null.
		final String tmDevice = "" + tm.getDeviceId();

		final String tmSerial = "" + tm.getSimSerialNumber();

		final String androidId = ""
				+ android.provider.Settings.Secure.getString(
						cxt.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The Android ID hash fills the high 64 bits, and the device ID and SIM serial hashes are
		// packed into the low 64 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		return deviceUuid.toString();
	}
	
	// 根据设备号生成唯一的用户名
		public static String getUserName(Context cxt){
			final TelephonyManager tm = (TelephonyManager) cxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns the raw device ID, without the hashing that getDeviceID applies.
			return tm.getDeviceId();
		}
		
	 /**
	 * 获取应用meta-data中的appKey
	 */
	public static String getAppKey(Context cxt) {
		String sAppKey=null;
		try {
			//获取应用程序Key
			ApplicationInfo info = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			sAppKey = bundle.getString("appKey");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return sAppKey;
	}
	
		//检测网络是否连接
		public static boolean checkConnected(Context con){
			ConnectivityManager connectivity = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network gives null, which is treated as not connected.
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			} else {
				return false;
			}
		}
		
	/**
	 * Makes a real request and returns true only for a 200 response. It returns false for any
	 * other code, a malformed URL or an I/O error, and it blocks, so it must not run on the main
	 * thread.
	 */
	public static boolean connect(String strUrl){
		URL aURL;
		int iRet;
		try {
			aURL = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			conn.connect();
			iRet = conn.getResponseCode();
			if (iRet != HttpURLConnection.HTTP_OK)
				return false;	
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
}
