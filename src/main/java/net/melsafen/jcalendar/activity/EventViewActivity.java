/*
 * Shows one event's details through EventViewFragment, taking the EventRecord from the "event"
 * intent extra. It also enables a share button that sends the event as plain text through a
 * chooser.
 */
package net.melsafen.jcalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import net.melsafen.jcalendar.util.TextFormatter;

import net.melsafen.amaroidsdk.TrackName;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.fragment.EventViewFragment;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.ThemeManager;

@TrackName("EventView")
public class EventViewActivity extends TrackViewFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the layout is inflated
		// with it.
		new ThemeManager(this).applyTheme(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_view_activity);

		TextView eventTitle = (TextView) findViewById(R.id.event_title);
		findViewById(R.id.event_edit).setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		// The extras must exist and hold an EventRecord under "event"; the share listener captures
		// this same record, hence final.
		final EventRecord eventRecord = (EventRecord) extras.getSerializable("event");

		eventTitle.setText(R.string.title_event_detail);
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		EventViewFragment eventViewFragment = EventViewFragment.newInstance(eventRecord);
		transaction.replace(R.id.event_fragment_container, eventViewFragment);
		transaction.commitAllowingStateLoss();

		// Share.
		findViewById(R.id.event_share).setVisibility(View.VISIBLE);
		findViewById(R.id.event_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The text is the formatted title, then the formatted event time, then description
				// and location, each only when non-null and non-empty, one per line. The subject
				// below carries the raw title without TextFormatter.
				StringBuilder message = new StringBuilder();
				message.append(TextFormatter.format(eventRecord.getEvent().getTitle()));
				message.append("\n" + GeneralUtil.formatEventTime(EventViewActivity.this, eventRecord, true));
				if (eventRecord.getEvent().getDescription() != null && !eventRecord.getEvent().getDescription().isEmpty())
					message.append("\n" + eventRecord.getEvent().getDescription());
				if (eventRecord.getEvent().getLocation() != null && !eventRecord.getEvent().getLocation().isEmpty())
					message.append("\n" + eventRecord.getEvent().getLocation());
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, eventRecord.getEvent().getTitle());
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message.toString());
				// The chooser title is a fixed literal, not a string resource.
				startActivity(Intent.createChooser(shareIntent, "انتخاب کنید"));
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
