/*
 * Looks resources up by type and name in the application's package, through the context RenderScreen
 * sets when it starts. An unknown name gives 0.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;

public final class ResourceHelper
{
	public static Context context;

	public static int getResourceId(String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getIdentifier(String type, String name)
	{
		return getResourceId(type, name);
	}
}
