/*
 * Checks the bundled occasions data that DatabaseHelper installs, and its replacement of one
 * year's range from a binary stream, reading both back through OccasionsDao. The database must
 * exist before any DAO query; createDatabase makes it by opening and closing a writable
 * connection. All dates are taken at midnight Tehran time, with months counted from 1.
 */
package net.melsafen.jcalendar.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.melsafen.jcalendar.calendar.model.Occassions;
import net.melsafen.jcalendar.data.dao.EventMetaDao;
import net.melsafen.jcalendar.data.dao.OccasionsDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static long tehran(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        c.clear();
        // Calendar months start at 0, so the 1-based month is shifted down.
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    private static void createDatabase() {
        // as MySplashActivity does on start
        Context context = RuntimeEnvironment.getApplication();
        new DatabaseHelper(context).getWritableDatabase().close();
    }

    @Test
    public void bundledHolidayIsFoundOnItsDay() {
        createDatabase();
        // 22 Bahman 1395
        List<Occassions> day = new OccasionsDao().getOccasionsBetween(tehran(2017, 2, 10), tehran(2017, 2, 11));
        assertEquals(1, day.size());
        assertEquals("پیروزی انقلاب اسلامی", day.get(0).getTitle());
        assertTrue(day.get(0).isHoliday());
        // 1 Farvardin 1401
        assertEquals("عید نوروز", new OccasionsDao().getOccasionsBetween(tehran(2022, 3, 21), tehran(2022, 3, 22)).get(0).getTitle());
    }

    @Test
    public void installNewDataReplacesItsRangeOnly() throws IOException {
        createDatabase();
        // 20 March 2016 up to the millisecond before 21 March 2017 covers Persian year 1395 in
        // Tehran time.
        long from = tehran(2016, 3, 20), till = tehran(2017, 3, 21) - 1; // the year 1395
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream holds, in order: version 7, the range start and end, then one occasion. The
        // occasion is its time on 1 June 2016, its title as modified UTF-8, and a byte 0, which
        // the test expects back as not a holiday.
        out.writeInt(7);
        out.writeLong(from);
        out.writeLong(till);
        out.writeLong(tehran(2016, 6, 1));
        out.writeUTF("مناسبت تازه");
        out.writeByte(0);
        out.close();

        new DatabaseHelper(RuntimeEnvironment.getApplication()).installNewData(new ByteArrayInputStream(bytes.toByteArray()));

        List<Occassions> year = new OccasionsDao().getOccasionsBetween(from, till);
        assertEquals(1, year.size());
        assertEquals("مناسبت تازه", year.get(0).getTitle());
        assertEquals(Boolean.FALSE, year.get(0).isHoliday());
        // the neighbouring years keep their data: 1 Farvardin 1396
        assertEquals(4, new OccasionsDao().getOccasionsBetween(till + 1, tehran(2017, 3, 25)).size());
        // The version written at the head of the stream becomes the highest stored version.
        assertEquals(7, new EventMetaDao().getMaxVersion());
    }
}
