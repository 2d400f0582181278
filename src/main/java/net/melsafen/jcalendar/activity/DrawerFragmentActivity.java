/*
 * Base for screens with a side drawer menu. setupDrawer must run after setContentView: it builds
 * the list with a time-of-day icon header, and clicks go through onDrawerItemSelected to
 * handleMenuAction, matched by item text. The update item downloads a data file, installs it into
 * the database on a worker thread, then calls the subclass's refreshContent. The event timestamp
 * copied from JCalendarApplication in onCreate is compared again in onResume to decide whether
 * content must be refreshed.
 */
package net.melsafen.jcalendar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;


import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.melsafen.download.DownloadListener;
import net.melsafen.download.DownloadRequest;
import net.melsafen.download.DownloadRequest.HttpMethod;
import net.melsafen.download.DownloadState;
import net.melsafen.download.DownloadTask;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.adapter.ListItem;
import net.melsafen.jcalendar.adapter.ListItemAdapter;
import net.melsafen.jcalendar.data.dao.EventMetaDao;
import net.melsafen.jcalendar.db.DatabaseHelper;
import net.melsafen.jcalendar.util.DialogHelper;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.weather.PrayerTimeProvider;
import net.melsafen.time.PersianCalendar;

public abstract class DrawerFragmentActivity extends TrackViewFragmentActivity {

	public DrawerLayout drawerLayout;
	public ListView drawerList;

	private ImageView weatherIcon;

	/**
	 * The application's event timestamp as last seen here; a mismatch in onResume means events
	 * changed while this screen was away.
	 */
	protected long eventStamp;
	private long settingsStamp;

	/**
	 * The one running update download. It is kept so that a new request or the progress dialog's
	 * cancel can stop it; starting another download cancels this one first.
	 */
	private DownloadTask downloadTask;

	public void downloadUpdate(String updateUrl) {
		if (downloadTask != null)
			downloadTask.cancel();

		final DownloadRequest request = new DownloadRequest(updateUrl);
		request.method = HttpMethod.GET;

		DownloadListener downloadListener = new DownloadListener() {

			@Override
			public void onStateChanged(final DownloadRequest request, final DownloadState state) {
				// Cancelled and ignored states do nothing. The other states post UI work through
				// runOnUiThread and skip it once the activity is finishing.
				if (state.equals(DownloadState.CANCELLED)) {
				} else if (state.equals(DownloadState.ERROR)) {
					if (!isFinishing())
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogHelper.showError(state.message);

							}
						});
				} else if (state.equals(DownloadState.DOWNLOADED)) {
					if (isFinishing())
						return;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogHelper.dismissProgress();
							// The downloaded body is installed on a new thread. refreshContent and
							// the success toast are posted back to the UI thread, and the progress
							// dialog is dismissed in finally whether or not the install succeeds.
							new Thread(new Runnable() {
								@Override
								public void run() {
									DialogHelper.showProgressDialog(DrawerFragmentActivity.this, getString(R.string.install_database_title),
											getString(R.string.update_wait), false, null);
									try {
										DatabaseHelper dbHelper = new DatabaseHelper(DrawerFragmentActivity.this);
										dbHelper.installNewData(new ByteArrayInputStream(request.getBody()));
										if (!isFinishing())
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													refreshContent();
													Toast.makeText(DrawerFragmentActivity.this, R.string.update_complete, Toast.LENGTH_SHORT)
															.show();
												}
											});
									} catch (Exception e) {
										e.printStackTrace();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(DrawerFragmentActivity.this, R.string.error_install_database, Toast.LENGTH_SHORT)
														.show();
											}
										});
									} finally {
										DialogHelper.dismissProgress();
									}
								}
							}).start();
						};
					});

				} else if (state.equals(DownloadState.IGNORED)) {
				} else if (state.equals(DownloadState.HTTP_ERROR)) {
					if (isFinishing())
						return;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								DialogHelper.dismissProgress();
								// Status 404 shows the not-available message, 410 the outdated
								// message, and any other status the generic update error.
								if (request.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
									DialogHelper.showMessage(DrawerFragmentActivity.this, getString(R.string.update_title), getString(R.string.update_not_availabel));
								} else if (request.statusCode == HttpURLConnection.HTTP_GONE) {
									DialogHelper.showMessage(DrawerFragmentActivity.this, getString(R.string.update_title), getString(R.string.update_outdated));
								} else {
									DialogHelper.showMessage(DrawerFragmentActivity.this, getString(R.string.update_title), getString(R.string.update_error));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		};

		// The task is created before the dialog, so the dialog's cancel listener has a task to
		// cancel. It is started only after the dialog is shown.
		downloadTask = new DownloadTask(request, downloadListener);
		DialogHelper.showProgressDialog(this, getString(R.string.update_title), getString(R.string.update_prepare), true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (downloadTask != null)
							downloadTask.cancel();
					}
				});
		downloadTask.start();
	}

	public void onDrawerItemSelected(ListItem item) {
		// The header row is added without data, so taps on it arrive here as null and are ignored.
		if (item == null)
			return;
		handleMenuAction(item.text);

		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Actions are matched on the displayed item text, so these branches and createMenuItems must
	 * use the same string resources.
	 */
	protected void handleMenuAction(String name) {
		if (name.equals(getString(R.string.menu_update))) {
			EventMetaDao metaDao = new EventMetaDao();

			// The file name carries the app's versionCode and the highest stored event data
			// version. For example, versionCode 12 and max version 3 request "update.12.3.bin"
			// under the base from the KEY_UPDATE_URL preference. If the package lookup fails, the
			// code stays 0.
			int oldVersion = metaDao.getMaxVersion();

			int newVerCode = 0;
			try {
				newVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			downloadUpdate(PrefsUtil.getStringPref(this, "KEY_UPDATE_URL", "https://updates.example/calendar/") + "update." + newVerCode + "." + oldVersion + ".bin");
		} else if (name.equals(getString(R.string.menu_settings))) {
			Intent intent = new Intent(this, SettingsActivity.class);
			// Request code 100 marks the settings screen; onActivityResult refreshes content when
			// it returns, whatever the result code.
			startActivityForResult(intent, 100);
		} else if (name.equals(getString(R.string.menu_about))) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (name.equals(getString(R.string.menu_converter))) {
			Intent intent = new Intent(this, ConverterActivity.class);
			startActivity(intent);
		}

	}

	public List<ListItem> createMenuItems() {
		// This order is the drawer order, after the header row.
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		items.add(new ListItem(getString(R.string.menu_update), -1));
		items.add(new ListItem(getString(R.string.menu_converter), -1));
		items.add(new ListItem(getString(R.string.menu_settings), -1));
		items.add(new ListItem(getString(R.string.menu_about), -1));

		return items;
	}

	public void setupDrawer() {
		TextView eventCount = (TextView) findViewById(R.id.event_title);

		drawerList = (ListView) findViewById(R.id.right_drawer);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// The header takes list position 0, so the first menu item is at position 1.
		View header = getLayoutInflater().inflate(R.layout.drawer_list_header, drawerList, false);
		weatherIcon = (ImageView) header.findViewById(R.id.weather_card_icon);
		updateWeatherIcon();
		drawerList.addHeaderView(header);
		bindDrawerAdapter();

		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onDrawerItemSelected((ListItem) parent.getItemAtPosition(position));

			}
		});
	}

	protected abstract void refreshContent();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100)
			refreshContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		eventStamp = JCalendarApplication.eventTimeStamp;
		settingsStamp = JCalendarApplication.settingsTimeStamp;
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.activity_open_anim, R.anim.activity_close_anim);

		updateWeatherIcon();

		// Asks the app's widgets to redraw; setPackage limits delivery to receivers in this
		// package.
		Intent appWidgetUpdate = new Intent("melsafen.calendar.UPDATE_WIDGET");
		appWidgetUpdate.setPackage(getPackageName());
		sendBroadcast(appWidgetUpdate);

		// When the application's event timestamp differs, events changed elsewhere, so content is
		// refreshed once and the new stamp is kept.
		long tempTimeStamp = JCalendarApplication.eventTimeStamp;
		if (tempTimeStamp != eventStamp) {
			eventStamp = tempTimeStamp;
			refreshContent();
		}

		tempTimeStamp = JCalendarApplication.settingsTimeStamp;
		if (tempTimeStamp != settingsStamp) {
			settingsStamp = tempTimeStamp;
		}

	}

	protected void bindDrawerAdapter() {
		drawerList.setAdapter(new ListItemAdapter(this, createMenuItems()));
	}

	public void toggleDrawer() {
		if (!drawerLayout.isDrawerOpen(findViewById(R.id.drawer_panel)))
			drawerLayout.openDrawer(Gravity.LEFT);
		else
			drawerLayout.closeDrawer(Gravity.LEFT);
	}

	private void updateWeatherIcon() {
		long currentTime = System.currentTimeMillis();
		List<String> times = PrayerTimeProvider.getPrayerTimes(this, currentTime);
		if (times != null) {
			// Entries 0, 1, 5 and 7 are used as fajr, sunrise, maghrib and midnight, and the
			// midpoint of sunrise and maghrib splits the day. With sunrise at 06:00 and maghrib at
			// 18:00, fajr to 12:00 shows the sunrise icon, 12:00 to midnight the sunset icon, and
			// any other time the moon.
			long fajr = GeneralUtil.timeToMillis(times.get(0));
			long maghrib = GeneralUtil.timeToMillis(times.get(5));
			long sunrise = GeneralUtil.timeToMillis(times.get(1));
			long midnight = GeneralUtil.timeToMillis(times.get(7));
			if (currentTime >= fajr && currentTime < (maghrib + sunrise) / 2)
				weatherIcon.setImageResource(R.drawable.ic_sunrise);
			else if (currentTime >= (maghrib + sunrise) / 2 && currentTime < midnight)
				weatherIcon.setImageResource(R.drawable.ic_sunset);
			else
				weatherIcon.setImageResource(R.drawable.ic_moon);
		} else {
			// No times available: pick the icon by the hour of day
			Calendar calendar = new PersianCalendar();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			// Hours 6 to 16 show sunrise, 17 to 19 sunset, and 20 through 5 the moon.
			if (hour >= 6 && hour < 17) {
				weatherIcon.setImageResource(R.drawable.ic_sunrise);
			} else if (hour >= 17 && hour < 20) {
				weatherIcon.setImageResource(R.drawable.ic_sunset);
			} else {
				weatherIcon.setImageResource(R.drawable.ic_moon);
			}
		}
	}
}
