/*
 * Dialog preference that maps a seek bar's 0..mTotalSteps progress onto mMinValue..mMaxValue using
 * integer arithmetic. It shows the current value as text and persists it as an int only when the
 * dialog closes positively.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider in a dialog that persists the chosen value, between minValue and maxValue in
 * defaultTotalSteps steps, under its own key.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private final int mMinValue;
	private final int mMaxValue;
	private final int mTotalSteps;

	private TextView mValueText;
	private int mCurrentValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_renraro_swanmobile_SeekBarPreference);
		mMinValue = a.getInt(R.styleable.com_renraro_swanmobile_SeekBarPreference_minValue, 0);
		// maxValue is read as a float and truncated, so 99.9 becomes 99.
		mMaxValue = (int)a.getFloat(R.styleable.com_renraro_swanmobile_SeekBarPreference_maxValue, 100);
		// Without defaultTotalSteps there is one step per unit. mMaxValue must differ from
		// mMinValue, and mTotalSteps must not be 0, because both are divisors below.
		mTotalSteps = a.getInt(R.styleable.com_renraro_swanmobile_SeekBarPreference_defaultTotalSteps, mMaxValue - mMinValue);
		a.recycle();
	}

	@Override
	protected View onCreateDialogView() {
		// With nothing persisted, the dialog starts at mMaxValue.
		mCurrentValue = getPersistedInt(mMaxValue);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_slider, null);
		((TextView)view.findViewById(R.id.min_value)).setText(Integer.toString(mMinValue));
		((TextView)view.findViewById(R.id.max_value)).setText(Integer.toString(mMaxValue));
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.seek_bar);
		seekBar.setMax(mTotalSteps);
		// Progress is set before the listener is attached, so onProgressChanged cannot run here
		// while mValueText is still unset. With 0..100 in 20 steps, a stored 37 gives progress
		// 740/100 = 7, and the value stays 37 until the slider moves.
		seekBar.setProgress((mCurrentValue - mMinValue) * mTotalSteps / (mMaxValue - mMinValue));
		seekBar.setOnSeekBarChangeListener(this);
		mValueText = (TextView)view.findViewById(R.id.current_value);
		mValueText.setText(Integer.toString(mCurrentValue));
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancelling keeps the previous value; notifyChanged lets the screen show the new one.
		if (positiveResult && shouldPersist()) {
			persistInt(mCurrentValue);
			notifyChanged();
		}
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Inverse of the mapping in onCreateDialogView: with 0..100 in 20 steps, progress 7 gives
		// 100*7/20 = 35, so values snap to multiples of 5.
		mCurrentValue = ((mMaxValue - mMinValue) * value / mTotalSteps) + mMinValue;
		mValueText.setText(Integer.toString(mCurrentValue));
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
}
