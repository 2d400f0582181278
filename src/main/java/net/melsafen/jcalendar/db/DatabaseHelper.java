/*
 * Creates and upgrades a SQLite database through OrmLite's open helper, filling two tables from
 * binary files bundled as assets. onCreate runs two table scripts read from assets/sql and then
 * imports every bundled file, while onUpgrade empties both tables and imports them again.
 * importData reads a header holding a version and a time range, and writes one TBL_MTA row from
 * it. It then deletes the TBL_OCA rows in that range and inserts records until the stream runs
 * out. installNewData runs the same import on the writable database for a stream supplied by the
 * caller.
 */
package net.melsafen.jcalendar.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import net.melsafen.log.LoggerFactory.Logger;
import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.calendar.model.EventMeta;
import net.melsafen.jcalendar.calendar.model.Occassions;
import net.melsafen.jcalendar.data.dao.EventMetaDao;
import net.melsafen.jcalendar.data.dao.OccasionsDao;
import net.melsafen.time.PersianDateFormat;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private Logger logger = LoggerFactory.getInstance().getLogger("DbHelper");

	public DatabaseHelper(Context context) {
		// Schema version 13; raising it makes the open helper call onUpgrade on existing
		// databases, which wipes both tables and imports the bundled data again.
		super(context, "OCA.DB", null, 13);
	}

	/**
	 * Reads assets/sql/<name>.sql into a String using the platform default charset, and returns
	 * null after logging if the asset can't be opened or read.
	 */
	private String readSqlAsset(String resourceName) {
		AssetManager assetManager = JCalendarApplication.inst.getAssets();
		InputStream inputStream = null;
		try {
			String content;
			try {
				inputStream = assetManager.open("sql/" + resourceName + ".sql");

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int nbByteRead;
				// Copies in 1 KB chunks until read returns -1, so the size of the file needn't be
				// known first.
				while (-1 != (nbByteRead = inputStream.read(buffer))) {
					outputStream.write(buffer, 0, nbByteRead);
				}

				content = new String(outputStream.toByteArray());
			} finally {
				// Closing in finally releases the stream even when a read fails; an IOException
				// from close is caught by the outer catch as well.
				if (inputStream != null)
					inputStream.close();
			}
			return content;
		} catch (IOException e) {
			Log.e("DbHelper", "Unable to load " + resourceName + ".sql", e);
		}
		return null;
	}

	/**
	 * All opens share one try, so the first file that fails to open skips every file after it.
	 * importData closes each stream once its record loop is reached.
	 */
	private void importBundledData(SQLiteDatabase sqLiteDatabase) {
		InputStream inStreamGen;

		try {
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1391.jpg");
			// Each import deletes the TBL_OCA rows in its own range before inserting, so when
			// ranges overlap a file imported later removes rows from an earlier one.
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1392.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1393.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1394.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1395.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1396.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1397.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1398.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1399.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1400.jpg");
			importData(sqLiteDatabase, inStreamGen);
			inStreamGen = JCalendarApplication.inst.getAssets()
					.open("1401.jpg");
			importData(sqLiteDatabase, inStreamGen);

		} catch (IOException ex1) {
			logger.error("failed opening resource from assets!",
					ex1);
		}

	}

	/**
	 * Expected layout: an int version, a long start and a long end in millis, then repeated
	 * records of a long key, a modified-UTF title and one holiday byte. Any exception, including
	 * the EOFException at the end, is swallowed here.
	 */
	private void importData(SQLiteDatabase sqLiteDatabase, InputStream inStreamGen) {
		DataInputStream inStream;
		try {
			inStream = new DataInputStream(inStreamGen);

			int version = inStream.readInt();
			long dateStart = inStream.readLong();
			long dateEnd = inStream.readLong();

			SimpleDateFormat df = new PersianDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			logger.info("installing data version " + version
					+ ", valid from " + df.format(dateStart) + " to "
					+ df.format(dateEnd));

			// The meta row keeps the version and the valid range, mapped to columns by
			// EventMetaDao.
			EventMeta metaEntry = new EventMeta(version, dateStart, dateEnd);
			DatabaseUtils.InsertHelper metaInserter = new DatabaseUtils.InsertHelper(
					sqLiteDatabase, "TBL_MTA");

			EventMetaDao metaDao = new EventMetaDao();
			metaInserter.prepareForInsert();
			metaInserter.insert(metaDao.toContentValues(
					getConnectionSource(), metaEntry));
			metaInserter.close();

			// Locking stays off for the bulk inserts and is turned back on in the outer finally on
			// every path.
			sqLiteDatabase.setLockingEnabled(false);

			DatabaseUtils.InsertHelper occasionsInserter = new DatabaseUtils.InsertHelper(
					sqLiteDatabase, "TBL_OCA");
			OccasionsDao dao = new OccasionsDao();

			// BETWEEN is inclusive and both bounds are widened by 1 ms, e.g. start 1000 and end
			// 2000 delete rows whose OCA_START is 999 through 2001, so importing the same range
			// again doesn't duplicate events.
			int deleted = sqLiteDatabase.delete("TBL_OCA", "OCA_START BETWEEN "
					+ (dateStart - 1) + " AND " + (dateEnd + 1), null);

			logger
					.info("delete repeated event first, number of deleted items: "
							+ deleted);

			try {
				// The loop has no exit test; readLong throws EOFException once the records run
				// out, and that ends it.
				while (true) {
					long key = inStream.readLong();
					String title = inStream.readUTF();
					// Any byte other than 1 counts as not a holiday.
					boolean holiday = inStream.readByte() == 1;

					Occassions oc = new Occassions(key, title, holiday);
					occasionsInserter.prepareForInsert();

					occasionsInserter.insert(dao.toContentValues(
							getConnectionSource(), oc));
				}
			} finally {
				// Both are closed before the exception reaches the outer catch.
				occasionsInserter.close();
				inStream.close();
			}
		} catch (Exception ex1) {
			// Reaching the end of the stream ends the import
		} finally {
			sqLiteDatabase.setLockingEnabled(true);
		}

	}

	/**
	 * The caller's stream is closed by importData once its record loop starts.
	 */
	public void installNewData(InputStream inStreamGen) {
		logger.info("installing new data...");
		importData(getWritableDatabase(), inStreamGen);
		logger.info("installed ok.");
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		try {
			logger.info("creating database tables...");

			// The tables are created before the import because the inserts need both; any failure
			// is logged and the database is left as far as it got.
			sqLiteDatabase.execSQL(readSqlAsset("TBL_OCA"));
			sqLiteDatabase.execSQL(readSqlAsset("TBL_MTA"));

			logger.info("importing...");

			importBundledData(sqLiteDatabase);
			logger.info("done.");
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.error("failed", e1);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldV, int currentV) {

		logger.info("upgrading database from " + oldV + " to "
				+ currentV);

		try {
			logger.info("upgrading, deleting prev data completely...");
			// Rows are deleted rather than the tables dropped, so the schema is kept; the import
			// below runs even if this deletion failed.
			sqLiteDatabase.execSQL("delete from TBL_OCA");
			sqLiteDatabase.execSQL("delete from TBL_MTA");
		} catch (Exception e) {
			logger.error("delete failed ", e);
		}

		importBundledData(sqLiteDatabase);
	}
}
