/*
 * A Robolectric test of app start: the application class, the media cache folder, the clip page
 * with Latest selected, then the server's clips listed and pinned to the local datastore.
 */
package com.rensazo.cene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ViewFlipper;

import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class StartTest extends CeneTestBase {

	@Test
	public void opensOnTheClipPageWithTheLatestClipsFromTheServer() throws Exception {
		startActivity();
		assertTrue(RuntimeEnvironment.getApplication() instanceof CeneApp);
		assertTrue(new File(MediaLoader.getCacheDir()).isDirectory());
		// The view flipper's current child must be the clip page.
		assertEquals(R.id.clip_view, ((ViewFlipper) activity.findViewById(R.id.main_viewFlipper)).getCurrentView().getId());
		View bar = activity.getActionBar().getCustomView();
		// The Latest and Top 100 buttons are exclusive, so one is selected and the other is not.
		assertTrue(bar.findViewById(R.id.ab_latestBtn).isSelected());
		assertFalse(bar.findViewById(R.id.ab_top100Btn).isSelected());

		// The local pass finds nothing yet; the server pass brings the rows, newest first and
		// without the hidden one, and pins them for the next local pass.
		waitFor("the server's clips", () -> !clipTitles().isEmpty());
		List<String> titles = clipTitles();
		System.out.println("Clip page, Latest highlighted, lists: " + titles);
		// Four titles in this order are expected from the server's clip data.
		assertEquals(Arrays.asList("Surfing the big wave", "Dinosaur chase", "Space walk", "Dancing in the rain"), titles);
		// Pinning is asynchronous, so the test waits until the local store holds as many rows as
		// the list shows.
		waitFor("the pinned clips", () -> ParseQuery.getQuery("Clip").fromLocalDatastore().count() == titles.size());
	}
}
