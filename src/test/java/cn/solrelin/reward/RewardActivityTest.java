/*
 * Robolectric tests of the reward offer wall. The activity loads the offer list into its WebView
 * and registers itself as the page's JavaScript interface "reward". The tests call its fetch,
 * fetchOut and downLoadOut methods directly, as the page's links would. Every claim ends in an
 * AlertDialog titled with the outcome, and successful claims hand RewardItems to the listener.
 * Claim times live in the "reward" preferences, which claimedAgo rewrites to test the time rules,
 * and install adds packages to the shadow package manager.
 */
package cn.solrelin.reward;

import static cn.solrelin.TestService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import cn.solrelin.TestService;
import cn.solrelin.util.EMUtil;
import stubs.GameService;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

	private GameService service;
	private RewardActivity activity;
	private WebView web;
	/**
	 * The object registered on the WebView under "reward", cast to RewardActivity so the tests can
	 * call it directly.
	 */
	private RewardActivity reward;
	private String sDevice;
	/**
	 * The last list given to the reward listener; null means nothing was delivered since it was
	 * cleared.
	 */
	private final AtomicReference<ArrayList<RewardItem>> got = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		// a new service each test: a device claims each offer once
		service = TestService.start(new File("."));
		activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
		web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		reward = (RewardActivity) shadowOf(web).getJavascriptInterface("reward");
		reward.setOnGetRewardListener(got::set);
		sDevice = EMUtil.getDeviceID(activity);
	}

	@After
	public void stopService() {
		service.stop();
	}

	/**
	 * Runs the call and waits until the latest AlertDialog is a new one and not the
	 * ProgressDialog, then returns its title. Comparing against the dialog seen beforehand keeps
	 * an older result dialog from ending the wait at once.
	 */
	private String claim(Runnable call) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		call.run();
		// the loading dialog is an AlertDialog too
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	@Config(qualifiers = "zh")
	public void wallLoadsTheOfferListShowsErrorsAndLeavesOnBack() {
		// The "zh" segment of the list URL follows the locale set by the @Config qualifier.
		assertEquals("http://reward.game-service.example/list/" + sDevice + "/APP_KEY/cn.solrelin/2/2.0/zh/1",
				shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
		// Under the zh locale the offline page carries its message in Chinese.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("无法连接到互联网"));

		// The latest dialog is the loading dialog, still showing. Pressing BACK on it finishes the
		// activity.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void claimRewardsOnceAndKeepsTheHalfHourRule() throws Exception {
		// The service gives offer 1001 type 1 and count 100, so both the title and the single
		// RewardItem carry those values.
		assertEquals("You got 100 of reward 1", claim(() -> reward.fetch("1001")));
		assertEquals(1, got.get().size());
		assertEquals(1, got.get().get(0).getType());
		assertEquals(100, got.get().get(0).getCount());
		int iRequests = service.requests.size();

		// within 2 s: nothing at all
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		reward.fetch("1001");
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

		// within 30 minutes: an alert, and no request
		claimedAgo("1001", Duration.ofMinutes(1));
		reward.fetch("1001");
		assertEquals("You can only claim one reward every 30 minutes, please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(iRequests, service.requests.size());

		// later the service answers status 0, and the listener hears nothing
		claimedAgo("1001", Duration.ofMinutes(31));
		got.set(null);
		assertEquals("This reward has been claimed already", claim(() -> reward.fetch("1001")));
		assertNull(got.get());
	}

	@Test
	public void failedClaimShowsAnErrorAndMayBeRetriedAtOnce() throws Exception {
		// The claim fails against a closed port, and the title shows the activity's connection
		// error text.
		System.setProperty("http.proxyPort", String.valueOf(TestService.closedPort()));
		try {
			assertEquals("Connec error!", claim(() -> reward.fetch("1001")));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		}
		// The immediate retry succeeds, so a failed claim blocks neither the 2 s nor the 30-minute
		// rule.
		assertEquals("You got 100 of reward 1", claim(() -> reward.fetch("1001")));
	}

	@Test
	public void claimAfterInstallReportsWhetherTheUserAppIsInstalled() throws Exception {
		// Flag 0 installs an ordinary user app; FLAG_SYSTEM marks the racing app as a system app.
		install("com.example.puzzle", 0);
		install("com.example.racing", ApplicationInfo.FLAG_SYSTEM);

		claim(() -> reward.fetchOut("1001", "com.example.puzzle"));
		claim(() -> reward.fetchOut("1002", "com.example.racing"));

		// The user app's report ends in 1 and the system app's in 0. For the user app, the next
		// request the service logged is the reward claim for the same offer.
		int iOut = service.requests.indexOf("/outstatus/" + sDevice + "/1001/com.example.puzzle/2/1");
		assertTrue(iOut >= 0);
		assertTrue(service.requests.get(iOut + 1).startsWith("/reward/" + sDevice + "/APP_KEY/1001/cn.solrelin/2/2.0/"));
		assertTrue(service.requests.contains("/outstatus/" + sDevice + "/1002/com.example.racing/2/0"));
		// Offer 1002 has count 5, so the latest delivery shows that the claim for the system-app
		// offer still yielded a reward.
		assertEquals(5, got.get().get(0).getCount());
	}

	@Test
	public void downloadReportsTheInstallAndOpensTheUrl() throws Exception {
		install("com.example.puzzle", 0);
		String sUrl = "http://reward.game-service.example/apk/com.example.puzzle.apk";

		// The call starts an ACTION_VIEW intent for the APK URL at once and sends its report in
		// the background. The wait ends when the report has reached the service and the captured
		// dialog is no longer showing.
		reward.downLoadOut(sUrl, "1001", "com.example.puzzle");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(sUrl, intent.getDataString());
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> service.requests.contains("/outstatus/" + sDevice + "/1001/com.example.puzzle/1/1")
				&& !loading.isShowing());
	}

	/**
	 * Stores a claim time under the offer id as epoch milliseconds, `ago` before now; one minute
	 * gives now minus 60000.
	 */
	private void claimedAgo(String sId, Duration ago) {
		activity.getSharedPreferences("reward", Context.MODE_PRIVATE).edit()
				.putLong(sId, System.currentTimeMillis() - ago.toMillis()).commit();
	}

	/**
	 * Registers a package with the given ApplicationInfo flags, so the activity's package manager
	 * lists it as installed.
	 */
	private void install(String sPackage, int iFlags) {
		PackageInfo info = new PackageInfo();
		info.packageName = sPackage;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = sPackage;
		info.applicationInfo.flags = iFlags;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}
}
