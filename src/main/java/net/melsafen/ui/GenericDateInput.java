/*
 * A Button that holds a Date, shows it through an optional formatter and opens a subclass-made
 * dialog when tapped. The XML constructors read the pattern, persian, bias and calendar attributes
 * before initView sets the date to now and installs the click handler. Subclasses supply
 * createDialog, and their dialogs write back through setDate. The calendar field is shared with
 * those dialogs, which clone it before editing.
 */
package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;
import net.melsafen.jcalendar.util.TextFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class GenericDateInput extends Button {

	protected DateFormat  formatter;
	protected String      pattern;
	/**
	 * When true, the formatted text goes through TextFormatter before display.
	 */
	protected boolean     persian = true;
	/**
	 * Read by the subclass getDate overrides to widen the stored date to the start or end of a
	 * period.
	 */
	protected String bias       = "start";
	protected Date date;
	public Calendar      calendar;

	public GenericDateInput(Context context) {
		super(context);
		initView();
	}

	public GenericDateInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		initView();
	}

	public GenericDateInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
		initView();
	}

	protected abstract Dialog createDialog();

	public Date getDate() {
		return date;
	}

	private void initView() {
		setDate(new Date());
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createDialog().show();
			}
		});
	}

	private void readAttributes(AttributeSet attrs) {
		int attr_count = attrs.getAttributeCount();
		// Defaults to persian, so with no calendar attribute a PersianCalendar is used; an unknown
		// value leaves calendar and formatter null.
		String calendarType = "persian";
		for (int i = 0; i < attr_count; ++i) {
			if ("pattern".equals(attrs.getAttributeName(i))) {
				pattern = attrs.getAttributeValue(i);
				continue;
			}
			if ("persian".equals(attrs.getAttributeName(i))) {
				// Boolean.valueOf gives true only for "true", in any case; any other text gives
				// false.
				persian = Boolean.valueOf(attrs.getAttributeValue(i));
				continue;
			}
			if ("bias".equals(attrs.getAttributeName(i))) {
				bias = attrs.getAttributeValue(i);
				continue;
			}
			if ("calendar".equals(attrs.getAttributeName(i))) {
				calendarType = attrs.getAttributeValue(i);
			}
		}

		if ("persian".equals(calendarType)) {
			calendar = new PersianCalendar();
			// Without a pattern there is no formatter, so setDate stores the date but never
			// changes the button text.
			if (pattern == null)
				return;
			formatter = new PersianDateFormat(pattern);
		} else if ("gregorian".equals(calendarType)) {
			calendar = new GregorianCalendar();
			if (pattern == null)
				return;
			// Locale.US pins month names and digits whatever the device locale.
			formatter = new SimpleDateFormat(pattern, Locale.US);
		}

	}

	public void setDate(Date date) {
		this.date = date;
		if (null != formatter) {
			String value = formatter.format(date);
			setText(persian ? TextFormatter.format(value) : value);
		}
	}
}
