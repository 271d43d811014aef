/*
 * Reads and writes viewer settings in the application's default SharedPreferences, with one getter
 * and one setter per key. Getters fall back to built-in defaults when a key is absent. Setters
 * write one value and commit it synchronously, ignoring the commit result. Each getter and setter
 * pair must use the same key string.
 */
package com.tf.thinkdroid.pdf.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public final class PdfPrefs
{
	/**
	 * Returns an empty string when the key is missing.
	 */
	public static String getString(Context context, String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString(key, "");
	}
	
	public static String getLayout(Context context)
	{
		// The default comes from a system property. "perpage" in any letter case gives "vert";
		// anything else, including an unset property, gives "cont". A stored value overrides
		// either default.
		String pagingPolicy = System.getProperty("com.thinkfree.viewmodepolicy", "continuous");
		String defaultMode = "cont"; 
		if(pagingPolicy.equalsIgnoreCase("perpage"))
		{
			defaultMode = "vert";
		}		
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		return prefs.getString("tfp_page_scrolling", defaultMode);
	}

	public static void setLayout(Context context, String scrollingMode)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Any string is stored unchecked and getLayout returns it as is.
		prefs.edit().putString("tfp_page_scrolling", scrollingMode).commit();
	}

	public static boolean areCommentsShown(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Comments are shown unless they have been turned off.
		return prefs.getBoolean("tfp_show_comments", true);
	}

	public static void setCommentsShown(Context context, boolean showComments)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putBoolean("tfp_show_comments", showComments).commit();
	}

	public static int getDrawingColor(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Drawing defaults to blue with a width of 3.
		return prefs.getInt("tfp_drawing_color", Color.BLUE);
	}

	public static void setDrawingColor(Context context, int color)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Colors are plain ints in android.graphics.Color format and are stored without
		// validation.
		prefs.edit().putInt("tfp_drawing_color", color).commit();
	}

	public static float getDrawingWidth(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getFloat("tfp_drawing_width", 3f);
	}

	public static void setDrawingWidth(Context context, float width)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Widths are stored as floats with no range check.
		prefs.edit().putFloat("tfp_drawing_width", width).commit();
	}

	public static int getFreehandColor(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Freehand keeps its own settings apart from drawing: the same blue default, but a width
		// of 2.
		return prefs.getInt("tfp_freehand_color", Color.BLUE);
	}

	public static void setFreehandColor(Context context, int color)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putInt("tfp_freehand_color", color).commit();
	}

	public static float getFreehandWidth(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getFloat("tfp_freehand_width", 2f);
	}

	public static void setFreehandWidth(Context context, float width)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putFloat("tfp_freehand_width", width).commit();
	}

	public static int getTextBoxTextColor(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Text boxes default to red text on a white fill with a border width of 5.
		return prefs.getInt("tfp_text_box_text_color", Color.RED);
	}

	public static void setTextBoxTextColor(Context context, int color)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putInt("tfp_text_box_text_color", color).commit();
	}

	public static int getTextBoxFillColor(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("tfp_text_box_fill_color", Color.WHITE);
	}

	public static void setTextBoxFillColor(Context context, int color)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putInt("tfp_text_box_fill_color", color).commit();
	}

	public static float getTextBoxBorderWidth(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getFloat("tfp_text_box_border_width", 5f);
	}

	public static void setTextBoxBorderWidth(Context context, float width)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		prefs.edit().putFloat("tfp_text_box_border_width", width).commit();
	}
}
