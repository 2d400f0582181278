/*
 * ORMLite maps each boxed field to a TBL_MTA column, so a null column reads back as null rather
 * than zero. The no-argument constructor is what ORMLite uses to build rows it reads; the other
 * sets every value but the id.
 */
package net.melsafen.jcalendar.calendar.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for table TBL_MTA. Each row records one imported occasions file: its data version
 * and the time range it covers.
 */
@DatabaseTable(tableName = "TBL_MTA")
public class EventMeta {

	/**
	 * The id is generated on insert, but allowGeneratedIdInsert lets a row that already has an id
	 * keep it.
	 */
	@DatabaseField(generatedId = true, columnName = "MTA_ID", allowGeneratedIdInsert = true)
	private Integer id;

	@DatabaseField(columnName = "MTA_VALID_FROM")
	private Long validFrom;

	@DatabaseField(columnName = "MTA_VALID_TILL")
	private Long validTill;

	@DatabaseField(columnName = "MTA_VERSION")
	private Integer version;

	public EventMeta() {
	}

	/**
	 * Leaves id null so the database assigns it.
	 */
	public EventMeta(int version, long validFrom, long validTill) {
		this.version = version;
		this.validFrom = validFrom;
		this.validTill = validTill;
	}

	public Integer getId() {
		return id;
	}

	public Long getValidFrom() {
		return validFrom;
	}

	public Long getValidTill() {
		return validTill;
	}

	public Integer getVersion() {
		return version;
	}
}
