/*
 * Robolectric tests of the preview page's playback and the save/share page. The first test
 * registers media info for the recording with ShadowMediaPlayer and calls the TextureView's
 * surface listener by hand. It then advances the main looper's clock to play the clip through to
 * its end. The second test saves the recording, checks the copy in the gallery folder and the
 * share chooser intent, then takes "make another" back to the clip page.
 */
package com.rensazo.cene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class PreviewSaveShareTest extends CeneTestBase {

	@Test
	public void theRecordingPlaysOnceTheSurfaceIsThereAndThePlayButtonReturnsAtTheEnd() throws Exception {
		String recording = recordAClip();
		// Registers the recording as 1000 ms long with no preparation delay; without registered
		// info the media player has nothing to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(1000, 0));
		View preview = activity.findViewById(R.id.video_preview);
		View playBtn = preview.findViewById(R.id.pv_playBtn);
		// Until a surface exists nothing plays, so the play button shows.
		assertEquals(View.VISIBLE, playBtn.getVisibility());

		TextureView video = (TextureView) preview.findViewById(R.id.pv_videoView);
		SurfaceTexture texture = new SurfaceTexture(0);
		// Robolectric never makes the surface, so the test hands one to the listener itself at 640
		// by 640.
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 640);
		// Playback starts as soon as the surface is there, which hides the button.
		assertEquals(View.GONE, playBtn.getVisibility());
		// Advancing 1100 ms passes the 1000 ms length, so the completion callback runs and the
		// button comes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, playBtn.getVisibility());

		playBtn.performClick();
		assertEquals(View.GONE, playBtn.getVisibility());

		// The view releases the texture that the listener gives back; the player goes with the
		// screen.
		MediaPlayer player = (MediaPlayer) field(preview, "mMediaPlayer");
		assertTrue(video.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture));
		// Runs the activity through pause, stop and destroy; the player's END state shows it was
		// released on the way.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void saveCopiesTheRecordingIntoTheGalleryAndShareSendsItsContentUri() throws Exception {
		String recording = recordAClip();

		activity.findViewById(R.id.pv_save).performClick();
		assertEquals(SAVESHARE_PAGE, page());
		File[] saved = new File(MediaHelpers.getCenePath()).listFiles();
		// Exactly one file in the gallery folder means save wrote a single copy.
		assertEquals(1, saved.length);
		// The copy gets its own name but must hold the same bytes as the recording.
		assertNotEquals(new File(recording).getName(), saved[0].getName());
		assertArrayEquals(RECORDING, Files.readAllBytes(saved[0].toPath()));

		activity.findViewById(R.id.ssv_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_media_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the real share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.share_media_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_media_extra), share.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream uri must point into the external video collection rather than at the file
		// itself.
		assertTrue(stream.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
		// Looking up the uri's DATA column must lead back to the saved copy's path.
		assertEquals(saved[0].getAbsolutePath(),
				MediaHelpers.getMediaStorePathFrom(activity, stream, MediaStore.Video.Media.DATA));

		activity.findViewById(R.id.ssv_makeAnother).performClick();
		assertEquals(CLIP_PAGE, page());
	}
}
