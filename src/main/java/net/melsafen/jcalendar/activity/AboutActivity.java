/*
 * Shows the about screen with a formatted version string and closes itself as soon as any touch
 * reaches the activity.
 */
package net.melsafen.jcalendar.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import net.melsafen.jcalendar.util.TextFormatter;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.ThemeManager;

@TrackName("About")
public class AboutActivity extends TrackViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		new ThemeManager(this).applyTheme(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		((TextView)findViewById(R.id.about_version)).setText(TextFormatter.format(getString(R.string.about_version)));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Any touch event, including the first down event, finishes the activity; the event is
		// still passed on to the superclass.
		finish();
		 
		return super.onTouchEvent(me);
	}
}
