/*
 * Shows a swipeable week-by-week calendar around a chosen date and keeps the header title in step
 * with the visible week. setupPager reads the date from the launching intent, falling back to now,
 * installs an adapter that builds a WeekFragment for each page, and jumps to the page of that
 * date. onNewIntent re-runs setupPager so a reused instance moves to the new date. Page changes
 * and view switches find fragments by the index each was created with, so a page whose fragment is
 * not held by the fragment manager is skipped. Switching to the month or day view passes the
 * current page's date along.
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
import net.melsafen.jcalendar.fragment.WeekFragment;
import net.melsafen.time.PersianCalendar;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.amaroidsdk.TrackHelper;
import net.melsafen.jcalendar.util.TextFormatter;

/**
 * Pages run backwards in time. Page pageCount-1-pageOffset shows the week of selectedDate,
 * and each page to its left is one week later.
 */
public class WeekActivity extends BaseActivity {

	/**
	 * Anchor date in milliseconds. Every page's date is computed from it, and each setupPager call
	 * reassigns it.
	 */
	private long selectedDate;
	private ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.week_activity);

		setupHeader();

		setupPager();

		TrackHelper.trackViewSubject(this, this);
	}

	private void setupPager() {
		// A date extra wins; without one, the pager centres on the current time.
		if (getIntent() != null && getIntent().hasExtra("date")) {
			selectedDate = getIntent().getExtras().getLong("date");
		} else {
			selectedDate = System.currentTimeMillis();
		}
		updateTitle(selectedDate);

		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps one page alive on each side, so the neighbours are ready for a swipe and stay
		// findable by findFragmentAt.
		pager.setOffscreenPageLimit(1);

		// Each call installs a new adapter, so pages built for an earlier selectedDate are
		// replaced.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(selectedDate);
				// Offset in weeks from selectedDate. Example: pageCount 100, pageOffset 50 →
				// page 49 is +0 days, page 48 is +7, page 50 is -7.
				calendar.add(Calendar.DAY_OF_YEAR, 7 * (pageCount-position-1-pageOffset));
				long date = calendar.getTimeInMillis();
				// The page position becomes the fragment's index, which findFragmentAt later
				// matches against pager positions.
				return WeekFragment.newInstance(date, selectedDate, position);
			}

			@Override
			public int getCount() {
				return pageCount;
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// If the fragment for the new page is not held yet, the title keeps its old text.
				WeekFragment fragment = findFragmentAt(position);
				if (fragment != null)
					updateTitle(fragment.getActivityMillis());
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		pager.setCurrentItem(pageCount - 1 - pageOffset);
	}

	private void updateTitle(long date) {
		PersianCalendar calendar = new PersianCalendar();
		calendar.setTimeInMillis(date);
		// The % 7 maps a DAY_OF_WEEK of 7 to 0 and leaves 1 to 6 unchanged, so the day numbered 7
		// starts the week. For a day numbered 3, the start moves back three days.
		int index = calendar.get(Calendar.DAY_OF_WEEK) % 7;
		Calendar st = Calendar.getInstance();
		st.setTimeInMillis(GeneralUtil.startOfDay(calendar.getTimeInMillis()));
		st.add(Calendar.DAY_OF_YEAR, -index);
		// startTime is the week's first millisecond, and endTime is seven days later minus one,
		// the last millisecond of the same week.
		long startTime = st.getTimeInMillis();
		st.add(Calendar.DAY_OF_YEAR, 7);
		long endTime = st.getTimeInMillis() - 1;
		String monthStart = GeneralUtil.monthName(startTime);
		String startYear = TextFormatter.format(GeneralUtil.formatDateWithPattern(startTime, "yyyy"));
		String monthEnd = GeneralUtil.monthName(endTime);
		String endYear = TextFormatter.format(GeneralUtil.formatDateWithPattern(endTime, "yyyy"));
		// The title names one month when both ends share a month name, two months with one year
		// when they share a year, and otherwise both months each with its own year.
		if (monthStart.equals(monthEnd))
			monthTitle.setText(monthStart + ' ' + startYear);
		else if (startYear.equals(endYear))
			monthTitle.setText(monthStart + " - " +  monthEnd + ' ' + startYear);
		else
			monthTitle.setText(monthStart + ' ' + startYear + " - " +  monthEnd + ' ' + endYear);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so that setupPager reads the date from the new intent, not the old
		// one.
		setIntent(intent);
		setupPager();
	}

	@Override
	protected void onViewSelected(String title) {
		// The month and day views are brought forward with REORDER_TO_FRONT if already running,
		// and they get the date of the page in view. When that page's fragment is not found, no
		// switch happens.
		if (title.equals(getString(R.string.monthly_view))) {
			Intent intent = new Intent(WeekActivity.this, DashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			WeekFragment fragment = findFragmentAt(pager.getCurrentItem());
			if (fragment == null)
				return;
			intent.putExtra("date", fragment.getActivityMillis());
			startActivity(intent);
		} else if (title.equals(getString(R.string.week_view))) {
			// already in the weekly view
		} else if (title.equals(getString(R.string.day_view))) {
			Intent intent = new Intent(WeekActivity.this, DayActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			WeekFragment fragment = findFragmentAt(pager.getCurrentItem());
			if (fragment == null)
				return;
			intent.putExtra("date", fragment.getActivityMillis());
			startActivity(intent);
		} else {
			// Titles this class does not handle go to BaseActivity.
			super.onViewSelected(title);
		}
	}

	@Override
	protected void refreshFragments() {
		// Every WeekFragment the fragment manager holds reloads, not just the visible one.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof WeekFragment) {
					((WeekFragment)fragment).onRefresh();
				}
			}
		}
	}

	/**
	 * Scans the held fragments for the one whose index matches the position, and returns null when
	 * that page has no live fragment.
	 */
	private WeekFragment findFragmentAt(int position) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof WeekFragment && ((WeekFragment)fragment).getIndex() == position)
					return (WeekFragment)fragment;
			}
		}
		return null;
	}

}
