/*
 * Hosts EventAddFragment under the add-event title, hides the edit button, and passes the fragment
 * the launching intent's "date" and "event" extras.
 */
package net.melsafen.jcalendar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.fragment.EventAddFragment;
import net.melsafen.jcalendar.util.ThemeManager;

@TrackName("EventAdd")
public class EventAddActivity extends TrackViewFragmentActivity {

	private void setupFragment() {
		setContentView(R.layout.event_add_activity);

		TextView title = (TextView) findViewById(R.id.event_title);
		title.setText(R.string.title_event_add);

		findViewById(R.id.event_edit).setVisibility(View.GONE);

		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		// The intent must carry extras, because getExtras is dereferenced directly; when "event"
		// is absent, getSerializableExtra yields null and null is passed on.
		EventAddFragment eventAddFragment = EventAddFragment.newInstance(getIntent().getExtras().getLong("date"),
				(EventRecord) getIntent().getSerializableExtra("event"));
		transaction.replace(R.id.event_fragment_container, eventAddFragment);
		// commitAllowingStateLoss lets the replace go through even if the activity state has
		// already been saved.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		new ThemeManager(this).applyTheme(false);
		super.onCreate(savedInstanceState);
		setupFragment();
	}

}
