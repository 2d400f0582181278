/*
 * Base for calendar screens built on a ViewPager, where subclasses supply the pages through
 * getPage and the shown date through getCurrentDate. The calendar button and showCalendarChooser
 * load the calendar list and open a multi-choice dialog. The choice is saved as the string id set
 * KEY_CHOOSEN_CALENDARS, which CalendarFragment.loadEvents reads; then a widget update broadcast
 * is sent and the current page and its two neighbours refresh. Without read permission the button
 * requests it, and a grant under request code 1246 opens the chooser.
 */
package net.melsafen.jcalendar.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.melsafen.amaroidsdk.TrackHelper;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.activity.DrawerFragmentActivity;
import net.melsafen.jcalendar.activity.MainActivity;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.CalendarInfo;
import net.melsafen.jcalendar.dialog.DialogCallback;
import net.melsafen.jcalendar.util.DialogHelper;
import net.melsafen.jcalendar.util.PermissionUtil;
import net.melsafen.jcalendar.util.PrefsUtil;

public abstract class PagedCalendarFragment extends BaseFragment {

    protected ViewPager viewPager;
    /**
     * Last fetched calendar list. onMultiChoice maps checkbox i to entry i, so this must be the
     * same list the open dialog was built from.
     */
    private List<CalendarInfo> calendarList;

    /**
     * Packs the page position under FRAGMENT_POSITION for a subclass's arguments.
     */
    protected static Bundle createArguments(int fragmentPosition) {
        Bundle args = new Bundle();
        args.putInt("FRAGMENT_POSITION", fragmentPosition);
        return args;
    }

    public void showCalendarChooser() {
        CalendarRepository calendarDatabase = CalendarRepository.getInstance(getContext());
        calendarList = calendarDatabase.getCalendars();

        DialogHelper.createCalendarChooserDialog(getActivity(),
                calendarList,
                calendarChooserListener).show();
    }

    public abstract Long getCurrentDate();

    /**
     * Returns MainActivity's selected date when hosted there, otherwise 0.
     */
    public long getActivityMillis() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getSelectedDate();
        } else {
            return 0;
        }
    }

    /**
     * If the repository returns null, the button is left as it was. Otherwise the button is shown,
     * and each click refetches the calendars when read permission is granted, or refreshes the
     * repository and asks for that permission.
     */
    protected void setupCalendarButton() {
        final CalendarRepository repository = CalendarRepository.getInstance(getContext());
        calendarList = repository.getCalendars();
        if (calendarList == null) {
            return;
        }
        ImageButton calendarButton = getView().findViewById(R.id.calendar_button);
        calendarButton.setVisibility(View.VISIBLE);

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasReadCalendarPermission()) {
                    //show calendar chooser
                    calendarList = repository.getCalendars();
                    DialogHelper.createCalendarChooserDialog(
                            getActivity(),
                            calendarList,
                            calendarChooserListener).show();
                } else {
                    repository.refresh(getContext());
                    requestReadCalendarPermission(PagedCalendarFragment.this);
                }
            }
        });
    }

    /**
     * Refreshes the current page and the pages on either side; positions for which getPage returns
     * null are skipped.
     */
    public void refreshAdjacentPages() {
        BaseFragment page = getPage(viewPager.getCurrentItem());
        if (page != null) {
            page.onRefresh();
        }
        page = getPage(viewPager.getCurrentItem() - 1);
        if (page != null) {
            page.onRefresh();
        }
        page = getPage(viewPager.getCurrentItem() + 1);
        if (page != null) {
            page.onRefresh();
        }
    }

    private DialogCallback calendarChooserListener = new DialogCallback() {
        @Override
        public void onCancel(Dialog dialog) {
        }

        @Override
        public void onItemSelected(Dialog dialog, int i) {
        }

        // Saves the ids of the checked calendars as strings, replacing the previous choice. With
        // checks [true, false, true], the set holds the ids of entries 0 and 2; with none checked,
        // it is empty.
        @Override
        public void onMultiChoice(Dialog dialog, boolean[] checks) {
            Set<String> strings = new HashSet<>();
            for (int i = 0; i < checks.length; i++) {
                if (checks[i]) {
                    strings.add("" + calendarList.get(i).getId());
                }
            }
            PrefsUtil.putStringSetPref(getActivity(), "KEY_CHOOSEN_CALENDARS",
                    strings);

            // setPackage limits the broadcast to this app's own receivers.
            Intent intent = new Intent("melsafen.calendar.UPDATE_WIDGET");
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);

            refreshAdjacentPages();
            dialog.dismiss();
        }

    };

    public void toggleDrawer() {
        if (getActivity() instanceof MainActivity) {
            ((DrawerFragmentActivity) getActivity()).toggleDrawer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both calendar permission requests in BaseFragment use code 1246, and only the first
        // grant result is checked; a denial shows the settings dialog under the same code.
        if (requestCode == 1246) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCalendarChooser();
            } else {
                PermissionUtil.showPermissionSettingsDialog(this, getString(R.string.message_permission_read_calendar_settings), 1246);
            }
        }
    }

    /**
     * Only a MainActivity host receives the date; with any other host the call does nothing.
     */
    public void navigateTo(Long millis) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSelectedDate(millis);
        }
    }

    public abstract BaseFragment getPage(int index);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackHelper.trackViewSubject(getActivity(), this);
    }
}
