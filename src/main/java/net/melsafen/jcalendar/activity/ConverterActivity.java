/*
 * Converts dates between calendars. The user edits one of two date inputs, and every text change
 * reformats that input's date into the text view beneath it. Two radio buttons act as a pair:
 * checking one shows its input layout and hides the other. updateGregorian and updatePersian read
 * the DateInput fields and write the TextView fields, so onCreate must bind all four before the
 * watchers are attached and the initial fill runs.
 */
package net.melsafen.jcalendar.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;

import net.melsafen.jcalendar.util.TextFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;
import net.melsafen.ui.DateInput;

@TrackName("Converter")
public class ConverterActivity extends TrackViewActivity implements OnCheckedChangeListener {

	private DateInput gregorianInput;
	private DateInput persianInput;

	private TextView gregorianText;
	private TextView persianText;
	
	/**
	 * Writes two lines: a numeric year/month/day line, then a short weekday, day, month name and
	 * year line. Both use the US locale, so digits and names stay Latin.
	 */
	public void updateGregorian() {
		String date = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(gregorianInput.getDate());
		gregorianText.setText(date);
		date = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(gregorianInput.getDate());
		gregorianText.setText(gregorianText.getText() + "\n" + date);
	}

	public void updatePersian() {
		// The input's instant is read back through a PersianCalendar, so YEAR, MONTH and
		// DAY_OF_MONTH come out as Persian calendar fields.
		Calendar calendar = new PersianCalendar();
		calendar.setTimeInMillis(persianInput.getDate().getTime());
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// MONTH is zero-based, hence the +1: month index 0 prints as "01", and day 7 prints as
		// "07".
		String date = calendar.get(Calendar.YEAR) + "/" + String.format(Locale.US, "%02d", (calendar.get(Calendar.MONTH) + 1)) + "/"
				+ String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
		persianText.setText(TextFormatter.format(date));
		// weekdayNames is indexed by DAY_OF_WEEK exactly as returned, while monthNames uses the
		// zero-based MONTH. Both lines are then passed together through TextFormatter.
		String longDate = CalendarNames.weekdayNames[dayOfWeek] + "\u060c " + calendar.get(Calendar.DAY_OF_MONTH)
				+ " " + CalendarNames.monthNames[calendar.get(Calendar.MONTH)] + " "
				+ calendar.get(Calendar.YEAR);
		persianText.setText(TextFormatter.format(persianText.getText() + "\n" + longDate));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		RadioButton radioGregorian = (RadioButton) findViewById(R.id.converter_gregorian_radio);
		RadioButton radioPersian = (RadioButton) findViewById(R.id.converter_persian_radio);

		// Only a check acts. Unchecking the other button below fires this listener again with
		// isChecked false, which falls through, so the two buttons never loop.
		if (isChecked) {
			if (buttonView.getId() == R.id.converter_gregorian_radio) {
				findViewById(R.id.converter_gregorian_layout).setVisibility(View.VISIBLE);
				// INVISIBLE, unlike GONE, keeps the hidden layout's space in the layout.
				findViewById(R.id.converter_persian_layout).setVisibility(View.INVISIBLE);

				radioPersian.setChecked(false);
			} else {
				findViewById(R.id.converter_gregorian_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.converter_persian_layout).setVisibility(View.VISIBLE);

				radioGregorian.setChecked(false);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		new ThemeManager(this).applyTheme(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.converter_activity);

		RadioButton radioGregorian = (RadioButton) findViewById(R.id.converter_gregorian_radio);
		RadioButton radioPersian = (RadioButton) findViewById(R.id.converter_persian_radio);

		radioGregorian.setOnCheckedChangeListener(this);
		radioPersian.setOnCheckedChangeListener(this);
		
		gregorianInput = (DateInput) findViewById(R.id.converter_gregorian_input);
		persianInput = (DateInput) findViewById(R.id.converter_persian_input);

		gregorianText = (TextView) findViewById(R.id.converter_gregorian_text);
		persianText = (TextView) findViewById(R.id.converter_persian_text);
		
		gregorianInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateGregorian();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		persianInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updatePersian();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// at first fill persian
		updatePersian();
		// Both text views are filled once at startup, so they show the inputs' initial dates
		// before any edit.
		updateGregorian();
	}
}
