/*
 * Robolectric tests of the ranking activity. loading optionally submits a score to the scoring
 * service, then loads the ranking page into the activity's WebView and reports the submit outcome
 * to the OnSubmitFinishListener. The shared GameService records every request, so the tests can
 * check which submit request went out. A closed proxy port makes the submit fail, and a simulated
 * WebView error brings up the offline page.
 */
package cn.solrelin.ranking;

import static cn.solrelin.TestService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import cn.solrelin.TestService;
import cn.solrelin.util.EMUtil;
import stubs.GameService;

@RunWith(RobolectricTestRunner.class)
public class EMRankingActivityTest {

	/**
	 * The URL the activity must end on: loadRanking formats the device ID, the difficulty and the
	 * sort order into it.
	 */
	private static final String URL_RANKING = "http://rank.game-service.example/app/index.php?id=%s&difficulty=%d&sort=%s&game=APP_KEY&packages=cn.solrelin";

	/**
	 * Started once for the whole class, so its request log builds up across tests; assertions
	 * therefore use contains or a count taken beforehand.
	 */
	private static GameService service;

	private EMRankingActivity activity;
	private WebView web;
	private String sDevice;
	/**
	 * The last submit outcome set by the listener; null means the listener has not been called
	 * since it was cleared.
	 */
	private final AtomicReference<Boolean> submitted = new AtomicReference<>();

	@BeforeClass
	public static void startService() throws Exception {
		service = TestService.start(new File("."));
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// A fixed telephony ID makes the name field of the submit request predictable
		// (name=356938035643809).
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		sDevice = EMUtil.getDeviceID(app);
		activity = Robolectric.buildActivity(EMRankingActivity.class).setup().get();
		// The activity's WebView is the first child of its content view.
		web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		activity.setOnSubmitFinishListener(submitted::set);
	}

	/**
	 * The wait ends when the WebView's last loaded URL equals the expected ranking URL. The
	 * callers then read submitted at once, so the outcome is already set when the ranking load
	 * happens.
	 */
	private void loadRanking(boolean bSubmit, int iScore, String sSort, int iDifficulty) throws InterruptedException {
		String sURL = String.format(URL_RANKING, sDevice, iDifficulty, sSort);
		activity.loading(bSubmit, iScore, sSort, iDifficulty);
		waitFor(() -> sURL.equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void submitsTheScoreThenShowsTheRanking() throws Exception {
		loadRanking(true, 1234, "desc", 2);
		assertTrue(submitted.get());
		assertTrue(service.requests.contains("/service/setusernews.php?id=" + sDevice
				+ "&name=356938035643809&top=1234&difficulty=2&game=APP_KEY"));

		// without submit: the ranking alone
		submitted.set(null);
		// Count taken before a load without submit. The shadow WebView only records the loaded URL
		// and fetches nothing, so an unchanged count shows that no request went out.
		int iRequests = service.requests.size();
		loadRanking(false, 99, "asc", 3);
		assertEquals(null, submitted.get());
		assertEquals(iRequests, service.requests.size());

		// no listener: the score is submitted all the same
		activity.setOnSubmitFinishListener(null);
		loadRanking(true, 77, "desc", 4);
		assertTrue(service.requests.contains("/service/setusernews.php?id=" + sDevice
				+ "&name=356938035643809&top=77&difficulty=4&game=APP_KEY"));

		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the activity's client answers it by
		// loading local HTML that holds the offline message.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Unable to connect to the Internet"));
	}

	@Test
	public void unreachableServiceReportsAFailedSubmit() throws Exception {
		// A closed port makes the submit fail. The finally block restores the shared service's
		// port, so later tests in this class still reach it.
		System.setProperty("http.proxyPort", String.valueOf(TestService.closedPort()));
		try {
			loadRanking(true, 10, "desc", 1);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		}
		// false rather than null: a failed submit still calls the listener.
		assertFalse(submitted.get());
	}
}
