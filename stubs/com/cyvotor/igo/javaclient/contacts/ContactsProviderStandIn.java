// Stand-in for the system contacts provider, which Robolectric lacks: raw contacts and their data rows over SQLite.
package com.cyvotor.igo.javaclient.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.Arrays;

/**
 * Register under ContactsContract.AUTHORITY + ";" + Contacts.AUTHORITY: the second, older authority
 * keeps people, their (postal) contact methods and phones as the same raw contacts and data rows.
 */
@SuppressWarnings("deprecation")
public class ContactsProviderStandIn extends ContentProvider {
	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_DATA = 3, DATA = 4, CONTACTS = 5,
			PEOPLE = 6, PEOPLE_METHODS = 7, PEOPLE_PHONES = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(Contacts.AUTHORITY, "people", PEOPLE);
		MATCHER.addURI(Contacts.AUTHORITY, "people/#", RAW_CONTACT);
		MATCHER.addURI(Contacts.AUTHORITY, "people/#/contact_methods", PEOPLE_METHODS);
		MATCHER.addURI(Contacts.AUTHORITY, "people/#/phones", PEOPLE_PHONES);
	}

	private SQLiteOpenHelper mHelper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "contacts_standin.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder dataCols = new StringBuilder();
			for (int i = 1; i <= 15; i++)
				dataCols.append(", data").append(i).append(" TEXT");
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
					+ " aggregation_mode INTEGER NOT NULL DEFAULT 0, sourceid TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
					+ " mimetype TEXT NOT NULL" + dataCols + ")");
			db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id"
					+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new Helper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
		int match = MATCHER.match(uri);
		if (match == RAW_CONTACTS)
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, insertRawContact(db, cv));
		if (match == PEOPLE) {
			long raw = insertRawContact(db, new ContentValues());
			insertData(db, raw, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, cv.getAsString(Contacts.People.NAME)));
			if (cv.containsKey(Contacts.People.NOTES))
				insertData(db, raw, row(Note.CONTENT_ITEM_TYPE, Note.NOTE, cv.getAsString(Contacts.People.NOTES)));
			return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, raw);
		}
		if (match != RAW_CONTACT_DATA && match != PEOPLE_METHODS && match != PEOPLE_PHONES)
			throw new IllegalArgumentException("insert not supported: " + uri);
		long raw = Long.parseLong(uri.getPathSegments().get(1));
		if (match == PEOPLE_METHODS) {
			String text = cv.getAsString(Contacts.ContactMethods.DATA);
			ContentValues postal = row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, text);
			// as the system provider does, an address given only as text goes into the street whole
			postal.put(StructuredPostal.STREET, text);
			postal.put(StructuredPostal.TYPE, cv.getAsInteger(Contacts.ContactMethods.TYPE));
			cv = postal;
		} else if (match == PEOPLE_PHONES) {
			ContentValues phone = row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, cv.getAsString(Contacts.Phones.NUMBER));
			phone.put(Phone.TYPE, cv.getAsInteger(Contacts.Phones.TYPE));
			cv = phone;
		}
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, insertData(db, raw, cv));
	}

	private static ContentValues row(String mimetype, String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE, mimetype);
		cv.put(column, value);
		return cv;
	}

	/** Each raw contact gets a contact of its own. */
	private static long insertRawContact(SQLiteDatabase db, ContentValues cv) {
		db.beginTransaction();
		try {
			ContentValues contact = new ContentValues();
			contact.putNull("_id");
			cv.put("contact_id", db.insertOrThrow("contacts", null, contact));
			long id = db.insertOrThrow("raw_contacts", null, cv);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	private static long insertData(SQLiteDatabase db, long rawContactId, ContentValues cv) {
		cv.put("raw_contact_id", rawContactId);
		// as the system provider does, a name without display name gets "given family", and a display
		// name alone is split: the first word is the given name, the last the family name, any between the middle
		if (StructuredName.CONTENT_ITEM_TYPE.equals(cv.getAsString(ContactsContract.Data.MIMETYPE))) {
			String display = cv.getAsString(StructuredName.DISPLAY_NAME);
			if (display == null)
				cv.put(StructuredName.DISPLAY_NAME, (orEmpty(cv.getAsString(StructuredName.GIVEN_NAME)) + " "
						+ orEmpty(cv.getAsString(StructuredName.FAMILY_NAME))).trim());
			else if (cv.getAsString(StructuredName.GIVEN_NAME) == null && cv.getAsString(StructuredName.FAMILY_NAME) == null
					&& !display.trim().isEmpty()) {
				String[] words = display.trim().split("\\s+");
				cv.put(StructuredName.GIVEN_NAME, words[0]);
				if (words.length > 1)
					cv.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
				if (words.length > 2)
					cv.put(StructuredName.MIDDLE_NAME, String.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
			}
		}
		return db.insertOrThrow("data", null, cv);
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (MATCHER.match(uri)) {
		case DATA:
			table = "view_data";
			break;
		case CONTACTS:
			table = "contacts";
			break;
		default:
			throw new IllegalArgumentException("query not supported: " + uri);
		}
		return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != RAW_CONTACT)
			throw new IllegalArgumentException("update not supported: " + uri);
		return mHelper.getWritableDatabase().update("raw_contacts", values,
				DatabaseUtils.concatenateWhere("_id=?", selection),
				idArgs(uri, selectionArgs));
	}

	private static String[] idArgs(Uri uri, String[] selectionArgs) {
		String[] id = { uri.getLastPathSegment() };
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	/** Deletes a raw contact with its data rows, and its contact once no raw contact is left. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// For an ordinary caller the system provider only marks a raw contact deleted until a sync
		// adapter removes it; here the row, its data and any contact left empty go at once.
		if (MATCHER.match(uri) != RAW_CONTACT)
			throw new IllegalArgumentException("delete not supported: " + uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int n = db.delete("raw_contacts", DatabaseUtils.concatenateWhere("_id=?", selection),
					idArgs(uri, selectionArgs));
			db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
			db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
			db.setTransactionSuccessful();
			return n;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
