/*
 * Abstract base typed by entity; each subclass maps one entity to ContentValues, also given the
 * ORMLite connection source.
 */
package lib.common.db;

import android.content.ContentValues;

import com.j256.ormlite.support.ConnectionSource;

/**
 * Base of the DAOs: each turns its entity into the column values the DatabaseHelper import
 * inserts.
 */
public abstract class BaseDao<T> {

    public abstract ContentValues toContentValues(ConnectionSource connectionSource, T data);
}
