/*
 * Shows one calendar event that arrives as a serialized argument. onViewCreated reads it, may
 * close the activity, may ask for location permission, and then fills the views in bindViews. The
 * map is shown from onResume or after a location grant through showMap, which adds a
 * SupportMapFragment once; onMapReady then sets a fixed, non-interactive camera and a marker. The
 * edit and delete buttons appear only for editable, unflagged events, and deletion runs from the
 * confirm dialog's dismiss listener. In landscape the panel widths are measured once and cached in
 * static JCalendarApplication fields for later instances.
 */
package net.melsafen.jcalendar.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import net.melsafen.log.LoggerFactory.Logger;
import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.util.TextDirection;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.activity.EventAddActivity;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.data.event.ReminderInfo;
import net.melsafen.jcalendar.util.DialogHelper;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PermissionUtil;

public class EventViewFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Set in onViewCreated from the arguments; it stays null before that, which is why onResume
     * checks it.
     */
    private EventRecord event;
    /**
     * Null until showMap adds the map; once it is set, showMap will not add a second map fragment.
     */
    private SupportMapFragment mapFragment;
    /**
     * Filled by onMapReady; initMap asks for the map only while this is still null.
     */
    private GoogleMap googleMap;

    Logger logger = LoggerFactory.getInstance().getLogger("EventViewFragment");

    /**
     * Reads back the record that newInstance stored under the key "event". The arguments must have
     * been set through newInstance, or there is no bundle to read from.
     */
    private EventRecord getEventArgument() {
        Bundle args = getArguments();
        return (EventRecord) args.getSerializable("event");
    }

    /**
     * Asks for the map asynchronously; the result arrives in onMapReady on this fragment.
     */
    private void initMap() {
        if (googleMap == null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Fills every event field and the buttons from the loaded event. It needs the fragment's view,
     * so it runs from onViewCreated after the event has been read.
     */
    private void bindViews() {
        TextView title = getView().findViewById(R.id.title);
        TextView time = getView().findViewById(R.id.time);
        TextView type = getView().findViewById(R.id.type);
        final TextView place = getView().findViewById(R.id.place);
        TextView descriptionHead = getView().findViewById(R.id.descriptionHead);
        TextView description = getView().findViewById(R.id.description);
        TextView reminderHead = getView().findViewById(R.id.reminderHead);

        title.setText(TextFormatter.format(TextFormatter.normalize(event.getEvent().getTitle())));
        time.setText(GeneralUtil.formatEventTime(getContext(), event, false));
        type.setText(R.string.event_info_type);

        // Place text uses the first that applies: a non-empty place string, then the coordinates,
        // then the empty placeholder. Each coordinate's string is cut to eight characters; for
        // example 35.6891975 becomes "35.68919".
        if (event.getEvent().getPlace() != null && event.getEvent().getPlace().length() > 0) {
            place.setText(event.getEvent().getPlace());
        } else if (event.getEvent().getLatitude() != null && event.getEvent().getLongitude() != null) {
            String lat = event.getEvent().getLatitude() + "";
            String lon = event.getEvent().getLongitude() + "";
            String latText = lat.length() > 8 ? lat.substring(0, 8) : lat;
            String lonText = lon.length() > 8 ? lon.substring(0, 8) : lon;

            place.setText("Lat : " + latText + " , Long : " + lonText);
        } else {
            place.setText(R.string.empty_value_text);
        }

        ImageView alarmIcon = getView().findViewById(R.id.alarm);
        if (event.getEvent().hasAlarm())
            alarmIcon.setVisibility(View.VISIBLE);
        else
            alarmIcon.setVisibility(View.GONE);

        ImageView reccurIcon = getView().findViewById(R.id.recurring);
        if (event.getEvent().getRecurrenceRule() != null) {
            reccurIcon.setVisibility(View.VISIBLE);
        } else {
            reccurIcon.setVisibility(View.GONE);
        }

        descriptionHead.setText(R.string.description);
        if (event.getEvent().getDescription() != null && event.getEvent().getDescription().length() > 0) {
            description.setText(event.getEvent().getDescription());
            // Text that TextDirection.detect reports as "rtl" is aligned right; any other result
            // is aligned left.
            description.setGravity(TextDirection.detect(event.getEvent().getDescription()).equals("rtl") ? Gravity.RIGHT : Gravity.LEFT);
        } else {
            description.setText(R.string.empty_value_text);
        }

        reminderHead.setText(R.string.reminder);
        updateReminderText();

        final View btRemover = getView().findViewById(R.id.bt_delete);
        // The edit button is looked up in the activity's view hierarchy, not in this fragment's
        // layout.
        final View btEditor = getActivity().findViewById(R.id.bt_edit);
        // An event without a calendar counts as not editable.
        boolean allowEdit = event.getCalendar() != null ? event.getCalendar().getEditable() : false;
        // A set flag or a non-editable calendar hides both buttons.
        if (event.getFlag() || !allowEdit) {
            btRemover.setVisibility(View.GONE);
            btEditor.setVisibility(View.GONE);
        } else {
            // Editing is offered only for the "JCALENDAR" account type, but delete shows for any
            // editable, unflagged event.
            btEditor.setVisibility(
                    "JCALENDAR".equals(event.getEvent().getAccountType())
                            ? View.VISIBLE
                            : View.GONE);
            btRemover.setVisibility(View.VISIBLE);

            btEditor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openEditor();
                    // The viewing activity closes as soon as the editor has been started.
                    getActivity().finish();
                }
            });

            btRemover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete work sits in the dismiss listener passed to
                    // DialogHelper.showConfirmDialog; the last argument is null.
                    DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete_event_title), getString(R.string.delete_event_question),
                            getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (hasCalendarPermissions()) {
                                        // Sets the shared timestamp to one millisecond before now,
                                        // ahead of the delete.
                                        JCalendarApplication.eventTimeStamp = System.currentTimeMillis() - 1;
                                        // Copies the record's event id onto the inner event so
                                        // that deleteEvent receives it with that id.
                                        event.getEvent().setId(event.getEventId());
                                        CalendarRepository.getInstance(getActivity()).deleteEvent(event.getEvent());
                                    }
                                    // The result is RESULT_OK and the activity finishes even when
                                    // the permission check skipped the delete.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }, null);
                }
            });
        }

        // A cached width of 0 means no landscape measurement has been done yet. The view stays
        // invisible until the runnable below has sized the panels, so it never shows with wrong
        // widths.
        if (isLandscape() && JCalendarApplication.cachedLandscapeRightPanelSize == 0) {

            getView().setVisibility(View.INVISIBLE);

            // measure the panels once the view has been laid out
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The fragment's view may have been destroyed by the time the posted runnable
                    // runs.
                    if (getView() == null)
                        return;

                    // A width of 0 means layout has not happened yet; reposting tries again on a
                    // later pass of the message queue.
                    if (getView().getWidth() == 0) {
                        getView().post(this);
                        return;
                    }

                    getView().setVisibility(View.VISIBLE);

                    // Orientation is checked again because it can change before the runnable runs.
                    if (isLandscape()) {
                        ViewGroup parent = getView().findViewById(R.id.content);
                        ViewGroup rightPanel = getView().findViewById(R.id.rightPanel);

                        // The right panel gets the smaller of two values: the parent height
                        // divided by 6.5, cut to an int and multiplied by 7, or 70% of the parent
                        // width. For a 1000x600 parent, 600/6.5 gives 92, times 7 is 644, and
                        // 1000*0.7 is 700, so the width is 644.
                        JCalendarApplication.cachedLandscapeRightPanelSize =
                                Math.min((int) (parent.getHeight() / 6.5) * 7, (int) (parent.getWidth() * .7f));
                        rightPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;

                        View leftPanel = getView().findViewById(R.id.leftPanel);
                        ViewGroup parentLeftPanel = (ViewGroup) leftPanel.getParent();
                        // The left panel takes the remaining inner width of its parent. For a
                        // 1000-wide parent with 16 padding on each side and a 644 right panel,
                        // that is 1000-16-16-644 = 324.
                        JCalendarApplication.cachedLandscapeLeftPanelSize =
                                parentLeftPanel.getWidth()
                                        - parentLeftPanel.getPaddingLeft()
                                        - parentLeftPanel.getPaddingRight()
                                        - JCalendarApplication.cachedLandscapeRightPanelSize;
                        leftPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;
                        leftPanel.requestLayout();
                    }
                }
            };
            getView().post(r);

        } else if (isLandscape()) {
            // Later landscape instances reuse the cached widths and skip the measuring pass.
            ViewGroup rightPanel = getView().findViewById(R.id.rightPanel);
            rightPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;

            View leftPanel = getView().findViewById(R.id.leftPanel);
            leftPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;
            leftPanel.requestLayout();
        }
    }

    private boolean isPlayServicesAvailable() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        return code == ConnectionResult.SUCCESS;
    }

    /**
     * Only the first reminder is used. With none, the reminder text is left as laid out, and a
     * first reminder of 0 minutes shows the "at start" text.
     */
    private void updateReminderText() {
        final TextView reminder = getView().findViewById(R.id.reminder);
        if (event.getEvent().hasAlarm()) {
            StringBuilder builder = new StringBuilder();

            List<ReminderInfo> reminders = CalendarRepository.getInstance(getActivity()).getReminders(event.getEventId());

            if (reminders.size() > 0) {
                String reminderText;

                if (reminders.get(0).getMinutes() == 0)
                    reminderText = getString(R.string.at_start);
                else {
                    int minutes = reminders.get(0).getMinutes();
                    // Zero was handled above, so this branch gets negative offsets, shown as
                    // end-minus text plus hours:minutes. For -90: the value becomes 90, giving 1
                    // hour and 30 minutes; "0"+1 and "0"+30 are trimmed to their last two
                    // characters, "01" and "30", so the result reads "01:30".
                    if (minutes <= 0) {
                        minutes = -minutes;
                        int hours = minutes / 60;
                        String hourStr = "0" + hours;
                        String minStr = "0" + (minutes - hours * 60);

                        hourStr = hourStr.substring(hourStr.length() - 2);
                        minStr = minStr.substring(minStr.length() - 2);
                        reminderText = getString(R.string.time_end_minus) + " " + getString(R.string.bf_hour) + " "
                                + hourStr + ":" + minStr;
                    } else {
                        // Positive minutes are split into days, hours and minutes, and each part
                        // is skipped when it is zero. For 1500 minutes, millis is 90,000,000: that
                        // is 1 day (86,400,000 ms) with 3,600,000 ms left, which is 1 hour and 0
                        // minutes. The text is "1" plus the day string, then "1" plus the hour
                        // string, then the time_end text.
                        long millis = 60000L * minutes;

                        long days = millis / 86400000;
                        if (days != 0) {
                            // exactly seven days is shown as one week
                            if (days == 7) {
                                builder.append("1");
                                builder.append(getString(R.string.bf_week));
                            } else {
                                builder.append(days);
                                builder.append(getString(R.string.bf_day));
                            }
                            builder.append(" ");
                        }

                        millis = millis % 86400000;
                        long hours = millis / 3600000;
                        if (hours != 0) {
                            builder.append(hours);
                            builder.append(getString(R.string.bf_hour));
                            builder.append(" ");
                        }
                        millis = millis % 3600000;
                        long mins = millis / 60000;
                        if (mins != 0) {
                            builder.append(mins);
                            builder.append(getString(R.string.bf_min));
                            builder.append(" ");
                        }
                        reminderText = getString(R.string.time_end);
                    }
                }
                // In the zero and negative branches the builder is still empty, so only
                // reminderText appears.
                builder.append(reminderText);

                String value = builder.toString();
                // formatRtl is applied to the whole string after all the parts are joined.
                value = TextFormatter.formatRtl(value);
                reminder.setText(value);
            }
        } else {
            reminder.setText(R.string.empty_value_text);
        }
    }

    private void showMap() {
        // The map needs both coordinates and available Play services, and is added only once.
        if (mapFragment == null && event.getEvent().getLatitude() != null && event.getEvent().getLongitude() != null && isPlayServicesAvailable()) {
            final Double[] pos = new Double[] { event.getEvent().getLatitude(), event.getEvent().getLongitude() };
            final RelativeLayout mapContainer = getView().findViewById(R.id.mapContainer);
            final LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setId(R.id.mapHolder);

            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // The map fragment is placed into the new holder layout through its id,
            // R.id.mapHolder. The holder goes in at index 0 of the container, so it is drawn
            // behind the container's other children.
            fragmentTransaction.add(layout.getId(), mapFragment, "tag");
            fragmentTransaction.commit();
            mapContainer.addView(layout, 0);

            // The map is requested only when none has been delivered yet.
            initMap();

            getView().findViewById(R.id.mapContainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.showMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locale.ENGLISH keeps '.' as the decimal separator in the geo URI. The event
                    // title is URI-encoded and used as the pin label.
                    Uri uri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)", pos[0],
                            pos[1], pos[0], pos[1], Uri.encode(event.getEvent().getTitle())));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The intent is limited to the Maps app package. If no activity can handle it,
                    // startActivity throws; the exception is caught and logged, and nothing else
                    // happens.
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        logger.error("google map not installed");
                    }
                }
            });

            getView().findViewById(R.id.navigation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(
                            String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", pos[0], pos[1]));

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        logger.error("google map not installed");
                    }
                }
            });
        }
        // Map controls are hidden on every call, whether or not a map was added.
        getView().findViewById(R.id.mapControls).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_view, container, false);
    }

    /**
     * Passes the current record to the editor under "event".
     */
    private void openEditor() {
        Intent intent = new Intent(getActivity(), EventAddActivity.class);
        intent.putExtra("event", event);
        startActivityForResult(intent, 0);
    }

    /**
     * Stores the record under "event", the key that getEventArgument reads back.
     */
    public static EventViewFragment newInstance(EventRecord record) {
        EventViewFragment fragment = new EventViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("event", record);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With move true, the camera jumps to the point at zoom 16. A marker with the hpin icon is
     * then added and its info window opened. onMapReady passes false because it has already placed
     * the camera itself.
     */
    private void showLocation(double lat, double lon, boolean move) {
        final LatLng location = new LatLng(lat, lon);

        if (move)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.icon(GeneralUtil.getMarkerIcon(getContext(), R.drawable.hpin));
        googleMap.addMarker(markerOptions).showInfoWindow();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 2544 are handled, and the map is shown only when the first
        // result is a grant.
        if (requestCode == 2544) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showMap();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        event = getEventArgument();

        // Without read-calendar permission, an event that belongs to a calendar closes the
        // activity; an event with no calendar is still shown.
        if (!hasReadCalendarPermission() && event.getCalendar() != null) {
            getActivity().finish();
            return;
        }

        // Location permission is asked only when coordinates exist. A grant leads to showMap via
        // onRequestPermissionsResult.
        if (event.getEvent().getLatitude() != null && event.getEvent().getLongitude() != null
                && !hasLocationPermission()) {
            requestLocationPermission(this);
        }

        bindViews();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (googleMap != null) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(event.getEvent().getLatitude(), event.getEvent().getLongitude())));

            showLocation(event.getEvent().getLatitude(), event.getEvent().getLongitude(), false);

            mapFragment.getView().setClickable(false);
            this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
            this.googleMap.getUiSettings().setZoomGesturesEnabled(false);
            this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
            this.googleMap.getUiSettings().setRotateGesturesEnabled(false);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs a loaded event, both coordinates and fine location permission. showMap adds the
        // map fragment and holder layout on the first call only.
        if (event != null && event.getEvent().getLatitude() != null && event.getEvent().getLongitude() != null
                && PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            showMap();
        }
    }
}
