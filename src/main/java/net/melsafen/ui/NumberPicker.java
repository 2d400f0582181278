/*
 * A compound view with increment and decrement buttons around a text field that holds an int from
 * minValue to maxValue, shown as a number or as a label from displayValues. Typed text is filtered
 * as it is entered and committed on focus loss, on button clicks and in getCurrent; out-of-range
 * text is dropped by redrawing the current value. Buttons step the value with wrap-around. A long
 * press starts a repeater on the handler that steps every speed milliseconds until
 * NumberPickerButton clears the incrementing or decrementing flag. Committed changes go to
 * changeListener with the old and new values.
 */
package net.melsafen.ui;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


public class NumberPicker extends LinearLayout implements
		View.OnClickListener, View.OnFocusChangeListener,
		View.OnLongClickListener {

	/**
	 * Rejects an edit only when the text after it parses above maxValue. A too-small value can
	 * still grow into a valid one, so the lower bound is left to commitText.
	 */
	private class PickerKeyListener extends NumberKeyListener {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			CharSequence filtered = super.filter(source, start, end, dest,
					dstart, dend);
			// The super filter returns null when it keeps the input unchanged, so the raw inserted
			// span is used.
			if (filtered == null) {
				filtered = source.subSequence(start, end);
			}
			// Builds the text as it would read after the edit. With max 12, typing 3 after 1 gives
			// "13", above 12, so an empty insertion is returned and the edit is dropped.
			String result = "" + dest.subSequence(0, dstart) + filtered
					+ dest.subSequence(dend, dest.length());
			// Clearing the field is allowed; commitFromView later redraws the current value.
			if ("".equals(result)) {
				return result;
			}
			int val = parseValue(result);
			if (val > maxValue) {
				return "";
			}
			return filtered;
		}

		@Override
		protected char[] getAcceptedChars() {
			return DIGITS;
		}

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}
	}

	/**
	 * The only filter on the text field. Without labels it defers to PickerKeyListener; with
	 * labels it keeps an edit only if the resulting text, ignoring case, starts some label.
	 */
	private class RangeInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (null == displayValues) {
				return numberFilter.filter(source, start, end, dest, dstart,
						dend);
			} else {
				String newVal = String.valueOf(source.subSequence(start, end));
				String result = "" + dest.subSequence(0, dstart) + newVal
						+ dest.subSequence(dend, dest.length());
				result = result.toLowerCase();
				for (String val : NumberPicker.this.displayValues) {
					String valLowerCase = val.toLowerCase();
					// With labels {"Jan","Jun"}, typing "j" then "u" gives "ju", which starts
					// "jun", so the "u" is kept.
					if (valLowerCase.startsWith(result)) {
						return newVal;
					}
				}
				return "";
			}
		}
	}

	public interface PickerFormatter {
		String format(int i);
	}

	public interface OnValueChangeListener {
		void onValueChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private static final char[]      DIGITS               = { '0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9'              };

	private final Handler            handler;
	/**
	 * Runs once right away from onLongClick, then reposts itself every speed ms; once both flags
	 * are cleared it returns without reposting, which ends the loop.
	 */
	private final Runnable           repeater             = new Runnable() {
																@Override
																public void run() {
																	if (incrementing) {
																		changeValue(value + 1);
																	} else if (decrementing) {
																		changeValue(value - 1);
																	} else {
																		return;
																	}
																	handler.postDelayed(
																			this,
																			speed);
																}
															};
	/**
	 * Delay in milliseconds between repeated steps during a long press.
	 */
	private long                     speed                = 300L;
	private NumberPickerButton       incrementButton;
	private NumberPickerButton       decrementButton;
	private final EditText           textField;
	protected int                    minValue;
	protected int                    maxValue;
	protected int                    value;
	/**
	 * Passed to changeListener as the old value.
	 */
	protected int                    previousValue;
	private boolean                  decrementing;
	private boolean                  incrementing;
	private NumberPicker.PickerFormatter formatter;
	private String[]                 displayValues;
	private NumberPicker.OnValueChangeListener changeListener;

	private final InputFilter        numberFilter;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		readAttributes(attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(
				ThemeManagerFactory.getTheme().getResourceId(8),
				this, true);
		handler = new Handler();
		InputFilter inputFilter = new RangeInputFilter();
		numberFilter = new PickerKeyListener();
		int resourceId = ThemeManagerFactory.getTheme()
				.getResourceId(16);
		incrementButton = (NumberPickerButton) findViewById(resourceId);
		incrementButton.setOnClickListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setNumberPicker(this);
		resourceId = ThemeManagerFactory.getTheme().getResourceId(17);
		decrementButton = (NumberPickerButton) findViewById(resourceId);
		decrementButton.setOnClickListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setNumberPicker(this);
		resourceId = ThemeManagerFactory.getTheme().getResourceId(18);
		textField = (EditText) findViewById(resourceId);
		textField.setOnFocusChangeListener(this);
		textField.setFilters(new InputFilter[] { inputFilter });
		textField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// Pushes an inherited disabled state down to the buttons and the field.
		if (!isEnabled()) {
			setEnabled(false);
		}
	}

	private void commitFromView(View source) {
		String candidate = String.valueOf(((TextView) source).getText());
		// An empty field is not a value, so the current value is redrawn instead.
		if ("".equals(candidate)) {
			updateText();
		} else {
			commitText(candidate);
		}
	}

	private void commitText(CharSequence source) {
		int current = parseValue(source.toString());
		// Out-of-range text is discarded by redrawing; an unchanged value is redrawn without
		// notifying.
		if ((current < minValue) || (current > maxValue)) {
			updateText();
			return;
		}
		if (this.value != current) {
			previousValue = value;
			value = current;
			notifyChange();
		}
		updateText();
	}

	private String formatValue(int value) {
		return formatter != null ? formatter.format(value) : String
				.valueOf(value);
	}

	/**
	 * With labels, the first label starting with the text gives minValue plus its index. For
	 * example, with min 1 and labels {"Jan","Feb"}, "f" gives 2. Without labels the text is parsed
	 * as a number.
	 */
	private int parseValue(String value) {
		if (displayValues == null) {
			return Integer.parseInt(value);
		} else {
			// Label i stands for minValue + i and the first prefix match wins; text matching no
			// label is parsed as a number, and failing that gives minValue.
			for (int i = 0; i < displayValues.length; i++) {
				value = value.toLowerCase();
				if (displayValues[i].toLowerCase().startsWith(value)) {
					return minValue + i;
				}
			}
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				
			}
			return minValue;
		}
	}

	/**
	 * Only maxval and minval are read; both stay 0 when absent, which allows only 0, and a
	 * non-integer value throws NumberFormatException.
	 */
	private void readAttributes(AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		int attr_count = attrs.getAttributeCount();
		for (int i = 0; i < attr_count; ++i) {
			if ("maxval".equals(attrs.getAttributeName(i))) {
				maxValue = Integer.parseInt(attrs.getAttributeValue(i));
				continue;
			}
			if ("minval".equals(attrs.getAttributeName(i))) {
				minValue = Integer.parseInt(attrs.getAttributeValue(i));
				continue;
			}
		}
	}

	public void stopDecrementing() {
		decrementing = false;
	}

	protected void changeValue(int current) {
		// Steps wrap: with range 1 to 12, 12 + 1 gives 1 and 1 - 1 gives 12. The listener is
		// called even when the value ends up unchanged, as when min equals max.
		if (current > maxValue) {
			current = minValue;
		} else if (current < minValue) {
			current = maxValue;
		}
		previousValue = value;
		value = current;
		notifyChange();
		updateText();
	}

	public void stopIncrementing() {
		incrementing = false;
	}

	protected void notifyChange() {
		if (changeListener != null) {
			changeListener.onValueChanged(this, previousValue, value);
		}
	}

	protected void updateText() {
		if (null == displayValues) {
			textField.setText(formatValue(value));
		} else {
			// With labels, value minus minValue indexes displayValues, so value has to be in
			// range.
			textField.setText(displayValues[(value - minValue)]);
		}
		// Puts the cursor after the new text.
		textField.setSelection(textField.getText().length());
	}

	public int getCurrent() {
		// Commits any pending typed text first, so a value typed without leaving the field is
		// still returned.
		commitFromView(textField);
		return value;
	}

	@Override
	public void onClick(View v) {
		// Committing first makes the step act on the typed value; focus then moves to the field,
		// so a later focus loss commits again.
		commitFromView(textField);
		if (!textField.hasFocus()) {
			textField.requestFocus();
		}
		// Buttons are told apart by comparing view ids with theme slots 16 and 17, the same slots
		// used to find them.
		if (ThemeManagerFactory.getTheme().getResourceId(16) == v.getId()) {
			changeValue(value + 1);
		}
		else if (ThemeManagerFactory.getTheme().getResourceId(17) == v.getId()) {
			changeValue(value - 1);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			commitFromView(view);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Clearing focus commits typed text through onFocusChange before repeating starts.
		textField.clearFocus();
		if (ThemeManagerFactory.getTheme().getResourceId(16) == view.getId())
			incrementing = true;
		else if (ThemeManagerFactory.getTheme().getResourceId(17) == view.getId())
			decrementing = true;
		else
			return true;
		// Returning true consumes the long press, so no click follows it.
		handler.post(repeater);
		return true;
	}

	public void setCurrent(int current) {
		// Sets the value with no range check, no notification and no previousValue update, and
		// redraws the field at once.
		this.value = current;
		updateText();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		textField.setEnabled(enabled);
	}

	public void setFormatter(NumberPicker.PickerFormatter formatter) {
		this.formatter = formatter;
	}

	public void setOnChangeListener(NumberPicker.OnValueChangeListener listener) {
		changeListener = listener;
	}
	
	public void setSpeed(long speed) {
		this.speed = speed;
	}

}
