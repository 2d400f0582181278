/*
 * Reads and writes event-metadata rows through ORMLite on top of BaseDao. getMaxVersion reports
 * the highest stored version, and toContentValues maps an EventMeta onto its MTA_ columns.
 * getHelper supplies the shared database helper, and getMaxVersion releases it again when it is
 * done.
 */
package net.melsafen.jcalendar.data.dao;

import android.content.ContentValues;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import lib.common.db.BaseDao;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.calendar.model.EventMeta;
import net.melsafen.jcalendar.db.DatabaseHelper;

public class EventMetaDao extends BaseDao<EventMeta> {

	public int getMaxVersion() {
		try {
			Dao<EventMeta, Integer> ormDao = DaoManager.createDao(getHelper().getConnectionSource(),
					EventMeta.class);
			// An empty table still yields one row whose value is null. parseInt rejects that
			// value, so this case also ends at the final return 0.
			GenericRawResults<String[]> rawResults = ormDao.queryRaw("select MAX(MTA_VERSION) from TBL_MTA");
			List<String[]> res = rawResults.getResults();
			if(res == null)
				return 0;
			
			if(res.size() == 0)
				return 0;

			try{
				return Integer.parseInt(res.get(0)[0]);
			} catch(Exception e){
			}
			
		} catch (SQLException e) {
		} finally {
			// Balances the reference taken by getHelper, so the shared helper's usage count
			// returns to where it was.
			OpenHelperManager.releaseHelper();
		}
		return 0;
	}

	@Override
	public ContentValues toContentValues(ConnectionSource connectionSource, EventMeta data) {
		ContentValues cv = new ContentValues();
		if (data.getId() != null)
			cv.put("MTA_ID", data.getId());
		cv.put("MTA_VALID_FROM", data.getValidFrom());
		cv.put("MTA_VALID_TILL", data.getValidTill());
		cv.put("MTA_VERSION", data.getVersion());

		return cv;
	}

	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JCalendarApplication.inst, DatabaseHelper.class);
	}

}
