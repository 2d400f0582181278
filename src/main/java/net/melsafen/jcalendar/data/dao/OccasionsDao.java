/*
 * Stores occasions through ORMLite and fetches the ones that start within a time window.
 * toContentValues maps an Occassions object onto its OCA_ columns. getOccasionsBetween runs its
 * query with a helper obtained from getHelper and releases that helper once the query ends.
 */
package net.melsafen.jcalendar.data.dao;

import android.content.ContentValues;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import lib.common.db.BaseDao;
import net.melsafen.log.LoggerFactory.Logger;
import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.calendar.model.Occassions;
import net.melsafen.jcalendar.db.DatabaseHelper;

public class OccasionsDao extends BaseDao<Occassions> {

	Logger logger = LoggerFactory.getInstance().getLogger("OccasionsCatalog");

	@Override
	public ContentValues toContentValues(ConnectionSource connectionSource, Occassions data) {
		ContentValues cv = new ContentValues();
		if (data.getId() != null)
			cv.put("OCA_ID", data.getId());
		cv.put("OCA_START", data.getStartMillis());
		cv.put("OCA_TITLE", data.getTitle());
		cv.put("OCA_HOLIDAY", data.isHoliday());

		return cv;
	}

	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JCalendarApplication.inst, DatabaseHelper.class);
	}

	/**
	 * The bounds are half-open: with startMillis 1000 and endMillis 2000, an occasion at 1000 is
	 * returned and one at 2000 is not. On SQLException the error is logged and null is returned,
	 * so callers must check for null as well as for an empty list.
	 */
	public List<Occassions> getOccasionsBetween(long startMillis, long endMillis) {
		try {

			QueryBuilder<Occassions, ?> queryBuilder = DaoManager.createDao(getHelper().getConnectionSource(),
					Occassions.class).queryBuilder();

			queryBuilder.orderBy("OCA_START", true);
			// Within one start time, holiday rows (stored as 1) come before the others.
			queryBuilder.orderBy("OCA_HOLIDAY", false);

			return queryBuilder.where().ge("OCA_START", startMillis).and()
					.lt("OCA_START", endMillis).query();
		} catch (SQLException e) {
			logger.error("failed getting occasions!", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

}
