/*
 * Shared base for the calendar fragments: a no-op refresh hook that pages override, the pager size
 * constants used by CalendarFragment.newInstance, calendar and location permission checks and
 * requests through PermissionUtil, and a landscape test from display metrics.
 */
package net.melsafen.jcalendar.fragment;

import android.Manifest;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.PermissionUtil;

public class BaseFragment extends Fragment {

    // pagination
    protected static int MONTH_PAGE_COUNT = 2000;
    /**
     * Each pager spans MONTH_PAGE_COUNT pages (months, days or weeks) with the current one near
     * the middle.
     * HALF_PAGE_COUNT is 1000 for 2000 pages.
     */
    protected static int HALF_PAGE_COUNT = MONTH_PAGE_COUNT / 2;

    /**
     * Empty by default; CalendarFragment overrides it to reload its events, and
     * PagedCalendarFragment.refreshAdjacentPages calls it on the pages around the current one.
     */
    public void onRefresh() {
    }

    @Override
    public View getView() {
        return super.getView();
    }

    /**
     * Asks for write and read together, but only when either one is missing. Code 1246 is also
     * used by the read-only request, and PagedCalendarFragment handles that code as a calendar
     * permission result.
     */
    public void requestCalendarPermission(Fragment fragment) {
        if (!hasCalendarPermissions()) {
            PermissionUtil.requestPermissions(fragment, new String[]{
                    Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CALENDAR
            }, getString(R.string.message_permission_read_calendar_explanation), 1246);
        }
    }

    public void requestReadCalendarPermission(Fragment fragment) {
        if (!hasReadCalendarPermission()) {
            PermissionUtil.requestPermission(fragment, Manifest.permission.READ_CALENDAR, getString(R.string.message_permission_read_calendar), 1246);
        }
    }

    /**
     * Uses its own request code, 2544, apart from the calendar code.
     */
    public void requestLocationPermission(Fragment fragment) {
        if (!hasLocationPermission()) {
            PermissionUtil.requestPermission(fragment, Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.message_permission_access_fine_location), 2544);
        }
    }

    public boolean hasCalendarPermissions() {
        return PermissionUtil.hasPermission(Manifest.permission.WRITE_CALENDAR) && PermissionUtil.hasPermission(Manifest.permission.READ_CALENDAR);
    }

    public boolean hasReadCalendarPermission() {
        return PermissionUtil.hasPermission(Manifest.permission.READ_CALENDAR);
    }

    /**
     * Landscape means width strictly greater than height, so a square display counts as portrait.
     */
    protected boolean isLandscape() {
        return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
    }

    public boolean hasLocationPermission() {
        return PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
