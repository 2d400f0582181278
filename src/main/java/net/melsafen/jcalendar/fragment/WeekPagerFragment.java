/*
 * Hosts a ViewPager of WeekFragment pages, each offset by whole weeks from the activity date, and
 * a header naming the month and year span of the week in view. onViewCreated sets up the header
 * before the pager because setupPager calls updateTitle, which writes to headerText. A page change
 * looks up the live WeekFragment for that position through getPage and retitles from its date.
 * getPage returns null for placeholder pages and for pages that don't exist yet.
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

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.time.PersianCalendar;

@TrackName(value = "WeekPager")
public class WeekPagerFragment extends PagedCalendarFragment {

	private TextView headerText;

	private void setupPager() {
		viewPager = (ViewPager) getView().findViewById(R.id.view_weeks);
		viewPager.setOffscreenPageLimit(1);
		// The adapter is built on the activity's fragment manager, which is why getPage searches
		// that manager for pages.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getActivity().getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return MONTH_PAGE_COUNT;
			}

			@Override
			public Fragment getItem(int i) {
				// Positions 0 and 1 get empty placeholder fragments, so getPage returns null for
				// them and they never change the title.
				if (i == 0 || i == 1) {
					return new Fragment();
				}

				Calendar weekStart = Calendar.getInstance();
				weekStart.setTimeInMillis(getActivityMillis());
				// Week offset = MONTH_PAGE_COUNT - i - 1 - HALF_PAGE_COUNT, so position
				// MONTH_PAGE_COUNT - 1 - HALF_PAGE_COUNT is offset 0 and each position higher is
				// one week earlier.
				weekStart.add(Calendar.DAY_OF_YEAR,
						7
								* (MONTH_PAGE_COUNT - i - 1 - HALF_PAGE_COUNT));
				// Every week gets the activity date as its selected date, so that day is
				// highlighted in whichever week holds it.
				return WeekFragment.newInstance(weekStart.getTimeInMillis(), getActivityMillis(), i);
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int i, float v, int i1) {

			}

			public void onPageScrollStateChanged(int i) {

			}

			public void onPageSelected(int i) {
				// Null when the page is a placeholder or isn't found, and the title then keeps its
				// previous text.
				WeekFragment weekFragment = getPage(i);
				if (weekFragment != null) {
					updateTitle(weekFragment.getActivityMillis());
				}
			}
		});

		// Opens on the page with offset 0, the week holding the activity date, and sets its title
		// directly.
		viewPager.setCurrentItem(MONTH_PAGE_COUNT - 1 - HALF_PAGE_COUNT);
		updateTitle(getActivityMillis());
	}

	private void setupHeader() {
		headerText = (TextView) getView().findViewById(R.id.text_title);

		View drawerButton = getView().findViewById(R.id.button_drawer);
		drawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDrawer();
			}
		});
	}

	/**
	 * Finds the week's bounds the way WeekFragment does: Saturday midnight up to 1 ms before the
	 * next Saturday midnight.
	 */
	private void updateTitle(long millis) {
		PersianCalendar instance = new PersianCalendar();
		instance.setTimeInMillis(millis);

		// Days since the start of the week (Saturday = 0)
		int daysSinceSaturday = (instance.get(Calendar.DAY_OF_WEEK) % 7);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(GeneralUtil.startOfDay(instance.getTimeInMillis()));
		cal.add(Calendar.DAY_OF_YEAR, -daysSinceSaturday);

		long startMillis = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_YEAR, 7);
		long endMillis = cal.getTimeInMillis() - 1;

		String startMonth = GeneralUtil.monthName(startMillis);
		String startYear = TextFormatter.format(GeneralUtil
				.formatDateWithPattern(startMillis, "yyyy"));

		String endMonth = GeneralUtil.monthName(endMillis);
		String endYear = TextFormatter.format(GeneralUtil
				.formatDateWithPattern(endMillis, "yyyy"));

		// Same month gives "Month Year"; different months in one year give "M1 - M2 Year"; a year
		// change gives "M1 Y1 - M2 Y2".
		if (startMonth.equals(endMonth)) {
			headerText.setText(startMonth
					+ " " + startYear);
		} else if (startYear.equals(endYear)) {
			headerText.setText(startMonth
					+ " - " + endMonth + " " + startYear);
		} else {
			headerText.setText(startMonth
					+ " " + startYear + " - " + endMonth + " " + endYear);
		}
	}

	public static PagedCalendarFragment newInstance(int type) {
		WeekPagerFragment f = new WeekPagerFragment();
		f.setArguments(createArguments(type));

		return f;
	}

	@Override
	public Long getCurrentDate() {
		if (viewPager != null) {
			WeekFragment week = getPage(viewPager.getCurrentItem());
			if (week != null) {
				return week.getSelectedDate();
			}
		}
		// Falls back to now before the pager exists or when the current page isn't found.
		return System.currentTimeMillis();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_weeks, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupHeader();
		setupCalendarButton();
		setupPager();
	}

	@Override
	public WeekFragment getPage(int position) {
		// Scans every fragment the activity holds and matches WeekFragment pages by their stored
		// index.
		List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

		if (fragments != null) {
			for (Fragment fragment : fragments)
				if (fragment instanceof WeekFragment) {
					WeekFragment pagedFragment = (WeekFragment) fragment;
					if (pagedFragment.getIndex() == position)
						return pagedFragment;
				}
		}
		return null;
	}
}
