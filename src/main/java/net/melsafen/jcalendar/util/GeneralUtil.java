/*
 * Static helpers the calendar screens share: theme lookups and bitmap tinting driven by the stored
 * theme preference, day, month and hour boundaries, the Persian "when" text of an event, filtering
 * event records to one day, and small window and menu tweaks. Most methods reach app-wide state
 * through JCalendarApplication.inst, so the application object must exist before they run. Month
 * helpers and monthName use PersianCalendar. Day and hour helpers use the default Gregorian
 * Calendar in the device time zone.
 */
package net.melsafen.jcalendar.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;

public class GeneralUtil {
    /**
     * Maps the appThemeKey preference to a check-background drawable, reading "default" when
     * nothing is stored. Any value outside the eight listed names throws IllegalArgumentException,
     * so a new theme name must be added here as well as wherever it is stored.
     */
    public static int getThemeResId() {
        String theme = PrefsUtil.getStringPref(JCalendarApplication.inst, PrefsUtil.appThemeKey, "default");
        if (theme.equals("default"))
            return R.drawable.check_bg_default;
        else if (theme.equals("blue"))
            return R.drawable.check_bg_blue;
        else if (theme.equals("black"))
            return R.drawable.check_bg_default;
        else if (theme.equals("brown"))
            return R.drawable.check_bg_brown;
        else if (theme.equals("green"))
            return R.drawable.check_bg_green;
        else if (theme.equals("orange"))
            return R.drawable.check_bg_orange;
        else if (theme.equals("red"))
            return R.drawable.check_bg_red;
        else if (theme.equals("violet"))
            return R.drawable.check_bg_violet;
        else
            throw new IllegalArgumentException("invalid theme");
    }

    /**
     * Converts with the current display density and truncates toward zero: 10 dp at density 1.5
     * gives 15 px, but 3 dp gives 4.5 and returns 4.
     */
    public static int dpToPx(int dp) {
        float density = JCalendarApplication.inst.getResources().getDisplayMetrics().density;
        int px = (int) (dp * density);
        return px;
    }

    /**
     * Draws source into a new ARGB_8888 bitmap through a SRC_IN filter, so opaque pixels take the
     * theme color while alpha is kept. source itself is left unchanged.
     */
    public static Bitmap tintBitmap(Context context, Bitmap source) {
        // Reads the same preference as getThemeResId, with the same "default" fallback, and passes
        // the name to ThemeManager for the tint color.
        String theme = PrefsUtil.getStringPref(context, PrefsUtil.appThemeKey, "default");
        Paint p = new Paint();
        p.setColorFilter(new PorterDuffColorFilter(ThemeManager.getThemeColor(theme),
                PorterDuff.Mode.SRC_IN));
        Bitmap tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tinted);
        c.drawBitmap(source, 0, 0, p);
        return tinted;
    }

    public static BitmapDescriptor getMarkerIcon(Context context, int resId) {
        // Renders the resource at its intrinsic size, tints it with the theme color and wraps it
        // for a map marker; the map library must be initialised before BitmapDescriptorFactory is
        // used.
        Bitmap bitmap = loadDrawableBitmap(context, resId);
        Bitmap tinted = tintBitmap(context, bitmap);
        return BitmapDescriptorFactory.fromBitmap(tinted);
    }

    private static Bitmap loadDrawableBitmap(Context context, int resId) {
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        // Below Lollipop the drawable is wrapped and mutated, so changes to it do not reach the
        // constant state shared with other users of the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        // The drawable must report a positive intrinsic width and height; one without an intrinsic
        // size reports -1, and createBitmap then throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Keeps the date in the default time zone and moves to its last millisecond.
     */
    public static Long endOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal.getTimeInMillis();
    }

    /**
     * Local midnight of the date millis falls on in the default zone, e.g. 15:20 maps to
     * 00:00:00.000 the same day; together with endOfDay it brackets one local day.
     */
    public static Long startOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Reads the local wall-clock time as UTC and truncates it to midnight, so the result is the
     * UTC midnight of the local date in any zone, ahead of UTC or behind it.
     */
    public static Long startOfDayUtc(Long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Example at +3:30: 22:00 UTC on day D is 01:30 local on D+1, so the shifted value reads
        // 01:30 UTC on D+1 and truncates to 00:00 UTC on D+1.
        cal.setTimeInMillis(millis + TimeZone.getDefault().getOffset(millis));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * With PersianCalendar this gives local midnight on day 1 of the Persian month.
     */
    public static long startOfMonth(long millis) {
        Calendar cal = new PersianCalendar();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Moves to day 1 of the next Persian month at midnight and steps back one millisecond, so the
     * result is the last millisecond of the month whatever its length.
     */
    public static long endOfMonth(long millis) {
        PersianCalendar cal = new PersianCalendar();
        cal.setTimeInMillis(millis);
        // go to the next month
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // then subtract a millisecond
        return cal.getTimeInMillis() - 1;
    }

    /**
     * Keeps the date of millis and sets the hour to the current hour plus one, with minutes
     * zeroed. At 23:xx the hour becomes 24, which the lenient Calendar turns into 00 on the next
     * day. PersianCalendar here only supplies the current hour of day.
     */
    public static Long plusOneHourFromNow(long millis) {
        Calendar now = new PersianCalendar();
        now.setTime(new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) + 1);
        cal.set(Calendar.MINUTE, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Same as plusOneHourFromNow but two hours ahead, so at 22:xx or 23:xx the result moves into
     * the next day.
     */
    public static Long plusTwoHoursFromNow(long millis) {
        Calendar now = new PersianCalendar();
        now.setTime(new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) + 2);
        cal.set(Calendar.MINUTE, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Rounds up to the start of the following hour: 14:37:12 gives 15:00:00.000, and 23:10 rolls
     * to 00:00 on the next day.
     */
    public static Long nextHour(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Two hours on, truncated to the hour: 14:37 gives 16:00:00.000.
     */
    public static Long afterNextHour(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 2);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Parses "hours:minutes" onto today's date in the default zone, with seconds cleared. A string
     * without a colon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException. Out-of-range values such as "25:70" are rolled over by the lenient
     * Calendar.
     */
    public static Long timeToMillis(String time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1]));
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Looks up the Persian month of millis in the names table, indexed by the Calendar.MONTH value
     * that PersianCalendar returns.
     */
    public static String monthName(long millis) {
        Calendar c = new PersianCalendar();
        c.setTimeInMillis(millis);
        return PersianDateFormat.CalendarNames.monthNames[c.get(Calendar.MONTH)];
    }

    public static Long toLocalMillis(Long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);

        cal.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
        cal.setTimeZone(TimeZone.getDefault());
        return cal.getTimeInMillis();
    }

    /**
     * Builds the Persian when-text. A single day gives the date and a time range; several days
     * give a "from" line and a "to" line. Only the Persian text is returned, passed through
     * TextFormatter.formatRtl.
     */
    public static String formatEventTime(Context context, EventRecord er, boolean showDate) {
        Date begin = new Date(er.getBegin());
        // One day is taken off an all-day end, so an event ending at the next midnight counts as
        // one day: begin D 00:00 and end D+1 00:00 give end D 00:00, and the single-day branch
        // runs.
        Date end = new Date(er.getEnd() - (er.getEvent().isAllDay() ? 24 * 60 * 60 * 1000 : 0));
        SimpleDateFormat dateFormatEN = new SimpleDateFormat("EEE, yyyy/MM/dd", new Locale("en"));
        SimpleDateFormat timeFormatEN = new SimpleDateFormat("HH:mm", new Locale("en"));

        SimpleDateFormat dateFormatFA = new PersianDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeFormatFA = new PersianDateFormat("HH:mm");

        Calendar start = new PersianCalendar();
        Calendar finish = new PersianCalendar();

        start.setTime(begin);
        finish.setTime(end);

        StringBuilder when = new StringBuilder();
        StringBuilder whenFA = new StringBuilder();

        // Same Persian year, month and day means a single-day event; otherwise a "from" line and a
        // "to" line are built. When showDate is false and the event is all-day, this branch leaves
        // whenFA empty.
        if ((start.get(Calendar.YEAR) == finish.get(Calendar.YEAR))
                && (start.get(Calendar.MONTH) == finish.get(Calendar.MONTH))
                && (start.get(Calendar.DAY_OF_MONTH) == finish.get(Calendar.DAY_OF_MONTH))) {

            if (showDate) {
                when.append(dateFormatEN.format(begin));
                when.append(", ");
                // The weekday name table is indexed by the raw DAY_OF_WEEK value from
                // PersianCalendar.
                whenFA.append(PersianDateFormat.CalendarNames.weekdayNames[start.get(Calendar.DAY_OF_WEEK)]);
                whenFA.append(" ");
                whenFA.append(dateFormatFA.format(begin));
                whenFA.append(" ");
            }

            if (!er.getEvent().isAllDay()) {
                when.append(timeFormatEN.format(begin));
                when.append(" - ");
                when.append(timeFormatEN.format(end));
                whenFA.append(context.getString(R.string.at));
                whenFA.append(" ");
                whenFA.append(timeFormatFA.format(begin));
                whenFA.append(" - ");
                whenFA.append(timeFormatFA.format(end));
            }

        } else {
            // from
            when.append(dateFormatEN.format(begin));

            whenFA.append(context.getString(R.string.from));
            whenFA.append(" ");
            whenFA.append(PersianDateFormat.CalendarNames.weekdayNames[start.get(Calendar.DAY_OF_WEEK)]);
            whenFA.append(" ");
            whenFA.append(dateFormatFA.format(begin));
            if (!er.getEvent().isAllDay()) {
                when.append(", ");
                when.append(timeFormatEN.format(begin));
                whenFA.append(" ");
                whenFA.append(context.getString(R.string.at));
                whenFA.append(" ");
                whenFA.append(timeFormatFA.format(begin));
            }

            when.append(" - ");
            when.append(dateFormatEN.format(end));

            // The newline puts the end on its own line in the returned text.
            whenFA.append("\n");
            whenFA.append(context.getString(R.string.to));
            whenFA.append(" ");
            whenFA.append(PersianDateFormat.CalendarNames.weekdayNames[finish.get(Calendar.DAY_OF_WEEK)]);
            whenFA.append(" ");
            whenFA.append(dateFormatFA.format(end));
            if (!er.getEvent().isAllDay()) {
                when.append(", ");
                when.append(timeFormatEN.format(end));
                whenFA.append(" ");
                whenFA.append(context.getString(R.string.at));
                whenFA.append(" ");
                whenFA.append(timeFormatFA.format(end));
            }
        }

        return TextFormatter.formatRtl(whenFA.toString());
    }

    /**
     * Formats with US-locale digits and names; null and -1 both mean no value and give null.
     */
    public static String formatDate(Long dateTime, String format) {
        if (dateTime != null && dateTime != -1) {
            return new SimpleDateFormat(format, Locale.US).format(new Date(dateTime));
        }
        return null;
    }

    /**
     * Same null and -1 rule, formatted through PersianDateFormat with the given pattern.
     */
    public static String formatDateWithPattern(Long dateTime, String pattern) {
        if (dateTime != null && dateTime != -1) {
            return new PersianDateFormat(pattern).format(new Date(dateTime));
        }
        return null;
    }

    /**
     * Keeps the records that fall on the day starting at millis, which callers pass as a local
     * midnight, because UTC-zoned events are matched against the span millis to millis plus 24
     * hours. Other events are matched by Julian day: day is the Julian day of millis at the device
     * zone offset. A record is kept when its start and end days bracket that day, so a multi-day
     * event appears on each day it covers.
     */
    public static List<EventRecord> eventsOnDay(List<EventRecord> events, Long millis) {
        List<EventRecord> result = new ArrayList<>();
        Time t = new Time();
        t.set(millis);
        int day = Time.getJulianDay(millis, t.gmtoff);

        for (EventRecord er : events) {
            // A UTC-zoned event is kept when it spans exactly that day or covers all of it; one
            // that starts or ends inside the day is not kept.
            if (er.getEvent().getTimezone() != null && er.getEvent().getTimezone().equalsIgnoreCase("UTC")) {
                if (toLocalMillis(er.getBegin()).equals(millis) && toLocalMillis(er.getEnd()).equals(millis + 24 * 60 * 60 * 1000)) {
                    result.add(er);
                } else if (toLocalMillis(er.getBegin()) <= millis && toLocalMillis(er.getEnd()) >= millis + 24 * 60 * 60 * 1000) {
                    result.add(er);
                }
            } else if (er.getStartDay() <= day && er.getEndDay() >= day) {
                result.add(er);
            }
        }
        return result;
    }

    /**
     * Shifts both instants by the default zone's offset at that instant, then compares whole days
     * since the epoch. At +3:30, 21:00 UTC on D becomes 00:30 local on D+1, and 19:00 UTC on D+1
     * becomes 22:30 local. Both divide to D+1, so the result is true.
     */
    public static boolean isSameDay(Long millis1, Long millis2) {
        long localMillis1 = millis1 + TimeZone.getDefault().getOffset(millis1);
        long localMillis2 = millis2 + TimeZone.getDefault().getOffset(millis2);
        return localMillis1 / (1000 * 3600 * 24) == localMillis2 / (1000 * 3600 * 24);
    }

    /**
     * Compares the Persian year and month, so two dates in one Gregorian month can differ here.
     */
    public static boolean isSameMonth(Long millis1, Long millis2) {
        Calendar jc1 = new PersianCalendar();
        jc1.setTimeInMillis(millis1);

        Calendar jc2 = new PersianCalendar();
        jc2.setTimeInMillis(millis2);

        return jc1.get(Calendar.YEAR) == jc2.get(Calendar.YEAR)
                && jc1.get(Calendar.MONTH) == jc2.get(Calendar.MONTH);
    }

    /**
     * A null or empty list gives false; the loop stops at the first flagged record.
     */
    public static boolean hasAnyFlagged(List<EventRecord> events) {
        if (events != null)
            for (EventRecord er : events)
                if (er.getFlag())
                    return true;

        return false;
    }

    /**
     * Sets the translucent status-bar flag on KitKat and later; on earlier versions the window is
     * left as it is.
     */
    public static void enableTranslucentStatus(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            a.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Applies the app typeface span to the titles of the menu items in the
     * BottomNavigationView.
     */
    public static void applyMenuFont(BottomNavigationView navigationView) {

        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem mi = navigationView.getMenu().getItem(i);

            // The span covers the whole title, and the styled builder is set back on the item so
            // the typeface is shown.
            SpannableStringBuilder title = new SpannableStringBuilder(mi.getTitle());
            title.setSpan(new TypefaceSpan(JCalendarApplication.inst.getTypeface()), 0, title.length(), 0);
            mi.setTitle(title);

        }
    }

}
