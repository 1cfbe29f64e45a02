/*
 * Lets the user confirm or edit a user name, email and country, sends them to the web service,
 * then opens the tour page or offers an in-app purchase depending on the account status. Pressing
 * confirm stores the fields in QuizItaliaUser and starts a background GET; its response handler
 * saves the body as a JSON file in QuizItalia.dirLavoro and posts a tag through
 * showMessageOnOutput to myHandler on the main thread. The handler parses that file and decides
 * what to show. The status check and the purchase result travel the same way through
 * userStatus.json, and the setup panel shares its open state and audio flag with other screens
 * through QuizItalia's static fields.
 */
package com.evrinix.quizitalia;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.Struct.Country;
import com.evrinix.Struct.QuizItaliaUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModEssentialDataActivity extends Activity {

	private Button buttonConfirm;
	private EditText editTextUserName;
	private EditText editTextEmail;
	/**
	 * Shared by both send methods: each creates and shows a new dialog, and its background thread
	 * dismisses it after the request returns or fails.
	 */
	private ProgressDialog pd;
	private Spinner spinnerCountry;
	/**
	 * Loaded once from the asset roboto_light.ttf and applied to the user name and email fields
	 * and the privacy link.
	 */
	private Typeface typeface;
	private TextView buttonPrivacy;
	private TextView buttonReturnLogin;

	/**
	 * Request code for BuyInAppActivity; onActivityResult acts only on results that carry this
	 * code.
	 */
	private final int BUY_APP = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ########## Forza il cambiamento di lingua
		Configuration config = getBaseContext().getResources().getConfiguration();
		// Maps the app's chosen language to a Locale, falling back to English for any language not
		// listed, e.g. Portuguese gives pt_PT.
		switch (QuizItalia.getLanguage(getBaseContext())) {
		case it:
			config.locale = Locale.ITALIAN;
			break;
		case es:
			config.locale = new Locale("es", "ES");
			break;
		case de:
			config.locale = Locale.GERMANY;
			break;
		case fr:
			config.locale = Locale.FRENCH;
			break;
		case nl:
			config.locale = new Locale("nl", "NL");
			break;
		case pt:
			config.locale = new Locale("pt", "PT");
			break;
		default:
			config.locale = Locale.ENGLISH;
			break;
		}
		// Runs before the layout is inflated below, so every string resource in it resolves in the
		// chosen language; both this activity's resources and the base context's are updated, and
		// the JVM default locale is changed too.
		if (Locale.getDefault() != config.locale) {
			getResources().updateConfiguration(config, null);
			Locale.setDefault(config.locale);
			getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							getBaseContext().getResources()
									.getDisplayMetrics());
		}

		setContentView(R.layout.ins_essential_data);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// MY HANDLER
		myHandler = new Handler() {
			// Created in onCreate without a Looper, so it runs on the main thread; background
			// threads reach it only through showMessageOnOutput, and it branches on the "risposta"
			// string they send.
			public void handleMessage(Message msg) {
				// A result of -1 means userStatus.json could not be read or parsed, or had no
				// integer "status".
				if (msg.getData().getString("risposta").equals("UserActive")) {	
					
					if(examineJsonFileUserActive() > -1){
						
						// Status above 2 goes to the tour and closes this screen; 0 to 2 shows the
						// purchase dialog instead.
						if(QuizItaliaUser.getStatus() > 2){
							
							Intent intent = new Intent(ModEssentialDataActivity.this, TourPageActivity.class);
							startActivity(intent);
							ModEssentialDataActivity.this.finish();
						}
						else{
							
							View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_layout_buy_app, null);
							AlertDialog.Builder builder = new AlertDialog.Builder(ModEssentialDataActivity.this);
							builder.setView(dialoglayout);
							builder.show();
							Button buttonBuyApp = (Button) dialoglayout.findViewById(R.id.buttonBuyApp);
							buttonBuyApp.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									
									Intent i = new Intent(ModEssentialDataActivity.this, BuyInAppActivity.class);
									// The outcome comes back through onActivityResult, which
									// either rechecks the status or shows this dialog again.
									startActivityForResult(i, BUY_APP);
								}
							});
							
						}
					}
					else{ 
						
						// A duration of 1 is Toast.LENGTH_LONG.
						Toast.makeText(ModEssentialDataActivity.this, ModEssentialDataActivity.this.getString(com.evrinix.quizitalia.R.string.error_contact_support), 1).show();
					}
				}
				
				// Success here depends only on the "user" field of the saved reply; the status
				// tested below is the one already held in QuizItaliaUser.
				if (msg.getData().getString("risposta").equals("ModUsernameEmailCountry")) {
					
					if(examineJsonFileModUsernameEmailCountry()==true){
						
						// Status 2 with totalAverageScore equal to 1 marks the purchase complete
						// and asks the server for the new status; status 2 otherwise shows the
						// purchase dialog, status above 2 goes to the tour, and status below 2
						// leaves the screen as it is.
						if(QuizItaliaUser.getStatus() == 2){
							
							if(QuizItaliaUser.totalAverageScore == 1){
								QuizItaliaUser.buyAppComplete();
								sendHttpUserStatusRequest();							
							}
							else{
								
								View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_layout_buy_app, null);
								AlertDialog.Builder builder = new AlertDialog.Builder(ModEssentialDataActivity.this);
								builder.setView(dialoglayout);
								builder.show();
								Button buttonBuyApp = (Button) dialoglayout.findViewById(R.id.buttonBuyApp);
								buttonBuyApp.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										
										Intent i = new Intent(ModEssentialDataActivity.this, BuyInAppActivity.class);
										startActivityForResult(i, BUY_APP);
									}
								});
								
								
							}

						}
						else{
							

							if(QuizItaliaUser.getStatus() > 2){

								
								Intent intent = new Intent(ModEssentialDataActivity.this, TourPageActivity.class);
								startActivity(intent);
								ModEssentialDataActivity.this.finish();								
							}
						}
					}
					else{ 
						
						Toast.makeText(ModEssentialDataActivity.this, ModEssentialDataActivity.this.getString(com.evrinix.quizitalia.R.string.error_contact_support), 1).show();		
					}
				}
				// Posted by either request thread or response handler when the call or the read of
				// the body fails.
				if (msg.getData().getString("risposta").equals("KO")) {
					new AlertDialog.Builder(
							ModEssentialDataActivity.this)
							.setTitle("Warning")
							.setMessage("No Connection")
							.setPositiveButton(
									"Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		};

		buttonReturnLogin = (TextView) findViewById(R.id.buttonReturnLogin);
		// Kept invisible on this screen; the layout is shared with another flow.
		buttonReturnLogin.setVisibility(View.INVISIBLE);
		
		ImageButton imageButtonOption = (ImageButton) findViewById(R.id.imageButtonOption);
		imageButtonOption.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ModEssentialDataActivity.this, ImpostazioniActivity.class);
				startActivity(i);
			}
		});

		buttonConfirm = (Button) findViewById(R.id.buttonRegister);
		buttonConfirm.setBackgroundResource(R.drawable.button_blu);
		buttonConfirm.setText(getString(R.string.confirm_facebook_data));
		
		buttonConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requires a non-empty name and email that are not the words "name" or "email" in
				// any case, and a country other than the first spinner entry; since ArrayAdapter
				// item ids equal positions, id 0 is the first entry. Failing input is ignored with
				// no message.
				if (!editTextUserName.getText().toString().isEmpty()
						&& !editTextUserName.getText().toString().toLowerCase()
								.trim().equals("name")
						&& !editTextEmail.getText().toString().isEmpty()
						&& !editTextEmail.getText().toString().toLowerCase()
								.trim().equals("email")
						&& spinnerCountry.getSelectedItemId() != 0) {

					QuizItaliaUser.setUserName(editTextUserName.getText().toString());
					// The spinner position indexes QuizItalia.countries directly because the
					// adapter below is built on that same list.
					QuizItaliaUser.setCountryId(QuizItalia.countries.get(spinnerCountry.getSelectedItemPosition()).getId());
					QuizItaliaUser.setCountryIsoCode(QuizItalia.countries.get(spinnerCountry.getSelectedItemPosition()).getIsoCode());
					QuizItaliaUser.setCountryName(QuizItalia.countries.get(spinnerCountry.getSelectedItemPosition()).getCountryName());
					QuizItaliaUser.setEmail(editTextEmail.getText().toString());
					// Saved before the request is sent, so the local values persist even if the
					// server call fails.
					QuizItaliaUser.putIntoSharedPreferences(ModEssentialDataActivity.this);

					sendHttpModUsernameEmailCountryRequest();						
				}
			}
		});

		typeface = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

		// usernameEdittext
		editTextUserName = (EditText) findViewById(R.id.editTextUserName);
		editTextUserName.setTypeface(typeface);
		// Prefilled only when a Facebook name is known; otherwise the field keeps its layout text.
		if (QuizItaliaUser.getFacebookUsername() != null)
			editTextUserName.setText(QuizItaliaUser.getFacebookUsername());

		// EmailEdittext
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextEmail.setTypeface(typeface);
		editTextEmail.setText(QuizItaliaUser.getEmail());
		
		// Country
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		// ArrayAdapter shows each Country through its toString.
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this,
				android.R.layout.simple_list_item_1, QuizItalia.countries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adapter);
		
		// se il paese dell'utente e' noto, lo preseleziono
		int lCountryPositionCell = QuizItalia.countries.indexOf(new Country(QuizItaliaUser.getCountryIsoCode()));
		// indexOf relies on Country.equals against a Country built from the stored ISO code; -1
		// leaves the spinner on its first entry.
		if(lCountryPositionCell != -1){
			spinnerCountry.setSelection(lCountryPositionCell);			
		}
		
		//Privacy
		buttonPrivacy = (TextView) findViewById(R.id.buttonPrivacy);
		buttonPrivacy.setTypeface(typeface);
		buttonPrivacy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intentPrivacy = new Intent(ModEssentialDataActivity.this, PrivacyActivity.class);
				startActivity(intentPrivacy);
				
			}
		});
	
		// SETUP
		ManageSetupLayout();

	}

	/**
	 * Restores the setup panel to the shared QuizItalia.setupClosed state without animation, then
	 * wires the toggle, exit, audio and info buttons.
	 */
	public void ManageSetupLayout() {

		final ImageView iamgeViewSetupOpen = (ImageView) findViewById(R.id.iamgeViewSetupOpen);
		final ImageView imageViewOpenCircle = (ImageView) findViewById(R.id.imageViewOpenCircle);
		final ImageView imageViewExit = (ImageView) findViewById(R.id.imageViewExit);
		final ImageView imageViewAudio = (ImageView) findViewById(R.id.imageViewAudio);
		final ImageView imageViewInfo = (ImageView) findViewById(R.id.imageViewInfo);
		final RelativeLayout buttonSetup = (RelativeLayout) findViewById(R.id.buttonSetup);
		// The audio icon's selected state mirrors the shared QuizItalia.audio flag.
		imageViewAudio.setSelected(QuizItalia.audio);

		// Alpha is set together with visibility so later fade animations start from the right
		// value.
		if (QuizItalia.setupClosed == false) {
			// setup aperto
			buttonSetup.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setAlpha(1);
			imageViewExit.setVisibility(View.VISIBLE);
			imageViewExit.setAlpha(1);
			imageViewAudio.setVisibility(View.VISIBLE);
			imageViewAudio.setAlpha(1);
			imageViewInfo.setVisibility(View.VISIBLE);
			imageViewInfo.setAlpha(1);
		} else {
			// setup chiuso
			buttonSetup.setVisibility(View.GONE);
			imageViewOpenCircle.setVisibility(View.GONE);
			imageViewOpenCircle.setAlpha(0);
			imageViewExit.setAlpha(0);
			imageViewExit.setVisibility(View.GONE);
			imageViewAudio.setAlpha(0);
			imageViewAudio.setVisibility(View.GONE);
			imageViewInfo.setAlpha(0);
			imageViewInfo.setVisibility(View.GONE);
		}

		iamgeViewSetupOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the shared flag first, so another screen opened afterwards restores the
				// same state.
				if (QuizItalia.setupClosed == true) {

					QuizItalia.setupClosed = false;

					// se cliccato, apro setup
					buttonSetup.setVisibility(View.VISIBLE);
					imageViewOpenCircle.setVisibility(View.VISIBLE);
					// Opening: the circle fades in after 100 ms over 300 ms, and the three icons
					// follow after 300 ms, so the circle appears first.
					imageViewOpenCircle.animate().alpha(1)
							.setStartDelay(100).setDuration(300);
					imageViewExit.setVisibility(View.VISIBLE);
					imageViewAudio.setVisibility(View.VISIBLE);
					imageViewInfo.setVisibility(View.VISIBLE);
					imageViewExit.animate().alpha(1).setStartDelay(300)
							.setDuration(300);
					imageViewAudio.animate().alpha(1).setStartDelay(300)
							.setDuration(300);
					imageViewInfo.animate().alpha(1).setStartDelay(300)
							.setDuration(300);
				} else {
					// Closing reverses the order: icons fade after 100 ms, the circle after 300
					// ms, and only when the circle's fade ends are the views set to GONE.
					QuizItalia.setupClosed = true;
					// se cliccato, chiudo setup
					imageViewOpenCircle.animate().alpha(0)
							.setStartDelay(300).setDuration(300)
							.setListener(new AnimatorListener() {

								@Override
								public void onAnimationStart(
										Animator animation) {

								}

								@Override
								public void onAnimationRepeat(
										Animator animation) {

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// The listener stays attached to the circle's animator, so it
									// is cleared here; otherwise the next opening fade would end
									// by hiding the panel again.
									imageViewOpenCircle.animate()
											.setListener(null);
									buttonSetup.setVisibility(View.GONE);
									imageViewOpenCircle
											.setVisibility(View.GONE);
									imageViewExit.setVisibility(View.GONE);
									imageViewAudio.setVisibility(View.GONE);
									imageViewInfo.setVisibility(View.GONE);

								}

								@Override
								public void onAnimationCancel(
										Animator animation) {

								}
							});

					// These fades start before the circle's, so the icons are gone by the time the
					// circle's end hides everything.
					imageViewExit.animate().alpha(0).setStartDelay(100)
							.setDuration(300);
					imageViewAudio.animate().alpha(0).setStartDelay(100)
							.setDuration(300);
					imageViewInfo.animate().alpha(0).setStartDelay(100)
							.setDuration(300);
				}
			}
		});

		imageViewExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ModEssentialDataActivity.this.finish();
			}
		});

		imageViewAudio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles both the shared flag and the icon state together so they stay in step.
				if (imageViewAudio.isSelected()) {
					QuizItalia.audio = false;
					imageViewAudio.setSelected(false);
				} else {
					QuizItalia.audio = true;
					imageViewAudio.setSelected(true);
				}
			}
		});

		imageViewInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent info = new Intent(ModEssentialDataActivity.this, RegulationsActivity.class);
				startActivity(info);
				
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only BUY_APP results are handled; any other request code is ignored.
		switch(requestCode) {
			case (BUY_APP) :
				if (resultCode == Activity.RESULT_OK) { 
					// A completed purchase triggers a fresh status request, whose reply goes
					// through the "UserActive" branch of the handler.
					sendHttpUserStatusRequest();
				}
				else{
					// A cancelled or failed purchase shows the purchase dialog again, so the user
					// can retry but is not routed onward.
					View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_layout_buy_app, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(ModEssentialDataActivity.this);
					builder.setView(dialoglayout);
					builder.show();
					Button buttonBuyApp = (Button) dialoglayout.findViewById(R.id.buttonBuyApp);
					buttonBuyApp.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							Intent i = new Intent(ModEssentialDataActivity.this, BuyInAppActivity.class);
							startActivityForResult(i, BUY_APP);
						}
					});
					
				}
				break;
		}
	}

	// ########## Per connessione http (thread)
	private final ResponseHandler<String> myResponseHandlerUserStatus = new ResponseHandler<String>() {
		// Runs on the request thread: streams the body in 4096-byte chunks into userStatus.json,
		// then posts "UserActive" so the main thread parses the file; a read or write error posts
		// "KO".
		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			String risposta = "";
			InputStream is = null;
			FileOutputStream out = null;
			final int factor = 4096;
			byte buf[] = new byte[factor];
			boolean flagWriteByCalendarComportancy = true;
			try {
				is = response.getEntity().getContent();

				final File SDroot = new File(QuizItalia.dirLavoro, "userStatus.json");

				try {
					out = new FileOutputStream(SDroot);
				} catch (FileNotFoundException e) {
					// When the file cannot be opened, nothing is written and no message is posted.
					flagWriteByCalendarComportancy = false;
				}
				if (flagWriteByCalendarComportancy) {
					try {
						while (true) {
							final int nRead = is.read(buf);
							if (nRead == -1)
								break;
							out.write(buf, 0, nRead);
						}
						risposta = "UserActive";
						showMessageOnOutput(risposta);

					} catch (IOException e) {
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
			}

			return risposta;
		}
	};

	/**
	 * Shows a non-cancelable progress dialog and queries the server on a new thread; the reply is
	 * handled by myResponseHandlerUserStatus and then by the "UserActive" branch of myHandler.
	 */
	public void sendHttpUserStatusRequest() {

		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.waiting));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();

		Thread myThread = new Thread(new Runnable() { // create an inner
														// Thread
			@Override
			public void run() {
				// a potentially time consuming task
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					// A "?" is appended only if TARGET_URL does not already end with one, giving
					// for example
					// ...webservice-user.php?action=user_is_active&id=42&verify_code=....
					String url = QuizItalia.TARGET_URL + "webservice-user.php";

					// Add url parameters
					if (!url.endsWith("?"))
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();

					paramsValuePair.add(new BasicNameValuePair("action",
							"user_is_active"));

					paramsValuePair.add(new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId())));

					// The verify code is the MD5 of the device id followed by the verify string,
					// written as 32 lowercase hex characters.
					String verifyCode = new String(
							Hex.encodeHex(DigestUtils
									.md5(QuizItaliaUser.getDeviceId()
											+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));

					// Values are percent-encoded as UTF-8 and joined with "&".
					String paramString = URLEncodedUtils.format(paramsValuePair,
							"utf-8");

					url += paramString;

					URI targetUri = new URI(url);

					request.setURI(targetUri);
					httpClient.execute(request, myResponseHandlerUserStatus);
				} catch (Exception e) {
					// Any failure building or sending the request, including a bad URI, reports
					// "KO" to the main thread.
					showMessageOnOutput("KO");
				} finally {
					try {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					} catch (final IllegalArgumentException e) {
					} catch (final Exception e) {
					}
				}
			}

		});
		myThread.start(); // start the new Thread
	}

	/**
	 * Reads the whole of userStatus.json as UTF-8 and returns its integer "status", also storing
	 * it in QuizItaliaUser; a missing file, bad JSON or missing field returns -1 and, in the last
	 * case, leaves the stored status unchanged.
	 */
	private int examineJsonFileUserActive() {

		int loFlagResult = -1;
		try {

			File jsonFile = new File(QuizItalia.dirLavoro, "userStatus.json");

			StringBuilder jsontext = new StringBuilder();
			FileInputStream stream = new FileInputStream(jsonFile);
			char[] buffer = new char[8192];
			int read;
			Reader r = new InputStreamReader(stream, "UTF-8");
			while ((read = r.read(buffer)) != -1) {
				jsontext.append(buffer, 0, read);
			}

			stream.close();
			r.close();	
			JSONObject userActiveFile = new JSONObject(jsontext.toString());
			
			try{
				loFlagResult = userActiveFile.getInt("status");
				QuizItaliaUser.setStatus(loFlagResult);
				
			} catch (final JSONException e) {
			} 
			

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return loFlagResult;
	}
	
	// ########## Per connessione http (thread)
	private final ResponseHandler<String> myResponseHandlerModUsernameEmailCountry = new ResponseHandler<String>() {
		// Same streaming as the status handler, but into ModUsernameEmailCountry.json and posting
		// "ModUsernameEmailCountry" on success.
		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			String risposta = "";
			InputStream is = null;
			FileOutputStream out = null;
			final int factor = 4096;
			byte buf[] = new byte[factor];
			boolean flagWriteByCalendarComportancy = true;
			try {
				is = response.getEntity().getContent();

				final File SDroot = new File(QuizItalia.dirLavoro, "ModUsernameEmailCountry.json");

				try {
					out = new FileOutputStream(SDroot);
				} catch (FileNotFoundException e) {
					flagWriteByCalendarComportancy = false;
				}
				if (flagWriteByCalendarComportancy) {
					try {
						while (true) {
							final int nRead = is.read(buf);
							if (nRead == -1)
								break;
							out.write(buf, 0, nRead);
						}
						risposta = "ModUsernameEmailCountry";
						showMessageOnOutput(risposta);

					} catch (IOException e) {
						risposta = "KO";
						showMessageOnOutput(risposta);
					} finally {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			} catch (IllegalStateException e) {
			} catch (IOException e) {
				// Unlike the status handler, an error while getting the body here also posts "KO".
				risposta = "KO";
				showMessageOnOutput(risposta);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
			}

			return risposta;
		}
	};

	/**
	 * Sends the user's id, name, email and country id plus the verify code; the values are read
	 * from QuizItaliaUser, so they must be stored there first, as the confirm button does.
	 */
	public void sendHttpModUsernameEmailCountryRequest() {

		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.waiting));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();

		Thread myThread = new Thread(new Runnable() { // create an inner
														// Thread
			@Override
			public void run() {
				// a potentially time consuming task
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();

					String url = QuizItalia.TARGET_URL + "webservice-user.php";

					// Add url parameters
					if (!url.endsWith("?"))
						url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();

					paramsValuePair.add(new BasicNameValuePair("action",
							"mod_username_email_country"));

					paramsValuePair.add(new BasicNameValuePair("id",
							String.valueOf(QuizItaliaUser.getId())));

					paramsValuePair.add(new BasicNameValuePair(
							"username", QuizItaliaUser.getUserName()));

					paramsValuePair.add(new BasicNameValuePair(
							"email", QuizItaliaUser.getEmail()));

					// The country is sent by numeric id, not by ISO code or name.
					paramsValuePair.add(new BasicNameValuePair(
							"country", String.valueOf(QuizItaliaUser.getCountryId())));

					String verifyCode = new String(
							Hex.encodeHex(DigestUtils
									.md5(QuizItaliaUser.getDeviceId()
											+ QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code",
							verifyCode));

					String paramString = URLEncodedUtils.format(paramsValuePair,
							"utf-8");

					url += paramString;

					URI targetUri = new URI(url);

					request.setURI(targetUri);
					httpClient.execute(request,
							myResponseHandlerModUsernameEmailCountry);
				} catch (Exception e) {
					showMessageOnOutput("KO");
				} finally {
					try {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					} catch (final Exception e) {
					}
				}
			}

		});
		myThread.start(); // start the new Thread
	}

	/**
	 * Returns true only when the saved reply parses and its "user" field is non-zero; a zero
	 * value, a missing field, a missing file or bad JSON all give false.
	 */
	private Boolean examineJsonFileModUsernameEmailCountry() {

		Boolean loFlagResult = false;
		try {

			File jsonFile = new File(QuizItalia.dirLavoro, "ModUsernameEmailCountry.json");

			StringBuilder jsontext = new StringBuilder();
			FileInputStream stream = new FileInputStream(jsonFile);
			char[] buffer = new char[8192];
			int read;
			Reader r = new InputStreamReader(stream, "UTF-8");
			while ((read = r.read(buffer)) != -1) {
				jsontext.append(buffer, 0, read);
			}

			stream.close();
			r.close();			
			JSONObject usernameEmailCountry = new JSONObject(jsontext.toString());

			int lUser = usernameEmailCountry.getInt("user");
			if (lUser != 0)
				loFlagResult = true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return loFlagResult;
	}

	/**
	 * Assigned in onCreate before any button can start a request, so showMessageOnOutput always
	 * finds it set.
	 */
	private Handler myHandler = null;

	/**
	 * Wraps the tag under the key "risposta" and sends it to myHandler, so it may be called from
	 * any thread; a tag other than the three the handler checks is dropped.
	 */
	private void showMessageOnOutput(String message) {
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle(); // fill the bundle with of data...
		b.putString("risposta", message);

		msg.setData(b);

		myHandler.sendMessage(msg);
	}
}
