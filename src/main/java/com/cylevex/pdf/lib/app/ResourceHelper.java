/*
 * Looks the library's resources up by name in the application's package, through the context the
 * library's RenderView sets when it is made. An unknown name gives 0.
 */
package com.cylevex.pdf.lib.app;

import android.content.Context;

public final class ResourceHelper
{
    static Context context;

    static int getStringId(String resourceName)
    {
        return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
    }

    public static String getString(String resourceName)
    {
        return context.getString(getStringId(resourceName));
    }
}
