/*
 * Image view that holds a checked state and shows one of two drawable resources for it. Every
 * click toggles the state and reports the new value to one listener.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An image that works as a check box: it shows default_img or checked_img for its state, and a
 * click toggles the state and tells the listener.
 */
public class CheckBoxImageView extends ImageView implements View.OnClickListener
{
	public interface OnCheckedChangeListener
	{
		public void onCheckedChanged(View buttonView, boolean isChecked);
	}

	private int defaultImage;
	private int checkedImage;
	private boolean checked;
	private OnCheckedChangeListener listener;

	public CheckBoxImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_renraro_swanmobile_CheckBoxImageView);
		// A missing image attribute gives resource id 0.
		defaultImage = a.getResourceId(R.styleable.com_renraro_swanmobile_CheckBoxImageView_default_img, 0);
		checkedImage = a.getResourceId(R.styleable.com_renraro_swanmobile_CheckBoxImageView_checked_img, 0);
		// Runs here so the first image matches the checked attribute; no listener is set yet, and
		// setChecked never calls one.
		setChecked(a.getBoolean(R.styleable.com_renraro_swanmobile_CheckBoxImageView_checked, false));
		a.recycle();
		// The view listens to its own clicks, so setting another OnClickListener replaces the
		// toggling.
		setOnClickListener(this);
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
		setImageResource(checked ? checkedImage : defaultImage);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(View v)
	{
		// The state flips before the listener runs, so the listener receives the new value;
		// setChecked called from code never notifies it.
		setChecked(!checked);
		if (listener != null)
		{
			listener.onCheckedChanged(this, checked);
		}
	}
}
