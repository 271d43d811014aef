package com.lordedor.androidpc.common.control.skin;

/** Names of the sizes a skin gives (ISkin.getSize). */
public final class SizeInfo {
	private SizeInfo() {
	}

	public enum Type {
		/** Thickness of the workspace's borders, in pixels. */
		WorkspaceBorderThickness,
		/** Font size of a background list's items, in dp. */
		BackgroundListItemFontSize
	}
}
