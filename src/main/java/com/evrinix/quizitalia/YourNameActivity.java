/*
 * Lets the player set a first and last name. The fields are prefilled from the static
 * QuizItaliaUser values. Confirm accepts only when both fields are non-empty; it then stores them,
 * fires a background HTTP GET and closes. The locale switch at the top maps languages the same way
 * as the score screen, so layout strings and the toast text match the saved language.
 * sendHttpRequestChangeName is static and reads QuizItaliaUser when its thread runs, so it sends
 * whatever names are stored at that moment.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

public class YourNameActivity extends Activity {

    private EditText editTextName;
    private EditText editTextSurname;

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/*****************************************************************************************************/
		Configuration config = getBaseContext().getResources().getConfiguration();

		QuizItalia.languages language = QuizItalia.getLanguage(getBaseContext());
		switch (language)
		{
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

		// Applied before setContentView so the your_name layout inflates with strings for the
		// chosen language.
		if(Locale.getDefault() != config.locale){
			getResources().updateConfiguration(config, null);
			Locale.setDefault(config.locale);
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
		/*****************************************************************************************************/

		setContentView(R.layout.your_name);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		editTextName = (EditText)findViewById(R.id.editTextName);
		editTextSurname = (EditText)findViewById(R.id.editTextSurname);

		editTextName.setText(QuizItaliaUser.getName());
		editTextSurname.setText(QuizItaliaUser.getSurname());

		if (!QuizItaliaUser.getName().isEmpty())
			editTextName.setText(QuizItaliaUser.getName());
		if (!QuizItaliaUser.getSurname().isEmpty())
			editTextSurname.setText(QuizItaliaUser.getSurname());

		Button buttonConfirm = (Button)findViewById(R.id.buttonConfirm);
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must be non-empty. isEmpty does not trim, so a field holding only
				// spaces passes.
				if (!editTextName.getText().toString().isEmpty() && !editTextSurname.getText().toString().isEmpty()) {
					QuizItaliaUser.setName(editTextName.getText().toString());
					QuizItaliaUser.setSurname(editTextSurname.getText().toString());
					// The request thread outlives this activity; finish does not wait for it.
					sendHttpRequestChangeName();
					setResult(RESULT_OK);
					finish();
				}
				else
					Toast.makeText(YourNameActivity.this, getString(R.string.set_name_surname), Toast.LENGTH_SHORT).show();
			}
		});

		Button buttonAnnulla= (Button)findViewById(R.id.buttonAnnulla);
		buttonAnnulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also returns RESULT_OK, so the caller cannot tell confirm from cancel by
				// the result code alone.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	// Funzione che invia un messaggio allo script per modificare il nome e cognome sul server
	public static void sendHttpRequestChangeName() {

		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					// webservice-user.php is appended to QuizItalia.TARGET_URL, and '?' is added
					// if missing so the encoded query can follow directly.
					String url = QuizItalia.TARGET_URL + "webservice-user.php";

					if (!url.endsWith("?")) {
						url += "?";
					}

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action", "mod_name"));
					paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));
					// The verify code is the device id as text followed by the user's verify
					// string. This is MD5-hashed and hex-encoded into 32 lowercase hex characters.
					String verifyCode = String.valueOf(QuizItaliaUser.getDeviceId()) + QuizItaliaUser.getVerifyString();
					verifyCode = new String(Hex.encodeHex(DigestUtils.md5(verifyCode)));
					paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));
					// Names are read here, on the worker thread, so they are the values the
					// confirm handler stored just before the call.
					paramsValuePair.add(new BasicNameValuePair("name", QuizItaliaUser.getName()));
					paramsValuePair.add(new BasicNameValuePair("surname", QuizItaliaUser.getSurname()));

					// Encodes each pair as UTF-8 form data joined by '&', so spaces and accented
					// letters in names are escaped.
					String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
					url += paramString;

					URI targetUri = new URI(url);
					request.setURI(targetUri);

					// The response is not read, and the client's connections are released right
					// after.
					httpClient.execute(request);
					httpClient.getConnectionManager().shutdown();

				} catch (Exception e) {

				}

			}
		});

		workerThread.start();
	}

}
