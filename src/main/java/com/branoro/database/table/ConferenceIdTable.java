/*
 * Holds one string constant, the conference_id key, for shared use.
 */
package com.branoro.database.table;

public class ConferenceIdTable {

    public static final String FILED_CONFERENCE_ID = "conference_id";
}
