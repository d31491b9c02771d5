/*
 * Shows a list preference's choices in a dialog whose rows each hold a radio button, the entry
 * text and an optional image, and saves the choice as soon as a row is tapped. The constructor
 * reads the row images from the app:entryIcons array resource; setEntryIcons and setEntryDrawables
 * replace the drawable ids or the bitmaps. onPrepareDialogBuilder builds an adapter that reads
 * both arrays only when a row is drawn, so setters called before the dialog opens take effect. A
 * bitmap in a row's slot wins over a drawable id, and the dialog has no OK button.
 */
package com.fensario.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensario.xnubiaui.R;

/**
 * A ListPreference whose dialog rows show a radio button, an image and the entry text. Images come
 * from drawable ids (setEntryIcons or app:entryIcons) or from bitmaps (setEntryDrawables); a row
 * without one shows no image.
 */
public class IconListPreference extends ListPreference {

	/**
	 * Drawable resource ids by entry index, where 0 means no image; the array may be shorter than
	 * the entries, and rows past its end show none.
	 */
	private int[] mEntryIcons;
	/**
	 * Bitmaps by entry index, checked before mEntryIcons; a null slot falls back to the drawable
	 * id at the same index.
	 */
	private Bitmap[] mEntryDrawables;

	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference);
		int icon = a.getResourceId(R.styleable.IconPreference_icon, 0);
		if (icon != 0) setIcon(icon);
		int icons = a.getResourceId(R.styleable.IconPreference_entryIcons, 0);
		if (icons != 0) {
			TypedArray ta = context.getResources().obtainTypedArray(icons);
			mEntryIcons = new int[ta.length()];
			// getResourceId gives 0 for an array item that is not a resource reference, and the
			// row then skips that icon.
			for (int i = 0; i < mEntryIcons.length; i++) mEntryIcons[i] = ta.getResourceId(i, 0);
			ta.recycle();
		}
		a.recycle();
	}

	/**
	 * The array is kept as given, so later writes into it show the next time the rows are drawn.
	 */
	public void setEntryIcons(int[] entryIcons) {
		mEntryIcons = entryIcons;
	}

	public void setEntryDrawables(Bitmap[] entryDrawables) {
		mEntryDrawables = entryDrawables;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final CharSequence[] values = getEntryValues();
		// Found once when the dialog is built; if the saved value is not among the entry values
		// this is -1 and no radio button is checked.
		final int checked = findIndexOfValue(getValue());
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.image_list_preference_row, getEntries()) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				// A recycled row is reused as is, which is why each view in it is reset below.
				if (row == null) row = inflater.inflate(R.layout.image_list_preference_row, parent, false);
				((RadioButton) row.findViewById(R.id.image_list_view_row_radio_button)).setChecked(position == checked);
				((TextView) row.findViewById(R.id.image_list_view_row_text_view)).setText(getItem(position));
				ImageView image = (ImageView) row.findViewById(R.id.image_list_view_row_image_view);
				// Clearing first stops a recycled row from keeping the image of the row it showed
				// before, and the visibility test below relies on it.
				image.setImageDrawable(null);
				if (mEntryDrawables != null && position < mEntryDrawables.length && mEntryDrawables[position] != null)
					image.setImageBitmap(mEntryDrawables[position]);
				else if (mEntryIcons != null && position < mEntryIcons.length && mEntryIcons[position] != 0)
					image.setImageResource(mEntryIcons[position]);
				// An entry with no image gets GONE rather than an empty space, so its text lines
				// up at the left.
				image.setVisibility(image.getDrawable() == null ? View.GONE : View.VISIBLE);
				return row;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The tapped position indexes the entry values, so entries and entry values must
				// be in the same order and of equal length.
				String value = values[which].toString();
				// If the change listener refuses, the value stays as it was, but the dialog still
				// closes.
				if (callChangeListener(value)) setValue(value);
				dialog.dismiss();
			}
		});
		// The positive button is removed because a tap on a row already saves the choice.
		builder.setPositiveButton(null, null);
	}
}
