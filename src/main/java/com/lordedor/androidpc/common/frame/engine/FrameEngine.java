/*
 * The frame engine of the process: the commands registered by name, and the frame that is shown.
 */
package com.lordedor.androidpc.common.frame.engine;

import com.lordedor.androidpc.common.control.container.Frame;
import com.lordedor.androidpc.common.frame.data.Command;

import java.util.HashMap;

public final class FrameEngine {
	private static final FrameEngine instance = new FrameEngine();

	private final CommandManager commandManager = new CommandManager();
	private Frame frame;

	private FrameEngine() {
	}

	public static FrameEngine getInstance() {
		return instance;
	}

	public CommandManager getCommandManager() {
		return commandManager;
	}

	public Frame getFrame() {
		return frame;
	}

	public void setFrame(Frame frame) {
		this.frame = frame;
	}

	/** The registered commands, by name. */
	public static final class CommandManager {
		private final HashMap<String, Command> commands = new HashMap<>();

		public void add(Command command) {
			commands.put(command.getName(), command);
		}

		/** The command of that name, or null when none is registered. */
		public Command find(String name) {
			return commands.get(name);
		}
	}
}
