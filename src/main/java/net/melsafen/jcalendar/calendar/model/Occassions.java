/*
 * Maps one row of the ORMLite table TBL_OCA to an object holding a generated id, a start time in
 * milliseconds, a title and a holiday flag, with plain accessors and the Identifiable id methods.
 */
package net.melsafen.jcalendar.calendar.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import common.core.db.model.Identifiable;

@DatabaseTable(tableName = "TBL_OCA")
public class Occassions implements Identifiable {

	/**
	 * allowGeneratedIdInsert lets a row be inserted with its id already set; a null id still gets
	 * a generated value.
	 */
	@DatabaseField(generatedId = true, columnName = "OCA_ID", allowGeneratedIdInsert = true)
	Long Id;

	@DatabaseField(columnName = "OCA_START")
	private Long startMillis;

	@DatabaseField(columnName = "OCA_TITLE")
	private String title;

	/**
	 * The column default of 0 covers rows stored without the flag; the initializer gives false to
	 * objects built by the no-arg constructor.
	 */
	@DatabaseField(columnName = "OCA_HOLIDAY", defaultValue = "0")
	private Boolean isHoliday = false;

	public Occassions() {
	}

	public Occassions(long startMillis, String title, boolean isHoliday) {
		this.isHoliday = isHoliday;
		this.startMillis = startMillis;
		this.title = title;
	}

	public Long getId() {
		return Id;
	}

	public Long getStartMillis() {
		return startMillis;
	}

	public String getTitle() {
		return title;
	}

	public Boolean isHoliday() {
		return isHoliday;
	}

	public void setHoliday(Boolean holiday) {
		isHoliday = holiday;
	}

	public void setId(Long id) {
		Id = id;
	}

	public void setStartMillis(Long startMillis) {
		this.startMillis = startMillis;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
