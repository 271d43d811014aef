/*
 * Checks that WorkspaceNavigation keeps a stack of pages pushed against an anchor, shows the top
 * page's title on its back button, pops one page per back click, and closes itself once the last
 * page is gone. The navigation is placed in a Robolectric activity, and every close listener
 * appends a tag to one list, so the list's order shows which listener fired and when. The final
 * hide animation only finishes when the main looper is idled for 500 ms.
 */
package com.lordedor.androidpc.common.control.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordedor.androidpc.common.control.panel.LinearPanel;
import com.lordedor.androidpc.common.control.skin.DefaultSkin;
import com.lordedor.androidpc.common.control.widget.Button;
import com.lordedor.androidpc.common.control.widget.List;
import com.lordedor.androidpc.common.control.widget.ListContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceNavigationTest {
	/**
	 * Depth-first search for the first TextView with a start-side compound drawable (index 0 of
	 * the relative drawables), which the test treats as the back button and reads the page title
	 * from; returns null if no view matches.
	 */
	private static TextView backButton(View view) {
		if (view instanceof TextView && ((TextView) view).getCompoundDrawablesRelative()[0] != null) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = backButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void pagesPushAndPopUntilTheNavigationCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DefaultSkin skin = new DefaultSkin(activity);
		WorkspaceNavigation navigation = new WorkspaceNavigation(activity, skin);
		activity.setContentView(navigation.getControl().getNativeWidget());
		ArrayList<String> closed = new ArrayList<>();
		navigation.setOnNavigationCloseListener(() -> closed.add("navigation"));

		ListContainer anchor = new ListContainer(activity, skin);
		anchor.add(new List(activity, skin, null));
		LinearPanel first = new LinearPanel(activity, skin);
		assertTrue(navigation.pushNavigate(anchor, first, "First", null, () -> closed.add("first")));
		// With a single page on the stack the navigation reports that closing is approved; after
		// the second push it no longer does.
		assertTrue(navigation.isApprovedCloseNavigate());
		anchor.add(new Button(activity, skin, null));
		LinearPanel second = new LinearPanel(activity, skin);
		assertTrue(navigation.pushNavigate(anchor, second, "Second", null, () -> closed.add("second")));
		assertFalse(navigation.isApprovedCloseNavigate());
		// A push with neither anchor nor page is refused and leaves the stack unchanged, so the
		// title stays "Second".
		assertFalse(navigation.pushNavigate(null, null, "None", null, null));

		TextView back = backButton(navigation.getControl().getNativeWidget());
		assertEquals("Second", back.getText().toString());
		assertTrue(navigation.isExistNavigate(second));
		back.performClick();
		// One back click pops only the top page, so only that page's listener has fired and the
		// anchor is still on the stack.
		assertEquals("First", back.getText().toString());
		assertFalse(navigation.isExistNavigate(second));
		assertTrue(navigation.isExistNavigate(anchor));
		assertEquals("[second]", closed.toString());

		back.performClick();
		// Popping the last page fires the navigation's close listener at once, but the navigation
		// stays active and the first page's listener waits until the hide animation has run out.
		assertEquals("[second, navigation]", closed.toString());
		assertTrue(navigation.isActive());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(navigation.isActive());
		assertEquals("[second, navigation, first]", closed.toString());
		// Once closed, the popped page's view is detached from its parent.
		assertEquals(null, first.getNativeWidget().getParent());

		// Pushing with no anchor after the close makes that page the only entry; the earlier
		// anchor is no longer on the stack.
		navigation.pushNavigate(null, first, "Again", null, null);
		assertFalse(navigation.isExistNavigate(anchor));
		assertTrue(navigation.isExistNavigate(first));
		// A page pushed while the last one's hide animation runs shows and stays.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// The pop starts the hide animation and the push lands during it; after idling, the later
		// page is still showing and the navigation is active.
		navigation.popNavigate();
		navigation.pushNavigate(null, new LinearPanel(activity, skin), "Later", null, null);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("Later", back.getText().toString());
		assertTrue(navigation.isActive() && back.isShown());
		// close(false) deactivates at once without waiting for the looper, and popping an empty
		// stack returns false.
		navigation.close(false);
		assertFalse(navigation.isActive());
		assertFalse(navigation.popNavigate());
	}
}
