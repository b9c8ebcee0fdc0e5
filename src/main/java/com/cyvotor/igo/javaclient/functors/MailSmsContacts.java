/*
 * Connects functor calls registered with AndroidGo to the Android contacts provider and to mail,
 * SMS, dialer and contact-viewing intents. registerFunctors maps string functor names onto methods
 * of this singleton. Read methods turn contact name and postal rows into count-prefixed byte
 * buffers or OutArgs. Write methods insert a raw contact plus its data rows and then open the
 * system editor on it. Most entry points check the contacts permission first and return an empty
 * result without it. getContactDetailsCached fills mLastContactAdresses and
 * getCachedContactAddress drains it, and mRecentlyInsertedContact ties the editor launch to
 * deleteRecentlyInserted.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.androidgo.SysConfig;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.GPSUtils;
import com.cyvotor.program.ProgramPhases;

import java.io.IOException;
import java.util.ArrayList;

public enum MailSmsContacts implements IFunctorCollection {
	/**
	 * Sole instance of this enum singleton, so every field below is shared by all callers.
	 */
	INSTANCE;
    /**
     * Tag passed to DebugLogger by most log calls here; a few calls use the class name or a
     * literal tag instead.
     */
    private static final String logname = "MailSmsContacts";
    
    /**
     * Context used for the content resolver and for startActivity. It is set once in the
     * constructor from Application.anApplication.
     */
    private Context mContext = null;
    /**
     * Uri of the last contact handed to the system editor. Only startEditContactIntentForResult
     * sets it, deleteRecentlyInserted deletes the row it points to, and resetRecentlyInserted
     * clears it.
     */
    private Uri mRecentlyInsertedContact = null; 
    /**
     * Chooses the branch in uiInsertContact: true selects the legacy Contacts.People path and
     * false selects the RawContacts path. It starts as true and may be overwritten once the
     * startup phase runs the constructor's callback. It is volatile so that write is visible to
     * whatever thread later reads it.
     */
    private volatile boolean oldInsertContactMethod=true;
    /**
     * Addresses of the last contact read by getContactDetailsCached, in cursor order. It stays
     * null until that first call, and getCachedContactAddress removes entries from the front.
     */
    private ArrayList<StructuredAddress> mLastContactAdresses = null;
    
    /**
     * The enum constructor runs once, when INSTANCE is first touched. The config read is deferred
     * to the STARTUP phase, so any uiInsertContact call before that phase uses the default legacy
     * path.
     */
    private MailSmsContacts() {
        mContext = Application.anApplication;
        ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, true, new Runnable() {
            @Override
            public void run() {
                // The current field value is passed as the default, so a missing key keeps true.
                oldInsertContactMethod = SysConfig.getInstance().getBool("android", "old_insert_contact_method", oldInsertContactMethod);
            }
        });
    }
    
    /**
     * Shared guard for the contacts permission. Callers return an empty result on false and do not
     * wait for a grant.
     */
    private boolean checkPermission() {
        return PermissionHandler.get().checkPermission(new PermissionHandler.PermissionContacts());
    }

    /**
     * Binds functor names to methods of this instance, with each method given by name as a string.
     * The five contact data functors are always bound. The UI functors, which start activities,
     * are bound only when the android/register_functors config value is true, and that value
     * defaults to true.
     */
    @Override
    public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.contact.getAllNames", MailSmsContacts.this, "getContactAllNames");
		androidGo.registerFunctor("android.contact.getAllAddr", MailSmsContacts.this, "getContactAllAddr");
		androidGo.registerFunctor("android.contact.insert", MailSmsContacts.this, "insertContact");
		androidGo.registerFunctor("android.contact.getDetailsCached", MailSmsContacts.this, "getContactDetailsCached");
		androidGo.registerFunctor("android.contact.getNextCachedAddress", MailSmsContacts.this, "getCachedContactAddress");
		
		if(Config.getBool("android", "register_functors", true)) {
		androidGo.registerFunctor("android.sendMail", MailSmsContacts.this, "uiSendMail");
		androidGo.registerFunctor("android.sendSms", MailSmsContacts.this, "uiSendSms");
		androidGo.registerFunctor("android.insertContact",MailSmsContacts.this, "uiInsertContact");
		androidGo.registerFunctor("android.call",MailSmsContacts.this, "uiCall");
		androidGo.registerFunctor("android.contact.show", MailSmsContacts.this, "uiShowContact");
		androidGo.registerFunctor("android.contact.showAll", MailSmsContacts.this, "uiShowContacts");
		}
	}

	
	
	/**
	 * Opens the system contact editor on uri and records it in mRecentlyInsertedContact. Request
	 * code 1249 lets the activity's result callback tell this edit apart from the pick started by
	 * uiShowContacts. Nothing happens when register_functors is false or no IgoActivity exists,
	 * and in that case the field is not updated either.
	 */
	private void startEditContactIntentForResult(Uri uri) {
        if(Config.getBool("android", "register_functors", true)) {
		IgoActivity context = Application.getIgoActivity();
		if(context==null) {
			DebugLogger.D2(logname, "IgoActivity is null in startEditContactIntentForResult!");
			return;
		}
		Intent intent = new Intent( Intent.ACTION_EDIT );
        intent.setData(uri);
        // Recorded before the editor starts, so deleteRecentlyInserted can remove the row if the
        // edit is later abandoned.
        mRecentlyInsertedContact = uri; 
        context.startActivityForResult(intent, 1249);
        }
	}
	
	/**
	 * Creates a contact from flat strings and then opens it for editing. phone, note, coordinates
	 * and, on the legacy path, address are tested with length(), so callers pass empty strings
	 * rather than null for absent values. The two branches store the address differently. The
	 * RawContacts path writes structured postal fields. The legacy path writes one free-text
	 * postal line.
	 */
	public void uiInsertContact(String name,String address,String country,String region,String city,String streetPart1,String streetPart2,String postcode,String coordinates,String phone,String note) {
	    if(!checkPermission()) {
	        return;
	    }
		DebugLogger.D5(logname, "Insert Contact: "+name+","+city+streetPart1+streetPart2+","+coordinates+","+phone+","+note+"("+address+")");
		Uri uri = null;
		ContentResolver resolver = mContext.getContentResolver();
		// One ContentValues is reused for every insert below, so each step clears it before
		// filling in its own row.
		final ContentValues cv = new ContentValues();

        if(!oldInsertContactMethod) {

            // Inserts an empty raw contact first. Every data row below is written under the Uri it
            // returns.
            Uri rawContactUri = wrapWithSyncAdapter(ContactsHelper.RawContacts.CONTENT_URI);
            DebugLogger.D5(logname, "RawContact base Uri: " + rawContactUri);
            uri = resolver.insert(rawContactUri, cv);
            DebugLogger.D5(logname, "Inserted Uri (rawcontact): " + uri);

            // The data directory under the new raw contact. The later rows rebuild the same path.
            Uri uriData = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
            cv.clear();
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            cv.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            // Both the display and the given name receive the whole name; the name is not split
            // into parts.
            cv.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);

            Uri tUri = resolver.insert(uriData, cv);
            DebugLogger.D5(logname, "Inserted Uri (name): " + tUri);

            uriData = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
            cv.clear();
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
            // The two street parts are joined with one space. Two empty parts still store a single
            // space.
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, streetPart1 + " " + streetPart2);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);

            tUri = resolver.insert(uriData, cv);
            DebugLogger.D5(logname, "Inserted Uri (address): " + tUri);

            if (phone.length() > 0) {
                uriData = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                cv.clear();
                cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                cv.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
                tUri = resolver.insert(uriData, cv);
                DebugLogger.D5(logname, "Inserted Uri (phone): " + tUri);
            }

            if (note.length() > 0) {
                uriData = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                cv.clear();
                cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                cv.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
                tUri = resolver.insert(uriData, cv);
                DebugLogger.D5(logname, "Inserted Uri (notes): " + tUri);
            }

            if (coordinates.length() > 0) {
                uriData = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                cv.clear();
                // Coordinates go into a custom mimetype row, so only readers that know this
                // mimetype will see them. GPSUtils.parseGCoorFromString converts the string before
                // the values are stored as decimal text.
                cv.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/motonav_gcoor");
                GCoor coor = GPSUtils.parseGCoorFromString(coordinates);
                DebugLogger.D5(logname, "Coor parsed: " + coor.latitude + " " + coor.longitude);
                // custom data row: latitude in data1, longitude in data2
                cv.put(ContactsContract.Data.DATA1, Double.toString(coor.latitude));
                cv.put(ContactsContract.Data.DATA2, Double.toString(coor.longitude));
                tUri = resolver.insert(uriData, cv);
                DebugLogger.D5(logname, "Inserted Uri (Coor): " + tUri);
            }

            cv.clear();
            // After all data rows exist, the raw contact is updated with aggregation mode 1 and a
            // null SOURCE_ID. The update targets the raw contact Uri itself. The row count is only
            // logged.
            cv.put(ContactsContract.RawContacts.AGGREGATION_MODE, 1);
            cv.putNull(ContactsContract.RawContacts.SOURCE_ID);
            int iUpdated = resolver.update(uri, cv, null, null);
            DebugLogger.D5(logname, "Updated Rawcontact " + uri + "; updated rows: " + iUpdated);
            // The raw contact Uri, not an aggregated contact Uri, is what the editor opens and
            // what deleteRecentlyInserted would delete.
            startEditContactIntentForResult(uri);

        } else {

            cv.clear();
            // The legacy People row takes the name, plus the note when there is one. coordinates,
            // country, region, city, postcode and the street parts are not written on this path
            // except through the postal line below.
            cv.put(Contacts.People.NAME, name);

            if (note.length() > 0) {
                cv.put(Contacts.People.NOTES, note);
            }
            uri = resolver.insert(Contacts.People.CONTENT_URI, cv);
            DebugLogger.D5(this.getClass().toString(), "Base Contact Uri: " + uri);

            // The postal line is written only when there is an address or coordinates. For
            // example, address "Main St 5" with coordinates gives " Main St 5 " followed by the
            // coordinates normalized by GPSUtils.normalizeGPSFormatted. The leading space is
            // always present.
            if (address.length() > 0 || coordinates.length() > 0) {
                StringBuilder cme = new StringBuilder();
                cme.append(" ");

                cme.append(address);
                if(coordinates.length() > 0) {
                    cme.append(" ");
                    cme.append(GPSUtils.normalizeGPSFormatted(coordinates, 0));
                }

                cv.clear();
                cv.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
                cv.put(Contacts.ContactMethods.DATA, cme.toString());
                cv.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
                // The contact-methods directory under the new People row, so the postal entry
                // belongs to this contact.
                Uri newUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                DebugLogger.D5(this.getClass().toString(), "Postal Uri: " + newUri);
                Uri u = resolver.insert(newUri, cv);
                DebugLogger.D5(this.getClass().toString(), "Inserted Uri (postal): " + u);
            }
            if (phone.length() > 0) {
                cv.clear();
                cv.put(Contacts.Phones.NUMBER, phone);
                cv.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_HOME);
                // The phone row goes under the same People Uri, with the home type.
                resolver.insert(Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY), cv);
            }
            startEditContactIntentForResult(uri);
        }
	}

	/**
	 * Opens the dialer prefilled with numb; ACTION_DIAL does not place the call. String
	 * concatenation uses numb's toString, so any object works, but null is ignored.
	 */
	public void uiCall(Object numb) {
	    if(!checkPermission()) {
	        return;
	    }
	    if(numb==null) {
	        return;
	    }
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		// Needed because the start goes through mContext; starting an activity from a non-Activity
		// context requires a new task.
		phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		phoneIntent.setData(Uri.parse("tel:"+numb));
		mContext.startActivity(phoneIntent);
	}

	/**
	 * Offers a plain-text email through a chooser. The body comes from composeMessageText. The
	 * send proceeds only if there is a name or a valid coordinate. Otherwise, or if the composed
	 * body is empty, it shows a warning box through the IgoActivity.
	 */
	public void uiSendMail(String title,String name,String address,GCoor coor,String phone,String notes) {
	    if(!checkPermission()) {
	        return;
	    }
		DebugLogger.D5(logname, String.format("SendMail: subject: %s. name = '%s' address = '%s' coord = '%s' phone = '%s' notes = '%s'", title, name, address, coor, phone, notes));
		if (name.length() > 0 || coor.isValid()) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			// One empty recipient is passed, so the mail app opens with the address field to fill
			// in.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			StringBuilder cme = composeMessageText(name, address, coor, phone, notes);
			if(cme.length()>0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						cme.toString());
				DebugLogger.D5(logname, "Sending Email with data '" + cme
						+ "'");
				mContext.startActivity(Intent.createChooser(emailIntent, "SendMail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				Application.getIgoActivity().MessageBox("Current position is unknown", "Warning", 0);
			}
		} else {
			Application.getIgoActivity().MessageBox("Current position is unknown", "Warning", 0);
		}
	}

	/**
	 * Opens the SMS composer with the composed text in the sms_body extra. Unlike uiSendMail, this
	 * method does not require a name or valid coordinate up front. It warns only when the composed
	 * text is empty, which happens when coor is invalid and name, address, phone and notes are all
	 * empty.
	 */
	public void uiSendSms(String name,String address,GCoor coor,String phone,String notes) {
	    if(!checkPermission()) {
	        return;
	    }
		DebugLogger.D4(logname, "SendSMS: "+name+","+address+","+coor+","+phone+","+notes);
		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		
		StringBuilder cme = composeMessageText(name, address, coor, phone, notes);
		if(cme.length()>0) {
			smsIntent.putExtra("sms_body", cme.toString());
			DebugLogger.D5(logname, "Sending SMS with data '"+cme+"'");
			mContext.startActivity(smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			Application.getIgoActivity().MessageBox("Current position is unknown", "Warning", 0);
		}
	}

    /**
     * Returns a copy of uri with the CALLER_IS_SYNCADAPTER query parameter set to true. The
     * contacts provider treats inserts and updates through this Uri as coming from a sync adapter.
     */
    private Uri wrapWithSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

	/**
	 * Builds one space-separated line from the supplied parts. The order is a map query link (only
	 * if coor is valid), the name, the address, GPSUtils.encodeGPSCoord(coor) (again only if
	 * valid), the phone and the notes. The name is skipped when the address already starts with
	 * it. For example, name "Cafe", address "Cafe Main St 5", a valid coor, and empty phone and
	 * notes give " <link> Cafe Main St 5 <encoded>". The leading space stays and the trailing one
	 * is removed.
	 */
	private StringBuilder composeMessageText(String name, String address, GCoor coor, String phone, String notes) {
        final StringBuilder cme = new StringBuilder();

        if (coor.isValid()) {
            cme.append(" ");
            cme.append("http://maps.google.com/maps?q=");
            cme.append(coor.latitude);
            cme.append(",");
            cme.append(coor.longitude);
            cme.append(" ");
        }

        if (name.length() > 0) {
            if (address.length()>0 && address.startsWith(name)) {
                // the address already starts with the name
            } else {
                cme.append(name);
                cme.append(" ");
            }
        }
        if (address.length() > 0) {
            cme.append(address);
            cme.append(" ");
        }
        if (coor.isValid()) {
            cme.append(GPSUtils.encodeGPSCoord(coor));
            cme.append(" ");
        }
        if (phone.length() > 0) {
            cme.append(phone);
            cme.append(" ");
        }
        if (notes.length() > 0) {
            cme.append(notes);
            cme.append(" ");
        }

        // drop the trailing separator
        if (cme.length() > 0) {
            // Removes exactly the single space appended after the last part. That space is always
            // there whenever the text is non-empty, because every append above ends with one.
            cme.delete(cme.length() - " ".length(), cme.length());
        }
        return cme;
	}
	/**
	 * Serializes every structured-name data row as an int count followed, per row, by an int
	 * contact id and three UTF-8 strings: family, given and display name. A contact with several
	 * name rows appears several times. Without permission, or when the query returns null, the
	 * result is a buffer holding only a count of 0.
	 */
	public ByteArrayOutputStreamDirect.ByteArrayRegion getContactAllNames() throws IOException {
        if(!checkPermission()) {
            ByteArrayOutputStreamDirect bufSh = new ByteArrayOutputStreamDirect(1000);
            AndroidGoOutputStream agosSh = new AndroidGoOutputStream(bufSh);
            agosSh.writeInt(0);
            return bufSh.getBuffer();
        }
		ContentResolver contentResolver = mContext.getContentResolver();
        final Cursor cursor =
                contentResolver.query(
                		ContactsContract.Data.CONTENT_URI,
                        new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
                        },
                        ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                        null,
                        null
                );
        
        int rc=0;
        ByteArrayOutputStreamDirect bufSh = null;
        AndroidGoOutputStream agosSh = null;
        if (cursor != null) {
        	rc = cursor.getCount();
            // The initial capacity is a size hint of 200 bytes plus 16 per row, so 10 rows start
            // at 360 bytes. With 0 rows it starts at 1000 bytes.
            bufSh = new ByteArrayOutputStreamDirect(rc>0?(200+rc*4*4):1000);
            agosSh = new AndroidGoOutputStream(bufSh);
        	agosSh.writeInt(rc);
            for (int i = 0; i < rc; i++) {
                cursor.moveToPosition(i);
                
                // pos walks the projection in order, so the writes follow the column order of the
                // query above.
                int pos = 0;
                
                int cid = cursor.getInt(pos); pos++;
			    agosSh.writeInt(cid);

                String famName = cursor.getString(pos); pos++;
                agosSh.writeUtf8(famName);

                String givName = cursor.getString(pos); pos++;
                agosSh.writeUtf8(givName);

                String dispName = cursor.getString(pos); pos++;
                agosSh.writeUtf8(dispName);
            }
        } else {
        	bufSh = new ByteArrayOutputStreamDirect(1000);
        	agosSh = new AndroidGoOutputStream(bufSh);
        	agosSh.writeInt(0);
        }
        // The cursor is closed only after the loop. An IOException from a write would leave this
        // line unreached.
        if (cursor != null) {
            cursor.close();
        }
        return bufSh.getBuffer();
	}	

	/**
	 * Serializes every structured-postal row as an int count followed, per row, by an int contact
	 * id, an int address type, and UTF-8 country, city, postcode and street. Null columns become
	 * empty strings. REGION is projected but not written. The buffer always starts at 10000 bytes.
	 * Without permission, or when the query returns null, the result holds only a count of 0.
	 */
	public ByteArrayOutputStreamDirect.ByteArrayRegion getContactAllAddr() throws IOException {
        if(!checkPermission()) {
            ByteArrayOutputStreamDirect bufSh = new ByteArrayOutputStreamDirect(10000);
            AndroidGoOutputStream agosSh = new AndroidGoOutputStream(bufSh);
            agosSh.writeInt(0);
            return bufSh.getBuffer();
        }
		ContentResolver contentResolver = mContext.getContentResolver();
        final Cursor cursor =
                contentResolver.query(
                		ContactsContract.Data.CONTENT_URI,
                        new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE
                        },
                        ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                        null,
                        null
                );
        
        int rc=0;
        ByteArrayOutputStreamDirect bufFull = null;
        AndroidGoOutputStream agosFull = null;
        if (cursor != null) {
            rc = cursor.getCount();
            bufFull = new ByteArrayOutputStreamDirect(10000);
            agosFull = new AndroidGoOutputStream(bufFull);
        	agosFull.writeInt(rc);
            for (int i = 0; i < rc; i++) {
                cursor.moveToPosition(i);
                
                int pos = 0;
                
                int cid = cursor.getInt(pos); pos++;
                agosFull.writeInt(cid);
                
                // the address type is the last projected column
                int ctyp = cursor.getInt(6);
                agosFull.writeInt(ctyp);
                
                // pos continues from 1 after the id, so country, city, postcode and street are
                // columns 1 to 4.
                String country = cursor.isNull(pos) ? "" : cursor.getString(pos); pos++;
                agosFull.writeUtf8(country);
                
                String city = cursor.isNull(pos) ? "" : cursor.getString(pos); pos++;
                agosFull.writeUtf8(city);
                
                String zip = cursor.isNull(pos) ? "" : cursor.getString(pos); pos++;
                agosFull.writeUtf8(zip);

                // pos is not advanced after the street because no later column is read by
                // position.
                String street = cursor.isNull(pos) ? "" : cursor.getString(pos);
                agosFull.writeUtf8(street);
            }
        } else {
        	bufFull = new ByteArrayOutputStreamDirect(10000);
        	agosFull = new AndroidGoOutputStream(bufFull);
        	agosFull.writeInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return bufFull.getBuffer();
	}

	/**
	 * Returns every contact _ID packed as 4 bytes each, so n contacts give 4n bytes. A null cursor
	 * gives an empty array. This method does not check the contacts permission.
	 */
	public byte[] getAllContactIDs() {
		ContentResolver contentResolver = mContext.getContentResolver();
		final Cursor cursor =
			contentResolver.query(
        		ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID },
                null,
                null,
                null
        );
		byte[] outBuf = new byte[0];
		if(cursor!=null) {
            outBuf = new byte[cursor.getCount()*4];
			for (int i=0; i<cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				int cid = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// big-endian
				outBuf[i*4] = (byte)(cid >>> 24);
				outBuf[i*4 + 1] = (byte)(cid >>> 16);
				outBuf[i*4 + 2] = (byte)(cid >>> 8);
				outBuf[i*4 + 3] = (byte)cid;
			}
			cursor.close();
		}
		return outBuf;
	}
	
	
	/**
	 * Reads one contact's name and up to four postal addresses into a fixed 22-value OutArgs. The
	 * values are family and given name, then home, work, mobile and other blocks of street, city,
	 * postcode, region and country. This method does not check the contacts permission.
	 */
	public OutArgs getContactDetails(int contactId) {
		ContentResolver resolver = mContext.getContentResolver();
        Integer contactIdObj = Integer.valueOf(contactId);

        final Cursor cursorName = resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
                        },
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                        new String[] { contactIdObj.toString() },
                        null);
        String familyName = "";
        String givenName = "";
        if (cursorName != null) {
            if (cursorName.getCount() > 0) {
                // Only the first name row is used.
                cursorName.moveToFirst();
                familyName = GetContactColumn(cursorName, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                givenName = GetContactColumn(cursorName, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

                // An empty family name falls back to the display name, so callers get at least one
                // name when any exists.
                if (familyName.length() == 0) {
                    familyName = GetContactColumn(cursorName, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                }
            }
        }
        if (cursorName != null) {
            cursorName.close();
        }
    
        final Cursor cursor =
                resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE
                        },
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                        new String[] { contactIdObj.toString() },
                        null);
        String homeStreet     = "";
        String homeCity       = "";
        String homePostcode   = "";
        String homeRegion     = "";
        String homeCountry    = "";
        String workStreet     = "";
        String workCity       = "";
        String workPostcode   = "";
        String workRegion     = "";
        String workCountry    = "";
        String mobileStreet   = "";
        String mobileCity     = "";
        String mobilePostcode = "";
        String mobileRegion   = "";
        String mobileCountry  = "";
        
        String otherStreet     = "";
        String otherCity       = "";
        String otherPostcode   = "";
        String otherRegion     = "";
        String otherCountry    = "";
         // If two rows share a type, the later row overwrites the earlier one in that block.
         for(int j=0; cursor != null && j<cursor.getCount(); j++) {
            cursor.moveToPosition(j);

             int columnIndex = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
            if (columnIndex >= 0) {
	            int typeIndex = cursor.getInt(columnIndex);

	            String street = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
	            String city = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
	            String postcode = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
	            String region = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
	            String country = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
	
	            if(typeIndex==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
	            		homeStreet     = street;
	            		homeCity       = city;
	            		homePostcode   = postcode;
	            		homeRegion     = region;
	            		homeCountry    = country;
	            } else if(typeIndex==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
	            		workStreet     = street;
	            		workCity       = city;
	            		workPostcode   = postcode;
	            		workRegion     = region;
	            		workCountry    = country;
	            } else if(typeIndex==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER) {
	            		// TYPE_OTHER rows fill the mobile block, and TYPE_CUSTOM rows below fill
	            		// the other block.
	            		mobileStreet     = street;
	            		mobileCity       = city;
	            		mobilePostcode   = postcode;
	            		mobileRegion     = region;
	            		mobileCountry    = country;
                } else if(typeIndex==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                        otherStreet     = street;
                        otherCity       = city;
                        otherPostcode   = postcode;
                        otherRegion     = region;
                        otherCountry    = country;
	            } else {
	            	// Rows of any other type are logged and dropped, leaving that block empty.
	            	DebugLogger.D3("MailSmsContacts", "Unknown typeIndex: " + columnIndex + " for contactID: " + contactIdObj);
	            }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return new OutArgs(familyName, givenName,
                homeStreet, homeCity, homePostcode, homeRegion, homeCountry,
                workStreet, workCity, workPostcode, workRegion, workCountry,
                mobileStreet, mobileCity, mobilePostcode, mobileRegion, mobileCountry,
                otherStreet, otherCity, otherPostcode, otherRegion, otherCountry);

	}

	/**
	 * Returns only the family and given name. Every postal row, whatever its type, is stored as a
	 * StructuredAddress in mLastContactAdresses for getCachedContactAddress to return one at a
	 * time. The name lookup follows the same rules as getContactDetails. Without permission it
	 * returns two empty strings and leaves the list untouched.
	 */
	public OutArgs getContactDetailsCached(int contactId) {
        if(!checkPermission()) {
            return new OutArgs("","");
        }
		ContentResolver resolver = mContext.getContentResolver();
        Integer contactIdObj = Integer.valueOf(contactId);

        final Cursor cursorName = resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
                        },
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                        new String[] { contactIdObj.toString() },
                        null);
        String familyName = "";
        String givenName = "";
        if (cursorName != null) {
            if (cursorName.getCount() > 0) {
                cursorName.moveToFirst();
                familyName = GetContactColumn(cursorName, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                givenName = GetContactColumn(cursorName, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

                if (familyName.length() == 0) {
                    familyName = GetContactColumn(cursorName, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                }
            }
        }
        if (cursorName != null) {
            cursorName.close();
        }

        // A fresh list replaces the old one on each call, so addresses from the previously read
        // contact are dropped even if they were not yet fetched.
        mLastContactAdresses = new ArrayList<StructuredAddress>();
        final Cursor cursor =
                resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE
                        },
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                        new String[] { contactIdObj.toString() },
                        null);
        
        for(int j=0; cursor != null && j<cursor.getCount(); j++) {
            DebugLogger.D5("ContactPickerResultHandler", "handleActivityResult 6");
       
            cursor.moveToPosition(j);

            int columnIndex = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        	
        	if (columnIndex >= 0) {
                DebugLogger.D5("ContactPickerResultHandler", "handleActivityResult 7");
	            int typeIndex = cursor.getInt(columnIndex);

	            String street = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
	            String city = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
	            String postcode = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
	            String region = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
	            String country = GetContactColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
	            
	            // The switch only logs unknown types. Every row that has a TYPE column is added to
	            // the list below regardless of its type.
	            switch(typeIndex) {
	            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
	            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
	            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
	    		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
	    			break;
	    		default:
	    			DebugLogger.D3("MailSmsContacts", "Unknown typeIndex: " + columnIndex + ", type: " + typeIndex + " for contactID: " + contactIdObj);
	    			break;
	            } 
	
	            StructuredAddress addr = new StructuredAddress(country, region, city, street, postcode);
	            mLastContactAdresses.add(addr);   
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return new OutArgs(familyName, givenName);

	}

    /**
     * Returns the next cached address as street, city, zip, state and country, then removes it
     * from the front of the list. Once the list is empty, or before any getContactDetailsCached
     * call, it returns five empty strings. Callers can therefore loop until they get an empty
     * result. Without permission it also returns five empty strings.
     */
    public OutArgs getCachedContactAddress() {
        String street = "", city = "", zip = "", state = "", country = "";
        if(!checkPermission()) {
            return new OutArgs("","","","","");
        }
        if(mLastContactAdresses != null && mLastContactAdresses.size() > 0) {
            StructuredAddress addr = mLastContactAdresses.remove(0);
            street = addr.street;
            city = addr.city;
            zip = addr.zip;
            state = addr.state;
            country = addr.country;
        }
        return new OutArgs(street, city, zip, state, country);
    }
	
	/**
	 * Adds a contact with a family and given name and up to three addresses. Address blocks with
	 * all five fields empty are skipped. The return value is 0 without permission and 0 on the
	 * intent path. On the direct-insert path it is the id parsed from the new raw contact Uri.
	 */
	public OutArgs insertContact(String familyName, String givenName,
			String homeStreet, String homeCity, String homePostcode, String homeRegion, String homeCountry,
			String workStreet, String workCity, String workPostcode, String workRegion, String workCountry,
            String mobileStreet, String mobileCity, String mobilePostcode, String mobileRegion, String mobileCountry
	) {
        if(!checkPermission()) {
            return new OutArgs((long)0);
        }
		// The intent path is used only when Config.enableInsertContactWithNewApi is set and the
		// platform is newer than GINGERBREAD_MR1. In that case the system insert screen receives
		// the rows, and this code writes nothing itself.
		if(Config.enableInsertContactWithNewApi  && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ArrayList<ContentValues> cv = new ArrayList<ContentValues>();
			ContentValues cvname = new ContentValues();
			cvname.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			cvname.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
			cvname.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
			cv.add(cvname);
			addContactAddressOverAPI10(cv, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, homeStreet, homeCity, homePostcode, homeRegion, homeCountry);
			addContactAddressOverAPI10(cv, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, workStreet, workCity, workPostcode, workRegion, workCountry);
            addContactAddressOverAPI10(cv, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER, mobileStreet, mobileCity, mobilePostcode, mobileRegion, mobileCountry);
			// With register_functors false, the rows are built but no activity starts and no
			// contact is created.
			if(Config.getBool("android", "register_functors", true)) {
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
			intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, cv);
			
			mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			return new OutArgs((long)0);
		} else {
			ContentResolver resolver = mContext.getContentResolver();
	        final ContentValues cv = new ContentValues();

            // Direct path: it follows the same order as the RawContacts branch of uiInsertContact.
            // It inserts an empty raw contact with the sync-adapter flag, adds the name and
            // address data rows, updates the raw contact, and then opens the editor.
            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
            rawContactUri = wrapWithSyncAdapter(rawContactUri);
            Uri uri = resolver.insert(rawContactUri, cv);

            Uri uriData = Uri.withAppendedPath ( uri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
            cv.clear();
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            cv.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
            cv.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);

            resolver.insert(uriData, cv);
            
            uriData = Uri.withAppendedPath ( uri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
            addContactAddressUntilAPI10(uriData, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, homeStreet, homeCity, homePostcode, homeRegion, homeCountry);
            addContactAddressUntilAPI10(uriData, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, workStreet, workCity, workPostcode, workRegion, workCountry);
            addContactAddressUntilAPI10(uriData, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER, mobileStreet, mobileCity, mobilePostcode, mobileRegion, mobileCountry);
            
            cv.clear();
            cv.put(ContactsContract.RawContacts.AGGREGATION_MODE, 1);
            cv.putNull(ContactsContract.RawContacts.SOURCE_ID);
            resolver.update(uri, cv, null, null);
            startEditContactIntentForResult(uri);
            // ContentUris.parseId reads the last path segment of the raw contact Uri, so this is a
            // raw contact id, not an aggregated contact id.
            return new OutArgs(ContentUris.parseId(uri));
        }
	}
	
	/**
	 * Opens the system viewer for the aggregated contact whose id is contactId.
	 */
	public void uiShowContact(long contactId) {
        if(!checkPermission()) {
            return;
        }
        final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Starts the system contact picker from the IgoActivity with request code 1248, so the
	 * activity's result callback can recognize the pick. The method does nothing if no IgoActivity
	 * exists.
	 */
	public void uiShowContacts() {
        if(!checkPermission()) {
            return;
        }
		IgoActivity context = Application.getIgoActivity();
		if(context==null) {
			DebugLogger.D2(logname, "IgoActivity is null in uiShowContacts!");
			return;
		}

		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		context.startActivityForResult(intent, 1248);
	}
	
	
	/**
	 * Reads a column by name as a string. It returns an empty string when the column is missing
	 * from the cursor or its value is null, so callers never receive null.
	 */
	private String GetContactColumn(Cursor cursor, String contactsContractParameter) {
		String value = "";
        int columnIndex = cursor.getColumnIndex(contactsContractParameter);
        if (columnIndex >= 0) {
            value = cursor.getString(columnIndex);
        }
        if(value==null) {
        	value = "";
        }
        return value;
	}

    /**
     * Adds one postal data row of the given type to cvs for the contact insert intent. Nothing is
     * added when all five fields are empty. A single non-empty field adds the row, with the empty
     * ones stored as empty strings.
     */
    public void addContactAddressOverAPI10(ArrayList<ContentValues> cvs, int type, String street, String city, String postcode, String region, String country) {
        if(street.length() > 0 || city.length() > 0 || postcode.length() > 0 || region.length() > 0 || country.length() > 0) {
            final ContentValues cv = new ContentValues();
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
            cvs.add(cv);
        }
    }

    /**
     * Inserts one postal data row of the given type directly through the content resolver. The
     * skip rule is the same as addContactAddressOverAPI10. Despite its name, rawContactUri must
     * already be the data directory under the raw contact, as insertContact passes it.
     */
    public void addContactAddressUntilAPI10(Uri rawContactUri, int type, String street, String city, String postcode, String region, String country) {
        if(street.length() > 0 || city.length() > 0 || postcode.length() > 0 || region.length() > 0 || country.length() > 0) {
            final ContentValues cv = new ContentValues();
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
            mContext.getContentResolver().insert(rawContactUri, cv);
        }
    }



    /**
     * Deletes the contact last opened by startEditContactIntentForResult and then forgets it, so a
     * second call does nothing. The Uri is a raw contact Uri on the RawContacts paths and a People
     * Uri on the legacy path.
     */
    public void deleteRecentlyInserted() {
        if(mRecentlyInsertedContact != null) {
            mContext.getContentResolver().delete(mRecentlyInsertedContact, null, null);
            resetRecentlyInserted();
        }
    }

    /**
     * Forgets the last inserted contact without deleting it, so a later deleteRecentlyInserted
     * leaves the contact in place.
     */
    public void resetRecentlyInserted() {
        mRecentlyInsertedContact = null;
    }

}
