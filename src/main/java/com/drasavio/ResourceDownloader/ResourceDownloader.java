/*
 * Prepares the app's resources from an archive whose path, output directory and marker path arrive
 * as the launching intent's "obb", "data" and "marker" extras. If the archive is already on disk,
 * or the downloader library reports that no download is needed, onCreate goes straight to
 * DecompressResources. Otherwise it starts the download service and keeps a stub, which onStart
 * and onResume connect and onStop disconnects. Once the service reports STATE_COMPLETED, the same
 * extraction runs in an UnZipTask behind a spinner while a second thread cycles status lines.
 * onPostExecute creates the marker file on success, sets RESULT_OK or RESULT_CANCELED and
 * finishes.
 */
package com.drasavio.ResourceDownloader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourceDownloader extends Activity implements IDownloaderClient {

	/**
	 * Overwritten in onCreate by getStringExtra, which yields null when an extra is absent.
	 */
	public String ObbFileLocation = "";
	public String DataDirectory = "";
	/**
	 * Path of a file that is created, with nothing written to it, only after a successful
	 * extraction.
	 */
	public String ResourcesMarker = "";
	private ProgressBar _progressBar;
	private TextView _textoutput;
	/**
	 * Created only when a download is required and null otherwise, which is why every lifecycle
	 * method checks it first.
	 */
	private IStub _bridge;
	/**
	 * Set in onServiceConnected from the service's messenger.
	 */
	private IDownloaderService _proxy;
	private ProgressDialog mProgressDialog;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run on that thread.
	 */
	Handler handler = new Handler();

	/**
	 * Routes the text change through handler so the TextView is touched on the UI thread; the
	 * wrapping Thread is invoked with run(), so the post happens on the caller's thread.
	 */
	private void ChangeInstallerText(final String text) {
		Thread t = new Thread() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						_textoutput.setText(text);
					}
				});
			}
		};
		t.run();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_downloader_main);

		_progressBar = findViewById(R.id.progressbar);
		_textoutput = findViewById(R.id.textoutput);

		Intent launcher = getIntent();

		ObbFileLocation = launcher.getStringExtra("obb");
		DataDirectory = launcher.getStringExtra("data");
		ResourcesMarker = launcher.getStringExtra("marker");

		_textoutput.setText("Starting");

		// Keeps the screen on for as long as this window is shown, across download and extraction.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// An archive already present skips the downloader entirely.
		File f = new File(ObbFileLocation);
		if (f.exists()) {
			Log.i("Startup", "Obb file found: Extracting Reources");
			DecompressResources();
		} else {
			// Rebuilds the launching intent so the download notification reopens this activity
			// with the same action and categories; CLEAR_TOP brings back an existing instance
			// rather than stacking a new one.
			Intent notifierIntent = new Intent(getApplicationContext(),
					ResourceDownloader.class);
			notifierIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifierIntent.setAction(launcher.getAction());
			// getCategories returns null when the intent has no categories.
			if (launcher.getCategories() != null) {
				for (String category : launcher.getCategories()) {
					notifierIntent.addCategory(category);
				}
			}
			// FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and replaces its
			// extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(this, pendingIntent,
								Downloader.class);
				// A licence-check result only shows a message and does nothing further; any
				// unrecognised result is only logged.
				if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					Log.i("Startup", "No Obb download required");
					DecompressResources();
				} else if (startResult == DownloaderClientMarshaller.LVL_CHECK_REQUIRED) {
					_textoutput.setText("Lvl Check Required");
					Log.i("Startup", "Obb level check required");
				} else if (startResult == DownloaderClientMarshaller.DOWNLOAD_REQUIRED) {
					// onStart, which runs after onCreate, connects this stub so service callbacks
					// reach this activity's IDownloaderClient methods.
					_bridge = DownloaderClientMarshaller.CreateStub(
							this, Downloader.class);
					_textoutput.setText("Download Starting");
					Log.i("Startup", "Obb Downloading");
				} else {
					Log.i("Startup", "ERROR with obb downloader");
				}
			} catch (PackageManager.NameNotFoundException e) {
				// The failure is only logged, leaving the activity on its status text.
				Log.e("Startup", "Name not found exception");
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (null != _bridge)
			_bridge.connect(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		if (null != _bridge)
			_bridge.connect(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Paired with the connect in onStart, so the stub is disconnected whenever the activity is
		// stopped.
		if (null != _bridge)
			_bridge.disconnect(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		_textoutput.setText("Download Connected");
		// Handing the service the stub's messenger lets it send state and progress updates back to
		// this activity.
		_proxy = DownloaderServiceMarshaller.CreateProxy(m);
		_proxy.onClientUpdated(_bridge.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// Only two states act: DOWNLOADING updates the label and COMPLETED starts extraction; all
		// others, failures included, are ignored.
		if (newState == IDownloaderClient.STATE_DOWNLOADING)
			_textoutput.setText("Downloading");
		if (newState == IDownloaderClient.STATE_COMPLETED)
			DecompressResources();
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Multiplying before dividing keeps whole-number precision: 30 of 120 bytes gives 3000 /
		// 120 = 25 percent.
		_progressBar.setProgress((int) (100 * progress.mOverallProgress / progress.mOverallTotal));
	}

	/**
	 * Children are deleted before their parent because File.delete does not remove a non-empty
	 * directory.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);
		}

		fileOrDirectory.delete();

	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public void DecompressResources() {
		Log.i("Startup", "Decompressing Resources");

		// Removes any earlier res tree under DataDirectory before a new extraction begins.
		File deleteFile = new File(DataDirectory + "/res");

		if (deleteFile.exists()) {
			Log.e("Startup", "Deleting Old Files");
			DeleteRecursive(deleteFile);
		}

		_textoutput.setText("Something Clever");

		// The spinner cannot be dismissed by the user; only onPostExecute closes it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog
				.setMessage("Installing Resources. Please Wait");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// doInBackground reads these by position: archive path first, destination second.
		new UnZipTask().execute(ObbFileLocation, DataDirectory);

	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private class UnZipTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			String filePath = params[0];
			String destinationPath = params[1];

			File archive = new File(filePath);
			Thread t = null;
			try {

				// Cycles through shuffled status messages until interrupted
				t = new Thread() {
					@Override
					public void run() {

						try {

							int currentString = 0;
							List<String> strings = new Vector<String>();
							strings.add("Losing Flappy Bird");
							strings.add("Generating 1.21 Gigawatts");
							strings.add("Fueling the Delorean");
							strings.add("Chasing Waterfalls");
							strings.add("Poptop Can Popping");
							strings.add("Ziplock Bag Locking");
							strings.add("Eating three Bagels");
							strings.add("Walking a Line");
							strings.add("Hulking up");
							strings.add("Sprinking Chicken Salt");
							strings.add("oooh! that's my uncle!");
							strings.add("Is your refrigerator Running?");
							strings.add("Spinning Pizzas");
							strings.add("Eating all the Cookies");
							strings.add("Dancing with Wolves");
							strings.add("Gathering Bacon");
							strings.add("Fishing for Compliments");
							strings.add("Jumping in Puddles");
							strings.add("Leaping tall buildings");
							strings.add("Changing the answers");
							strings.add("Flexing Biceps");
							strings.add("Racing the Sun");
							strings.add("Rotating Dials");
							strings.add("Controlling Flight");
							strings.add("Doodle Jumping");

							Random rand = new Random();
							// Shuffled once, then walked in order and wrapped back to index 0, so
							// each message shows once per pass before any repeats.
							Collections.shuffle(strings, rand);

							while (!isInterrupted()) {
								String randomString = strings
										.get(currentString);

								ChangeInstallerText(randomString);
								currentString++;
								if (currentString == strings.size())
									currentString = 0;
								// An interrupt during sleep throws InterruptedException, which the
								// empty catch turns into a quiet exit; the isInterrupted check
								// covers an interrupt arriving between sleeps.
								Thread.sleep(2500);
							}

						} catch (InterruptedException e) {
						}
					}
				};

				t.start();

				// Each entry is resolved under destinationPath; a directory entry becomes a
				// directory, and a file entry gets its parent directories created and an output
				// stream opened.
				ZipFile zipfile = new ZipFile(archive);

				Enumeration<? extends ZipEntry> e = zipfile.entries();
				while (e.hasMoreElements()) {
					ZipEntry entry = e.nextElement();
					unzipEntry(zipfile, entry, destinationPath);
				}

				// Uses the activity's fields, which hold the same values passed in params.
				UnzipUtil d = new UnzipUtil(ObbFileLocation, DataDirectory);
				d.unzip();

			} catch (Exception e) {
				Log.e("Startup", "Zip File Open Error = " + filePath);
				return false;
			} finally {
				// Interrupting here stops the message thread on both success and failure.
				if (t != null)
					t.interrupt();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean installed) {
			// Runs on the UI thread, so the dialog and result can be handled directly.
			mProgressDialog.dismiss();

			Intent returnIntent = new Intent();
			if (installed) {
				try {
					// Opening a PrintStream on the path creates or truncates the marker file; only
					// its existence matters, since nothing is written.
					PrintStream p = new PrintStream(ResourcesMarker);
					p.close();
				} catch (Exception e) {
					Log.e("Startup", "Extraction Error");
				}
				setResult(RESULT_OK, returnIntent);
			} else {
				setResult(RESULT_CANCELED, returnIntent);
			}
			// Ends the activity so the result set above goes back to whichever activity started
			// this one for a result.
			finish();
			Log.i("Startup", "Extraction Complete");
		}

		private void unzipEntry(ZipFile zipfile, ZipEntry entry,
				String outputDir) throws IOException {

			if (entry.isDirectory()) {
				createDir(resolveEntry(outputDir, entry.getName()));
				return;
			}

			File outputFile = resolveEntry(outputDir, entry.getName());
			if (!outputFile.getParentFile().exists()) {
				createDir(outputFile.getParentFile());
			}

			BufferedInputStream inputStream = new BufferedInputStream(
					zipfile.getInputStream(entry));
			BufferedOutputStream outputStream = new BufferedOutputStream(
					new FileOutputStream(outputFile));

			outputStream.flush();
			outputStream.close();
			inputStream.close();

		}

		/**
		 * Canonical paths resolve .. segments and symbolic links, so an entry ../x under /data/app
		 * resolves to /data/x, fails both the equality and the /data/app/ prefix test, and throws;
		 * the trailing separator keeps a sibling like /data/app2 from counting as inside
		 * /data/app.
		 */
		private File resolveEntry(String outputDir, String name)
				throws IOException {
			String base = new File(outputDir, "").getCanonicalPath();
			File target = new File(outputDir, name);
			String targetPath = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			if (!targetPath.equals(base) && !targetPath.startsWith(prefix)) {
				throw new IOException("Zip entry outside target dir: " + name);
			}
			return target;
		}

		/**
		 * The early return matters because mkdirs also reports false for a directory that already
		 * exists; a real failure becomes an unchecked exception that doInBackground's catch turns
		 * into false.
		 */
		private void createDir(File dir) {
			if (dir.exists()) {
				return;
			}
			if (!dir.mkdirs()) {
				throw new RuntimeException("Can not create dir " + dir);
			}
		}
	}
}
