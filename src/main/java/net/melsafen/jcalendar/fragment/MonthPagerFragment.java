/*
 * Month view that pages through CalendarFragment months in a ViewPager and keeps a header title in
 * step with the shown page. A date picked in the MonthInput (opened from the title) or a press of
 * the today button calls navigateTo with that time and then rebuilds the pager, which returns to
 * its fixed start page. Pages are found by scanning the activity's fragment manager for a
 * CalendarFragment with the matching page index. The header shows the Persian month name and year,
 * and the today button is hidden while the shown month is the current one.
 */
package net.melsafen.jcalendar.fragment;

import net.melsafen.jcalendar.util.TextFormatter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;
import net.melsafen.ui.MonthInput;

@TrackName("MonthPager")
public class MonthPagerFragment extends PagedCalendarFragment {

	private TextView titleView;
	private ImageButton todayButton;
	private MonthInput monthInput;
	/**
	 * Any text change in monthInput jumps to the input's date. The title click detaches this
	 * watcher while it sets the date itself, so that change does not navigate.
	 */
	private TextWatcher dateTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			showDate(monthInput.getDate().getTime());
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private void resetToToday() {
		navigateTo(System.currentTimeMillis());
		setupPager();
	}

	public static PagedCalendarFragment newInstance(int titleNum) {
		PagedCalendarFragment fragment = new MonthPagerFragment();
		fragment.setArguments(createArguments(titleNum));
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_calendar_new, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindListeners();
		setupCalendarButton();

		setupPager();
	}

	private void setupPager() {
		viewPager = getView().findViewById(R.id.pager);
		// Keeps one page built on each side of the current one.
		viewPager.setOffscreenPageLimit(1);
		// The adapter uses the activity's fragment manager, which is why getPage searches that
		// manager.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getActivity().getSupportFragmentManager()) {

			public int getCount() {
				return MONTH_PAGE_COUNT;
			}

			public Fragment getItem(int position) {
				// the first two pages are empty placeholders
				if (position == 0 || position == 1)
					return new Fragment();

				// Every other position becomes a CalendarFragment built from the base time, with
				// the position as its page index.
				return CalendarFragment.newInstance(getActivityMillis(), position);
			}

		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int i) {
				// The page may not exist yet, and then the header is left unchanged.
				CalendarFragment page = getPage(i);
				if (page != null)
					updateHeader(page.getParamMillis());

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Starts at MONTH_PAGE_COUNT - 1 - HALF_PAGE_COUNT. For example, a count of 100 with a
		// half count of 50 starts at page 49.
		viewPager.setCurrentItem(MONTH_PAGE_COUNT - 1 - HALF_PAGE_COUNT);

		// The header is set straight from the base time instead of waiting for a page to be
		// selected.
		updateHeader(getActivityMillis());
	}

	@Override
	public CalendarFragment getPage(int position) {

		List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

		if (fragments != null)
			for (Fragment fragment : fragments)
				if (fragment instanceof CalendarFragment) {
					CalendarFragment page = (CalendarFragment) fragment;
					if (page.getPageIndex() == position)
						return page;
				}

		return null;
	}

	@Override
	public Long getCurrentDate() {
		// Falls back to the current time when the current page cannot be found.
		CalendarFragment page = getPage(viewPager.getCurrentItem());
		if (page != null)
			return page.getSelectedMillis();
		return System.currentTimeMillis();
	}

	private void bindListeners() {
		monthInput = getView().findViewById(R.id.monthInput);

		titleView = getView().findViewById(R.id.monthTitle);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarFragment page = getPage(viewPager.getCurrentItem());
				if (page == null)
					return;
				// The watcher is removed while setDate runs so the change made here does not
				// trigger showDate.
				monthInput.removeTextChangedListener(dateTextWatcher);
				monthInput.setDate(new Date(page.getParamMillis()));
				monthInput.addTextChangedListener(dateTextWatcher);

				monthInput.performClick();
			}
		});

		todayButton = getView().findViewById(R.id.today);
		todayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetToToday();
			}
		});

		getView().findViewById(R.id.bt_drawer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDrawer();
			}
		});
	}

	/**
	 * Works like resetToToday but with the chosen time.
	 */
	private void showDate(long time) {
		navigateTo(time);
		setupPager();
	}

	private void updateHeader(long millis) {
		Calendar calendar = new PersianCalendar();
		calendar.setTimeInMillis(millis);
		// The Calendar.MONTH value indexes monthNames directly; the year is passed through
		// formatRtl.
		titleView.setText(
				PersianDateFormat.CalendarNames.monthNames[calendar.get(Calendar.MONTH)]
						+ " " + TextFormatter.formatRtl(String.valueOf(calendar.get(Calendar.YEAR))));

		// The today button shows only when the header's month differs from the month of the
		// current time.
		boolean isCurrentMonth = GeneralUtil.isSameMonth(millis, System.currentTimeMillis());
		todayButton.setVisibility(isCurrentMonth ? View.GONE : View.VISIBLE);
	}

}
