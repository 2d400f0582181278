/*
 * Runs a day-by-day ViewPager whose pages are DayEventFragment instances, each for one day offset
 * from the activity's date. onViewCreated wires the drawer button and builds the pager. getPage
 * finds a live page by scanning the activity's fragment manager for a DayEventFragment with a
 * matching index, and getCurrentDate reads the current page's day through it, falling back to the
 * current time when the pager or page is missing.
 */
package net.melsafen.jcalendar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.List;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;

@TrackName("DayPager")
public class MonthPageFragment extends PagedCalendarFragment {

    @Override
    public Long getCurrentDate() {
        if (viewPager != null) {
            DayEventFragment page = getPage(viewPager.getCurrentItem());
            if (page != null) {
                return page.getDate();
            }
        }
        return System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_day_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupRefreshButton();
        setupCalendarButton();
        setupPager();
    }

    @Override
    public DayEventFragment getPage(int page) {
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DayEventFragment) {
                    DayEventFragment dayEventFragment = (DayEventFragment) fragment;
                    if (dayEventFragment.getIndex() == page) {
                        return dayEventFragment;
                    }
                }
            }
        }
        return null;
    }

    private void setupPager() {
        viewPager = (ViewPager) getView().findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getActivity().getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return BaseFragment.MONTH_PAGE_COUNT;
            }

            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 get a plain empty Fragment, so the first two pages show
                // nothing.
                if (position == 0 || position == 1) {
                    return new Fragment();
                } else {
                    Calendar cal = Calendar.getInstance();
                    long millis = getActivityMillis();
                    cal.setTimeInMillis(GeneralUtil.startOfDay(millis));
                    // Offset in days is (MONTH_PAGE_COUNT - position - 1) - HALF_PAGE_COUNT, so it
                    // is 0 at the starting page and drops by one for each step to a higher
                    // position, giving earlier days that way and later days toward position 0.
                    cal.add(Calendar.DAY_OF_YEAR, (BaseFragment.MONTH_PAGE_COUNT - position - 1) - BaseFragment.HALF_PAGE_COUNT);
                    // Counting from the day's midnight, a late hour of the day does not trip this;
                    // a shift that lands at 23:00 of the day before moves forward one day.
                    if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
                        cal.add(Calendar.DAY_OF_YEAR, +1);
                    }
                    // The page's day starts at local midnight, as eventsOnDay expects.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // Position becomes the page's index so that getPage can find it again.
                    return DayEventFragment.newInstance(cal.getTimeInMillis(), position);
                }
            }
        });
        // Starting position makes the offset in getItem 0, so the pager opens on the activity's
        // own day.
        viewPager.setCurrentItem(BaseFragment.MONTH_PAGE_COUNT - 1 - BaseFragment.HALF_PAGE_COUNT);
        // Keeps one page on each side alive; getPage returns null for pages further away.
        viewPager.setOffscreenPageLimit(1);
    }

    /**
     * Despite its name, the refresh button toggles the drawer.
     */
    private void setupRefreshButton() {
        TextView dayButton = (TextView) getView().findViewById(R.id.todayButton);
        View btnRefresh = getView().findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
    }

    public static PagedCalendarFragment newInstance(int index) {
        MonthPageFragment fragment = new MonthPageFragment();
        fragment.setArguments(createArguments(index));
        return fragment;
    }
}
