/*
 * Shows the calendar settings in a dimmed, dialog-like screen and saves them. onCreate loads each
 * preference into a CalendarSettings bean with its default and pushes the bean to the views. It
 * also sets up the theme picker and the calendar-type spinner. Save fills the bean back with
 * populateToBean and writes every flag to the same keys. It then reloads the application settings,
 * broadcasts a reload and a widget update, and restarts MainActivity when the theme changed.
 * Fine-location permission gates the azan notification: without it the location box and the
 * preference are forced off in onCreate and onResume, and a granted request starts
 * LocationUpdateService.
 */
package net.melsafen.jcalendar.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.adapter.EmptyHolder;
import net.melsafen.jcalendar.adapter.SpinnerItemAdapter;
import net.melsafen.jcalendar.adapter.SpinnerItem;
import net.melsafen.jcalendar.settings.CalendarSettings;
import net.melsafen.jcalendar.util.PermissionUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.jcalendar.view.CustomCheckBox;
import net.melsafen.jcalendar.view.ThemePicker;
import net.melsafen.jcalendar.weather.LocationUpdateService;

@TrackName("Settings")
public class SettingsActivity extends TrackViewActivity implements View.OnClickListener {
	
	/**
	 * Popup for choosing a colour theme; back presses and touches on the content close it first.
	 */
	private ThemePicker themePicker;

	private Spinner themeSpinner;
	private CustomCheckBox locationCheckBox;
	private CustomCheckBox azanCheckBox;

	/**
	 * The theme stored when the screen opened, compared on save to decide whether MainActivity
	 * restarts.
	 */
	private String appOldTheme;
	/**
	 * Null until the picker reports a choice; while it is null, save leaves the stored theme as it
	 * is.
	 */
	private String selectedTheme;

	/**
	 * Each entry names a dark and a light colour and the key stored under PrefsUtil.appThemeKey;
	 * the keys match the onCreate switch cases. EmptyHolder keeps none of them.
	 */
	private List<EmptyHolder> getThemeItems() {
		List<EmptyHolder> items = new ArrayList<>();
		items.add(new EmptyHolder(R.color.theme_item_dark_red, R.color.theme_item_red, "red"));
		items.add(new EmptyHolder(R.color.theme_item_dark_violet, R.color.theme_item_violet, "violet"));
		items.add(new EmptyHolder(R.color.theme_item_dark_blue, R.color.theme_item_blue, "blue"));
		items.add(new EmptyHolder(R.color.theme_item_dark_default, R.color.theme_item_default, "default"));
		items.add(new EmptyHolder(R.color.theme_item_dark_green, R.color.theme_item_green, "green"));
		items.add(new EmptyHolder(R.color.theme_item_dark_orange, R.color.theme_item_orange, "orange"));
		items.add(new EmptyHolder(R.color.theme_item_dark_brown, R.color.theme_item_brown, "brown"));
		items.add(new EmptyHolder(R.color.theme_item_dark_black, R.color.theme_item_black, "black"));
		return items;

	}

	/**
	 * Wraps each option in an adapter item that uses its label as text and keeps the option as
	 * value; a null array gives an empty list.
	 */
	private List<SpinnerItem> toSpinnerItems(net.melsafen.ui.SpinnerItem[] list) {
		List<SpinnerItem> items = new ArrayList<SpinnerItem>();
		if (null != list) {
			for (net.melsafen.ui.SpinnerItem item : list) {
				items.add(new SpinnerItem(item.getLabel(), item));
			}
		}
		return items;
	}

	private net.melsafen.ui.SpinnerItem[] buildCalendarOptions() {
		// The string array needs at least two entries. The ids 0 and 1 equal the spinner
		// positions, which lets the stored id be used as a selection index.
		final String[] THEME_VALUES = getResources().getStringArray(R.array.app_theme_persian_solar_calendar_option_id);
		net.melsafen.ui.SpinnerItem[] calendarOptions = new net.melsafen.ui.SpinnerItem[2];

		calendarOptions[0] = new net.melsafen.ui.SpinnerItem();
		calendarOptions[0].setId(new Long(0));
		calendarOptions[0].setLabel(THEME_VALUES[0]);

		calendarOptions[1] = new net.melsafen.ui.SpinnerItem();
		calendarOptions[1].setId(new Long(1));
		calendarOptions[1].setLabel(THEME_VALUES[1]);

		return calendarOptions;
	}

	/**
	 * Attached to the alarm-events box: unchecking it clears and greys out the azan box, and
	 * checking it only re-enables the azan box without re-checking it.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


			if (!isChecked) {
				azanCheckBox.setChecked(false);
				azanCheckBox.setEnabled(false);
				azanCheckBox.setTextColor(Color.LTGRAY);
			} else {
				azanCheckBox.setEnabled(true);
				azanCheckBox.setTextColor(getResources().getColor(R.color.Black));
			}
		}
	};

	/**
	 * Each flag is written under the same key that onCreate reads, so a save followed by a reopen
	 * shows the same states.
	 */
	private void saveSettings() {

		CalendarSettings settingsBean = new CalendarSettings(this);
		settingsBean.populateToBean();

		PrefsUtil.putBooleanPref(this, "prefs_highlight_occasions_key", settingsBean.getCheckHighlightOccasions());
		PrefsUtil.putBooleanPref(this, "prefs_show_event_window_key", settingsBean.getCheckDisplayEventsPanel());
		PrefsUtil.putBooleanPref(this, "prefs_show_notification_in_status_bar_key", settingsBean.getCheckDisplayDateInStatus());
		PrefsUtil.putBooleanPref(this, "prefs_show_official_occasions_in_status_bar_key", settingsBean.getCheckDisplayOfficialOccasionsInStatus());

		PrefsUtil.putBooleanPref(this, "KEY_AZAN_NOTIF", settingsBean.getCheckNotifyAzan());

		PrefsUtil.putBooleanPref(this, "prefs_notify_alarm_events_key", settingsBean.getCheckNotifyAlarmEvents());

		// Stores the selected option's id as text; for example the second option saves "1", which
		// onCreate later passes to setSelection.
		PrefsUtil.putStringPref(this, PrefsUtil.themeKeyName, "" + ((net.melsafen.ui.SpinnerItem) ((SpinnerItem) themeSpinner.getSelectedItem()).value).getId());

		// The theme preference changes only if the picker was used during this visit.
		if (selectedTheme != null)
			PrefsUtil.putStringPref(this, PrefsUtil.appThemeKey, selectedTheme);

		// Settings are reloaded before the broadcasts so receivers see the new values; setPackage
		// keeps both broadcasts inside this app.
		JCalendarApplication.inst.loadSettings();

		Intent updateIntent = new Intent("MonthActivity.RELOAD_SETTINGS");
		updateIntent.setPackage(getPackageName());
		sendBroadcast(updateIntent);

		Intent widgetIntent = new Intent("melsafen.calendar.UPDATE_WIDGET");
		widgetIntent.setPackage(getPackageName());
		sendBroadcast(widgetIntent);

		JCalendarApplication.settingsTimeStamp = System.currentTimeMillis();

	}

	@Override
	public void onBackPressed() {
		// Back closes an open theme picker instead of leaving the screen.
		if (themePicker.isShowing())
			themePicker.hide();
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			saveSettings();
			Log.i("themeChangeCheck", "appOldTheme: " + appOldTheme + ", selectedTheme: " + selectedTheme);
			// Only a changed theme restarts MainActivity, in a new task that clears the old one;
			// an unchanged or unpicked theme just closes this screen.
			if (selectedTheme != null && !appOldTheme.equals(selectedTheme)) {
				Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("exit", true);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.chkLocation:
			// Tapping the location box asks for fine location if it is missing; the answer arrives
			// in onRequestPermissionsResult with code 2544.
			if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				PermissionUtil.requestPermission(SettingsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.location_permission_request_message), 2544);
			}
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate, and the no-title feature is requested before
		// setContentView.
		new ThemeManager(this).applyTheme(false);

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = .5f;

		setContentView(R.layout.activity_settings);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.settings);

		findViewById(R.id.ivTitleIcon).setVisibility(View.GONE);

		findViewById(R.id.btnSave).setOnClickListener(this);

		themeSpinner = (Spinner) findViewById(R.id.themeSpinner);

		CalendarSettings settingsBean = new CalendarSettings(this);

		locationCheckBox = (CustomCheckBox) findViewById(R.id.chkLocation);
		locationCheckBox.setOnClickListener(this);

		// The device-location section and box are shown only when PrefsUtil.isLegacyDevice returns
		// true.
		if (!PrefsUtil.isLegacyDevice()) {
			findViewById(R.id.deviceLocationSettings).setVisibility(View.GONE);
			locationCheckBox.setVisibility(View.GONE);
		}

		azanCheckBox = (CustomCheckBox) findViewById(R.id.check_notify_azan);
		// Starts disabled and grey; checkedChangeListener enables it when it sees the alarm-events
		// box checked.
		azanCheckBox.setTextColor(Color.LTGRAY);
		azanCheckBox.setEnabled(false);

		CustomCheckBox notifyCheckBox = (CustomCheckBox) findViewById(R.id.check_notify_alarm_evnts);
		notifyCheckBox.setOnCheckedChangeListener(checkedChangeListener);

		// Defaults for missing keys: alarm events, status-bar date and events panel are on;
		// official occasions and highlighting are off.
		settingsBean.setCheckNotifyAlarmEvents(PrefsUtil.getBooleanPref(this, "prefs_notify_alarm_events_key", true));
		settingsBean.setCheckDisplayDateInStatus(
				PrefsUtil.getBooleanPref(this, "prefs_show_notification_in_status_bar_key", true));
		settingsBean.setCheckDisplayOfficialOccasionsInStatus(
				PrefsUtil.getBooleanPref(this, "prefs_show_official_occasions_in_status_bar_key", false));
		settingsBean.setCheckDisplayEventsPanel(PrefsUtil.getBooleanPref(this, "prefs_show_event_window_key", true));
		settingsBean.setCheckHighlightOccasions(
				PrefsUtil.getBooleanPref(this, "prefs_highlight_occasions_key", false));

		// Without the permission the azan flag is forced off in the bean, the box and the stored
		// preference.
		if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			settingsBean.setCheckNotifyAzan(false);
			locationCheckBox.setChecked(false);
			PrefsUtil.putBooleanPref(this, "KEY_AZAN_NOTIF", false);
		} else {
			settingsBean.setCheckNotifyAzan(PrefsUtil.isAzanNotificationEnabled());
			locationCheckBox.setChecked(PrefsUtil.isAzanNotificationEnabled());
		}

		getThemeItems();
		// A missing preference means "default"; an unknown key matches no case and leaves the
		// button's layout background.
		String currentTheme = PrefsUtil.getStringPref(this, PrefsUtil.appThemeKey, "default");
		Button themeButton = (Button) findViewById(R.id.btnTheme);
		switch (currentTheme) {
			case "red":
				themeButton.setBackgroundResource(R.drawable.red_theme);
				break;
			case "violet":
				themeButton.setBackgroundResource(R.drawable.violet_theme);
				break;
			case "blue":
				themeButton.setBackgroundResource(R.drawable.blue_theme);
				break;
			case "green":
				themeButton.setBackgroundResource(R.drawable.green_theme);
				break;
			case "default":
				themeButton.setBackgroundResource(R.drawable.default_theme);
				break;
			case "orange":
				themeButton.setBackgroundResource(R.drawable.orange_theme);
				break;
			case "brown":
				themeButton.setBackgroundResource(R.drawable.brown_theme);
				break;
			case "black":
				themeButton.setBackgroundResource(R.drawable.black_theme);
				break;
		}
		// A choice is stored in selectedTheme and previewed on the button; it is written to
		// preferences only on save.
		themePicker = new ThemePicker(getApplicationContext(), getLayoutInflater(), new ThemePicker.OnThemeSelectedListener() {
			@Override
			public void onThemeSelected(final String theme) {
				selectedTheme = theme;
				switch (theme) {
					case "red":
						themeButton.setBackgroundResource(R.drawable.red_theme);
						break;
					case "violet":
						themeButton.setBackgroundResource(R.drawable.violet_theme);
						break;
					case "blue":
						themeButton.setBackgroundResource(R.drawable.blue_theme);
						break;
					case "green":
						themeButton.setBackgroundResource(R.drawable.green_theme);
						break;
					case "default":
						themeButton.setBackgroundResource(R.drawable.default_theme);
						break;
					case "orange":
						themeButton.setBackgroundResource(R.drawable.orange_theme);
						break;
					case "brown":
						themeButton.setBackgroundResource(R.drawable.brown_theme);
						break;
					case "black":
						themeButton.setBackgroundResource(R.drawable.black_theme);
						break;
				}
			}
		});

		themeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!themePicker.isShowing())
					themePicker.show(v);
				else
					themePicker.hide();
			}
		});

		themeSpinner.setAdapter(new SpinnerItemAdapter(this, toSpinnerItems(buildCalendarOptions())));

		// A missing preference selects the first option.
		String tName = PrefsUtil.getStringPref(this, PrefsUtil.themeKeyName);
		if (tName == null)
			tName = "0";

		themeSpinner.setSelection(Integer.valueOf(tName));
		((SpinnerItemAdapter) themeSpinner.getAdapter()).notifyDataSetChanged();

		// Runs after all setters so the views show the loaded values.
		settingsBean.populateToView();

		appOldTheme = PrefsUtil.getStringPref(SettingsActivity.this, PrefsUtil.appThemeKey, "default");

		findViewById(R.id.scvContent).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (themePicker.isShowing())
					themePicker.hide();
				// Returning false lets the scroll view still handle the touch after the picker is
				// closed.
				return false;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2544: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// On a grant, location updates start at once; a denial opens the settings
					// dialog and unchecks the box.
					LocationUpdateService.start(this);
				} else {
					PermissionUtil.showPermissionSettingsDialog(this, getString(R.string.location_permission_request_message), 2544);
					locationCheckBox.setChecked(false);
				}
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without location permission the azan notification is turned off.
		if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			locationCheckBox.setChecked(false);

			PrefsUtil.putBooleanPref(this, "KEY_AZAN_NOTIF", false);
		}
	}
}
