/*
 * Serves AccountInfo entries to a spinner. The closed spinner always shows the fixed label, with
 * the arrow layout shown or hidden by showArrow, while each drop-down row shows the account's icon
 * sized from the text and a name chosen from the account fields. clear recycles each icon bitmap
 * before removing the items, so those bitmaps cannot be drawn afterwards.
 */
package com.lordedor.androidpc.launcher.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordedor.androidpc.cloud_service.data.AccountInfo;
import com.lordedor.androidpc.launcher.R;

public final class CloudSpinnerAdapter extends ArrayAdapter<AccountInfo>
{
    public boolean showArrow;
    public String label;

    /**
     * resource is the row layout and must contain android.R.id.text1, where ArrayAdapter writes each
     * item's text.
     */
    public CloudSpinnerAdapter(final Context context, final int resource, final int textViewResourceId)
    {
        super(context, resource, android.R.id.text1);
        this.showArrow = true;
    }

    /**
     * Every icon bitmap is recycled, including any that other code still holds through the same
     * AccountInfo.
     */
    public final void clear()
    {
        for (int i = 0; i < this.getCount(); ++i)
        {
            final AccountInfo accountInfo = this.getItem(i);
            if (accountInfo.icon != null)
            {
                accountInfo.icon.recycle();
            }
        }
        super.clear();
    }

    public final View getView(final int position, View view, final ViewGroup viewGroup)
    {
        // The item text set by ArrayAdapter is overwritten next with label, so the closed spinner
        // shows label whichever account is selected.
        view = super.getView(position, view, viewGroup);
        ((TextView)view.findViewById(android.R.id.text1)).setText(this.label);
        view.findViewById(android.R.id.text1).setSelected(true);
        if (this.showArrow)
        {
            view.findViewById(R.id.spinner_arrow_layout).setVisibility(View.VISIBLE);
            return view;
        }
        view.findViewById(R.id.spinner_arrow_layout).setVisibility(View.GONE);
        return view;
    }

    public final View getDropDownView(final int position, final View view, final ViewGroup viewGroup)
    {
        final View dropDownView = super.getDropDownView(position, view, viewGroup);
        final AccountInfo accountInfo = this.getItem(position);
        ((TextView)dropDownView.findViewById(android.R.id.text1)).setCompoundDrawables(null, null, null, null);
        if (accountInfo.icon != null)
        {
            final TextView textView = dropDownView.findViewById(android.R.id.text1);
            final Drawable drawable = new BitmapDrawable(this.getContext().getResources(), accountInfo.icon);
            // The icon is a square one and a half times the text size, and the gap equals the text
            // size; for 20 px text, (int)20 * 3 / 2 = 30 px with a 20 px gap.
            drawable.setBounds(0, 0, (int)textView.getTextSize() * 3 / 2, (int)textView.getTextSize() * 3 / 2);
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setCompoundDrawablePadding((int)textView.getTextSize());
        }
        else
        {
            ((TextView)dropDownView.findViewById(android.R.id.text1)).setCompoundDrawables(null, null, null, null);
        }
        // No service name gives the storage label, a service with no account name gives the
        // service name, and otherwise the account name is shown.
        if (accountInfo.serviceName == null)
        {
            ((TextView)dropDownView.findViewById(android.R.id.text1)).setText(R.string.storage_sdcard);
        }
        else if (accountInfo.accountName == null)
        {
            ((TextView)dropDownView.findViewById(android.R.id.text1)).setText(accountInfo.serviceName);
        }
        else
        {
            ((TextView)dropDownView.findViewById(android.R.id.text1)).setText(accountInfo.accountName);
        }
        return dropDownView;
    }
}
