/*
 * Maps one row of ConferenceIdTable through ORMLite: a generated integer key and a conference id
 * string that starts empty rather than null, read and written only through a plain getter and
 * setter.
 */
package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ConferenceIdTable")
public class ConferenceInfo extends BaseDaoEnabled<ConferenceInfo, Integer> implements Serializable{

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "conference_id")
	private String conferenceId = "";

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

}
