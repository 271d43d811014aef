package com.lordedor.androidpc.common.frame.data;

/** A command the frame knows by name; controls name the command they run. */
public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
