/*
 * Shows the settings screen and sends each of its buttons either to another activity, to an email
 * chooser or to the login flow. onCreate first applies the language saved in the app settings to
 * the resource configuration, then inflates the layout, so the labels come out in that language.
 * The login button decides what to do from QuizItaliaUser's status and emailSended flag, and it
 * can call sendHttpResendEmail. sendHttpResendEmail makes one fire-and-forget GET request on a
 * background thread.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrinix.Struct.QuizItaliaUser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity che gestisce il menu delle impostazioni
 *
 */
public class ImpostazioniActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/** Gestisco la lingua dell'activity prendendola dalle impostazioni */
		Configuration config = getBaseContext().getResources().getConfiguration();

		// Maps the saved language to a Locale. Any value not listed here, including an unknown
		// one, falls back to English.
		switch(QuizItalia.getLanguage(getBaseContext())) {
		case en:
			config.locale = Locale.ENGLISH;
			break;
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

		/** Ricarico solo se è diversa la lingua di quella definita nell'xml */
		if (Locale.getDefault() != config.locale) {
			// The configuration is pushed to the resources and to the default Locale before
			// setContentView, because layout strings are resolved when the view is inflated.
			getResources().updateConfiguration(config, null);
			Locale.setDefault(config.locale);
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		setContentView(R.layout.impostazioni_layout);
		// Locks the screen to portrait, so a rotation does not recreate the activity and run the
		// locale setup again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ImageView imageViewClose=(ImageView)findViewById(R.id.imageViewClose);
		imageViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button buttonSupport=(Button)findViewById(R.id.buttonSupport);
		buttonSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});

		Button buttonLanguage=(Button)findViewById(R.id.buttonLanguage);
		buttonLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ImpostazioniActivity.this, ChooseLanguageActivity.class);
				startActivity(i);
			}
		});

		Button buttonShare=(Button)findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ImpostazioniActivity.this, ShareActivity.class);
				startActivity(i);
			}
		});

		Button buttonName=(Button)findViewById(R.id.buttonName);
		buttonName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ImpostazioniActivity.this, YourNameActivity.class);
				startActivity(i);
			}
		});

		Button buttonLogin=(Button)findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Status 2 or higher means the user is already logged in, and only a toast is
				// shown. Status 1 splits on emailSended. Any status below 1 makes the button do
				// nothing.
				if (QuizItaliaUser.getStatus() >= 2 ) {
					Toast.makeText(ImpostazioniActivity.this, getString(R.string.login_gia_effettuato), Toast.LENGTH_LONG).show();
				}
				else if (QuizItaliaUser.getStatus() == 1 && QuizItaliaUser.emailSended) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(ImpostazioniActivity.this);
					builder1.setTitle(getString(R.string.email_inviata));
					builder1.setMessage(getString(R.string.abbiamo_inviato_email) );
					builder1.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
						}
					});
					// The negative button is used as "resend email". It closes the dialog first,
					// then starts the background request.
					builder1.setNegativeButton(getString(R.string.reinvia_email),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							sendHttpResendEmail();
						}
					});
					builder1.show();
				}
				else if (QuizItaliaUser.getStatus() == 1 && !QuizItaliaUser.emailSended) {
					/** TAPPA PER ARRIVARE A REGISTRARSI */

					Intent intent=new Intent(ImpostazioniActivity.this, LoginPageActivity.class);
					startActivity(intent);
					// The settings screen is closed after the login page is started, so going back
					// from login does not return here.
					finish();
				}	
			}
		});

		Button buttonBuy=(Button)findViewById(R.id.buttonBuy);
		buttonBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ImpostazioniActivity.this, BuyInAppActivity.class);
				startActivity(i);
			}
		});

		Button buttonClassifica=(Button)findViewById(R.id.buttonClassifica);
		buttonClassifica.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ImpostazioniActivity.this, ClassificaActivity.class);
				// ClassificaActivity receives the "tipoClassifica" extra set to "classica" to pick
				// which leaderboard to show.
				i.putExtra("tipoClassifica", "classica");
				startActivity(i);
			}
		});
		
		Button buttonCredits = (Button)findViewById(R.id.buttonCredits);
		buttonCredits.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ImpostazioniActivity.this, CreditsActivity.class);
				startActivity(intent);
			}
		});


	}

	/**
	 * Runs on a new thread because network calls are not allowed on the main thread. The response
	 * is never read, and any exception is caught and dropped, so the caller gets no feedback.
	 */
	public void sendHttpResendEmail(){
		Thread t = new Thread(  new Runnable  () {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet get = new HttpGet();
					String link=QuizItalia.TARGET_URL+"webservice-user.php";
					// The path always ends in ".php", so "?" is always appended before the query
					// string.
					if (!link.endsWith("?")){
						link+="?";
					}
					List <NameValuePair> params = new ArrayList <NameValuePair>();
					
					params.add(new BasicNameValuePair("action", "resend_email"));
					
					params.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));
					
					// The verify code is the MD5 of the device id joined to the verify string,
					// written as 32 lowercase hex characters. The server is expected to derive the
					// same value to confirm the request came from this device.
					String code = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId() + QuizItaliaUser.getVerifyString())));
					
					params.add(new BasicNameValuePair("verify_code", code));

					// Produces a query such as action=resend_email&id=42&verify_code=<32 hex
					// chars>, with each value URL-encoded as UTF-8.
					String paramString = URLEncodedUtils.format(params, "utf-8");

					link += paramString;

					URI uri = new URI(link);
					get.setURI(uri);
					httpClient.execute(get);
					httpClient.getConnectionManager().shutdown();
		 
				}
				catch (Exception ex) {
					
				}
			}
		});
		t.start();
	}

	/**
	 * Opens a chooser of apps that handle ACTION_SEND, with one support recipient already filled
	 * in and an empty chooser title.
	 */
	private void sendEmail(){
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "support@help.example" });
		startActivity(Intent.createChooser(i, ""));
	}
}
