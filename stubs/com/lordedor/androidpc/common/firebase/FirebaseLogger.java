/*
 * Stand-in for the analytics logger: it writes each event to the log (tag "FirebaseLogger")
 * instead of sending it to an analytics service.
 */
package com.lordedor.androidpc.common.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseLogger {
	private final String eventName;

	private FirebaseLogger(String eventName) {
		this.eventName = eventName;
	}

	public void log(Context context) {
		Log.i("FirebaseLogger", "event " + eventName + " from " + context.getPackageName());
	}

	public static class Builder {
		private final String eventName;

		public Builder(String eventName) {
			this.eventName = eventName;
		}

		public FirebaseLogger build() {
			return new FirebaseLogger(eventName);
		}
	}
}
