/*
 * Robolectric tests of EMUtil's helpers. They cover decoding bitmaps from drawables and from a
 * folder, each with its own scaling; counting days from a date string; the HTTP probe; the app
 * key; and the connectivity check. Network calls reach the shared GameService through the proxy
 * that TestService sets.
 */
package cn.solrelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import cn.solrelin.TestService;
import stubs.GameService;

@RunWith(RobolectricTestRunner.class)
public class EMUtilTest {

	private static GameService service;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The screen metrics of the test configuration, from which the expected bitmap sizes are
	 * derived.
	 */
	private final DisplayMetrics dm = context.getResources().getDisplayMetrics();

	@BeforeClass
	public static void startService() throws Exception {
		service = TestService.start(new File("."));
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	// a 30x30 frame in the scene folder
	private void frame(String sFile, String sFormat) throws Exception {
		// The image is written with ImageIO in the given format, so the folder holds real png and
		// jpg files for the decoder.
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), sFormat, new File(tmp.getRoot(), sFile));
	}

	@Test
	public void decodeBmpScalesTheGameFramesAndRecyclesThem() {
		Bitmap[] arrBmp = new Bitmap[2];
		// frame0 and frame1 are drawables of the test app, and decoding fills both slots of the
		// array.
		EMUtil.decodeBmp(context, arrBmp, "frame", true);

		// Resource frames scale by heightPixels / (320 * density), so frame1 is expected at 20 by
		// 10 scaled. At a height of 470 px and density 1, for example, the rate is 1.46875, giving
		// 29 by 15.
		float fRate = dm.heightPixels / (320 * dm.density);
		assertEquals(Math.round(20 * fRate), arrBmp[1].getWidth());
		assertEquals(Math.round(10 * fRate), arrBmp[1].getHeight());
		// The resource name joins the base name and the index: "frame" and 1 give frame1.
		assertEquals("frame1", context.getResources().getResourceEntryName(
				EMUtil.getResIDByName(context, "frame", 1, "drawable")));

		EMUtil.recyArrBmp(arrBmp);
		assertTrue(arrBmp[0].isRecycled() && arrBmp[1].isRecycled());
	}

	@Test
	public void folderFramesArePngElseJpgScaledByHeightOver480() throws Exception {
		frame("frame0.png", "png");
		frame("frame1.jpg", "jpg");
		Bitmap[] arrBmp = new Bitmap[2];
		EMUtil.decodeBmpFromSDCard(context, arrBmp, "frame", tmp.getRoot().getPath(), true);

		// Folder frames scale by heightPixels / 480 whatever the density: 30 px at a height of 470
		// gives round(29.375) = 29.
		int iSide = Math.round(30 * dm.heightPixels / 480f);
		assertEquals(iSide, arrBmp[0].getWidth());
		assertEquals(iSide, arrBmp[1].getHeight());

		// the folder's png wins over the game's resource, which is still read for the frame it lacks
		new File(tmp.getRoot(), "frame1.jpg").delete();
		EMUtil.decodeBmpAutoPath(context, arrBmp, "frame", tmp.getRoot().getPath(), true);
		assertEquals(iSide, arrBmp[0].getWidth());
		// frame1 is missing from the folder, so it comes from the resource and takes the resource
		// scaling rather than the /480 one.
		assertEquals(Math.round(20 * dm.heightPixels / (320 * dm.density)), arrBmp[1].getWidth());
	}

	@Test
	public void daysBetweenCountsBackFromTodayAcrossYears() {
		LocalDate today = LocalDate.now();
		// Going back day-of-year plus 40 days always lands in an earlier year; on day 10, for
		// example, that is 50 days back, into the year before.
		int iAcross = today.getDayOfYear() + 40;
		// Past dates count as positive and future ones as negative; the input is the yyyy-MM-dd
		// form that LocalDate.toString produces.
		assertEquals(10, EMUtil.getDaysBetween(today.minusDays(10).toString()));
		assertEquals(-5, EMUtil.getDaysBetween(today.plusDays(5).toString()));
		assertEquals(iAcross, EMUtil.getDaysBetween(today.minusDays(iAcross).toString()));
		// 400 days ahead spans more than a year, so the count cannot rely on the day of the year
		// alone.
		assertEquals(-400, EMUtil.getDaysBetween(today.plusDays(400).toString()));
	}

	@Test
	public void connectIsTrueOnlyForAnAnswerOf200() throws Exception {
		// The outstatus path answers 200 with "ok". The missing zip gets a 404 and the closed port
		// a connection failure, and both give false.
		assertTrue(EMUtil.connect("http://reward.game-service.example/outstatus/dev/1001/com.example.puzzle/1/0"));
		assertFalse(EMUtil.connect("http://rank.game-service.example/no-such-scene.zip"));
		assertFalse(EMUtil.connect("http://localhost:" + TestService.closedPort() + "/"));
	}

	@Test
	public void appKeyAndNetworkComeFromThePhone() {
		// The key read back is the same APP_KEY that the service URLs in the other tests carry.
		assertEquals("APP_KEY", EMUtil.getAppKey(context));
		// Robolectric's connectivity manager reports a connected network by default.
		assertTrue(EMUtil.checkConnected(context));
	}
}
