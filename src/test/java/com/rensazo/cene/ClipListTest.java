package com.rensazo.cene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.parse.ParseObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ClipListTest extends CeneTestBase {

	@Test
	public void top100SortsByViewsThenNewestAndTheHighlightFollows() throws Exception {
		startWithClips();
		List<String> latest = clipTitles();
		View bar = activity.getActionBar().getCustomView();
		bar.findViewById(R.id.ab_top100Btn).performClick();
		assertTrue(bar.findViewById(R.id.ab_top100Btn).isSelected());
		assertFalse(bar.findViewById(R.id.ab_latestBtn).isSelected());

		// The local pass (over the clips pinned by the latest list) publishes first, then the
		// server pass; both must come out in top 100 order.
		waitFor("the top 100 list", () -> !clipTitles().equals(latest));
		waitFor("the server pass", () -> clipTitles().size() == latest.size());
		assertNotEquals(latest, clipTitles());
		for (int i = 1; i < latest.size(); i++) {
			ParseObject above = clip(i - 1).mObj, below = clip(i).mObj;
			int views = Integer.compare(above.getInt("viewCounter"), below.getInt("viewCounter"));
			assertTrue(clipTitles().toString(), views > 0 || views == 0 && !above.getCreatedAt().before(below.getCreatedAt()));
		}

		bar.findViewById(R.id.ab_latestBtn).performClick();
		assertTrue(bar.findViewById(R.id.ab_latestBtn).isSelected());
		waitFor("the latest list again", () -> clipTitles().equals(latest));
	}

	@Test
	public void filterMatchesTitlesIgnoringCaseAndAlwaysSearchesTheWholeList() throws Exception {
		startWithClips();
		List<String> all = clipTitles();
		ClipView.ClipListAdapter adapter = (ClipView.ClipListAdapter) clipList().getAdapter();

		adapter.setFilter("IN");
		assertEquals(Arrays.asList("Surfing the big wave", "Dinosaur chase", "Dancing in the rain"), clipTitles());
		// A second filter searches every clip, not just the ones the first one left.
		adapter.setFilter("space");
		assertEquals(Arrays.asList("Space walk"), clipTitles());
		// Selection reaches only the visible items.
		adapter.setAllSelected(true);
		adapter.setFilter("");
		assertEquals(all, clipTitles());
		for (int i = 0; i < all.size(); i++) {
			assertEquals(all.get(i), all.get(i).equals("Space walk"), clip(i).mIsSelected);
		}
	}
}
