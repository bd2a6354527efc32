/*
 * Drives the version check and APK update flow against a local TestServer, using Robolectric
 * shadows for storage, the package manager, dialogs and toasts. Setup gives the installed app and
 * the archive at updata.apk the same signature. The tests check that a newer version string
 * deletes a stale file and shows a dialog, and that its positive button downloads and fires an
 * install intent. They also check that a partial file is resumed with Range, and that unmounted
 * storage, a stopped server or a package signed with another key each end in a toast with no
 * install.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {
	/**
	 * The toast text the flow shows when a download fails or the package is rejected; the tests
	 * compare it exactly.
	 */
	private static final String DOWN_ERROR = "下载出错,请检查网络连接是否打开";
	private final byte[] apk = "the new version's package".getBytes();
	private final Signature appKey = new Signature("a1b2");
	private TestServer server;
	private AppActivity activity;
	private File file;

	@Before
	public void setUp() throws IOException {
		server = new TestServer(apk);
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
		file.getParentFile().mkdirs();
		// Sets the installed app's signature list to appKey, the key a downloaded archive must
		// match.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { appKey };
		// By default the archive carries the same key, so the tests that expect a successful
		// install do install.
		downloadSignedWith(appKey);
	}

	/** Stands for what the package manager reads from the downloaded file. */
	private void downloadSignedWith(Signature key) {
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = new Signature[] { key };
		// Registers the archive under the download file's path, so the package manager reports it
		// for whatever is written there.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent awaitInstall() throws InterruptedException {
		// Waits until the flow starts an activity, which is how the install intent becomes
		// visible.
		TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void newVersionDeletesStaleFileDownloadsAndInstalls() throws Exception {
		Files.write(file.toPath(), "stale".getBytes());
		// "2.0" counts as newer than the installed version, while the next test shows that "1.0"
		// does not.
		CheckVersion.doCheckVersion("2.0", server.url());
		shadowOf(Looper.getMainLooper()).idle();
		// The stale file is already gone before the user answers the dialog.
		assertFalse(file.exists());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Clicking the positive button starts the download.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = awaitInstall();

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent carries the APK MIME type and the downloaded file's path.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void sameVersionShowsNoDialog() {
		CheckVersion.doCheckVersion("1.0", server.url());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadResumesFromThePartOnDisk() throws Exception {
		Files.write(file.toPath(), Arrays.copyOf(apk, 7));
		// Sets the static URL and calls downLoadApk directly, skipping the dialog.
		CheckVersion._url = server.url();
		CheckVersion.downLoadApk();
		awaitInstall();

		// The second recorded request is the one checked; with 7 bytes on disk, it must ask for
		// "bytes=7-".
		assertEquals("bytes=7-", server.requests.get(1).getRequestHeaders().getFirst("Range"));
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void unmountedStorageAndUnreachableServerGiveToasts() throws Exception {
		CheckVersion._url = server.url();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, downLoadApk shows one toast and never contacts the server.
		CheckVersion.downLoadApk();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(server.requests.isEmpty());

		// Stopping the server makes the connection fail, which must end in DOWN_ERROR with no
		// install intent.
		server.stop();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CheckVersion.downLoadApk();
		TestServer.idleUntil(() -> DOWN_ERROR.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(DOWN_ERROR, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aPackageSignedWithAnotherKeyIsNotInstalled() throws Exception {
		// Re-registers the archive under a key different from the app's, so the download must be
		// rejected.
		downloadSignedWith(new Signature("0bad"));
		CheckVersion._url = server.url();
		CheckVersion.downLoadApk();
		TestServer.idleUntil(() -> DOWN_ERROR.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(DOWN_ERROR, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
