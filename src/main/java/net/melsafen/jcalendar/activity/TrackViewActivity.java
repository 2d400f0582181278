/*
 * Base activity that reports each screen to TrackHelper.trackViewSubject right after the platform
 * onCreate.
 */
package net.melsafen.jcalendar.activity;

import android.app.Activity;
import android.os.Bundle;

import net.melsafen.amaroidsdk.TrackHelper;

public class TrackViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackHelper.trackViewSubject(this, this);
	}
}
