/*
 * Exercises MediaLoader's disk cache and ClipThumb's frame stepping. One test checks that a row's
 * thumbnail loads its strip and steps through its frames on a timer until the activity is
 * destroyed. Another checks that a thumb switched to a null url before a pending load lands shows
 * nothing. A third checks that a chunked download cut off midway reports failure without caching.
 * The last checks that bytes added for a url are stored under the url's hash and served without
 * the network until deleteUrl removes them.
 */
package com.rensazo.cene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

public class MediaTest extends CeneTestBase {

	@Test
	public void aRowsThumbnailLoadsItsStripAndStepsThroughItsSquareFrames() throws Exception {
		startWithClips();
		waitFor("the first row", () -> clipList().getChildCount() > 0);
		ClipThumb thumb = (ClipThumb) clipList().getChildAt(0).findViewById(R.id.cvr_thumb);
		// Polls until the strip bitmap arrives; the loader also caches it under the clip's
		// thumbUrl, as the next line checks.
		waitFor("the strip", () -> field(thumb, "mBmp") != null);
		assertNotNull(MediaLoader.getCached(clip(0).mObj.getString("thumbUrl")));

		// The sample strips hold four 32 pixel frames.
		assertEquals(0, field(thumb, "mOffset"));
		// 250 ms brings one step, moving mOffset forward by one 32 pixel frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(32, field(thumb, "mOffset"));
		// 750 ms more brings three steps, 64, 96 and then a wrap back to 0, since the strip has
		// four frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
		assertEquals(0, field(thumb, "mOffset"));

		// Closing the screen stops the steps.
		controller.pause().stop().destroy();
		// After destroy, 250 ms no longer moves the offset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(0, field(thumb, "mOffset"));
	}

	@Test
	public void aThumbReusedForAClipWithoutAThumbnailShowsNoneOfTheLoadStillUnderWay() throws Exception {
		// Only the cache entry added below serves this url.
		String url = "http://localhost:1/thumb.png";
		MediaLoader.add(url, png());
		// Runs AsyncTask background work inline, so the load that setUrl(url) starts has finished,
		// and only its posted result is still waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ClipThumb thumb = new ClipThumb(RuntimeEnvironment.getApplication());
		thumb.setUrl(url);
		// Reassigns the thumb before that posted result is delivered; the idle below delivers it,
		// and mBmp must stay null.
		thumb.setUrl(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(field(thumb, "mBmp"));
	}

	@Test
	public void aDownloadCutOffMidwayFailsAndLeavesNothingCached() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					// Sends a single 4 byte chunk and closes without the terminating empty chunk,
					// so the body ends early.
					client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ "4\r\nhalf\r\n").getBytes());
				} catch (IOException ignored) {
				}
			}).start();
			String url = "http://localhost:" + server.getLocalPort() + "/clip.bin";
			getFails(url);
			assertNull(MediaLoader.getCached(url));
		}
	}

	@Test
	public void theCacheServesAddedMediaWithoutTheNetworkUntilDeleted() throws Exception {
		startActivity();
		String url = "http://localhost:1/never-served.png";
		byte[] png = png();

		String path = MediaLoader.add(url, png);
		// The cache file is named by the url's hash in hex, inside the cache dir.
		assertEquals(MediaLoader.getCacheDir() + Long.toHexString(MediaLoader.hash(url)), path);
		// new String gives an equal but distinct string, showing the hash depends on the content
		// rather than the object.
		assertEquals(MediaLoader.hash(url), MediaLoader.hash(new String(url)));
		assertNotEquals(MediaLoader.hash(url), MediaLoader.hash(url + "x"));
		File cached = MediaLoader.getCached(url);
		assertArrayEquals(png, Files.readAllBytes(cached.toPath()));

		final Bitmap[] loaded = new Bitmap[1];
		MediaLoader.getBmp(url, new MediaLoader.MediaLoaderListener() {
			@Override
			public void onBmpCompleted(int id, Bitmap bmp) {
				loaded[0] = bmp;
			}
		});
		waitFor("the cached bitmap", () -> loaded[0] != null);
		// The 8 by 4 image from png() decodes back at width 8.
		assertEquals(8, loaded[0].getWidth());

		MediaLoader.deleteUrl(url);
		assertNull(MediaLoader.getCached(url));
		// With the entry gone, the load has to use the network at port 1 and must fail.
		getFails(url);
	}

	private static void getFails(String url) throws Exception {
		final boolean[] failed = new boolean[1];
		MediaLoader.get(url, new MediaLoader.MediaLoaderListener() {
			@Override
			public void onFailed(int id) {
				failed[0] = true;
			}
		});
		waitFor("the failed download", () -> failed[0]);
	}

	private static byte[] png() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 8 by 4 ARGB bitmap, encoded losslessly as PNG.
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}
}
