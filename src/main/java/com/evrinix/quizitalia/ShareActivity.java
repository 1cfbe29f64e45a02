/*
 * Builds the sharing screen, where each button sends the app's invitation through one channel. The
 * channels are a plain-text send pinned to a messaging app, an SMS to a contact picked from the
 * address book, a Facebook feed dialog, a Facebook invitable-friends list, an email chooser with a
 * PNG logo attached, and a Facebook leaderboard screen. The Facebook actions follow one pattern.
 * They record the wanted action in facebookRequest, get or open a Session, and act at once if it
 * is already open; otherwise statusCallback does the work once the session reports OPENED or
 * OPENED_TOKEN_UPDATED. StatusRequest marks a Facebook request in flight so repeated taps are
 * ignored. onActivityResult hands every result to the session first, then handles the
 * friends-permission and contact-picker request codes.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.facebook.widget.WebDialog;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareActivity extends Activity {
	/**
	 * Request codes used with startActivityForResult and the permissions request; onActivityResult
	 * switches on them, so they must stay distinct.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final int AUTH_FRIENDS_PLAY_ACTIVITY_CODE = 1002;
	private Button buttonWhatsApp, buttonSms, buttonInviteFacebook,
			buttonWriteFacebook, buttonTwitter, buttonEmail,
			buttonClassificaFacebook;
	/**
	 * Current Facebook session; statusCallback overwrites it on every state change, and it is
	 * handed statically to InviteFacebookFriendActivity before that screen starts.
	 */
	private Session session;
	/**
	 * Looked up only once a session is open and a Facebook id is stored; stays null otherwise.
	 */
	private ProfilePictureView userImage;

	/**
	 * Pending Facebook action; statusCallback reads it after the session opens to choose between
	 * inviting friends, posting to the feed or showing the profile picture.
	 */
	private enum FacebookRequest {
		WritePost, InviteFriends, getUserImage
	}

	/**
	 * Continuation run after the invitable friends have been stored in QuizItalia, so the invite
	 * screen starts only once its data is ready.
	 */
	interface FriendsLoadedCallback {
		void afterFriendsLoaded();
	}

	/**
	 * Starts as InviteFriends; onCreate switches it to getUserImage only when it has to open a
	 * session just to show the profile picture.
	 */
	private FacebookRequest facebookRequest = FacebookRequest.InviteFriends;
	/**
	 * Guard for the two Facebook share buttons: while true their clicks do nothing. It is set true
	 * on click and back to false in the feed dialog's completion listener and in the
	 * invitable-friends response handler.
	 */
	private Boolean StatusRequest = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.share_layout);
		
		// Maps the stored app language onto a Locale; for example de becomes German for Germany,
		// and any value without its own case falls back to English.
		Configuration config = getBaseContext().getResources().getConfiguration();
		Locale locale;
		QuizItalia.languages l = QuizItalia.getLanguage(getBaseContext());
		switch (l) {
		case it:
			locale = Locale.ITALIAN; break;
		case es:
			locale = new Locale("es", "ES"); break;
		case de:
			locale = Locale.GERMANY; break;
		case fr:
			locale = Locale.FRENCH; break;
		case nl:
		locale = new Locale("nl", "NL"); break;
		case pt:
			locale = new Locale("pt", "PT"); break;
		default:
			locale = Locale.ENGLISH; break;
		}
		config.locale = locale;
		// Pushes the locale into both resource configurations and the JVM default, so the
		// getString calls made by the handlers below return text in the chosen language.
		if (Locale.getDefault() != config.locale) {
			getResources().updateConfiguration(config, null);
			Locale.setDefault(config.locale);
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		// Locks the screen to portrait regardless of device rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ImageButton imageButtonOption = (ImageButton) findViewById(R.id.imageButtonOption);
		imageButtonOption.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShareActivity.this,
						ImpostazioniActivity.class);
				startActivity(i);
			}
		});

		buttonWhatsApp = (Button) findViewById(R.id.buttonWhatsApp);
		buttonWhatsApp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PackageManager pm = getPackageManager();
				try {

					Intent waIntent = new Intent(Intent.ACTION_SEND);
					waIntent.setType("text/plain");
					String text = getString(R.string.play_quizitalia)
							+ " "
							+ "http://goo.gl/ljcple";

					// throws NameNotFoundException when WhatsApp is not installed
					pm.getPackageInfo("com.whatsapp",
							PackageManager.GET_META_DATA);

					// Pinning the package means the chooser offers only that one app instead of
					// every app that accepts plain text.
					waIntent.setPackage("com.whatsapp");

					waIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(waIntent, "Share with"));

				} catch (PackageManager.NameNotFoundException e) {
					Toast.makeText(ShareActivity.this,
							"WhatsApp not Installed", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		buttonSms = (Button) findViewById(R.id.buttonSms);
		buttonSms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The SMS itself is sent in onActivityResult under CONTACT_PICKER_RESULT, once a
				// contact has been picked.
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent,
						CONTACT_PICKER_RESULT);
			}
		});
		buttonInviteFacebook = (Button) findViewById(R.id.buttonInviteFacebook);
		buttonInviteFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Ignores taps while an earlier Facebook request is still pending.
				if (StatusRequest == false) {
					int numInvitedNowadays = QuizItalia
							.getNumInvited(ShareActivity.this);
					// Daily cap on invitations: with a cap of 10 and 10 invites already recorded
					// today, the else branch clears QuizItalia.canInviteFriend and shows the limit
					// toast instead.
					if (numInvitedNowadays < QuizItalia.numMaxFriendInvitableDay) {
						Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
						facebookRequest = FacebookRequest.InviteFriends;
						StatusRequest = true;
						session = Session.getActiveSession();
						// A session left in OPENING has its token information closed and cleared
						// before the state checks below.
						if (session != null
								&& session.getState().equals(
										SessionState.OPENING))
							session.closeAndClearTokenInformation();
						// No active session: restore one from the saved bundle if there is one,
						// otherwise build a fresh Session, whose state decides whether it must be
						// opened.
						if (session == null) {
							if (savedInstanceState != null)
								session = Session.restoreSession(
										ShareActivity.this, null,
										statusCallback, savedInstanceState);
							if (session == null)
								session = new Session(ShareActivity.this);
							// Not yet open: a session whose login failed is replaced with a new
							// one, then opened for read; the outcome arrives through
							// statusCallback, which acts on facebookRequest.
							if (session.getState().equals(
									SessionState.CREATED_TOKEN_LOADED)
									|| session.getState().equals(
											SessionState.CREATED)
									|| session.getState().equals(
											SessionState.CLOSED_LOGIN_FAILED)) {
								if (session.getState().equals(
										SessionState.CLOSED_LOGIN_FAILED))
									session = new Session(ShareActivity.this);
								session.openForRead(new Session.OpenRequest(
										ShareActivity.this)
										.setCallback(statusCallback));
							} else if (session.getState().equals(
									(SessionState.OPENED))
									|| session.getState().equals(
											SessionState.OPENED_TOKEN_UPDATED)) {
								// Already open: a me request runs first, then either asks for the
								// user_friends permission or loads invitable friends and opens the
								// invite screen.
								Request request = Request.newMeRequest(session,
										new Request.GraphUserCallback() {
											@Override
											public void onCompleted(
													GraphUser user,
													Response response) {
												if (!session
														.getPermissions()
														.contains(
																"user_friends"))
													askForFriendsForPlay(session);
												else
													loadFriendsFromFacebook(new FriendsLoadedCallback() {
														@Override
														public void afterFriendsLoaded() {
															// Static hand-off of the open session to the invite
															// screen, set before startActivity.
															InviteFacebookFriendActivity.session = session;
															Intent i = new Intent(
																	ShareActivity.this,
																	InviteFacebookFriendActivity.class);
															startActivity(i);
														}
													});
											}
										});
								request.executeAsync();
							}
						} else {
							// Existing session: registers statusCallback so its later state
							// changes are routed here; the state handling below mirrors the branch
							// for a new session.
							session.addCallback(statusCallback);

							if (session.getState().equals(
									SessionState.CREATED_TOKEN_LOADED)
									|| session.getState().equals(
											SessionState.CREATED)
									|| session.getState().equals(
											SessionState.CLOSED_LOGIN_FAILED)) {
								if (session.getState().equals(
										SessionState.CLOSED_LOGIN_FAILED))
									session = new Session(ShareActivity.this);
								session.openForRead(new Session.OpenRequest(
										ShareActivity.this)
										.setCallback(statusCallback));
							} else if (session.getState().equals(
									(SessionState.OPENED))
									|| session.getState().equals(
											SessionState.OPENED_TOKEN_UPDATED)) {
								Request request = Request.newMeRequest(session,
										new Request.GraphUserCallback() {
											@Override
											public void onCompleted(
													GraphUser user,
													Response response) {
												if (!session
														.getPermissions()
														.contains(
																"user_friends"))
													askForFriendsForPlay(session);
												else
													loadFriendsFromFacebook(new FriendsLoadedCallback() {
														@Override
														public void afterFriendsLoaded() {
															InviteFacebookFriendActivity.session = session;
															Intent i = new Intent(
																	ShareActivity.this,
																	InviteFacebookFriendActivity.class);
															startActivity(i);
														}
													});
											}
										});
								request.executeAsync();
							}
						}
					} else {
						// Records that the limit was reached so other code reading this flag can
						// block invitations.
						QuizItalia.canInviteFriend = false;
						Toast.makeText(
								ShareActivity.this,
								getString(R.string.reach_limit_friend_invitable_now),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		buttonWriteFacebook = (Button) findViewById(R.id.buttonWriteFacebook);
		buttonWriteFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StatusRequest == false) {
					// Chosen before the session is touched, so statusCallback knows to show the
					// feed dialog once login finishes.
					facebookRequest = FacebookRequest.WritePost;
					Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
					StatusRequest = true;
					session = Session.getActiveSession();
					if (session == null) {
						if (savedInstanceState != null)
							session = Session.restoreSession(
									ShareActivity.this, null, statusCallback,
									savedInstanceState);
						if (session == null)
							session = new Session(ShareActivity.this);
						if (session.getState().equals(
								SessionState.CREATED_TOKEN_LOADED)
								|| session.getState().equals(
										SessionState.CREATED)
								|| session.getState().equals(
										SessionState.CLOSED_LOGIN_FAILED)) {
							if (session.getState().equals(
									SessionState.CLOSED_LOGIN_FAILED))
								session = new Session(ShareActivity.this);
							session.openForRead(new Session.OpenRequest(
									ShareActivity.this)
									.setCallback(statusCallback));

						} else if (session.getState().equals((SessionState.OPENED))
								|| session.getState().equals(
										SessionState.OPENED_TOKEN_UPDATED)) {
							// The session is already open, so the feed dialog can be shown at once
							// without waiting for a callback.
							sendPost();
						}
					} else {
						session.addCallback(statusCallback);
						if (session.getState().equals(
								SessionState.CREATED_TOKEN_LOADED)
								|| session.getState().equals(
										SessionState.CREATED)
								|| session.getState().equals(
										SessionState.CLOSED_LOGIN_FAILED)) {
							if (session.getState().equals(
									SessionState.CLOSED_LOGIN_FAILED))
								session = new Session(ShareActivity.this);
							session.openForRead(new Session.OpenRequest(
									ShareActivity.this)
									.setCallback(statusCallback));
						} else if (session.getState().equals((SessionState.OPENED))
								|| session.getState().equals(
										SessionState.OPENED_TOKEN_UPDATED)) {
							sendPost();
						}
					}
				}
			}
		});

		buttonTwitter = (Button) findViewById(R.id.buttonTwitter);

		buttonTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tweetIntent = new Intent(Intent.ACTION_SEND);
				tweetIntent.putExtra(
						Intent.EXTRA_TEXT,
						getString(R.string.play_quizitalia)
								+ " "
								+ "http://goo.gl/ljcple");
				tweetIntent.setType("text/plain");

				PackageManager packManager = getPackageManager();
				// Lists every activity that accepts the plain-text send and takes the first whose
				// package name starts with the given prefix; setClassName then targets it directly
				// and skips the chooser.
				List<ResolveInfo> resolvedInfoList = packManager
						.queryIntentActivities(tweetIntent,
								PackageManager.MATCH_DEFAULT_ONLY);

				boolean resolved = false;
				for (ResolveInfo resolveInfo : resolvedInfoList) {
					if (resolveInfo.activityInfo.packageName
							.startsWith("com.twitter.android")) {
						tweetIntent.setClassName(
								resolveInfo.activityInfo.packageName,
								resolveInfo.activityInfo.name);
						resolved = true;
						break;
					}
				}
				// No matching app among the resolved activities leads to a toast instead of an
				// intent.
				if (resolved) {
					startActivity(tweetIntent);
				} else {
					Toast.makeText(ShareActivity.this,
							"Twitter app isn't found", Toast.LENGTH_LONG).show();
				}
			}
		});

		buttonEmail = (Button) findViewById(R.id.buttonEmail);
		buttonEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendEmail();

			}
		});

		buttonClassificaFacebook = (Button) findViewById(R.id.buttonClassificaFacebook);
		buttonClassificaFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShareActivity.this,ClassificaActivity.class);
				// Tells ClassificaActivity which leaderboard to show.
				i.putExtra("tipoClassifica", "facebook");
				startActivity(i);
			}
		});

		// Only users with a stored Facebook id get a profile picture: with an open session it is
		// shown now, otherwise the session is opened with facebookRequest set to getUserImage and
		// statusCallback shows it.
		if (QuizItaliaUser.getFacebookId() != null
				&& !QuizItaliaUser.getFacebookId().isEmpty()) {
			session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null)
					session = Session.restoreSession(ShareActivity.this, null,
							statusCallback, savedInstanceState);
				if (session == null)
					session = new Session(ShareActivity.this);
				if (session.getState().equals(
						SessionState.CREATED_TOKEN_LOADED)
						|| session.getState().equals(SessionState.CREATED)
						|| session.getState().equals(
								SessionState.CLOSED_LOGIN_FAILED)) {
					if (session.getState().equals(
							SessionState.CLOSED_LOGIN_FAILED))
						session = new Session(ShareActivity.this);
					facebookRequest = FacebookRequest.getUserImage;
					session.openForRead(new Session.OpenRequest(
							ShareActivity.this).setCallback(statusCallback));

				} else if (session.getState().equals((SessionState.OPENED))
						|| session.getState().equals(
								SessionState.OPENED_TOKEN_UPDATED)) {
					// Shows the stored Facebook user's picture cropped to fit the view.
					userImage = (ProfilePictureView) findViewById(R.id.userImage);
					userImage.setProfileId(QuizItaliaUser.getFacebookId());
					userImage.setCropped(true);
				}
			} else {
				session.addCallback(statusCallback);
				if (session.getState().equals(
						SessionState.CREATED_TOKEN_LOADED)
						|| session.getState().equals(SessionState.CREATED)
						|| session.getState().equals(
								SessionState.CLOSED_LOGIN_FAILED)) {
					if (session.getState().equals(
							SessionState.CLOSED_LOGIN_FAILED))
						session = new Session(ShareActivity.this);
					facebookRequest = FacebookRequest.getUserImage;
					session.openForRead(new Session.OpenRequest(
							ShareActivity.this).setCallback(statusCallback));
				} else if (session.getState().equals((SessionState.OPENED))
						|| session.getState().equals(
								SessionState.OPENED_TOKEN_UPDATED)) {
					userImage = (ProfilePictureView) findViewById(R.id.userImage);
					userImage.setProfileId(QuizItaliaUser.getFacebookId());
					userImage.setCropped(true);
				}
			}
		}

	}

	/**
	 * Decodes the logo drawable, writes it as a PNG file in QuizItalia.dirLavoro, and offers a
	 * send chooser carrying a subject, body text and the file's URI as the attachment.
	 */
	private void sendEmail() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");

		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo_it_square);
		File file = new File(QuizItalia.dirLavoro, "logo_it_square.png");
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Uri jpegurl = Uri.fromFile(file);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.play_quizitalia));
		intent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				getString(R.string.puoi_scaricare)
						+ " "
						+ "http://goo.gl/ljcple");
		intent.putExtra(Intent.EXTRA_STREAM, jpegurl);
		// This type replaces the one set earlier, so the chooser lists apps that accept a PNG
		// attachment.
		intent.setType("image/png");
		startActivity(Intent.createChooser(intent, ""));
	}

	/**
	 * Fills the feed-dialog parameters, including the player's average score, and shows the dialog
	 * over the current session, which must already be open; the completion listener clears
	 * StatusRequest and reports a cancel or an error.
	 */
	protected void sendPost() {
		Bundle params = new Bundle();
		params.putString("name", "Oggi mi sento italiano");
		params.putString("caption",getString(R.string.app_name));

		// Average score per question: with totalScore 45, last level 5 and numRequestForLevel 10
		// it is 45/5 = 9, then 9/10 = 0.9, shown as 90%. The float cast keeps both divisions
		// fractional.
		float totalAverageScore = ((float)QuizItaliaUser.totalScore/QuizItaliaUser.getLastLevelComplete())/Setup.numRequestForLevel;
		// Caps the value so the text never exceeds 100%.
		if (totalAverageScore>1) totalAverageScore=1;
		// The pattern "0" rounds to a whole number, so 0.876 becomes "88" after the multiplication
		// by 100.
		DecimalFormat d = new DecimalFormat("0");
		
		params.putString(
				"description",
				getString(R.string.your_score)
						+ " "
						+ d.format(100*totalAverageScore)
						+ "% " + getString(R.string.play_also_you) + "\n"
						+ getString(R.string.download_app));

		params.putString("link", "http://goo.gl/ljcple");
		params.putString("picture",
						"http://media.example/knowit_webservice/icon-120.png");

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, session,
				params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						// Clears the guard on every outcome so the share buttons respond again.
						StatusRequest = false;
						if (error == null) {
							final String postId = values.getString("post_id");
							// A completion with no error but no post id means the dialog closed
							// without publishing, so it is reported as a cancel.
							if (postId == null) {
								Toast.makeText(ShareActivity.this,
										"Publish cancelled", Toast.LENGTH_SHORT)
										.show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {

							Toast.makeText(ShareActivity.this,
									"Publish cancelled", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(ShareActivity.this,
									"Error posting story", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}).build();
		feedDialog.show();
	}

	/**
	 * Asks whether to grant access to friends; yes starts the permission request, whose result
	 * comes back through onActivityResult with AUTH_FRIENDS_PLAY_ACTIVITY_CODE.
	 */
	private void askForFriendsForPlay(Session session) {
		new AlertDialog.Builder(ShareActivity.this)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								requestFriendsPermission(AUTH_FRIENDS_PLAY_ACTIVITY_CODE);
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setTitle("Friends")
				.setMessage(getString(R.string.share_facebook_life)).show();
	}

	private void requestFriendsPermission(int requestCode) {
		Session.NewPermissionsRequest newFriendsPermissionsRequest = new Session.NewPermissionsRequest(
				ShareActivity.this, "user_friends").setRequestCode(requestCode);
		// Uses the session field rather than the dialog's argument, so the field must hold the
		// open session at this point.
		session.requestNewReadPermissions(newFriendsPermissionsRequest);
	}

	/**
	 * Sends a one-request batch for the user's invitable friends with id, name and picture fields,
	 * stores the result in QuizItalia, then runs the callback.
	 */
	private void loadFriendsFromFacebook(final FriendsLoadedCallback callback) {
		RequestBatch requestBatch = new RequestBatch();
		Request invitableFriendsRequest = Request.newGraphPathRequest(session,
				"/me/invitable_friends", new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						// Cleared before any checks so the invite button works again whatever the
						// response holds.
						ShareActivity.this.StatusRequest = false;
						if (error != null) {
							Log.e("Lavoro", error.toString());
						}
						// The callback runs only when the response carries a graph object;
						// otherwise nothing further happens.
						if (response != null && response.getGraphObject() != null) {
							JSONArray dataArray = (JSONArray) response
									.getGraphObject().getProperty("data");
							List<JSONObject> invitableFriends = new ArrayList<JSONObject>();
							// An empty data array still stores an empty list and still runs the
							// callback.
							if (dataArray.length() > 0) {
								for (int i = 0; i < dataArray.length(); i++) {
									// optJSONObject gives null for entries that are not objects,
									// so such entries are added as null.
									invitableFriends.add(dataArray
											.optJSONObject(i));
								}
							}
							QuizItalia.setInvitableFacebookFriends(invitableFriends);
							callback.afterFriendsLoaded();
						}
					}
				});
		Bundle invitableParams = new Bundle();
		invitableParams.putString("fields", "id, name,picture");
		invitableFriendsRequest.setParameters(invitableParams);
		requestBatch.add(invitableFriendsRequest);
		requestBatch.executeAsync();
	}

	/**
	 * Same contact picker as the SMS button; its single View parameter is the signature a layout
	 * onClick attribute requires.
	 */
	public void doLaunchContactPicker(View view) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results go to the session first so the Facebook SDK can finish login or permission
		// flows; without a field session the active one receives them.
		super.onActivityResult(requestCode, resultCode, data);
		if (session != null)
			session.onActivityResult(this, requestCode, resultCode, data);
		else if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		// Only RESULT_OK is acted on; every other result code is logged as a warning.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case AUTH_FRIENDS_PLAY_ACTIVITY_CODE:
				// After the permission screen, friends are loaded and the invite screen opened
				// only if user_friends is now among the session's permissions.
				if (session != null && session.isOpened()) {
					session.onActivityResult(this, requestCode, resultCode,
							data);
					if (session.getPermissions().contains("user_friends"))
						loadFriendsFromFacebook(new FriendsLoadedCallback() {
							@Override
							public void afterFriendsLoaded() {
								InviteFacebookFriendActivity.session = session;
								Intent i = new Intent(ShareActivity.this,
										InviteFacebookFriendActivity.class);
								startActivity(i);
							}
						});
				}
				break;

			// The returned contact URI ends in the contact id, which selects that contact's phone
			// rows; the first row's DATA1 column, the number for phone rows, becomes the SMS
			// recipient.
			case CONTACT_PICKER_RESULT:
				Cursor cursor = null;
				try {
					String phoneNumber = "";
					Uri result = data.getData();
					Log.v("Lavoro", "Got a contact result: " + result.toString());
					String id = result.getLastPathSegment();
					cursor = getContentResolver().query(
							Phone.CONTENT_URI,
							null,
							Phone.CONTACT_ID + "=?",
							new String[] { id },
							null);
					int phoneNumberIdx = cursor
							.getColumnIndex(ContactsContract.Data.DATA1);
					// A contact without any phone number yields no row, so no SMS is sent and no
					// toast appears.
					if (cursor.moveToFirst()) {
						String phone = cursor.getString(phoneNumberIdx);
						phoneNumber = phone;
						
						String msg = getString(R.string.play_quizitalia)
								+ " "
								+ "http://goo.gl/ljcple";
						try {
							SmsManager smsManager = SmsManager.getDefault();
							// Sends the message directly through SmsManager without opening a
							// messaging app; a failure here shows its own toast and does not reach
							// the outer catch.
							smsManager.sendTextMessage(phone, null, msg,
									null, null);
							Toast.makeText(this, "SMS sent.", Toast.LENGTH_LONG)
									.show();
						} catch (Exception e) {
							Toast.makeText(this,
									"SMS faild, please try again.",
									Toast.LENGTH_LONG).show();
						}

						Toast.makeText(getBaseContext(), phoneNumber,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// Any other failure while reading the picked contact is only logged.
					Log.e("Lavoro", "Failed to get phone data", e);
				} finally {
					// The cursor is closed in finally so it is released on both success and
					// failure.
					if (cursor != null)
						cursor.close();
				}
				break;

			}
			break;
		default:
			Log.w("Lavoro", "Warning: activity result not ok");
			break;
		}
	}

	/**
	 * Every session state change lands here and stores the session in the field. OPENING makes it
	 * the active session, OPENED runs a me request before acting on facebookRequest,
	 * OPENED_TOKEN_UPDATED acts at once, and all other states are ignored.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			ShareActivity.this.session = session;
			switch (state) {
			case OPENING:
				Session.setActiveSession(session);
				break;
			case OPENED:
				Request request = Request.newMeRequest(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								// Dispatches on the pending action recorded by the button or by
								// onCreate before the session was opened.
								if (facebookRequest == FacebookRequest.InviteFriends) {
									if (!session.getPermissions().contains(
											"user_friends"))
										askForFriendsForPlay(session);
									else
										loadFriendsFromFacebook(new FriendsLoadedCallback() {
											@Override
											public void afterFriendsLoaded() {
												InviteFacebookFriendActivity.session = session;
												Intent i = new Intent(
														ShareActivity.this,
														InviteFacebookFriendActivity.class);
												startActivity(i);
											}
										});
								} else if (facebookRequest == FacebookRequest.WritePost) {
									sendPost();
								} else if (facebookRequest == FacebookRequest.getUserImage) {
									userImage = (ProfilePictureView) findViewById(R.id.userImage);
									userImage.setProfileId(QuizItaliaUser.getFacebookId());
									userImage.setCropped(true);
								}
							}
						});
				request.executeAsync();
				break;
			// Reached after the session's token changes; the same dispatch runs immediately,
			// without first fetching the user.
			case OPENED_TOKEN_UPDATED:
				if (facebookRequest == FacebookRequest.InviteFriends) {
					if (!session.getPermissions().contains("user_friends"))
						askForFriendsForPlay(session);
					else
						loadFriendsFromFacebook(new FriendsLoadedCallback() {
							@Override
							public void afterFriendsLoaded() {
								InviteFacebookFriendActivity.session = session;
								Intent i = new Intent(ShareActivity.this,
										InviteFacebookFriendActivity.class);
								startActivity(i);
							}
						});
				} else if (facebookRequest == FacebookRequest.WritePost) {
					sendPost();
				} else if (facebookRequest == FacebookRequest.getUserImage) {
					userImage = (ProfilePictureView) findViewById(R.id.userImage);
					userImage.setProfileId(QuizItaliaUser.getFacebookId());
					userImage.setCropped(true);
				}
				break;
			default:
				break;
			}
		}
	};
}
