/*
 * Shared screen base. setupHeader must run after the content view is set. It finds the title and
 * routes each switcher child's text to onViewSelected, which subclasses override. Data reloads go
 * through refreshFragments. onResume compares a stamp taken when the activity was built with the
 * application-wide one. It reloads once per change and then stores the new value.
 */
package net.melsafen.jcalendar.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;

/**
 * Host of the month, week, day and agenda screens: a header with the title and a view switcher,
 * and pagers of pageCount pages in which pageCount - 1 - pageOffset shows the given date.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * With 2000 pages and offset 1000, the given date sits on page 2000 - 1 - 1000 = 999.
     */
    protected int pageCount = 2000;
    /**
     * Computed once at construction from the initial pageCount, so a subclass that changes
     * pageCount later must set pageOffset too.
     */
    protected int pageOffset = pageCount / 2;

    protected TextView monthTitle;

    /**
     * Initialized when the activity object is built, so changes made before then do not trigger a
     * reload.
     */
    private long eventStamp = JCalendarApplication.eventTimeStamp;

    /**
     * Finds the title and wires each view-switcher entry to onViewSelected with its text.
     */
    protected void setupHeader() {
        monthTitle = (TextView) findViewById(R.id.monthTitle);
        ViewGroup switcher = (ViewGroup) findViewById(R.id.viewSwitcher);
        // Every child of the switcher must be a TextView; the cast in onClick fails otherwise.
        for (int i = 0; i < switcher.getChildCount(); i++) {
            switcher.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewSelected(((TextView) v).getText().toString());
                }
            });
        }
    }

    /**
     * Default does nothing; subclasses switch views by the selected text.
     */
    protected void onViewSelected(String selectedView) {
    }

    protected abstract void refreshFragments();

    protected void onDataChanged() {
        refreshFragments();
    }

    /**
     * Package-private entry used after a returned result; it reloads unconditionally, unlike
     * onResume.
     */
    void refreshAfterResult() {
        refreshFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An event saved or deleted on another screen reloads the pages.
        if (eventStamp != JCalendarApplication.eventTimeStamp) {
            // Stored before onDataChanged so a reload happens once per change.
            eventStamp = JCalendarApplication.eventTimeStamp;
            onDataChanged();
        }
    }
}
