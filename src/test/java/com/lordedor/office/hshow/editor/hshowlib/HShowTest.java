/*
 * Runs HShow's transition panel as an activity; the intent's slides, effect, direction and
 * duration extras set the stored transition it opens with. Helpers walk the window's view tree by
 * type or exact text, so a label that is not shown comes back as null. The tests cover how picking
 * an effect enables or disables the direction combo, duration field and Play button, fallbacks for
 * out-of-range stored values, panel edits going through commands and logged events, and back-key
 * handling that hides the panel before the activity finishes.
 */
package com.lordedor.office.hshow.editor.hshowlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordedor.androidpc.common.frame.data.Command;
import com.lordedor.androidpc.common.frame.engine.FrameEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HShowTest {
	private HShow start(Intent intent) {
		HShow hshow = Robolectric.buildActivity(HShow.class, intent).setup().get();
		// Runs work posted during startup, so the panel's views exist before the test reads them.
		ShadowLooper.idleMainLooper();
		return hshow;
	}

	private HShow start(int slides, int effect, int direction, int duration) {
		return start(new Intent(RuntimeEnvironment.getApplication(), HShow.class).putExtra("slides", slides)
				.putExtra("effect", effect).putExtra("direction", direction).putExtra("duration", duration));
	}

	/**
	 * Depth-first, including the starting view itself; matches are appended to the given list in
	 * tree order.
	 */
	private static <T extends View> ArrayList<T> find(View view, Class<T> type, ArrayList<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static <T extends View> T first(HShow hshow, Class<T> type) {
		// Throws IndexOutOfBoundsException when no view of the type exists.
		return find(hshow.getWindow().getDecorView(), type, new ArrayList<>()).get(0);
	}

	/** The text view that shows text, among the window's views. */
	private static TextView text(HShow hshow, String text) {
		// Matches the whole text exactly; the first match in tree order wins, and null means none
		// is shown.
		for (TextView view : find(hshow.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
			if (view.getText().toString().equals(text)) {
				return view;
			}
		}
		return null;
	}

	private static View spinValue(HShow hshow) {
		// The duration value sits at index 1 of the parent that holds the "-" button.
		return ((ViewGroup) text(hshow, "-").getParent()).getChildAt(1);
	}

	private static void pickEffect(HShow hshow, int index) {
		GridView list = first(hshow, GridView.class);
		list.performItemClick(null, index, index);
	}

	@Test
	public void pickingAnEffectRefreshesThePanel() {
		HShow hshow = start(3, 0, 0, 0);
		Spinner combo = first(hshow, Spinner.class);
		// Stored effect 0 leaves the direction combo, Play and the duration field disabled.
		assertFalse(combo.isEnabled());
		assertFalse(text(hshow, "Play").isEnabled());
		assertFalse(spinValue(hshow).isEnabled());

		pickEffect(hshow, 2);
		assertEquals(4, combo.getAdapter().getCount());
		assertEquals("To left", combo.getAdapter().getItem(0));
		assertEquals(0, combo.getSelectedItemPosition());
		assertTrue(combo.isEnabled());
		assertEquals("1", ((TextView) spinValue(hshow)).getText().toString());
		assertTrue(text(hshow, "Play").isEnabled());
		// Index 2 of the transition info is the duration in milliseconds; 1000 shows as "1".
		assertTrue(hshow.getTransitionInfo()[0] == 2 && hshow.getTransitionInfo()[1] == 2 && hshow.getTransitionInfo()[2] == 1000);
		assertTrue(text(hshow, "Slide 1: Push, 1.00 s") != null);
		// Without preview the slide label is not animated; with preview on, picking an effect
		// animates it for the transition's duration.
		assertNull(text(hshow, "Slide 1: Push, 1.00 s").getAnimation());
		first(hshow, CheckBox.class).performClick();
		assertTrue(hshow.isCheckTransitionPreview() && first(hshow, CheckBox.class).isChecked());
		pickEffect(hshow, 5);
		assertEquals(1000, text(hshow, "Slide 1: Blinds, 1.00 s").getAnimation().getDuration());

		pickEffect(hshow, 0);
		// Going back to effect 0 shrinks the combo to the single "None" entry and disables the
		// controls again.
		assertEquals(1, combo.getAdapter().getCount());
		assertEquals("None", combo.getAdapter().getItem(0));
		assertFalse(combo.isEnabled());
		assertFalse(spinValue(hshow).isEnabled());
		assertFalse(text(hshow, "Play").isEnabled());
	}

	@Test
	public void storedTransitionsFallBack() {
		// A stored effect of 100 and 1500 ms still give a usable panel: the duration shows "1.5"
		// and Play is enabled, while the combo stays disabled.
		HShow hshow = start(3, 100, 0, 1500);
		GridView list = first(hshow, GridView.class);
		assertEquals(0xFFBBD6FA, ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(12, null, list).getBackground()).getColor());
		assertEquals("1.5", ((TextView) spinValue(hshow)).getText().toString());
		assertTrue(spinValue(hshow).isEnabled());
		assertTrue(text(hshow, "Play").isEnabled());
		assertFalse(first(hshow, Spinner.class).isEnabled());

		// An out-of-range direction falls back to the first of the effect's four directions.
		hshow = start(3, 2, 99, 1000);
		assertEquals(0, first(hshow, Spinner.class).getSelectedItemPosition());
		assertEquals(4, first(hshow, Spinner.class).getAdapter().getCount());

		// With no slides the effect grid, preview check box and "Apply to all" are disabled, and
		// "No slide" is shown.
		hshow = start(0, 0, 0, 0);
		assertFalse(first(hshow, GridView.class).isEnabled());
		assertFalse(first(hshow, CheckBox.class).isEnabled());
		assertFalse(text(hshow, "Apply to all").isEnabled());
		assertTrue(text(hshow, "No slide") != null);
	}

	@Test
	public void panelChangesRunAsCommands() {
		HShow hshow = start(3, 0, 0, 0);
		// Clears the log so only events from this test are matched below.
		ShadowLog.clear();
		pickEffect(hshow, 2);
		Spinner combo = first(hshow, Spinner.class);
		combo.getOnItemSelectedListener().onItemSelected(combo, null, 1, 1);
		assertEquals(1, hshow.getTransitionInfo()[1]);
		// Selecting through the listener updates both the stored direction and the combo's shown
		// position.
		assertEquals(1, combo.getSelectedItemPosition());
		text(hshow, "+").performClick();
		// "+" adds 250 ms, 1000 becomes 1250, and the change is logged as the
		// cmd_transition_duration event.
		assertEquals(1250, hshow.getTransitionInfo()[2]);
		assertTrue(ShadowLog.getLogsForTag("FirebaseLogger").stream().anyMatch(log -> log.msg.startsWith("event cmd_transition_duration")));

		text(hshow, "Apply to all").performClick();
		text(hshow, "3").performClick();
		assertEquals(1250, hshow.getTransitionInfo()[2]);
		// After "Apply to all", selecting slide 3 shows the same 1250 ms.
		assertTrue(text(hshow, "Slide 3: Push, 1.25 s") != null);

		assertFalse(hshow.getActor().run(hshow, new Command("transition_unknown")));
		FrameEngine.getInstance().getCommandManager().add(new Command("transition_unknown"));
		// The actor refuses an unknown command, even once it is registered in the command manager.
		assertFalse(hshow.getActor().run(hshow, new Command("transition_unknown")));
		assertTrue(hshow.getActor().run(hshow, FrameEngine.getInstance().getCommandManager().find(HShow.CMD_APPLY_ALL)));
		// A panel with no slides refuses Play.
		assertFalse(start(0, 0, 0, 0).getActor().run(hshow, new Command(HShow.CMD_PLAY)));
	}

	@Test
	public void backClosesThePanelAndTheButtonReopensIt() {
		HShow hshow = start(3, 0, 0, 0);
		assertTrue(text(hshow, "Play") != null);
		hshow.onBackPressed();
		// The first back press hides the panel after its 500 ms animation but does not finish the
		// activity.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(text(hshow, "Play"));
		assertFalse(hshow.isFinishing());

		text(hshow, "Transition").performClick();
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(text(hshow, "Play") != null);
		hshow.onBackPressed();
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		// With the panel already closed, a further back press finishes the activity.
		hshow.onBackPressed();
		assertTrue(hshow.isFinishing());
	}
}
