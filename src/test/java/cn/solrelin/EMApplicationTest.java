/*
 * Robolectric tests of the application class. The first two check the static screen metrics in the
 * default portrait configuration and in a landscape one. The third checks that setPreferFile
 * stores the device identity in the named preferences once and keeps reporting it after the
 * phone's ID changes.
 */
package cn.solrelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.solrelin.util.EMUtil;

@RunWith(RobolectricTestRunner.class)
public class EMApplicationTest {

	/**
	 * The expected values put the longer side in SCREEN_WIDTH, the shorter side in SCREEN_HEIGHT,
	 * and the short side over 320 in DENSITY_LOCAL. For w640dp-h360dp at xhdpi (density 2) that is
	 * 1280 by 720 px and 720 / 320 = 2.25, whatever the orientation.
	 */
	private void assertMetrics() {
		EMApplication app = (EMApplication) RuntimeEnvironment.getApplication();
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		int iShort = Math.min(dm.widthPixels, dm.heightPixels);
		assertEquals(Math.max(dm.widthPixels, dm.heightPixels), EMApplication.SCREEN_WIDTH);
		assertEquals(iShort, EMApplication.SCREEN_HEIGHT);
		assertEquals(dm.density, EMApplication.DENSITY_DEFAULT, 0f);
		assertEquals(iShort / 320f, EMApplication.DENSITY_LOCAL, 1e-6f);
	}

	@Test
	public void startKeepsLongerSideAsWidthInPortrait() {
		assertMetrics();
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void startKeepsLongerSideAsWidthInLandscape() {
		assertMetrics();
	}

	@Test
	public void preferFileSavesThePhoneIdentityOnceAndReadsItBack() {
		EMApplication app = (EMApplication) RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String sDeviceID = EMUtil.getDeviceID(app);

		// The first call stores the EMUtil device ID under "phoneid" in the "game" preferences and
		// takes the telephony device ID as the user name.
		app.setPreferFile("game");
		assertEquals(sDeviceID, app.sDeviceID);
		assertEquals("356938035643809", app.sUserName);
		assertEquals(sDeviceID, app.getSharedPreferences("game", Context.MODE_PRIVATE).getString("phoneid", null));

		// The telephony ID is changed and sDeviceID cleared before the second call, yet both
		// values come out as before, so a later call reads back what the first one stored.
		shadowOf(tm).setDeviceId("490154203237518");
		app.sDeviceID = null;
		app.setPreferFile("game");
		assertEquals(sDeviceID, app.sDeviceID);
		assertEquals("356938035643809", app.sUserName);
	}
}
