package com.ixtevan.bean;

/**
 * One phone entry from the contacts provider: the phone row's id, the contact's display name and
 * the number.
 */
public class ContactsBean {

	public String id;
	public String name;
	public String number;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
