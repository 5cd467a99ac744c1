/*
 * onPrepareDialogBuilder turns the stored string into one checked flag per entry value and hands
 * the flags to the dialog, whose clicks update them. onDialogClosed joins the values still checked
 * back into one string. The two methods share the checked array, so it is rebuilt each time the
 * dialog opens and is read only after a positive close.
 */
package tv.evdara.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A ListPreference whose dialog lets several entries be checked. The checked entry values are
 * stored as one string joined by the separator attribute ("," when not set). With checkAll, every
 * entry starts checked while nothing is stored yet.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private String separator = ",";
	private boolean checkAll = false;
	/**
	 * Indexed like getEntryValues(); it stays null until the dialog has been prepared once.
	 */
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context) {
		super(context);
	}

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceMultiSelect);
		checkAll = a.getBoolean(R.styleable.ListPreferenceMultiSelect_checkAll, false);
		if (a.getString(R.styleable.ListPreferenceMultiSelect_separator) != null)
			separator = a.getString(R.styleable.ListPreferenceMultiSelect_separator);
		a.recycle();
	}

	/**
	 * Splits a stored value into the entry values it holds; null when nothing is stored.
	 */
	public String[] parseStoredValue(String value) {
		if (value == null || value.equals(""))
			return null;
		// Pattern.quote makes the separator match literally, so a "|" or "." splits where it
		// appears rather than acting as a regex symbol.
		return value.split(Pattern.quote(separator));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		String[] stored = parseStoredValue(getValue());
		List<String> storedList = Arrays.asList(stored != null ? stored : new String[0]);
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			checked[i] = stored == null ? checkAll : storedList.contains(values[i].toString());
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult)
			return;
		CharSequence[] values = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Values keep entry order and the separator goes only between them: a and c checked
			// give "a,c", and nothing checked gives "".
			if (checked[i])
				value.append(value.length() > 0 ? separator : "").append(values[i]);
		}
		// A change listener that returns false keeps the old value.
		if (callChangeListener(value.toString()))
			setValue(value.toString());
	}
}
