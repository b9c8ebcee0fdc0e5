/*
 * Tests the contact, mail, SMS and call functors of MailSmsContacts through AndroidGo.callFunctor,
 * with ContactsProviderStandIn registered as the contacts provider. setUp points the
 * MailSmsContacts enum at the current Application and registers its functors. tearDown destroys
 * AndroidGo and turns exit trapping off. The bulk functors answer with a ByteArrayRegion, which
 * buffer wraps in a DataInputStream. Each answer holds an int record count, then per record int
 * fields and strings, each string an int byte length followed by its UTF-8 bytes.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.contacts.ContactsProviderStandIn;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() {
		// The provider is registered under both the ContactsContract and the older Contacts
		// authority.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY + ";" + Contacts.AUTHORITY);
		// the enum keeps the Application it first saw; Robolectric makes a new one for each test
		ReflectionHelpers.setField(MailSmsContacts.INSTANCE, "mContext", Application.anApplication);
		MailSmsContacts.INSTANCE.registerFunctors();
	}

	@After
	public void tearDown() {
		AndroidGo.destroy();
		TestSupport.trapExit(false);
	}

	private static long insertHomeAndWork() {
		// The arguments are surname and given name, then street, city, zip, state and country for
		// home and for work, then five empty strings. The new id comes back as the first OutArgs
		// value.
		OutArgs out = (OutArgs) AndroidGo.callFunctor("android.contact.insert", "Smith", "Anna",
				"Main St 1", "Springfield", "12345", "Oregon", "USA",
				"Work Rd 2", "Shelbyville", "67890", "Kentucky", "USA",
				"", "", "", "", "");
		return (Long) out.get(0);
	}

	private static DataInputStream buffer(String functor) {
		ByteArrayRegion r = (ByteArrayRegion) AndroidGo.callFunctor(functor);
		// Only the region's own bytes are read, from offset for length bytes, not the whole
		// backing array.
		return new DataInputStream(new ByteArrayInputStream(r.buffer, r.offset, r.length));
	}

	private static String utf8(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static void assertOut(OutArgs out, Object... expected) {
		// Every OutArgs value is compared in order, so an extra or missing value fails the test.
		Object[] got = new Object[out.size()];
		for (int i = 0; i < got.length; i++)
			got[i] = out.get(i);
		assertArrayEquals(expected, got);
	}

	/** The contact id the engine reads first in getAllNames. */
	private static int firstContactId() throws IOException {
		DataInputStream in = buffer("android.contact.getAllNames");
		// Skips the record count.
		in.readInt();
		return in.readInt();
	}

	@Test
	public void insertReturnsANewId() {
		TestSupport.grantPermissions();
		long first = insertHomeAndWork();
		long second = insertHomeAndWork();
		assertTrue(first > 0);
		assertNotEquals(first, second);
	}

	@Test
	public void allNamesAndAllAddrGiveTheInsertedValues() throws IOException {
		TestSupport.grantPermissions();
		insertHomeAndWork();

		DataInputStream names = buffer("android.contact.getAllNames");
		assertEquals(1, names.readInt());
		// Each name record is the contact id, family name, given name and display name.
		int cid = names.readInt();
		assertEquals("Smith", utf8(names));
		assertEquals("Anna", utf8(names));
		assertEquals("Anna Smith", utf8(names));
		assertEquals(0, names.available());

		DataInputStream addr = buffer("android.contact.getAllAddr");
		// Each address record is the contact id, the address type, country, city, zip and street,
		// with home first here.
		assertEquals(2, addr.readInt());
		assertEquals(cid, addr.readInt());
		assertEquals(StructuredPostal.TYPE_HOME, addr.readInt());
		assertEquals("USA", utf8(addr));
		assertEquals("Springfield", utf8(addr));
		assertEquals("12345", utf8(addr));
		assertEquals("Main St 1", utf8(addr));
		assertEquals(cid, addr.readInt());
		assertEquals(StructuredPostal.TYPE_WORK, addr.readInt());
		assertEquals("USA", utf8(addr));
		assertEquals("Shelbyville", utf8(addr));
		assertEquals("67890", utf8(addr));
		assertEquals("Work Rd 2", utf8(addr));
		assertEquals(0, addr.available());
	}

	@Test
	public void legacyInsertGetsTheStreetAndTheNamePartsFromItsText() throws IOException {
		TestSupport.grantPermissions();
		// The legacy insert takes a full name and a free address text. The name is expected to
		// split into given and family names, and the text is stored as the street with a leading
		// space.
		AndroidGo.callFunctor("android.insertContact", "Anna Kiss", "Rosa utca 7, Szeged", "", "", "", "", "", "", "", "", "");

		DataInputStream names = buffer("android.contact.getAllNames");
		assertEquals(1, names.readInt());
		names.readInt();
		assertEquals("Kiss", utf8(names));
		assertEquals("Anna", utf8(names));
		DataInputStream addr = buffer("android.contact.getAllAddr");
		assertEquals(1, addr.readInt());
		// Skips the contact id and type (two ints, 8 bytes), then the three strings before the
		// street.
		addr.skipBytes(8);
		for (int i = 0; i < 3; i++)
			utf8(addr);
		assertEquals(" Rosa utca 7, Szeged", utf8(addr));
	}

	@Test
	public void detailsCachedHandsOutTheAddressesOneByOne() throws IOException {
		TestSupport.grantPermissions();
		insertHomeAndWork();

		// Asking for details returns the names and caches the addresses. Each later call hands out
		// one address as street, city, zip, state and country, and five empty strings once none
		// are left.
		assertOut((OutArgs) AndroidGo.callFunctor("android.contact.getDetailsCached", firstContactId()), "Smith", "Anna");
		assertOut((OutArgs) AndroidGo.callFunctor("android.contact.getNextCachedAddress"),
				"Main St 1", "Springfield", "12345", "Oregon", "USA");
		assertOut((OutArgs) AndroidGo.callFunctor("android.contact.getNextCachedAddress"),
				"Work Rd 2", "Shelbyville", "67890", "Kentucky", "USA");
		assertOut((OutArgs) AndroidGo.callFunctor("android.contact.getNextCachedAddress"), "", "", "", "", "");
	}

	@Test
	public void withoutTheContactsPermissionEachGivesTheEmptyAnswer() throws IOException {
		TestSupport.grantPermissions();
		insertHomeAndWork();
		int cid = firstContactId();
		AndroidGo.callFunctor("android.contact.getDetailsCached", cid);
		// READ_CONTACTS is denied only after a contact exists and its details were cached, so the
		// empty answers show the permission check rather than an empty store.
		shadowOf(Application.anApplication).denyPermissions("android.permission.READ_CONTACTS");

		assertOut((OutArgs) AndroidGo.callFunctor("android.contact.insert", "Doe", "Jo",
				"a", "b", "c", "d", "e", "", "", "", "", "", "", "", "", "", ""), 0L);
		for (String functor : new String[] { "android.contact.getAllNames", "android.contact.getAllAddr" }) {
			DataInputStream in = buffer(functor);
			assertEquals(0, in.readInt());
			assertEquals(0, in.available());
		}
		assertOut((OutArgs) AndroidGo.callFunctor("android.contact.getDetailsCached", cid), "", "");
		assertOut((OutArgs) AndroidGo.callFunctor("android.contact.getNextCachedAddress"), "", "", "", "", "");
	}

	@Test
	public void sendMailStartsTheChooserWithTheComposedText() {
		TestSupport.grantPermissions();
		// The expected text starts with a space and a maps link. The 47.5, -19.25 position then
		// appears as N47.500000 W19.250000, after the name and address and before the phone and
		// the extra text.
		AndroidGo.callFunctor("android.sendMail", "Meet here", "Cafe", "Main St 1", new GCoor(47.5, -19.25), "+1 555 0100", "from 8");

		Intent chooser = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Meet here", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(" http://maps.google.com/maps?q=47.5,-19.25 Cafe Main St 1 N47.500000 W19.250000 +1 555 0100 from 8",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sendSmsStartsTheMessagingIntentWithoutRepeatingTheName() {
		TestSupport.grantPermissions();
		// The address already starts with the name "Cafe", so the body leaves the name out. The
		// NaN position and the empty phone also add nothing.
		AndroidGo.callFunctor("android.sendSms", "Cafe", "Cafe, Main St 1", new GCoor(Double.NaN, Double.NaN), "", "open");

		Intent sms = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Cafe, Main St 1 open", sms.getStringExtra("sms_body"));
	}

	@Test
	public void sendMailWithNoNameAndNoPositionAsksForTheWarning() throws InterruptedException {
		// Exit is trapped while the licensed activity runs. Without a name and a position, the
		// mail call shows a warning box.
		TestSupport.trapExit(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IgoActivity activity = TestSupport.startLicensed().get();
		// the box waits for the user's answer, so the engine's thread asks for it
		Thread engine = new Thread(() -> AndroidGo.callFunctor("android.sendMail", "Meet here", "", "Main St 1",
				new GCoor(Double.NaN, Double.NaN), "+1 555 0100", ""));
		engine.start();
		TestSupport.await(() -> shadowOf(activity).getLastShownDialogId() != null);
		// Robolectric's showDialog builds the box through onCreateDialog(int) only; the activity overrides (int, Bundle)
		AlertDialog box = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
				ClassParameter.from(int.class, shadowOf(activity).getLastShownDialogId()), ClassParameter.from(Bundle.class, null));
		box.show();
		assertEquals("Current position is unknown", shadowOf(box).getMessage().toString());
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper delivers the click, after which the engine thread's call is
		// expected to return.
		shadowOf(Looper.getMainLooper()).idle();
		engine.join(5000);
		assertFalse(engine.isAlive());
	}

	@Test
	public void callStartsTheDialer() {
		TestSupport.grantPermissions();
		AndroidGo.callFunctor("android.call", "+15550100");

		Intent dial = shadowOf(Application.anApplication).getNextStartedActivity();
		// A dial intent with a tel: URI is expected, not a direct call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
	}
}
