/*
 * A CheckBoxPreference whose constructors pass straight to the superclass and whose binding turns
 * off single-line mode on the title, so long titles wrap instead of being cut off.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		// let the title wrap over several lines
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		// If the bound layout has no view with the standard title id, the title is left as the
		// superclass set it up.
		if (title != null)
		{
			title.setSingleLine(false);
		}
	}
}
