/*
 * Holds six Boolean calendar preferences, each tied by a ViewId annotation to a checkbox id, with
 * one getter and one setter per field. The tying itself is left to SettingsBase, which receives
 * the Activity through the constructor.
 */
package net.melsafen.jcalendar.settings;

import android.app.Activity;

import common.core.annotation.ViewId;
import common.core.settings.SettingsBase;
import net.melsafen.jcalendar.R;

public class CalendarSettings extends SettingsBase {

    public CalendarSettings(Activity context) {
        super(context);
    }

    /**
     * The first four flags cover display: the date in the status, the events panel, official
     * occasions in the status, and occasion highlighting.
     */
    @ViewId(viewid = R.id.check_display_date_in_status)
    private Boolean checkDisplayDateInStatus;
    @ViewId(viewid = R.id.check_display_events_panel)
    private Boolean checkDisplayEventsPanel;
    @ViewId(viewid = R.id.check_display_official_occ_in_status)
    private Boolean checkDisplayOfficialOccasionsInStatus;
    @ViewId(viewid = R.id.check_highlight_occ)
    private Boolean checkHighlightOccasions;
    /**
     * The last two flags cover notification of alarm events and of azan.
     */
    @ViewId(viewid = R.id.check_notify_alarm_evnts)
    private Boolean checkNotifyAlarmEvents;
    @ViewId(viewid = R.id.check_notify_azan)
    private Boolean checkNotifyAzan;

    /**
     * Getters return the boxed value, which is null until something assigns it, so unboxing the
     * result into a boolean before then throws NullPointerException.
     */
    public Boolean getCheckDisplayDateInStatus() {
        return checkDisplayDateInStatus;
    }

    public Boolean getCheckDisplayEventsPanel() {
        return checkDisplayEventsPanel;
    }

    public Boolean getCheckDisplayOfficialOccasionsInStatus() {
        return checkDisplayOfficialOccasionsInStatus;
    }

    public Boolean getCheckHighlightOccasions() {
        return checkHighlightOccasions;
    }

    public Boolean getCheckNotifyAlarmEvents() {
        return checkNotifyAlarmEvents;
    }

    public Boolean getCheckNotifyAzan() {
        return checkNotifyAzan;
    }

    public void setCheckDisplayDateInStatus(Boolean checkDisplayDateInStatus) {
        this.checkDisplayDateInStatus = checkDisplayDateInStatus;
    }

    public void setCheckDisplayEventsPanel(Boolean checkDisplayEventsPanel) {
        this.checkDisplayEventsPanel = checkDisplayEventsPanel;
    }

    public void setCheckDisplayOfficialOccasionsInStatus(Boolean checkDisplayOfficialOccasionsInStatus) {
        this.checkDisplayOfficialOccasionsInStatus = checkDisplayOfficialOccasionsInStatus;
    }

    public void setCheckHighlightOccasions(Boolean checkHighlightOccasions) {
        this.checkHighlightOccasions = checkHighlightOccasions;
    }

    public void setCheckNotifyAlarmEvents(Boolean checkNotifyAlarmEvents) {
        this.checkNotifyAlarmEvents = checkNotifyAlarmEvents;
    }

    public void setCheckNotifyAzan(Boolean checkNotifyAzan) {
        this.checkNotifyAzan = checkNotifyAzan;
    }

}
