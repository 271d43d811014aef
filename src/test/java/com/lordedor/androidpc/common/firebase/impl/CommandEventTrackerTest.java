/*
 * Checks that CommandEventTracker tracks only the command name it was built for and names its
 * event with a "cmd_" prefix, and that names containing a dot, or grown too long by the prefix,
 * are not tracked.
 */
package com.lordedor.androidpc.common.firebase.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandEventTrackerTest {
	@Test
	public void onlyValidEventNamesAreTracked() {
		CommandEventTracker tracker = new CommandEventTracker("transition_play");
		assertTrue(tracker.shouldTrack("transition_play"));
		assertEquals("cmd_transition_play", tracker.getEventName());
		assertFalse(tracker.shouldTrack("transition_apply_all"));
		assertFalse(new CommandEventTracker("slide.select").shouldTrack("slide.select"));
		// The name is 39 characters, so the prefixed event name comes to 43.
		assertFalse(new CommandEventTracker("a_command_name_of_more_than_forty_chars").shouldTrack("a_command_name_of_more_than_forty_chars"));
	}
}
