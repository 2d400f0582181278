/*
 * Main calendar screen. A bottom navigation bar swaps month pager, month page and week pager
 * fragments in one container, and the date shown is carried across switches in selectedDate. Month
 * is selected at creation and again 300 ms later. navReady records whether a selection has gone
 * through, and onResume repeats the setup until one has. Back closes the drawer first, then
 * returns to month, then needs a second press within 2.5 seconds to exit.
 */
package net.melsafen.jcalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melsafen.log.LoggerFactory;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.fragment.MonthPageFragment;
import net.melsafen.jcalendar.fragment.MonthPagerFragment;
import net.melsafen.jcalendar.fragment.PagedCalendarFragment;
import net.melsafen.jcalendar.fragment.WeekPagerFragment;
import net.melsafen.jcalendar.receiver.GeneralReceiver;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.jcalendar.view.ToastUtils;
import net.melsafen.jcalendar.weather.LocationUpdateService;

@TrackName("Main")
public class MainActivity extends DrawerFragmentActivity {
	private BottomNavigationView bottomNav;
	private boolean navReady = false;
	private long selectedDate;


	private BottomNavigationView.OnNavigationItemSelectedListener navListener =
			new BottomNavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem item) {
					try {
						PagedCalendarFragment currentFragment = getCurrentFragment();
						// Reselecting the tab whose fragment type is already shown keeps that
						// fragment. Note that the year tab maps to MonthPageFragment.
						if ((currentFragment != null && currentFragment instanceof MonthPagerFragment && item.getItemId() == R.id.navigation_month) ||
								(currentFragment != null && currentFragment instanceof MonthPageFragment && item.getItemId() == R.id.navigation_year) ||
								(currentFragment != null && currentFragment instanceof WeekPagerFragment && item.getItemId() == R.id.navigation_week)) {
							return true;
						}

						PagedCalendarFragment fragment = null;
						switch (item.getItemId()) {
							case R.id.navigation_month:
								fragment = MonthPagerFragment.newInstance(0);
								break;
							case R.id.navigation_year:
								fragment = MonthPageFragment.newInstance(1);
								break;
							case R.id.navigation_week:
								fragment = WeekPagerFragment.newInstance(2);
								break;
						}
						if (fragment != null) {
							currentFragment = getCurrentFragment();
							if (currentFragment != null) {
								// The outgoing fragment's current date is copied before it is
								// detached; a null date leaves selectedDate unchanged.
								setSelectedDate(currentFragment.getCurrentDate());
							}
							// Every fragment is detached, each in its own committed transaction,
							// before the new one replaces the container.
							detachFragments();
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.fragment_container, fragment);
							ft.commit();
						}

						navReady = true;
						return true;
					} catch (Exception e) {
						logger.error(e.getMessage());
						navReady = false;
						return false;
					}
				}
			};

	/**
	 * Returns the first PagedCalendarFragment the fragment manager lists, or null when there is
	 * none.
	 */
	private PagedCalendarFragment getCurrentFragment() {
		if (getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment != null && fragment instanceof PagedCalendarFragment) {
					return (PagedCalendarFragment) fragment;
				}
			}
		}

		return null;
	}
	private void setupBottomNav() {
		bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
		bottomNav.setOnNavigationItemSelectedListener(navListener);
		GeneralUtil.applyMenuFont(bottomNav);
		// Always default to month on startup
		bottomNav.setSelectedItemId(R.id.navigation_month);
		// The month selection is repeated 300 ms later on the main looper. If the month pager is
		// already current by then, the listener returns early and nothing is replaced.
		new Handler(Looper.getMainLooper()).postDelayed(
				new Runnable() {
					@Override
					public void run() {
						bottomNav.setSelectedItemId(R.id.navigation_month);
					}
				}, 300L);
	}

	private void detachFragments() {
		if (getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment != null) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.detach(fragment);
					ft.commit();
				}
			}
		}
	}

	public void setSelectedDate(Long date) {
		if (date != null)
			selectedDate = date;
	}

	public void selectTab(int tabIndex) {
		// Index 0 is month, 1 year and 2 week; any other value does nothing. performClick on the
		// item view goes through the same listener a user tap would.
		switch (tabIndex) {
			case 0:
				bottomNav.findViewById(R.id.navigation_month).performClick();
				break;
			case 1:
				bottomNav.findViewById(R.id.navigation_year).performClick();
				break;
			case 2:
				bottomNav.findViewById(R.id.navigation_week).performClick();
				break;
		}
	}
	@Override
	protected void refreshContent() {
		// Delegates to the current calendar fragment's refreshAdjacentPages; with no calendar
		// fragment this does nothing.
		PagedCalendarFragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			currentFragment.refreshAdjacentPages();
		}
	}

	/**
	 * Non-null while the first back press's prompt is pending. A handler clears it 2500 ms later,
	 * so only a second press inside that window exits.
	 */
	protected Toast exitToast;

	@Override
	public void onBackPressed() {
		// Drawer close logic
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			toggleDrawer();
			return;
		}
		// If not on the month fragment, go to the month tab instead of exiting
		PagedCalendarFragment currentFragment = getCurrentFragment();
		// Also taken when no calendar fragment is found, since instanceof is false for null.
		if (!(currentFragment instanceof MonthPagerFragment)) {
			selectTab(0); // Select month tab
			return;
		}
		// On the month fragment, show exit toast logic
		if (exitToast == null) {
			exitToast = ToastUtils.makeText(this, R.string.exit_application_ask_again, Toast.LENGTH_SHORT);
			exitToast.show();

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (exitToast != null) {
						exitToast.cancel();
					}
					exitToast = null;
				}
			}, 2500);
		} else {
			if (exitToast != null) {
				exitToast.cancel();
			}
			super.onBackPressed();
		}
	}
	private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("MainActivity");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		new ThemeManager(this).applyTheme(false);
		super.onCreate(savedInstanceState);
		
		GeneralReceiver.refreshAll();
		
		Intent intent = getIntent();
		Bundle extras = intent != null ? intent.getExtras() : null;
		
		LocationUpdateService.start(this);

		// A "date" extra opens the calendar on that time; otherwise the current time is used.
		if (intent != null && intent.hasExtra("date")) {
			selectedDate = extras.getLong("date");
		} else {
			selectedDate = System.currentTimeMillis();
		}

		setContentView(R.layout.activity_main);

		GeneralUtil.enableTranslucentStatus(this);

		// Setup drawer stuff
		setupDrawer();
	// Setup bottom navigation and fragments	
	setupBottomNav();

	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replaces what getIntent returns; the "date" extra is read only in onCreate.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up bottom nav if no selection has succeeded yet
		if (!navReady) {
			setupBottomNav();
		}
	}

	public long getSelectedDate() {
		return selectedDate;
	}
}
