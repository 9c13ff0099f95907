/*
 * An in-memory SQLite phone book served as a content provider, with two tables whose columns carry
 * the ContactsContract constants' names. install() must run before add(), because add() writes
 * straight into the installed instance's database rather than through the resolver. Reads come
 * through query(), which maps the URI to a table, turns a trailing id into an _id filter and
 * adapts the sort order. Inserts, updates and deletes from the app change nothing, so tests fill
 * the book only through add().
 */
package testhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * The device's phone book (authority com.android.contacts), which Robolectric does not have: its
 * contacts (content://com.android.contacts/contacts) and their phone numbers
 * (content://com.android.contacts/data/phones), one row per number. People are put in with
 * {@link #add}, as the phone's own contacts app would.
 */
public final class HostContacts extends ContentProvider {

    /**
     * Set by install() and used by add().
     */
    private static HostContacts installed;

    private SQLiteDatabase db;

    /** Makes the phone book answer content://com.android.contacts for the app. AndroidHost.start() calls it. */
    static void install(Context context) {
        HostContacts contacts = new HostContacts();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // attachInfo runs onCreate(), so the tables exist before the provider is registered.
        contacts.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
        installed = contacts;
    }

    /** A person with his (mobile) numbers in the phone book; his contact id. */
    public static long add(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // 1 when at least one number is given, 0 for a person with none.
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        // The returned row id is the autoincrement _id, which each phone row then stores as
        // contact_id.
        long id = installed.db.insert("contacts", null, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            phone.put(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, name);
            installed.db.insert("phones", null, phone);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held only in memory, so each installed provider starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text,"
                + " has_phone_number integer)");
        db.execSQL("create table phones (_id integer primary key autoincrement, contact_id integer,"
                + " display_name text, data1 text, data2 integer, sort_key text)");
        return true;
    }

    /** contacts[/id] or data/phones[/id]. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Any path starting with contacts reads the contacts table, with or without an id after
        // it.
        if (!path.isEmpty() && "contacts".equals(path.get(0))) {
            return "contacts";
        }
        if (path.size() >= 2 && "data".equals(path.get(0)) && "phones".equals(path.get(1))) {
            return "phones";
        }
        // Other URIs map to no table, and query() then returns null.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        List<String> path = uri.getPathSegments();
        // For example, contacts/5 has segments [contacts, 5] and data/phones/3 has [data, phones,
        // 3], giving ids 5 and 3; a plain list URI gives none.
        String id = "contacts".equals(table) ? (path.size() == 2 ? path.get(1) : null) : (path.size() == 3 ? path.get(2) : null);
        if (id != null) {
            // Selection "display_name like ?" with id 5 becomes "(display_name like ?) and _id =
            // 5"; a non-numeric id throws NumberFormatException.
            selection = (selection == null ? "" : "(" + selection + ") and ") + "_id = " + Long.parseLong(id);
        }
        // the phone's own collation of names
        if (sortOrder != null) {
            // NOCASE is SQLite's built-in case-insensitive collation for ASCII letters.
            sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
