/*
 * Launches the installer Activity under Robolectric with the expansion file, data directory and
 * marker taken from system properties, runs it to the end, then prints its text, its result and
 * every path left under the data directory.
 */
package com.drasavio.ResourceDownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the installer Activity as Android would, on -Dobb, -Ddata and -Dmarker. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderExample {
	@Test
	public void run() throws Exception {
		// new File(null) throws NullPointerException, so -Dobb, -Ddata and -Dmarker must all be
		// set.
		File data = new File(System.getProperty("data"));
		ResourceDownloader activity = ResourceDownloaderTest.start(new File(System.getProperty("obb")),
				data, new File(System.getProperty("marker")));
		ResourceDownloaderTest.runToEnd(activity);

		System.out.println("text: " + ((TextView) activity.findViewById(R.id.textoutput)).getText());
		if (!activity.isFinishing()) {
			System.out.println("result: none, still running");
		} else {
			// Any result code other than RESULT_OK prints as RESULT_CANCELED.
			System.out.println("result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK
					? "RESULT_OK" : "RESULT_CANCELED"));
		}
		// The walk yields data itself first, because it is a prefix of every path and so sorts
		// first, and skip(1) drops it; try closes the stream, which holds open directory handles.
		try (Stream<Path> files = Files.walk(data.toPath())) {
			files.sorted().skip(1).forEach(path -> System.out.println("  " + data.toPath().relativize(path)));
		}
	}
}
