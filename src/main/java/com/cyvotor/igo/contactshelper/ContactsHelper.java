package com.cyvotor.igo.contactshelper;

import android.net.Uri;

/**
 * Addresses in the system contacts provider.
 */
public final class ContactsHelper {

	public static final class RawContacts {
		public static final Uri CONTENT_URI = Uri.parse("content://com.android.contacts/raw_contacts");
	}
}
