/*
 * Maps one row of the user_data table through ORMLite. A row holds a user's profile, the
 * toothbrush's device id and a head image as raw bytes. Every field is a column that is read and
 * written through plain getters and setters, and nothing here checks or converts the text formats
 * the class comment gives.
 */
package com.midavex.rainbow2.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored user and the toothbrush (device_id) they brush with. age is the birthday as yyyyMMdd;
 * activate_time and change_time are millisecond strings.
 */
@DatabaseTable(tableName = "user_data")
public class UserData {
	/**
	 * The database assigns this on insert, so a new UserData holds 0 until it has been created.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String location;
	@DatabaseField
	private String age;
	@DatabaseField
	private String gender;
	/**
	 * The column name matches the field name, so a query on device_id uses the same string for
	 * both.
	 */
	@DatabaseField(columnName = "device_id")
	private String device_id;
	@DatabaseField
	private String mail;
	/**
	 * BYTE_ARRAY stores the image as a blob rather than text. Bytes from ImageHelper.bitmap2bytes
	 * fit here, and bytes2bitmap turns them back into a Bitmap, giving null for an empty or
	 * missing image.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] head;
	@DatabaseField
	private String activate_time;
	@DatabaseField
	private String change_time;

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

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public byte[] getHead() {
		return head;
	}

	public void setHead(byte[] head) {
		this.head = head;
	}

	public String getActivate_time() {
		return activate_time;
	}

	public void setActivate_time(String activate_time) {
		this.activate_time = activate_time;
	}

	public String getChange_time() {
		return change_time;
	}

	public void setChange_time(String change_time) {
		this.change_time = change_time;
	}
}
