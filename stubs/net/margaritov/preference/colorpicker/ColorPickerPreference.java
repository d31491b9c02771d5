// Stand-in for the colour picker preference the settings app uses: a small working replacement
// written for this project. It stores an int colour under its key (android:defaultValue given as
// a colour string such as "#FF45BF39"), shows it as a swatch beside the title, and a click opens
// a picker dialog built in code: a hex field and alpha, red, green and blue sliders.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Keeps an int colour in mValue, taken from storage or the parsed default string, and shows it as
 * a swatch. A click opens a dialog whose hex field and four sliders update each other. Only OK
 * sends the slider colour to onColorChanged, which asks the change listener before storing and
 * persisting it.
 */
public class ColorPickerPreference extends Preference {
	private int mValue = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		View swatch = new View(getContext());
		swatch.setBackgroundColor(mValue);
		int size = dp(32);
		frame.removeAllViews();
		frame.addView(swatch, size, size);
		frame.setVisibility(View.VISIBLE);
	}

	public void onColorChanged(int color) {
		if (callChangeListener(color)) {
			mValue = color;
			persistInt(color);
			notifyChanged();
		}
	}

	private int dp(int dp) {
		return (int) (dp * getContext().getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onClick() {
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(16), dp(8), dp(16), 0);
		final View preview = new View(context);
		preview.setBackgroundColor(mValue);
		layout.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
		final EditText hex = new EditText(context);
		hex.setSingleLine();
		hex.setText(String.format("#%08X", mValue));
		layout.addView(hex);
		final SeekBar[] bars = new SeekBar[4];
		SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int color = Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
				preview.setBackgroundColor(color);
				if (fromUser)
					hex.setText(String.format("#%08X", color));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		};
		for (int i = 0; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText("ARGB".substring(i, i + 1));
			row.addView(label, dp(16), ViewGroup.LayoutParams.WRAP_CONTENT);
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			// Moves channel i into the low byte: for 0x80FF4020, red (i = 1) shifts by 16 to
			// 0x80FF, and the 0xFF mask leaves 255.
			bars[i].setProgress(mValue >>> (24 - 8 * i) & 0xFF);
			row.addView(bars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(row);
		}
		for (SeekBar bar : bars)
			bar.setOnSeekBarChangeListener(barListener);
		hex.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Half-typed text is not a colour yet: the sliders keep their values.
				try {
					int color = Color.parseColor(s.toString());
					for (int i = 0; i < 4; i++)
						bars[i].setProgress(color >>> (24 - 8 * i) & 0xFF);
				} catch (IllegalArgumentException e) {
				}
			}
		});
		new AlertDialog.Builder(context).setTitle(getTitle()).setView(layout)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onColorChanged(Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress()));
					}
				}).show();
	}
}
