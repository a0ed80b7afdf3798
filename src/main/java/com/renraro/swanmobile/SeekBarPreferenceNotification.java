/*
 * Shows a slider dialog that picks a value in steps between a minimum and a maximum read from the
 * preference's XML attributes. The preference itself stores the step index, and every display
 * converts it as step × (max − min) / steps + min. Closing the dialog with OK stores the step
 * again and writes the actual value under PREF_DISCONNECT_NOTIFICATION_DELAY in the default shared
 * preferences. onProgressChanged writes into the value text, so the dialog view must exist first.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreferenceNotification extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res-auto";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_MAX_VALUE = "maxValue";
	private static final String ATTR_TOTAL_STEPS = "defaultTotalSteps";
	private static final String ATTR_DEFAULT_STEP_VALUE = "defaultValue";
	
	private SharedPreferences.Editor editor;
	private Context mContext;
	private SharedPreferences prefs;
	
	private SeekBar mSeekBar;
	private TextView mValueText;
	
	private final int mMinValue;
	private final int mMaxValue;
	private final int mTotalSteps;
	private final int mDefaultStep;
	
	private int mCurrentValue;
	    
	private static final int DEFAULT_CURRENT_STEP_VALUE = 0;
	private static final int DEFAULT_MIN_VALUE = 0;
	private static final int DEFAULT_MAX_VALUE = 60;
	/**
	 * With these defaults each step is 60 / 6 = 10, so steps 0 to 6 map to 0, 10, ... 60.
	 */
	private static final int DEFAULT_TOTAL_STEPS = 6;

	public SeekBarPreferenceNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
		mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
		mTotalSteps = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_TOTAL_STEPS, DEFAULT_TOTAL_STEPS);
		// The default is a step index, not a value; it comes from android:defaultValue, while the
		// other three attributes use the app namespace.
		mDefaultStep = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_STEP_VALUE, DEFAULT_CURRENT_STEP_VALUE);
	}
	
	@Override
	protected View onCreateDialogView() {
		// Step to value: stored step 3 with the defaults gives 3 × 60 / 6 + 0 = 30. max must
		// differ from min and steps must be non-zero, or the integer divisions here and below
		// throw.
		mCurrentValue = (getPersistedInt(mDefaultStep) * (mMaxValue - mMinValue) / mTotalSteps) + mMinValue;
		
		LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =  inflater.inflate(R.layout.dialog_slider, null);
		
		((TextView)view.findViewById(R.id.min_value)).setText(Integer.toString(mMinValue));
		((TextView)view.findViewById(R.id.max_value)).setText(Integer.toString(mMaxValue));
		mSeekBar =  ((SeekBar)view.findViewById(R.id.seek_bar));
		mSeekBar.setMax(mTotalSteps);
		// Value back to progress: (30 − 0) × 6 / 60 = 3, which is the stored step again.
		mSeekBar.setProgress((mCurrentValue - mMinValue) * mTotalSteps / (mMaxValue - mMinValue));
		mSeekBar.setOnSeekBarChangeListener(this);
		
		mValueText =  ((TextView)view.findViewById(R.id.current_value));
		mValueText.setText(Integer.toString(mCurrentValue) + " " + mContext.getString(R.string.settings_slider_notification_unit));
		    	
		return view;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult)
		{
			if (shouldPersist()) {
				// The preference keeps the step index, while the shared key below gets the value
				// itself.
				persistInt((mCurrentValue - mMinValue) * mTotalSteps / (mMaxValue - mMinValue));
				
				// Update standard preference
				editor = prefs.edit();
				editor.putInt("PREF_DISCONNECT_NOTIFICATION_DELAY", mCurrentValue);
				editor.commit();
				
				if (LogService.LOG_DEBUG)
				{
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Notification delay updated by user: " + Integer.toString(mCurrentValue));
				}
			}
		
			// Title and summary are recomputed from the persisted step, so this refreshes the
			// value they display.
			notifyChanged();
		}
	}
	
	@Override
	public CharSequence getSummary() {
		// The summary text is used as a format pattern and receives the current value.
		String summary = super.getSummary().toString();
		int value = (getPersistedInt(mDefaultStep) * (mMaxValue - mMinValue) / mTotalSteps) + mMinValue;
		
	    return String.format(summary, value);
	}
	
	@Override
	public CharSequence getTitle() {
		String title = super.getTitle().toString();
		String value = Integer.toString((getPersistedInt(mDefaultStep) * (mMaxValue - mMinValue) / mTotalSteps) + mMinValue);
		
	    return title + " (" + value + " " + mContext.getString(R.string.settings_slider_notification_unit) + ")";
	}
	
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Uses the same mapping as on open, for example progress 4 gives 60 × 4 / 6 + 0 = 40. The
		// value is persisted only if the dialog closes with OK.
		mCurrentValue = ((mMaxValue - mMinValue) * value / mTotalSteps) + mMinValue;
		mValueText.setText(Integer.toString(mCurrentValue) + " " + mContext.getString(R.string.settings_slider_notification_unit));
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
}
