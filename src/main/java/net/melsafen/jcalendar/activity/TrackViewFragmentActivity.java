/*
 * Same view reporting as TrackViewActivity, for FragmentActivity subclasses such as
 * MapViewActivity that use support fragments.
 */
package net.melsafen.jcalendar.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import net.melsafen.amaroidsdk.TrackHelper;

public class TrackViewFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackHelper.trackViewSubject(this, this);
	}
}
