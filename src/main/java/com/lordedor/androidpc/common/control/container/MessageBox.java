/*
 * A message box of the frame: title, message, an icon for its kind and the buttons of its category.
 */
package com.lordedor.androidpc.common.control.container;

import android.app.Activity;
import android.app.AlertDialog;

public class MessageBox {
	public enum MessageBoxCategory {
		OkCategory
	}

	public enum MessageBoxIconType {
		WarningType
	}

	public static class Builder {
		private final Activity activity;
		private final MessageBoxCategory category;
		private final MessageBoxIconType iconType;
		private final String title;
		private final String message;

		/** frame is the window the box belongs to; the box shows over activity. */
		public Builder(Activity activity, Frame frame, MessageBoxCategory category, MessageBoxIconType iconType, String title, String message) {
			this.activity = activity;
			this.category = category;
			this.iconType = iconType;
			this.title = title;
			this.message = message;
		}

		public AlertDialog show() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
			if (iconType == MessageBoxIconType.WarningType) {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			}
			if (category == MessageBoxCategory.OkCategory) {
				builder.setPositiveButton(android.R.string.ok, null);
			}
			return builder.show();
		}
	}
}
