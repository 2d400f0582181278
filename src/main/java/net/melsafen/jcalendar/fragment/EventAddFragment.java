/*
 * Shows a form for creating an event, or editing one passed in as an EventRecord, and writes the
 * result through CalendarRepository. Views are wired from onViewCreated when calendar permission
 * is held, and otherwise after the permission request or the settings round trip reports it
 * granted. In edit mode the form is filled from the record's times, calendar, location, first
 * reminder and recurrence rule. On save, the fields become a new EventInfo whose times, reminder,
 * rule and duration come from the inputs and spinners, and an edited event is deleted before the
 * new one is saved. A place picked in a separate map activity sets the coordinates and a static
 * map preview.
 */
package net.melsafen.jcalendar.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.melsafen.log.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.activity.MapViewActivity;
import net.melsafen.jcalendar.adapter.SpinnerItemAdapter;
import net.melsafen.jcalendar.adapter.SpinnerItem;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.RecurrenceRule;
import net.melsafen.jcalendar.data.event.CalendarInfo;
import net.melsafen.jcalendar.data.event.EventInfo;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.data.event.ReminderInfo;
import net.melsafen.jcalendar.util.DialogHelper;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PermissionUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.view.CustomDateInput;
import net.melsafen.jcalendar.view.CustomTimeStampInput;
import net.melsafen.jcalendar.view.ToastUtils;
import net.melsafen.jcalendar.weather.LocationUpdateService;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;

/**
 * Fragment that keeps the form state in fields: the input views, the coordinates picked for the
 * event, and the map objects that are created on demand for the preview.
 */
public class EventAddFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Record passed in under the "event" argument. Null means a new event; non-null means
     * saveEvent first deletes this record's event.
     */
    private EventRecord editingEvent;
    private GoogleMap map;
    private CalendarRepository calendarRepository;
    private CustomTimeStampInput startTimeInput;
    private CustomTimeStampInput endTimeInput;
    private CustomDateInput startDateInput;
    private CustomDateInput endDateInput;
    private CheckBox allDayCheck;
    private TextView titleView;
    private TextView descriptionView;
    private TextView locationView;
    private Spinner calendarSpinner;
    private Spinner reminderSpinner;
    private Spinner repeatSpinner;
    /**
     * Coordinates of the picked place. A value of 0 on either axis means no place: showMapPreview
     * skips the map, and saveEvent stores null for that axis.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Created by the first showMapPreview call that has a position; later calls only make its
     * container visible again.
     */
    private SupportMapFragment mapFragment;
    /**
     * Address text from the edited event or from the map picker. A non-blank picker address is
     * copied into the location field.
     */
    private String address = "";
    /**
     * Labels for the reminder spinner. An item's value is its position here, and buildReminders
     * and reminderMinutesToIndex map positions 0 to 9 to no reminder or a fixed count of minutes,
     * so all three must keep the same order.
     */
    private final int[] reminderLabelIds = {
        R.string.reminder_none,
        R.string.at_start,
        R.string.five_minutes,
        R.string.ten_minutes,
        R.string.fifteen_minutes,
        R.string.one_hour,
        R.string.two_hours,
        R.string.one_day,
        R.string.two_days,
        R.string.one_week,
    };
    /**
     * Labels for the repeat spinner, read by position 0 to 6 in buildRepeatItems. Entries 3 to 6
     * get a suffix built from the start date, and the positions are the values that
     * buildRecurrenceRule and parseRepeatIndex work with.
     */
    private final int[] repeatLabelIds = {
        R.string.repeat_none,
        R.string.repeat_daily,
        R.string.repeat_workdays,
        R.string.repeat_weekly,
        R.string.repeat_monthly,
        R.string.repeat_monthly,
        R.string.repeat_yearly,
    };
    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("EventAddFragment");

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated without attaching to the parent. The views inside are looked up later in
        // initViews, once calendar permission is held.
        return layoutInflater.inflate(R.layout.event_add_fragment, viewGroup, false);
    }

    /**
     * Switches between the date-only inputs and the timed inputs. Turning all-day on copies each
     * time input's date into the matching date input. Turning it off recomputes the time inputs
     * from the date inputs through GeneralUtil, so the hidden inputs follow the ones that were
     * shown.
     */
    private CompoundButton.OnCheckedChangeListener allDayListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                allDayCheck.setChecked(true);
                updateTimeVisibility();
                startDateInput.setDate(startTimeInput.getDate());
                endDateInput.setDate(endTimeInput.getDate());
                return;
            }

            allDayCheck.setChecked(false);
            updateTimeVisibility();
            startTimeInput.setDate(new Date(GeneralUtil.plusOneHourFromNow(startDateInput.getDate().getTime())));
            endTimeInput.setDate(new Date(GeneralUtil.plusTwoHoursFromNow(endDateInput.getDate().getTime())));

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without calendar permission the form stays unwired. initViews then runs from
        // onRequestPermissionsResult or onActivityResult with code 1246 once the permission is
        // granted.
        if (!hasCalendarPermissions()) {
            requestCalendarPermission(this);
        } else {
            initViews();
        }
    }

    private void initViews() {

        logger.debug("initView");

        // date_long comes from the "date" argument. A new event's time inputs are seeded from
        // GeneralUtil.nextHour and afterNextHour of it, and its date inputs from startOfDay of it.
        calendarRepository = CalendarRepository.getInstance(getActivity());
        Long date_long = getDateArgument();

        startTimeInput = (CustomTimeStampInput) getView().findViewById(R.id.start_time_input);
        startTimeInput.setDate(new Date(GeneralUtil.nextHour(date_long)));
        // The repeat labels include the start's weekday and day of month, so any change to the
        // start time or start date rebuilds them. The end inputs get no listener because the
        // labels never read the end.
        startTimeInput.setListener(new CustomTimeStampInput.TimeStampInputListener() {
            @Override
            public void onChanged() {
                refreshRepeatSpinner();
            }
        });

        endTimeInput = (CustomTimeStampInput) getView().findViewById(R.id.to_time_input);
        endTimeInput.setDate(new Date(GeneralUtil.afterNextHour(date_long)));

        startDateInput = (CustomDateInput) getView().findViewById(R.id.from_date_input);
        startDateInput.setDate(new Date(GeneralUtil.startOfDay(date_long)));
        startDateInput.setListener(new CustomDateInput.DateInputListener() {
            @Override
            public void onChanged() {
                refreshRepeatSpinner();
            }
        });

        endDateInput = (CustomDateInput) getView().findViewById(R.id.to_date_input);
        endDateInput.setDate(new Date(GeneralUtil.startOfDay(date_long)));

        calendarSpinner = (Spinner) getView().findViewById(R.id.calendar_spinner);
        repeatSpinner = (Spinner) getView().findViewById(R.id.repeat_spinner);
        reminderSpinner = (Spinner) getView().findViewById(R.id.alarm_spinner);

        titleView = getView().findViewById(R.id.title_input);
        descriptionView = getView().findViewById(R.id.description_input);
        locationView = getView().findViewById(R.id.location_input);
        allDayCheck = (CheckBox) getView().findViewById(R.id.all_day_check);

        allDayCheck.setOnCheckedChangeListener(allDayListener);
        // Sets the visible inputs for the box's initial state, because a CompoundButton listener
        // runs only when the checked state changes.
        updateTimeVisibility();

        getView().findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is saved as a new EventInfo with no id, so saveEvent deletes the old
                // event once the form passes its checks.
                saveEvent();
            }
        });

        // Only writable calendars become items, each carrying its CalendarInfo as its value;
        // saveEvent reads the calendar id back from it.
        calendarSpinner.setAdapter(new SpinnerItemAdapter(getActivity(),
            buildCalendarItems(calendarRepository.getCalendars())
        ));

        reminderSpinner.setAdapter(new SpinnerItemAdapter(getActivity(), buildResourceItems(reminderLabelIds)));
        // buildRepeatItems reads the start inputs, so it must run after they were given dates
        // above.
        repeatSpinner.setAdapter(new SpinnerItemAdapter(getActivity(), buildRepeatItems(repeatLabelIds)));

        ((SpinnerItemAdapter) calendarSpinner.getAdapter()).notifyDataSetChanged();
        ((SpinnerItemAdapter) reminderSpinner.getAdapter()).notifyDataSetChanged();
        ((SpinnerItemAdapter) repeatSpinner.getAdapter()).notifyDataSetChanged();


        getView().findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 2544 ties this request to onRequestPermissionsResult, which opens the
                // picker when the permission is granted.
                if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PermissionUtil.requestPermission(EventAddFragment.this,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            getString(R.string.message_permission_access_fine_location),
                            2544);
                } else {
                    openMapPicker();
                }
            }
        });

        // With no writable calendar the spinner is empty. Lifting a finger on it opens the
        // add-account dialog, and returning true consumes the touch.
        calendarSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (calendarSpinner.getCount() == 0) {
                        showAddAccountDialog();
                        return true;
                    }
                }
                return false;
            }
        });

        // From here on the form is filled from the record being edited, and its values replace the
        // defaults set above.
        editingEvent = getEventArgument();
        if (editingEvent != null) {

            // A title equal to the localized untitled text is shown as empty, so saving without
            // typing stores an empty title rather than that text.
            titleView.setText(getActivity().getString(R.string.untitled)
                    .equals(editingEvent.getEvent().getDisplayTitle().trim())
                    ? ""
                    : editingEvent.getEvent().getDisplayTitle());

            ((EditText) titleView).setSelection(titleView.getText().length());

            startTimeInput.setDate(new Date(editingEvent.getBegin()));
            // All-day ends are exclusive, one day after the last day, so a day is subtracted for
            // display and saveEvent adds it back. Example: begin T and end T+86400000 show T as
            // both the start date and the end date.
            endTimeInput.setDate(new Date((editingEvent.getEnd() - (editingEvent.getEvent().isAllDay() ? 86400000 : 0))));
            startDateInput.setDate(new Date(editingEvent.getBegin()));
            endDateInput.setDate(new Date((editingEvent.getEnd() - ( editingEvent.getEvent().isAllDay() ? 86400000 : 0))));
            allDayCheck.setChecked(editingEvent.getEvent().isAllDay());
            // findCalendarIndex filters writable calendars the same way buildCalendarItems does,
            // so the index matches a spinner position. An unknown id selects position 0.
            calendarSpinner.setSelection(findCalendarIndex(editingEvent.getEvent().getCalendarId()));

            // address keeps the stored location even when it is empty; the location field is
            // filled only for a non-empty one.
            address = editingEvent.getEvent().getLocation();
            if (editingEvent.getEvent().getLocation() != null && editingEvent.getEvent().getLocation().length() > 0)
                locationView.setText(editingEvent.getEvent().getLocation());

            // Coordinates are taken only when both are stored; otherwise they stay 0 and no map is
            // drawn.
            if (editingEvent.getEvent().getLatitude() != null && editingEvent.getEvent().getLongitude() != null) {
                latitude = editingEvent.getEvent().getLatitude();
                longitude = editingEvent.getEvent().getLongitude();
            }

            // onMapReady turns on the my-location layer, so the preview is created here only when
            // location permission is held.
            if (hasLocationPermission()) {
                showMapPreview();
            }

            ((EditText) locationView).setSelection(locationView.getText().length());

            descriptionView.setText(editingEvent.getEvent().getDescription());
            ((EditText) descriptionView).setSelection(descriptionView.getText().length());


            // Only the first stored reminder is shown. Minutes that are not in the fixed list map
            // to position 0, which saves as no reminder.
            List<ReminderInfo> reminders = CalendarRepository.getInstance(getActivity()).getReminders(editingEvent.getEventId());
            if (reminders.size() > 0) {
                int index = reminderMinutesToIndex(reminders.get(0).getMinutes());
                reminderSpinner.setSelection(index);
            }

            // The labels are rebuilt for the edited start before parseRepeatIndex picks a
            // position; the current selection is kept when the event has no rule.
            refreshRepeatSpinner();

            if (editingEvent.getEvent().getRrule() != null )
                repeatSpinner.setSelection(parseRepeatIndex(editingEvent.getEvent().getRrule()));

        } // ..if editing mode
    }

    /**
     * Copies the record's event id onto its EventInfo so the repository deletes that event.
     * eventTimeStamp is set to one millisecond before now, as after a save.
     */
    private void deleteEvent() {
        JCalendarApplication.eventTimeStamp = System.currentTimeMillis() - 1;
        editingEvent.getEvent().setId(editingEvent.getEventId());
        CalendarRepository.getInstance(getActivity()).deleteEvent(editingEvent.getEvent());
    }

    private void saveEvent() {

        // All-day events run from startOfDayUtc of the start date to startOfDayUtc of the end date
        // plus one day, an exclusive end; timed events use the time inputs' instants. Example: the
        // same date in both inputs gives end minus start of 86400000.
        Long startsAt = allDayCheck.isChecked()
                ? GeneralUtil.startOfDayUtc(startDateInput.getDate().getTime())
                : startTimeInput.getDate().getTime();
        Long endsAt = allDayCheck.isChecked()
                ? (GeneralUtil.startOfDayUtc((endDateInput.getDate().getTime())) + 86400000)
                : endTimeInput.getDate().getTime();

        EventInfo eventInfo = new EventInfo();

        eventInfo.setTitle(titleView.getText().toString().trim());
        eventInfo.setDescription(descriptionView.getText().toString().trim());
        eventInfo.setDtstart(startsAt);
        eventInfo.setDtend(endsAt);
        eventInfo.setAllDay(allDayCheck.isChecked());

        // A coordinate of exactly 0 is stored as null, and each axis is checked on its own.
        eventInfo.setLatitude(latitude != 0 ? latitude : null);
        eventInfo.setLongitude(longitude != 0 ? longitude : null);
        eventInfo.setLocation(locationView.getText().toString().trim());

        // The selected item is null when no writable calendar exists. In that case the add-account
        // dialog is shown, and nothing is saved or deleted.
        SpinnerItem selectedCalendar = (SpinnerItem) calendarSpinner.getSelectedItem();

        if (selectedCalendar == null) {
            showAddAccountDialog();
            return;
        }

        // value holds the CalendarInfo set by buildCalendarItems; its Long id is narrowed to int
        // for EventInfo.
        Long calendarId = ((CalendarInfo) selectedCalendar.value).getId();
        eventInfo.setCalendarId(calendarId.intValue());


        // The stored set, or the repository's default ids when none is stored, is copied into a
        // new HashSet. The saved calendar's id is then added and written back under the same key.
        Set<String> choosen = new java.util.HashSet<String>(PrefsUtil.getStringSetPref(getActivity(),
                "KEY_CHOOSEN_CALENDARS",
                CalendarRepository.getInstance(getActivity()).getDefaultCalendarIds()
        ));
        choosen.add(String.valueOf(calendarId));
        PrefsUtil.putStringSetPref(getActivity(), "KEY_CHOOSEN_CALENDARS", choosen);

        // Reminder and recurrence are derived before the start/end check, so a rejected form
        // changes nothing in the repository.
        eventInfo.setReminders(buildReminders());

        applyRecurrence(eventInfo);

        // If start is after end, the form stays open with a toast; equal times pass. Otherwise the
        // old event is deleted first, the new one is saved, and the activity finishes with
        // RESULT_OK.
        if (eventInfo.getDtstart() > eventInfo.getDtend()) {
            ToastUtils.makeText(getActivity(), R.string.start_after_end, Toast.LENGTH_SHORT).show();
        } else {
            if (editingEvent != null) deleteEvent();
            calendarRepository.saveEvent(eventInfo);
            JCalendarApplication.eventTimeStamp = System.currentTimeMillis() - 1;
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showAddAccountDialog() {
        // The listener passed to DialogHelper starts the system add-account settings screen; the
        // final argument is null for the other listener.
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.no_calendar_title),
                getString(R.string.no_calendar_message),
                getString(R.string.add_account),
                getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                        startActivity(intent);
                    }
                },
                null);
    }

    private Long getDateArgument() {
        // Reads the "date" key stored by newInstance. Bundle.getLong returns 0 when the key is
        // missing or holds null.
        return getArguments().getLong("date");
    }

    private EventRecord getEventArgument() {
        return (EventRecord) getArguments().getSerializable("event");
    }

    /**
     * Launches MapViewActivity with the current coordinates, 0 and 0 when there are none, under
     * code 7717, which onActivityResult handles. Without working Play Services a toast names the
     * cause: missing, outdated or disabled services show a long toast, and any other status shows
     * a short generic one.
     */
    private void openMapPicker() {
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            Intent intent = new Intent(getActivity(), MapViewActivity.class);
            intent.putExtra("lat", latitude);
            intent.putExtra("lng", longitude);
            startActivityForResult(intent, 7717);
        } else {
            Toast toast;
            if (playServicesStatus == ConnectionResult.SERVICE_MISSING) {
                toast = ToastUtils.makeText(getActivity(), R.string.play_service_is_not_installed, Toast.LENGTH_LONG);
            } else if (playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                toast = ToastUtils.makeText(getActivity(), R.string.play_service_update_required, Toast.LENGTH_LONG);
            } else if (playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
                toast = ToastUtils.makeText(getActivity(), R.string.play_service_disabled, Toast.LENGTH_LONG);
            } else {
                toast = ToastUtils.makeText(getActivity(), R.string.play_service_error, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * Builds at most one alert reminder from the spinner value; value 0 returns an empty list.
     * Example: value 7 gives 1440 minutes, which reminderMinutesToIndex maps back to 7.
     */
    private ArrayList<ReminderInfo> buildReminders() {
        ArrayList<ReminderInfo> reminders = new ArrayList<ReminderInfo>();
        ReminderInfo reminder = new ReminderInfo();
        reminder.setMethod(CalendarContract.Reminders.METHOD_ALERT);
        switch ((Integer) ((SpinnerItem) reminderSpinner.getSelectedItem()).value) {
            case 0:
                return reminders;
            case 1:
                reminder.setMinutes(0);
                break;
            case 2:
                reminder.setMinutes(5);
                break;
            case 3:
                reminder.setMinutes(10);
                break;
            case 4:
                reminder.setMinutes(15);
                break;
            case 5:
                reminder.setMinutes(60);
                break;
            case 6:
                reminder.setMinutes(120);
                break;
            case 7:
                reminder.setMinutes(1440);
                break;
            case 8:
                reminder.setMinutes(2880);
                break;
            case 9:
                reminder.setMinutes(10080);
                break;
        }

        reminders.add(reminder);
        return reminders;
    }

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    private void showMapPreview() {

        // The clear control is shown whenever a preview is requested. Tapping it resets both
        // coordinates to 0, so the next save stores no coordinates, and hides the map.
        getView().findViewById(R.id.clear_image_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.clear_image_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                latitude = 0;
                longitude = 0;
                getView().findViewById(R.id.map_container).setVisibility(View.GONE);
            }
        });

        // The map is added only for a nonzero position and with Play Services present. The first
        // call adds a map fragment in a new layout at the front of the container; later calls
        // show that map again, which onMapReady has moved to the new point.
        if (latitude != 0 && longitude != 0) {
            if (isPlayServicesAvailable()) {
                getView().findViewById(R.id.map_container).setVisibility(View.VISIBLE);
                if (mapFragment != null)
                    return;
                RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.map_container);

                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                // The id lets the transaction below find this layout as the fragment's container.
                layout.setId(R.id.map_fragment);
                mapFragment = SupportMapFragment.newInstance();

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(layout.getId(), mapFragment, "tag");
                // commit() runs the transaction later on the main thread, so the layout is
                // attached to the container below before the map fragment is placed in it.
                transaction.commit();

                container.addView(layout, 0);

                initMap();
            }
        }
    }

    /**
     * Requests the map only while none is held. After that, onActivityResult redraws it by calling
     * onMapReady directly.
     */
    private void initMap() {
        if (this.map == null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Also called by onActivityResult with the held map, which may still be null; the null
        // check then makes the call do nothing. Each call clears old markers and centers the map
        // on the current coordinates at zoom 15.
        this.map = map;
        if (this.map != null) {
            this.map.clear();
            this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.map.setMyLocationEnabled(true);
            this.map.getUiSettings().setMyLocationButtonEnabled(false);
            this.map.moveCamera(CameraUpdateFactory.zoomTo(15));
            this.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
            placeMarker(latitude, longitude, false);

            // Gestures are disabled so the preview stays fixed on the marker; a new place is
            // chosen through the map picker.
            this.map.getUiSettings().setScrollGesturesEnabled(false);
            this.map.getUiSettings().setZoomGesturesEnabled(false);
            this.map.getUiSettings().setTiltGesturesEnabled(false);
            this.map.getUiSettings().setRotateGesturesEnabled(false);
        }
    }

    /**
     * When locateCamera is false, the camera stays where onMapReady put it; when true, the camera
     * moves to the point at zoom 16. The marker's info window is opened right away.
     */
    private void placeMarker(double lat, double lon, boolean locateCamera) {

        LatLng position = new LatLng(lat, lon);
        if (locateCamera) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        }
        MarkerOptions opt = new MarkerOptions();
        opt.position(position);
        opt.icon(GeneralUtil.getMarkerIcon(getContext(), R.drawable.event_marker));
        map.addMarker(opt).showInfoWindow();

    }

    private void applyRecurrence(EventInfo eventInfo) {
        java.sql.Date eventDate;
        Integer value = (Integer) ((SpinnerItem) repeatSpinner.getSelectedItem()).value;
        // For all-day events (UTC midnight) with options 1 to 5 the start is moved back by the
        // offset the default zone has at the event's start, so the rule reads the local day.
        // Other starts use it unchanged. Example: at +3:30 the shift is 12600000 ms. Of the
        // shifted options, 3 reads the weekday, 4 the weekday and its ordinal, 5 the day of month.
        if (eventInfo.isAllDay() && value != 0 && value!=6) {
            int offset = TimeZone.getDefault().getOffset(eventInfo.getDtstart());
            eventDate = new java.sql.Date((eventInfo.getDtstart() - offset));
        } else {
            eventDate = new java.sql.Date((eventInfo.getDtstart()));
        }

        // buildRecurrenceRule returns null for option 0, so a non-repeating event gets neither a
        // rule nor a duration.
        String rrule = buildRecurrenceRule(eventDate);
        if (rrule  != null) {
            eventInfo.setRrule(rrule);
            long maxVal = eventInfo.getDtend();
            long minVal = eventInfo.getDtstart();
            // The all-day duration counts whole UTC days between the two millisecond values, and
            // the timed duration counts seconds. Example: all-day start D and end D+172800000 give
            // P2D; a timed 90-minute event gives P5400S.
            if (eventInfo.isAllDay())
                eventInfo.setDuration("P" + (maxVal / 86400000 - minVal / 86400000) + "D");
            else
                eventInfo.setDuration("P" + ((maxVal - minVal) / 1000) + "S");
        }

    }

    /**
     * Turns a stored rule into a repeat spinner position. Parts split on ';' and then on '=' fill
     * a key map, and a later duplicate key replaces the earlier one. Example:
     * FREQ=WEEKLY;BYDAY=SA,SU gives WEEKLY with two days, so position 2. A missing or unknown FREQ
     * gives 0.
     */
    private int parseRepeatIndex(String rRule) {

        String[] all = rRule.split(";");
        Map<String, String> rrulePartsMap = new HashMap<String, String>();
        for (String part : all) {
            rrulePartsMap.put(part.split("=")[0], part.split("=")[1]);
        }

        String freq = rrulePartsMap.get("FREQ");
        if (freq == null) {
            return 0;
        }

        int freqOrdinal;
        switch (freq) {
            case "DAILY":
                freqOrdinal = 0;
                break;
            case "WEEKLY":
                freqOrdinal = 1;
                break;
            case "MONTHLY":
                freqOrdinal = 2;
                break;
            case "YEARLY":
                freqOrdinal = 3;
                break;
            default:
                freqOrdinal = -1;
                break;
        }

        // DAILY gives 1. WEEKLY gives 2 with several BYDAY days and 3 with one or none. MONTHLY
        // gives 4 with BYDAY and 5 with BYMONTHDAY or neither. YEARLY gives 6.
        switch (freqOrdinal) {
            case 0:
                return 1;
            case 1:
                String byDay = rrulePartsMap.get("BYDAY");
                if (byDay != null) {
                    if (byDay.split(",").length > 1) {
                        return 2;
                    } else {
                        return 3;
                    }
                }
                // Without BYDAY the rule repeats on the start's weekday.
                return 3;
            case 2:
                if (rrulePartsMap.get("BYDAY") != null) {
                    return 4;
                }
                if (rrulePartsMap.get("BYMONTHDAY") != null) {
                    return 5;
                }
                // With neither the rule repeats on the start's day of month.
                return 5;
            case 3:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * The selection is read as a value before the adapter is replaced and set again afterwards.
     * Values equal positions in buildRepeatItems, so the same option stays chosen, now with labels
     * for the new start.
     */
    private void refreshRepeatSpinner() {
        int selectedIndex = (Integer) ((SpinnerItem) repeatSpinner.getSelectedItem()).value;
        repeatSpinner.setAdapter(new SpinnerItemAdapter(getActivity(), buildRepeatItems(repeatLabelIds)));
        ((SpinnerItemAdapter) repeatSpinner.getAdapter()).notifyDataSetChanged();
        repeatSpinner.setSelection(selectedIndex);
    }

    /**
     * The inputs shown are the ones saveEvent reads: the date inputs for all-day events and the
     * time inputs otherwise.
     */
    private void updateTimeVisibility() {
        if (allDayCheck.isChecked()) {
            getView().findViewById(R.id.start_time_input_container).setVisibility(View.GONE);
            getView().findViewById(R.id.to_time_input_container).setVisibility(View.GONE);
            getView().findViewById(R.id.from_date_input_container).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.to_date_input_container).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.start_time_input_container).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.to_time_input_container).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.from_date_input_container).setVisibility(View.GONE);
            getView().findViewById(R.id.to_date_input_container).setVisibility(View.GONE);

        }
    }

    /**
     * Gives the week-of-month label for the option 4 text, using the same ordinal rule as
     * buildRecurrenceRule. Example: day 15 gives (14 / 7) + 1 = 3, while days 29 to 31 give 5,
     * which becomes -1 and picks the last-week label.
     */
    private String getOrdinalWeekLabel(Calendar calendar) {
        int ordinal = ((calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7) + 1;
        if (ordinal == 5) {
            ordinal = -1;
        }
        String readableNth;
        switch (ordinal) {
            case 1:
                readableNth = "\u0627\u0648\u0644\u06cc\u0646";
                break;
            case 2:
                readableNth = "\u062f\u0648\u0645\u06cc\u0646";
                break;
            case 3:
                readableNth = "\u0633\u0648\u0645\u06cc\u0646";
                break;
            case 4:
                readableNth = "\u0686\u0647\u0627\u0631\u0645\u06cc\u0646";
                break;
            case -1:
                readableNth = "\u0622\u062e\u0631\u06cc\u0646";
                break;
            default:
                readableNth = "";
                break;
        }
        return readableNth;
    }

    /**
     * Reverse of buildReminders: each known minute count gives the spinner position that produced
     * it, and any other count gives 0.
     */
    private int reminderMinutesToIndex(int minutes) {
        switch (minutes) {
            case 0:
                return 1;
            case 5:
                return 2;
            case 10:
                return 3;
            case 15:
                return 4;
            case 60:
                return 5;
            case 120:
                return 6;
            case 1440:
                return 7;
            case 2880:
                return 8;
            case 10080:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Returns the position of the calendar with this id among the writable calendars, the same
     * order the calendar spinner was filled in. Returns 0 when the id is not found.
     */
    private int findCalendarIndex(int id) {
        List<CalendarInfo> items = calendarRepository.getCalendars();
        items.removeIf(calendar -> !calendar.isWritable());
        for (int i = 0; i < items.size(); i++) {
            CalendarInfo cal = items.get(i);
            if (cal.getId() == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Each item's value is its position, starting at 0; buildReminders switches on this value.
     */
    private List<SpinnerItem> buildResourceItems(int[] strResIds) {
        List<SpinnerItem> items = new ArrayList<SpinnerItem>();
        int index = 0;

        for (int i : strResIds) {
            items.add(new SpinnerItem(getString(i), index++));
        }

        return items;
    }

    /**
     * Null gives an empty list. The spinner is then empty, so its touch listener and saveEvent
     * fall back to the add-account dialog.
     */
    private List<SpinnerItem> buildCalendarItems(List<CalendarInfo> calendars) {
        List<SpinnerItem> items = new ArrayList<SpinnerItem>();
        if (calendars == null)
            return items;

        for (CalendarInfo calendar : calendars) {
            if (!calendar.isWritable()) continue;
            items.add(new SpinnerItem(calendar.getDisplayName(), calendar));
        }

        return items;
    }

    /**
     * Builds seven items with values 0 to 6 in position order. Options 0 to 2 have fixed text;
     * options 3 to 6 describe the start as a weekday, a weekday with its week ordinal, a day of
     * month, and a month/day.
     */
    private List<SpinnerItem> buildRepeatItems(int[] strResIds) {

        List<SpinnerItem> items = new ArrayList<SpinnerItem>();

        items.add(new SpinnerItem(getString(strResIds[0]), 0));
        items.add(new SpinnerItem(getString(strResIds[1]), 1));
        items.add(new SpinnerItem(getString(strResIds[2])
                .concat(" (")
                .concat(getString(R.string.sat_to_thu))
                .concat(")"),
                2));

        // The start is read from whichever input updateTimeVisibility currently shows.
        Date refDate = allDayCheck.isChecked()
                ? startDateInput.getDate()
                : startTimeInput.getDate();

        // With a Persian calendar, the ordinal and the formats come from PersianCalendar and
        // PersianDateFormat, so the labels follow the start's Persian date. Otherwise Gregorian
        // fields are used with US-locale formats.
        if (calendarRepository.isPersian()) {
            PersianCalendar c = new PersianCalendar();
            c.setTime(refDate);

            SimpleDateFormat fmt = new PersianDateFormat("EEEE");
            items.add(new SpinnerItem(getString(strResIds[3])
                    .concat(" (")
                    .concat(getString(R.string.every))
                    .concat(" ").concat(fmt.format(refDate))
                    .concat(")"),
                    3));

            items.add(new SpinnerItem(getString(strResIds[4])
                    .concat(" (").concat(getOrdinalWeekLabel(c))
                    .concat(" ").concat(fmt.format(refDate))
                    .concat(" ").concat(getString(R.string.of_persian_month))
                    .concat(")"),
                    4));

            fmt = new PersianDateFormat("d");
            items.add(new SpinnerItem(getString(strResIds[5])
                    .concat(" (")
                    .concat(fmt.format(refDate))
                    .concat(" ")
                    .concat(getString(R.string.ordinal_suffix))
                    .concat(" ")
                    .concat(getString(R.string.of_persian_month))
                    .concat(")"),
                    5));

            fmt = new PersianDateFormat("MM/dd");
            items.add(new SpinnerItem(getString(strResIds[6])
                    .concat(" (")
                    .concat(fmt.format(refDate))
                    .concat(")"),
                    6));
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(refDate);

            SimpleDateFormat fmt = new SimpleDateFormat("EEEE", Locale.US);
            items.add(new SpinnerItem(getString(strResIds[3])
                    .concat(" (")
                    .concat(getString(R.string.every))
                    .concat(" ").concat(fmt.format(refDate))
                    .concat(")"),
                    3));

            items.add(new SpinnerItem(getString(strResIds[4])
                    .concat(" (")
                    .concat(getOrdinalWeekLabel(c))
                    .concat(" ").concat(fmt.format(refDate))
                    .concat(" ").concat(getString(R.string.of_gregorian_month))
                    .concat(")"),
                    4));

            fmt = new SimpleDateFormat("d", Locale.US);
            items.add(new SpinnerItem(getString(strResIds[5])
                    .concat(" (")
                    .concat(fmt.format(refDate))
                    .concat(" ")
                    .concat(getString(R.string.ordinal_suffix))
                    .concat(" ")
                    .concat(getString(R.string.of_gregorian_month))
                    .concat(")"),
                    5));


            // In this branch the yearly label adds the gregorian text after the month/day.
            fmt = new SimpleDateFormat("MM/dd", Locale.US);
            items.add(new SpinnerItem(getString(strResIds[6])
                    .concat(" (")
                    .concat(fmt.format(refDate))
                    .concat(" ")
                    .concat(getString(R.string.gregorian))
                    .concat(")"),
                    6));


        }

        return items;
    }

    /**
     * Stores both values under the keys that getDateArgument and getEventArgument read; a null
     * record opens the form for a new event.
     */
    public static EventAddFragment newInstance(Long time, EventRecord eventRecord) {
        EventAddFragment fragment = new EventAddFragment();

        Bundle args = new Bundle();
        args.putSerializable("date", time);
        args.putSerializable("event", eventRecord);

        fragment.setArguments(args);

        return fragment;
    }

    // Builds the recurrence rule text for the option chosen in the repeat spinner
    public String buildRecurrenceRule(java.sql.Date date) {
        Calendar calendar;
        // The rule reads the weekday and day of month from the same calendar kind that
        // buildRepeatItems uses, so the rule matches the label it was picked from.
        if (calendarRepository.isPersian()) {
            calendar = new PersianCalendar();
        } else {
            calendar = Calendar.getInstance();
        }
        calendar.setTime(date);
        RecurrenceRule rule = new RecurrenceRule();
        int selected = (Integer) ((SpinnerItem) repeatSpinner.getSelectedItem()).value;
        // Option 0 means no repeat; applyRecurrence then leaves the event without a rule.
        if (selected == 0) {
            return null;
        }
        if (selected == 1) {
            rule.freq = 4;
        } else if (selected == 2) {
            rule.freq = 5;
            // Option 2 sets six fixed day constants, each with ordinal 0.
            int[] days = {4194304, 65536, 131072, 262144, 524288, 1048576};
            int[] dayNums = new int[6];
            for (int i = 0; i < 6; i++) {
                dayNums[i] = 0;
            }
            rule.byDay = days;
            rule.byDayNum = dayNums;
            rule.byDayCount = 6;
        } else if (selected == 3) {
            rule.freq = 5;
            int[] days = new int[1];
            int[] dayNums = new int[1];
            // DAY_OF_WEEK is 1-based, so 1 is subtracted to get the index that dayIndexToDay
            // takes.
            days[0] = RecurrenceRule.dayIndexToDay(calendar.get(Calendar.DAY_OF_WEEK) - 1);
            dayNums[0] = 0;
            rule.byDay = days;
            rule.byDayNum = dayNums;
            rule.byDayCount = 1;
        } else if (selected == 5) {
            rule.freq = 6;
            rule.byDayCount = 0;
            rule.byMonthDayCount = 1;
            // Example: a start on day 31 gives byMonthDay {31}.
            rule.byMonthDay = new int[]{calendar.get(Calendar.DAY_OF_MONTH)};
        } else if (selected == 4) {
            rule.freq = 6;
            rule.byDayCount = 1;
            rule.byMonthDayCount = 0;
            int[] days = new int[1];
            int[] dayNums = new int[1];
            // The ordinal is the week of the month that the start falls in, and 5 becomes -1. So
            // day 30 gives (29 / 7) + 1 = 5, stored as -1 with the start's weekday.
            int ordinal = (calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
            dayNums[0] = ordinal == 5 ? -1 : ordinal;
            days[0] = RecurrenceRule.dayIndexToDay(calendar.get(Calendar.DAY_OF_WEEK) - 1);
            rule.byDay = days;
            rule.byDayNum = dayNums;
        } else if (selected == 6) {
            rule.freq = 7;
        }
        // Every non-null rule gets Saturday as its week start.
        rule.weekStart = RecurrenceRule.calendarDayToDay(Calendar.SATURDAY);
        return rule.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker result: the new point is drawn on an existing map through onMapReady, and then
        // showMapPreview shows the container, or builds the map if none exists yet.
        if (requestCode == 7717) {
            if (resultCode == Activity.RESULT_OK &&
                    data != null) {
                latitude = data.getExtras().getDouble("lat");
                longitude = data.getExtras().getDouble("lng");
                address = data.getExtras().getString("address");
                onMapReady(map);
                showMapPreview();

                // A blank address leaves the location field as the user typed it.
                if (!address.trim().isEmpty()) {
                    locationView.setText(address);
                    ((EditText) locationView).setSelection(locationView.getText().length());
                }
            }
        } else if (requestCode == 1246) {
            // Return from the settings screen opened with code 1246: calendar permission is
            // checked again, and requested again if it is still missing.
            if (hasCalendarPermissions()) {
                initViews();
            } else {
                requestCalendarPermission(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        logger.debug("onRequestPermissionsResult: " + permissions);
        // If location is granted, the picker opens and LocationUpdateService starts. If denied, a
        // dialog leads to settings with the same code.
        if (requestCode == 2544) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openMapPicker();
                LocationUpdateService.start(getActivity());

            } else {
                PermissionUtil.showPermissionSettingsDialog(
                        this,
                        getString(R.string.message_permission_access_fine_location),
                        2544);
            }
        } else if (requestCode == 1246) {
            // If calendar permission is granted, the form is wired. If denied, a settings dialog
            // is shown, and cancelling it finishes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initViews();
            } else {
                PermissionUtil.showPermissionSettingsDialogWithCancel(
                        this,
                        getString(R.string.message_permission_read_calendar_settings),
                        1246,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });
            }
        } else if (permissions.length == 0) {
            // Any other code with an empty permissions array, which is what a cancelled request
            // delivers, finishes the activity.
            getActivity().finish();
        }
    }
}
