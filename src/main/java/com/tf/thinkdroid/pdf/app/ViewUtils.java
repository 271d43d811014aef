/*
 * Helpers of the viewer's screens: message dialogs, the properties and about dialogs, scaling for
 * tablets, window brightness, the recent-file entry for the launcher, and input filters.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tf.thinkdroid.pdf.pdf.PageRenderConfig;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * All members are static; scaleMode is process-wide, and every scaling method below reads whatever
 * value it holds at the time of the call.
 */
public final class ViewUtils
{
	/** 1 on phones, 2 on tablets, where controls are drawn larger. */
	public static int scaleMode = 1;

	/**
	 * Locale.toString joins language and country with an underscore, such as en_US, or gives en
	 * alone when the locale has no country.
	 */
	public static String getDeviceLanguage()
	{
		return Locale.getDefault().toString();
	}

	public static boolean isDontKeepActivitiesEnabled(Context context)
	{
		// A missing setting counts as 0, meaning off; any other value means the developer option
		// that finishes activities on leaving is on.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
	}

	/** Shows a message in a dialog; with finish, the activity ends when it is dismissed. */
	public static void showMessageText(final Context context, String message, final boolean finish)
	{
		// OK only dismisses, so the dismiss listener below runs the same way for OK, the back key
		// or a touch outside the dialog.
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		// Only an Activity can be finished; for any other context, finish is ignored.
		if (finish && context instanceof Activity)
		{
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface d)
				{
					((Activity) context).finish();
				}
			});
		}
		dialog.show();
	}

	public static void showMessage(Context context, int resId, boolean finish)
	{
		// getString throws Resources.NotFoundException for an id that is not a string, including
		// the 0 that ResourceHelper gives for an unknown name.
		showMessageText(context, context.getString(resId), finish);
	}

	public static void showMessageDialog(Context context, int resId, boolean finish)
	{
		showMessage(context, resId, finish);
	}

	public static void showMessageDialogById(Context context, int resId, boolean finish)
	{
		showMessage(context, resId, finish);
	}

	/** Shows the named string in a list screen while its list is empty. */
	public static void setEmptyText(ListActivity screen, String name)
	{
		TextView empty = new TextView(screen);
		empty.setText(ResourceHelper.getResourceId("string", name));
		((ViewGroup) screen.getListView().getParent()).addView(empty);
		// The empty view was first added to the list's parent so that it is in the window;
		// ListView then shows it in place of the list while the adapter is empty.
		screen.getListView().setEmptyView(empty);
	}

	public static void showDocNotReady(Activity activity)
	{
		showMessage(activity, ResourceHelper.getResourceId("string", "tfp_err_doc_not_ready"), false);
	}

	/** The document's title, author, subject, pages, file, size, PDF version and security. */
	public static void showProperties(Activity activity, RenderState state)
	{
		PageRenderConfig document = state.document;
		PDDocumentInformation info = document.getInfo();
		StringBuilder text = new StringBuilder();
		// PDFBox gives null for missing info entries, and rows with a null or empty value are left
		// out below; pages, version and encryption always have text.
		String[][] rows = {
				{ "tfp_prop_title", info.getTitle() }, { "tfp_prop_author", info.getAuthor() },
				{ "tfp_prop_subject", info.getSubject() }, { "tfp_prop_creator", info.getCreator() },
				{ "tfp_prop_producer", info.getProducer() },
				{ "tfp_prop_pages", String.valueOf(document.getPageCount()) },
				{ "tfp_prop_file", state.path }, { "tfp_prop_size", (document.getFileSize() / 1024) + " KB" },
				{ "tfp_prop_version", String.valueOf(document.getVersion()) },
				{ "tfp_prop_encrypted", activity.getString(ResourceHelper.getResourceId("string",
						document.isEncrypted() ? "tfp_misc_yes" : "tfp_misc_no")) } };
		for (String[] row : rows)
		{
			if (row[1] != null && !row[1].isEmpty())
			{
				text.append(activity.getString(ResourceHelper.getResourceId("string", row[0]))).append(": ")
						.append(row[1]).append('\n');
			}
		}
		new AlertDialog.Builder(activity).setTitle(ResourceHelper.getResourceId("string", "tfp_menu_properties"))
				.setMessage(text.toString().trim()).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showDocumentDialog(Activity activity, RenderView view)
	{
		showProperties(activity, view.getRenderState());
	}

	/** The application's name and version. */
	public static void showAbout(Activity activity)
	{
		// Stays empty when the package lookup fails, and the about line then shows no version.
		String version = "";
		try
		{
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		new AlertDialog.Builder(activity).setTitle(ResourceHelper.getResourceId("string", "tfp_menu_about"))
				.setMessage(activity.getString(ResourceHelper.getResourceId("string", "tfp_app_name")) + "\n"
						+ activity.getString(ResourceHelper.getResourceId("string", "tfp_about_version"), version))
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static float getScaleFactor(Context context)
	{
		// Depends on scaleMode alone: 2 gives 1.5, so 40 px on a tablet becomes 60; any other
		// value gives 1.
		return scaleMode == 2 ? 1.5f : 1f;
	}

	/** A size in pixels made larger on tablets; sizes like wrap_content stay. */
	public static float enlargeForScale(Context context, int size)
	{
		// Only positive sizes grow: MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 pass through
		// unchanged, while 40 becomes 60 on a tablet.
		return size > 0 ? size * getScaleFactor(context) : size;
	}

	public static float scaleDimension(Context context, float value, String unit)
	{
		// Multiplies the value as given, whatever unit is named, so the result keeps the caller's
		// unit.
		return value * getScaleFactor(context);
	}

	/** Scales the text of the views named by (class, id name) pairs under root. */
	public static void scaleTextSizes(Context context, View root, List<Pair<String, String>> views)
	{
		for (Pair<String, String> pair : views)
		{
			View view = root.findViewById(ResourceHelper.getResourceId("id", pair.second));
			if (view instanceof TextView)
			{
				TextView text = (TextView) view;
				// getTextSize returns pixels, so the size is set in pixels to avoid applying the
				// density twice; a second call scales again, taking 20 px to 30 and then 45.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDimension(context, text.getTextSize(), "px"));
			}
		}
	}

	public static int dpToPx(Context context, int dp)
	{
		// Rounds to the nearest pixel: 10 dp gives 15 at density 1.5, and 26 at density 2.625.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isRtl()
	{
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** On tablets in landscape the search panel stays docked beside the page. */
	public static boolean isSearchPanelDocked(Activity activity)
	{
		// A tablet has a smallest width of 600 dp or more; a tablet in portrait or a phone in
		// landscape gives false.
		return SystemUtils.getDeviceType(activity) == 2 && isLandscape(activity);
	}

	public static void refreshSearchLayout()
	{
	}

	public static boolean isPrintDisabled(Context context)
	{
		// Reads a JVM system property, not an Android setting; unset reads as 0, and only the
		// value disabled, in any letter case, turns printing off.
		return System.getProperty("com.thinkfree.printpolicy", "0").equalsIgnoreCase("disabled");
	}

	public static boolean hasBrightnessOverride(Activity activity)
	{
		// A negative screenBrightness, the default, lets the window follow the system; a value
		// from 0 to 1 is the window's own brightness.
		return activity.getWindow().getAttributes().screenBrightness >= 0;
	}

	public static void setBrightness(Activity activity, float brightness)
	{
		// The change takes effect only through setAttributes; a negative brightness hands control
		// back to the system.
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = brightness;
		activity.getWindow().setAttributes(params);
	}

	public static boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/** The file name of a path without its extension. */
	public static String getBaseName(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the name: report.v2.pdf gives report.v2, while .pdf and
		// notes stay as they are.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static byte[] bitmapToPng(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The quality argument is ignored for lossless PNG; a null bitmap gives null, not an empty
		// array.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Hands the opened document to the launcher's recent-file list. */
	public static void addRecentFile(Context context, String name, String path, int docType, long modified, byte[] thumbnail)
	{
		// setPackage makes the broadcast explicit, so only that one application's receivers get
		// it, and they read the extras by these names.
		Intent intent = new Intent("com.lordedor.androidpc.viewer.launcher.ADD_RECENT_FILE");
		intent.setPackage("com.lordedor.androidpc.viewer.launcher");
		intent.putExtra("name", name);
		intent.putExtra("path", path);
		intent.putExtra("doc_type", docType);
		intent.putExtra("modified", modified);
		intent.putExtra("thumbnail", thumbnail);
		context.sendBroadcast(intent);
	}

	/** Drops emoji and other symbols made of surrogate pairs. */
	public static class EmoticonCommentFilter implements InputFilter
	{
		public EmoticonCommentFilter(Context context)
		{
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++)
			{
				char c = source.charAt(i);
				// isSurrogate drops both halves of a pair, so no stray half remains; OTHER_SYMBOL
				// drops one-char symbols too: hi followed by a face emoji keeps only hi.
				if (!Character.isSurrogate(c) && Character.getType(c) != Character.OTHER_SYMBOL)
				{
					kept.append(c);
				}
			}
			// Null accepts the typed text as it is; a shorter result replaces the typed range.
			return kept.length() == end - start ? null : kept;
		}
	}

	public static class MaxLengthFilter extends InputFilter.LengthFilter
	{
		public MaxLengthFilter(Context context, int max)
		{
			// LengthFilter counts UTF-16 chars and cuts the input to what still fits.
			super(max);
		}
	}

	/** Drops the characters a file name cannot hold. */
	public static class InvalidFilenameFilter implements InputFilter
	{
		public InvalidFilenameFilter(Context context)
		{
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++)
			{
				// Drops backslash, slash, colon, asterisk, question mark, double quote, less than,
				// greater than and bar: typing a:b?.pdf keeps ab.pdf.
				if ("\\/:*?\"<>|".indexOf(source.charAt(i)) < 0)
				{
					kept.append(source.charAt(i));
				}
			}
			return kept.length() == end - start ? null : kept;
		}
	}
}
