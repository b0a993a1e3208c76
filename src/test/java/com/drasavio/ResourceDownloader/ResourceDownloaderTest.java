package com.drasavio.ResourceDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a zip from name and content pairs. A name ending in / becomes a folder entry. An odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	static void zip(File file, String... namesAndContents) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndContents[i]));
			out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
	}

	/**
	 * The three paths are passed as Intent extras, as Android would pass them, and setup runs the
	 * activity up to resumed.
	 */
	static ResourceDownloader start(File obb, File data, File marker) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResourceDownloader.class)
				.putExtra("obb", obb.getPath())
				.putExtra("data", data.getPath())
				.putExtra("marker", marker.getPath());
		return Robolectric.buildActivity(ResourceDownloader.class, intent).setup().get();
	}

	/**
	 * Idles the main looper for at most about 5 s (500 rounds of 10 ms) and leaves early once the
	 * activity finishes. The sleeps let background work post back.
	 */
	static void runToEnd(Activity activity) throws InterruptedException {
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Fails unless the activity finished within runToEnd's wait.
	 */
	static int awaitResult(ResourceDownloader activity) throws InterruptedException {
		runToEnd(activity);
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultCode();
	}

	/**
	 * Matches threads whose class is nested in the activity's UnZipTask. Each gets 3 s to end
	 * before it counts as still running.
	 */
	static boolean statusThreadRunning() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(ResourceDownloader.class.getName() + "$UnZipTask$")) {
				thread.join(3000);
				if (thread.isAlive())
					return true;
			}
		}
		return false;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void extractsPresentObbAndWritesMarker() throws Exception {
		File obb = tmp.newFile("main.obb"), data = tmp.newFolder("data"), marker = new File(data, ".installed");
		// res/ is an empty folder entry, and top.txt checks files outside res.
		zip(obb, "res/", "", "res/a.txt", "alpha", "res/sub/b.txt", "beta", "top.txt", "top");
		// A leftover file that the extraction must remove from data.
		File old = new File(data, "res/old.txt");
		old.getParentFile().mkdirs();
		old.createNewFile();

		assertEquals(Activity.RESULT_OK, awaitResult(start(obb, data, marker)));
		assertEquals("alpha", read(new File(data, "res/a.txt")));
		assertEquals("beta", read(new File(data, "res/sub/b.txt")));
		assertEquals("top", read(new File(data, "top.txt")));
		assertFalse(old.exists());
		assertTrue(marker.exists());
	}

	@Test
	public void brokenOrEscapingArchiveIsCanceled() throws Exception {
		File data = tmp.newFolder("data"), marker = new File(tmp.getRoot(), "marker");
		File broken = tmp.newFile("broken.obb");
		Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		assertEquals(Activity.RESULT_CANCELED, awaitResult(start(broken, data, marker)));
		assertFalse(marker.exists());
		// A failed extraction must not leave its status thread running.
		assertFalse(statusThreadRunning());

		File escaping = tmp.newFile("escaping.obb");
		// An entry that points above data must not be written, and the whole archive is refused.
		zip(escaping, "../outside.txt", "x");
		assertEquals(Activity.RESULT_CANCELED, awaitResult(start(escaping, data, marker)));
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}

	@Test
	public void missingObbAsksDownloaderWhichNeedsLicenceCheck() throws Exception {
		File data = tmp.newFolder("data");
		// The obb is never created, so the activity turns to the downloader.
		ResourceDownloader activity = start(new File(data, "main.obb"), data, new File(data, "marker"));

		assertEquals("Lvl Check Required", ((TextView) activity.findViewById(R.id.textoutput)).getText().toString());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Downloader.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void downloaderCallbacksShowProgressAndExtractWhenCompleted() throws Exception {
		File data = tmp.newFolder("data"), obb = new File(data, "main.obb"), marker = new File(data, "marker");
		ResourceDownloader activity = start(obb, data, marker);

		// 50 of 200 bytes shows as 25 on the progress bar.
		activity.onDownloadProgress(new DownloadProgressInfo(200, 50));
		assertEquals(25, ((ProgressBar) activity.findViewById(R.id.progressbar)).getProgress());
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		assertEquals("Downloading", ((TextView) activity.findViewById(R.id.textoutput)).getText().toString());

		// The obb appears only now, as if the download had written it.
		zip(obb, "res/a.txt", "alpha");
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(Activity.RESULT_OK, awaitResult(activity));
		assertEquals("alpha", read(new File(data, "res/a.txt")));
	}

	@Test
	public void receiverRestartsDownloaderService() {
		// An empty Intent is enough to restart the service.
		new DownloadReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Downloader.class.getName(), service.getComponent().getClassName());
	}
}
