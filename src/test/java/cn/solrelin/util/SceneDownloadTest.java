/*
 * Robolectric tests of the two scene downloaders, DownLoadThread and DownloadTask, each subclassed
 * the way a game would to record its callbacks. A zip holding one 5000-byte entry is built once
 * and served by GameService from a temporary folder. The thread tests cover a full download and
 * unzip, resuming a partial file, starting over when Range is ignored, and stopping early for a
 * finishing activity. The task tests cover saving under external storage and reporting a failure
 * once.
 */
package cn.solrelin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.solrelin.TestService;
import stubs.GameService;

@RunWith(RobolectricTestRunner.class)
public class SceneDownloadTest {

	private static final String URL_SCENE = "http://rank.game-service.example/forest.zip";

	private static GameService service;
	/**
	 * Fixed-seed random bytes are the same on every run and barely compress, so the zip stays well
	 * over the 3000 bytes used as a partial file.
	 */
	private static byte[] level = new byte[5000];
	private static byte[] zip;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		new Random(7).nextBytes(level);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("map/level.dat"));
			out.write(level);
		}
		zip = bytes.toByteArray();
		File served = Files.createTempDirectory("served").toFile();
		Files.write(new File(served, "forest.zip").toPath(), zip);
		// The service reads any path it does not route from this folder, so /forest.zip is served
		// with Range support.
		service = TestService.start(served);
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	// a game's scene download, as it subclasses DownLoadThread
	static class SceneThread extends DownLoadThread {
		/**
		 * Every progress value reported, in order. finished and paused stay null until their
		 * callbacks run.
		 */
		List<Float> progress = new ArrayList<>();
		Boolean finished;
		Float paused;

		SceneThread(Activity act, File folder) {
			// The archive is saved as forest.zip in the folder and unzipped there.
			super(act, URL_SCENE, folder.getPath(), "forest.zip");
		}

		public void onProgess(float fProgess) {
			progress.add(fProgess);
		}

		public void downLoadFinish(boolean bSuccess) {
			finished = bSuccess;
		}

		public void downLoadPause(float fProgress) {
			paused = fProgress;
		}
	}

	/**
	 * join waits for the download thread to end, and idling the main looper then runs anything it
	 * posted there before the fields are read.
	 */
	private SceneThread download(Activity act, File folder) throws InterruptedException {
		SceneThread thread = new SceneThread(act, folder);
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		return thread;
	}

	@Test
	public void threadDownloadsAndUnzipsTheScene() throws Exception {
		File folder = new File(tmp.getRoot(), "forest");
		SceneThread thread = download(Robolectric.buildActivity(Activity.class).setup().get(), folder);

		assertEquals(Boolean.TRUE, thread.finished);
		// The last progress reported is exactly 1.
		assertEquals(1f, thread.progress.get(thread.progress.size() - 1), 0f);
		assertArrayEquals(level, Files.readAllBytes(new File(folder, "map/level.dat").toPath()));
	}

	@Test
	public void threadResumesFromThePartThatIsThere() throws Exception {
		File folder = tmp.newFolder("forest");
		// Only the first 3000 bytes are present. The first reported progress being above 3000 /
		// zip length shows that the download continued from them instead of starting at zero.
		Files.write(new File(folder, "forest.zip").toPath(), Arrays.copyOf(zip, 3000));
		SceneThread thread = download(Robolectric.buildActivity(Activity.class).setup().get(), folder);

		assertEquals(Boolean.TRUE, thread.finished);
		// The resumed file ends byte-identical to the served zip and still unzips.
		assertTrue(thread.progress.get(0) > 3000f / zip.length);
		assertArrayEquals(zip, Files.readAllBytes(new File(folder, "forest.zip").toPath()));
		assertArrayEquals(level, Files.readAllBytes(new File(folder, "map/level.dat").toPath()));
	}

	@Test
	public void threadStartsOverWhenTheServerIgnoresTheRange() throws Exception {
		// This server always answers 200 with the whole zip and ignores any Range header.
		// Appending that to the 3000 bytes already there would corrupt the archive, so the final
		// file matching shows the thread started over.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", ex -> {
			ex.sendResponseHeaders(200, zip.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(zip);
			}
		});
		whole.start();
		// Proxy requests go to this server until the finally block restores the shared service's
		// port.
		System.setProperty("http.proxyPort", String.valueOf(whole.getAddress().getPort()));
		File folder = tmp.newFolder("forest");
		Files.write(new File(folder, "forest.zip").toPath(), Arrays.copyOf(zip, 3000));
		try {
			assertEquals(Boolean.TRUE, download(Robolectric.buildActivity(Activity.class).setup().get(), folder).finished);
		} finally {
			whole.stop(0);
			System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		}
		assertArrayEquals(zip, Files.readAllBytes(new File(folder, "forest.zip").toPath()));
	}

	@Test
	public void threadPausesWhenTheActivityIsFinishing() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Finishing the activity before the thread starts makes it stop with a pause at progress 0
		// and never call downLoadFinish.
		act.finish();
		SceneThread thread = download(act, new File(tmp.getRoot(), "forest"));

		assertEquals(0f, thread.paused, 0f);
		assertNull(thread.finished);
	}

	// a game's scene download to external storage, as it subclasses DownloadTask
	static class SceneTask extends DownloadTask {
		int iSuccess, iFailed;
		float fProgress;

		SceneTask(String url) {
			// "game" and "forest" place the files in appmaker/game/forest under external storage.
			super(url, "game", "forest");
		}

		public void downLoadSuccess() {
			iSuccess++;
		}

		public void downLoadFailed() {
			iFailed++;
		}

		public void onProgess(float fProgress) {
			this.fProgress = fProgress;
		}
	}

	private SceneTask execute(String url) throws Exception {
		SceneTask task = new SceneTask(url);
		// get blocks until the background work is done, and idling the main looper then delivers
		// the result callbacks.
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	@Test
	public void taskSavesAndUnzipsUnderExternalStorage() throws Exception {
		SceneTask task = execute(URL_SCENE);

		File folder = new File(Environment.getExternalStorageDirectory(), "appmaker/game/forest");
		assertEquals(1, task.iSuccess);
		assertEquals(0, task.iFailed);
		assertEquals(1f, task.fProgress, 0f);
		assertArrayEquals(zip, Files.readAllBytes(new File(folder, "forest.zip").toPath()));
		assertArrayEquals(level, Files.readAllBytes(new File(folder, "map/level.dat").toPath()));
	}

	@Test
	public void taskReportsAFailedDownloadOnce() throws Exception {
		// A closed port makes the download fail, reported once and with no success.
		SceneTask task = execute("http://localhost:" + TestService.closedPort() + "/forest.zip");

		assertEquals(0, task.iSuccess);
		assertEquals(1, task.iFailed);
	}
}
