/*
 * Splash screen that resets the cached landscape panel sizes. It then either finishes at once when
 * launched with an "exit" extra, or opens the database once, starts DashboardActivity on the
 * current time and finishes.
 */
package net.melsafen.jcalendar.activity;

import android.content.Intent;
import android.os.Bundle;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.db.DatabaseHelper;
import net.melsafen.amaroidsdk.TrackHelper;
import net.melsafen.splash.SplashActivity;
import net.melsafen.splash.SplashScreen;

@SplashScreen(layout=R.layout.splash, next= DashboardActivity.class, delay=10)
public class MySplashActivity extends SplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JCalendarApplication.cachedLandscapeLeftPanelSize = 0;
        JCalendarApplication.cachedLandscapeRightPanelSize = 0;

        super.onCreate(savedInstanceState);
        // Any "exit" extra, true or false, finishes here; DashboardActivity also checks its value.
        if (getIntent().hasExtra("exit")) {
            finish();
        } else {
            // open and close the database once so it gets created or upgraded
            new DatabaseHelper(this).getWritableDatabase().close();

            Intent intent = new Intent(MySplashActivity.this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Passing the current time makes the month view open on today.
            intent.putExtra("date", System.currentTimeMillis());

            startActivity(intent);
            TrackHelper.trackViewSubject(this, this);

            finish();
        }
    }

    @Override
    protected void onRefresh() {

    }
}
