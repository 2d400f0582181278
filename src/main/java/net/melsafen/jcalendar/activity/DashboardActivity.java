/*
 * Hosts the month view: a ViewPager of CalendarFragment pages built from selectedDate, a title
 * with the month and year of the page in view, a Today button and a month picker. Every way of
 * moving to a date (the intent's "date" extra, the Today button, the picker and onNewIntent) ends
 * in setupPager, which rereads the date from the intent and rebuilds the adapter. A page change
 * updates the title from the fragment at the new position, found by scanning the fragment manager.
 * The activity also starts the week and day views with the selected day, runs a one-time billing
 * check on first launch and refreshes its fragments when data changes.
 */
package net.melsafen.jcalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.melsafen.billing.BillingConfig;
import net.melsafen.time.PersianDateFormat.CalendarNames;
import net.melsafen.jcalendar.R;
import net.melsafen.time.PersianCalendar;
import net.melsafen.jcalendar.fragment.CalendarFragment;
import net.melsafen.jcalendar.receiver.GeneralReceiver;
import net.melsafen.amaroidsdk.TrackHelper;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.weather.WeatherUpdateService;
import net.melsafen.log.LoggerFactory;
import net.melsafen.ui.MonthInput;

/**
 * Month view: a pager of CalendarFragment pages in which position pageCount - 1 - pageOffset shows
 * the selected month.
 */
public class DashboardActivity extends BaseActivity {
    private ViewPager pager;
    private long selectedDate;

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("CalendarActivity");
    private MonthInput monthPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GeneralReceiver.setEnabled(this, false);

        // With a true "exit" extra the activity relaunches itself through a plain intent that
        // carries no "exit" flag, and finishes this instance without building any views.
        if (getIntent().hasExtra("exit") && getIntent().getBooleanExtra("exit", false)) {
            startActivity(new Intent(DashboardActivity.this, DashboardActivity.class));

            finish();
        } else {
            // Without a "date" extra the month view opens on the current time; setupPager applies
            // the same fallback.
            if (getIntent() != null && getIntent().hasExtra("date"))
                selectedDate = getIntent().getExtras().getLong("date");
            else
                selectedDate = System.currentTimeMillis();

            setContentView(R.layout.dashboard_activity);

            setupHeader();

            findViewById(R.id.btnToday).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDate(System.currentTimeMillis());
                }
            });

            setupPager();

            WeatherUpdateService.scheduleWeatherUpdate(this);


            monthPicker = (MonthInput) findViewById(R.id.dateMonth);
            // monthTitle is an inherited field; tapping it presets the picker to the month of the
            // page in view before opening it.
            monthTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarFragment monthFragment = getMonthFragment(pager.getCurrentItem());
                    if (monthFragment == null)
                        return;
                    // The watcher is detached while the picker is preset, so setting its date does
                    // not fire showDate and rebuild the pager; it is reattached for the user's own
                    // edits.
                    monthPicker.removeTextChangedListener(dateWatcher);
                    monthPicker.setDate(new Date(monthFragment.getParamMillis()));
                    monthPicker.addTextChangedListener(dateWatcher);

                    monthPicker.performClick();
                }
            });

            TrackHelper.trackViewSubject(this, this);

            // Runs only on the first launch, with billing enabled and the user neither premium nor
            // on trial.
            if (PrefsUtil.getBooleanPref(this, "KEY_IS_FIRST_TIME", true)
                    && BillingConfig.isEnabled() && !PrefsUtil.isPremium() && !PrefsUtil.isTrial()) {
                // Request code 18 is matched in onActivityResult, which refreshes only on
                // RESULT_OK.
                startActivityForResult(new Intent(getBaseContext(), DoubleDotDActivity.class), 18);
                // The flag is cleared as soon as the check starts, so a cancelled check is not
                // repeated on later launches.
                PrefsUtil.putBooleanPref(this, "KEY_IS_FIRST_TIME", false);
            }

        }
    }

    TextWatcher dateWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change in the picker moves the pager to the picker's date.
            showDate(monthPicker.getDate().getTime());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void showDate(long millis) {
        // The date travels through the intent because setupPager reads selectedDate from there.
        getIntent().putExtra("date",millis);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs this at once when already on the UI thread and posts it
                // otherwise.
                setupPager();
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so setupPager reads the new intent's date rather than the old one.
        setIntent(intent);
        setupPager();
    }

    private void setupPager() {
        if (getIntent() != null && getIntent().hasExtra("date"))
            selectedDate = getIntent().getExtras().getLong("date");
        else
            selectedDate = System.currentTimeMillis();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(1);
        // A fresh adapter on each call drops the old pages; every page gets the same selectedDate
        // plus its own position.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return CalendarFragment.newInstance(selectedDate, position);
            }

            @Override
            public int getCount() {
                return pageCount;
            }


        });
        // The title changes only when a fragment for that position is already held; otherwise it
        // keeps its old text.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                CalendarFragment monthFragment = getMonthFragment(position);
                if (monthFragment != null)
                    updateTitle(monthFragment.getParamMillis());
            }
        });

        // Selects the page that shows selectedDate.
        pager.setCurrentItem(pageCount - 1 - pageOffset);

        // update title
        updateTitle(selectedDate);

    }

    /**
     * Returns null when no CalendarFragment currently held by the fragment manager has that position.
     */
    private CalendarFragment getMonthFragment(int position) {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null)
            for (Fragment f : list) {
                if (f instanceof CalendarFragment) {
                    CalendarFragment mf = (CalendarFragment) f;
                    if (mf.getPageIndex() == position)
                        return mf;
                }
            }
        return null;
    }

    private void updateTitle(long currentDateMillis) {
        // update title
        PersianCalendar c = new PersianCalendar();
        c.setTimeInMillis(currentDateMillis);

        monthTitle.setText(
                CalendarNames.monthNames[c.get(Calendar.MONTH)] +
                        " " + TextFormatter.format(String.valueOf(c.get(Calendar.YEAR)))
        );

        // The Today button hides only when the date falls on the same day as now.
        boolean gone = GeneralUtil.isSameDay(currentDateMillis, System.currentTimeMillis());

        findViewById(R.id.btnToday).setVisibility(gone ? View.GONE : View.VISIBLE);

    }

    @Override
    protected void onViewSelected(String selectedView) {

        // The monthly view is this activity, so choosing it does nothing.
        if (selectedView.equals(getString(R.string.monthly_view))) {
        } else if (selectedView.equals(getString(R.string.week_view))) {
            CalendarFragment monthFragment = getMonthFragment(pager.getCurrentItem());
            if (monthFragment == null)
                return;
            Intent intent = new Intent(DashboardActivity.this, WeekActivity.class);
            // Carries the day selected inside the month fragment, not the month's own date.
            intent.putExtra("date", monthFragment.getSelectedMillis());

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // onActivityResult does not refresh for request code 102.
            startActivityForResult(intent, 102);
        } else if (selectedView.equals(getString(R.string.day_view))){
            openDayView();
        } else
            super.onViewSelected(selectedView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1717 is not started in this class; either code refreshes only when the result is
        // RESULT_OK.
        if ((1717 == requestCode ||
                18 == requestCode)
                && resultCode == RESULT_OK) {
            refreshAfterResult();
        }
    }

    @Override
    protected void refreshFragments() {
        // Refreshes every CalendarFragment the manager holds, including the offscreen neighbours.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null)
            for (Fragment f : list) {
                if (f instanceof CalendarFragment) {
                    CalendarFragment mf = (CalendarFragment) f;
                    mf.onRefresh();
                }
            }
    }

    @Override
    protected void onDataChanged() {
        refreshFragments();
    }

    public void openDayView() {
        Intent intent = new Intent(DashboardActivity.this, DayActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Nothing opens when no fragment for the current page is held.
        CalendarFragment monthFragment = getMonthFragment(pager.getCurrentItem());
        if (monthFragment != null) {
            intent.putExtra("date", monthFragment.getSelectedMillis());

            startActivity(intent);
        }
    }

}
