/*
 * Shows one day per page in a ViewPager of DayFragment pages centred on the "date" extra: page
 * pageCount - 1 - pageOffset shows that day, and each lower position shows one day later.
 * setupPager reads the date from the current intent, so onNewIntent stores the new intent before
 * rebuilding. Switching to the month or week view passes the date of the page in view, found by
 * matching DayFragment indexes in the fragment manager.
 */
package net.melsafen.jcalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.List;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.fragment.DayFragment;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.amaroidsdk.TrackHelper;

public class DayActivity extends BaseActivity {

    private ViewPager pager;
    private long selectedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.day_activity);

        setupHeader();

        setupPager();

        TrackHelper.trackViewSubject(this, this);

    }

    private void setupPager() {
        // The intent must carry extras with "date"; there is no fallback to the current time.
        selectedDate = getIntent().getExtras().getLong("date");


        pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(GeneralUtil.startOfDay(selectedDate));

                // The day shift is (pageCount - position - 1) - pageOffset, zero at the centre
                // page; position pageCount - 3 - pageOffset gives +2, two days after selectedDate.
                c.add(Calendar.DAY_OF_YEAR, (pageCount - position - 1) - pageOffset);

                // Counting from the day's midnight, a late hour of the day does not trip this; a
                // shift that lands at 23:00 of the day before moves forward one day.
                if (c.get(Calendar.HOUR_OF_DAY) == 23)
                    c.add(Calendar.DAY_OF_YEAR, 1);
                // The page receives the day at hour zero.
                c.set(Calendar.HOUR_OF_DAY, 0);

                return DayFragment.newInstance(c.getTimeInMillis(), position);
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
            }
        }
        );

        // Selects the page with a shift of zero.
        pager.setCurrentItem(pageCount - 1 - pageOffset);

        pager.setOffscreenPageLimit(1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setupPager();
    }

    @Override
    protected void onViewSelected(String selectedView) {
        if (selectedView.equals(getString(R.string.monthly_view))) {
            Intent intent = new Intent(DayActivity.this, DashboardActivity.class);
            DayFragment dayFragment = getDayFragment(pager.getCurrentItem());
            if (dayFragment == null)
                return;
            // Passes the date of the page in view, not the date first selected.
            intent.putExtra("date", dayFragment.getDate());

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (selectedView.equals(getString(R.string.week_view))) {
            Intent intent = new Intent(DayActivity.this, WeekActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            DayFragment dayFragment = getDayFragment(pager.getCurrentItem());
            // Nothing opens when no fragment for the current page is held.
            if (dayFragment == null)
                return;
            intent.putExtra("date", dayFragment.getDate());
            startActivity(intent);
        } else if (selectedView.equals(getString(R.string.day_view))){
        } else
            super.onViewSelected(selectedView);
    }

    private DayFragment getDayFragment(int position) {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null)
            for (Fragment f : list) {
                if (f instanceof DayFragment) {
                    DayFragment df = (DayFragment) f;
                    if (df.getIndex() == position)
                        return df;
                }
            }
        return null;
    }

    @Override
    protected void refreshFragments() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null)
            for (Fragment f : list) {
                if (f instanceof DayFragment) {
                    DayFragment df = (DayFragment) f;
                    // Refreshes every held DayFragment, not only the one in view.
                    df.refresh();
                }
            }
    }

}
