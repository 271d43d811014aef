/*
 * Names the analytics event of a command: "cmd_" and the command's name. Analytics takes event
 * names of letters, digits and underscores that start with a letter and are at most 40 long, so a
 * command whose event name breaks that rule is not tracked.
 */
package com.lordedor.androidpc.common.firebase.impl;

public class CommandEventTracker {
	private static final String EVENT_PREFIX = "cmd_";
	private static final int MAX_EVENT_NAME_LENGTH = 40;

	private final String commandName;

	public CommandEventTracker(String commandName) {
		this.commandName = commandName;
	}

	public String getEventName() {
		return EVENT_PREFIX + commandName;
	}

	/** Whether name is this tracker's command and makes a valid event name. */
	public boolean shouldTrack(String name) {
		return name != null && name.equals(commandName)
				&& getEventName().length() <= MAX_EVENT_NAME_LENGTH && getEventName().matches("[A-Za-z][A-Za-z0-9_]*");
	}
}
