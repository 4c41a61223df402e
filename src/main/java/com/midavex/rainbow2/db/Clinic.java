/*
 * Maps one row of the clinic table through ORMLite, with each annotated field a column that is
 * read and written through the plain getters and setters below. The database supplies the id, and
 * the other five columns are free text that nothing here checks or formats.
 */
package com.midavex.rainbow2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A dentist's clinic of the dentist list; booking is the appointment text.
 */
@DatabaseTable(tableName = "clinic")
public class Clinic {
	/**
	 * ORMLite fills this in when the row is created, so a new Clinic holds 0 until it has been
	 * inserted.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField
	private String address;
	@DatabaseField
	private String tel;
	@DatabaseField
	private String dentist;
	@DatabaseField
	private String booking;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getDentist() {
		return dentist;
	}

	public void setDentist(String dentist) {
		this.dentist = dentist;
	}

	public String getBooking() {
		return booking;
	}

	public void setBooking(String booking) {
		this.booking = booking;
	}
}
