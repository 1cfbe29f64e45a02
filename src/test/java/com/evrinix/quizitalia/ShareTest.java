package com.evrinix.quizitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sharing from the share screen: the other apps and the contacts are the device's part. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ShareTest extends HostTest {

	/** The device's contacts: contact 7 has one phone number. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Data.DATA1 });
			if ("7".equals(args[0]))
				cursor.addRow(new Object[] { "+39 333 1234567" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void openShareFromTheSettings() {
		Host.start(new Intent(RuntimeEnvironment.getApplication(), ImpostazioniActivity.class), -1);
		Host.click(R.id.buttonShare);
	}

	private static String sharedText() {
		return Host.top().getString(R.string.play_quizitalia) + " http://goo.gl/ljcple";
	}

	@Test
	public void whatsApp() {
		Host.click(R.id.buttonWhatsApp);
		assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
		Host.click(R.id.buttonWhatsApp);
		Intent sent = Host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", sent.getPackage());
		assertEquals(sharedText(), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twitter() {
		Host.click(R.id.buttonTwitter);
		assertEquals("Twitter app isn't found", ShadowToast.getTextOfLatestToast());
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		Host.click(R.id.buttonTwitter);
		Intent tweet = Host.outside.get(0);
		assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
		assertEquals(sharedText(), tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eMailWithTheLogo() {
		Host.click(R.id.buttonEmail);
		Intent mail = Host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", mail.getType());
		Uri logo = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(logo.getPath()).length() > 0);
	}

	@Test
	public void smsToAContact() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Host.click(R.id.buttonSms);
		Intent pick = Host.outside.get(0);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(Host.top()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertTrue(ShadowToast.showedToast("SMS sent."));
		assertEquals("+39 333 1234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(sharedText(), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
