/*
 * Edits an int preference in a dialog with a slider that runs from app:min to app:max in
 * app:interval steps; when app:isCheckable is set, the preference row also carries a checkbox.
 * onSetInitialValue loads the committed value. onBindDialogView copies it into a pending value and
 * turns it into a slider position. Each move of the slider updates the pending value, the shown
 * number and the optional listener. onDialogClosed commits the pending value only on OK. The
 * checkbox is separate: its boolean is stored under the key plus "_enable" and is written on every
 * toggle.
 */
package com.fensario.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fensario.xnubiaui.R;

/**
 * An int preference set with a slider from app:min to app:max in app:interval steps. With
 * app:isCheckable the row carries a checkbox, saved as the boolean "<key>_enable".
 */
public class SliderPreference extends DialogPreference {

	/**
	 * The listener can add views to the dialog's container before the slider is set up, and it
	 * hears each new value so it can update a preview.
	 */
	public interface SliderDialogListener {
		void onCreateSliderDialogView(LinearLayout container);
		void onProgressChanged(int val);
	}

	private final boolean mCheckable;
	private final int mMin, mMax, mInterval;
	/**
	 * mValue is the committed value; mNewValue is the pending one, and it only reaches mValue when
	 * the dialog closes with OK.
	 */
	private int mValue, mNewValue;
	private SliderDialogListener mListener;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
		setSummary(a.getString(R.styleable.SliderPreference_android_summary));
		mCheckable = a.getBoolean(R.styleable.SliderPreference_isCheckable, false);
		mMin = a.getInt(R.styleable.SliderPreference_min, 0);
		mMax = a.getInt(R.styleable.SliderPreference_max, 100);
		// The interval is raised to at least 1, because both slider conversions divide by it.
		mInterval = Math.max(1, a.getInt(R.styleable.SliderPreference_interval, 1));
		a.recycle();
		// Starting at min makes min the fallback of getPersistedInt when nothing has been saved
		// yet.
		mValue = mMin;
		setDialogLayoutResource(R.layout.slider_preference_dialog);
		// Only a checkable preference inflates the checkbox widget; onBindView finds no checkbox
		// otherwise and returns early.
		if (mCheckable) setWidgetLayoutResource(R.layout.slider_preference_checkbox);
	}

	public void setSliderDialogListener(SliderDialogListener listener) {
		mListener = listener;
	}

	public int getValue() {
		return mValue;
	}

	public void setChecked(boolean checked) {
		// commit writes at once rather than queuing the write, and notifyChanged rebinds the row
		// so its checkbox shows the new state.
		getEditor().putBoolean(getKey() + "_enable", checked).commit();
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// When the XML gives no integer default, the default is min.
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the saved int is read and mValue is the fallback; otherwise the XML
		// default is taken and stored right away.
		mValue = restore ? getPersistedInt(mValue) : (Integer) defaultValue;
		if (!restore) persistInt(mValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.slider_preference_checkbox);
		if (checkBox == null) return;
		// The old listener is removed before the stored state is applied, so a rebound row does
		// not write its own value back.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(getSharedPreferences().getBoolean(getKey() + "_enable", false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				setChecked(checked);
			}
		});
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		final LinearLayout container = (LinearLayout) view.findViewById(R.id.slider_preference_container);
		final TextView valText = (TextView) view.findViewById(R.id.slider_preference_val);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.slider_preference_seekbar);
		// The pending value is reset each time the dialog opens, so a drag that ended in Cancel
		// does not carry over.
		mNewValue = mValue;
		valText.setText(String.valueOf(mValue));
		if (mListener != null) mListener.onCreateSliderDialogView(container);
		// The slider counts steps, not values: with min 6, max 30 and interval 2 it has 12 steps,
		// and a value of 18 is step 6. Because of integer division, a range that is not a whole
		// number of steps loses its top value.
		seekBar.setMax((mMax - mMin) / mInterval);
		seekBar.setProgress((mValue - mMin) / mInterval);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The step is turned back into a value: step 6 gives 6 + 6 × 2 = 18 in the example
				// above.
				mNewValue = mMin + progress * mInterval;
				valText.setText(String.valueOf(mNewValue));
				if (mListener != null) mListener.onProgressChanged(mNewValue);
				// Asks for a new layout so that the views the listener resized in the container
				// are measured again.
				container.requestLayout();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// On Cancel, or when the change listener refuses, the pending value is dropped and mValue
		// stays as it was.
		if (positiveResult && callChangeListener(mNewValue)) {
			mValue = mNewValue;
			persistInt(mValue);
		}
	}
}
