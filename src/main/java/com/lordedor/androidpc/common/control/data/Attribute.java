package com.lordedor.androidpc.common.control.data;

/** Kinds the frame and its controls tell apart. */
public final class Attribute {
	private Attribute() {
	}

	/** Where a control sits; the skin lays a button out by it. */
	public enum ContainerType {
		Normal, WorkspaceNavigateBackButton
	}

	public enum FrameMode {
	}

	public enum FrameType {
	}
}
