/*
 * Collects the username, email and country needed to register an account or move one to this
 * device, then drives a chain of HTTP GET calls to a user web service on background threads. Each
 * call's response handler copies the body into a JSON file under QuizItalia.dirLavoro and posts a
 * tag string to myHandler. On the UI thread, myHandler parses that file, updates the static
 * QuizItaliaUser state and picks the next request or screen. The typeRequest mode, read from the
 * launching intent, sets the button's look, the input checks and which request starts the chain.
 * Requests are signed with an MD5 of the device id plus a random verify string, both generated on
 * the first attempt by a user with no server id.
 */
package com.evrinix.quizitalia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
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
import com.evrinix.Struct.Setup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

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
import org.json.JSONObject;

/**
 * The screen is portrait only. Everything it learns is written to static fields of QuizItaliaUser
 * and QuizItalia, so results outlive this activity once putIntoSharedPreferences has run.
 */
public class InsEssentialDataActivity extends Activity{
	/**
	 * One progress dialog is shared by the request methods. Each send replaces it with a new one,
	 * and the worker thread dismisses whichever instance the field holds when it finishes.
	 */
	private ProgressDialog pd;
	/**
	 * Created in onCreate on the main thread, so messages posted from worker threads are handled
	 * on the UI thread. showMessageOnOutput needs it set before any request starts.
	 */
	private Handler myHandler;
	private EditText editTextUserName, editTextEmail;
	private Spinner spinnerCountry;
	private Button buttonRegister;
	private TextView buttonPrivacy, buttonReturnLogin;
	private Typeface typeface;
	/**
	 * Default mode, kept when the intent extra matches none of the three names.
	 */
	private TypeRequest typeRequest = TypeRequest.LoginFacebook;
	/**
	 * Set to true by examineJsonFileAddUser or examineJsonFileDoLogged when the server's error
	 * text contains "user exist". No shown code sets it back to false, so it stays true for the
	 * rest of this activity's life.
	 */
	private boolean userExist;
	
	/**
	 * Screen mode: confirm Facebook data, create a new account, or move an existing account to
	 * this device.
	 */
	private enum TypeRequest {
		LoginFacebook, CreateAccount, ExistAccount
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature can't be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Imposto la lingua di visualizzazione in base al locale
		@SuppressWarnings("deprecation")
		Configuration config = getBaseContext().getResources().getConfiguration();	// get system config
		// Maps the app's language setting to a Locale, and any value not listed falls back to
		// English. The configuration is updated before setContentView so the layout's strings are
		// resolved in that language.
		switch(QuizItalia.getLanguage(getBaseContext())){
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
		if(Locale.getDefault() != config.locale){
			// set config to default
		    getResources().updateConfiguration(config, null);
			// Also changes the JVM default locale, which the Geocoder below is built with.
			Locale.setDefault(config.locale);
	
			// update system config
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	
		setContentView(R.layout.ins_essential_data);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
		
		// Matching uses contains, so any extra that holds one of the three words selects that
		// mode. The launching intent must carry extras, because getExtras() is dereferenced
		// directly.
		String tipoInput = getIntent().getExtras().getString("typeRequest");
		if(tipoInput.contains("LoginFacebook")){
			typeRequest = TypeRequest.LoginFacebook;			
		}else{
			if(tipoInput.contains("CreateAccount")){
				typeRequest = TypeRequest.CreateAccount;			
			}else{
				if(tipoInput.contains("ExistAccount")){
					typeRequest = TypeRequest.ExistAccount;			
				}				
			}			
		}
		
		// questo Handler gestisce i messaggi provenienti dai thread - i messaggi hanno come data
		// una stringa salvata con la chiave "risposta"
		myHandler = new Handler() {
			// Dispatches on the "risposta" string. Each tag names the JSON file its response
			// handler just wrote, and "KO" marks an exception in a worker thread. The checks are
			// separate ifs, but a message carries a single tag, so at most one branch runs.
			public void handleMessage(Message msg) {
				// Ora dobbiamo controllare quale thread ha inviato il messaggio
				
				if(msg.getData().getString("risposta").equals("AddUser")){
					// in caso controllare l'esito
					if(examineJsonFileAddUser()){
						// inviare e-mail per attiviazione utenza
						QuizItaliaUser.emailSended = true;
						// Saves again because examineJsonFileAddUser set status 1 and full lives
						// after its own save. This write stores those values together with the
						// email flag.
						QuizItaliaUser.putIntoSharedPreferences(InsEssentialDataActivity.this);
						// messaggio di OK
						new AlertDialog.Builder(InsEssentialDataActivity.this)
				        .setTitle(getString(R.string.email_inviata))
				        .setMessage(getString(R.string.abbiamo_inviato_email))
				        .setPositiveButton(getString(R.string.ok), 
				                                      new DialogInterface.OnClickListener() {
				
				            // OK starts checking whether the account has been activated, and the
				            // answer comes back as the "UserActive" message.
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	dialog.dismiss();
				            	sendHttpUserActiveRequest();
				            }
				
				        })
				       .setNegativeButton(getString(R.string.reinvia_email), 
	                    	  new DialogInterface.OnClickListener() {
	          				
	        	            // Resend runs without a progress dialog and posts no message, so this
	        	            // dialog is not shown again afterwards.
	        	            public void onClick(DialogInterface dialog, int whichButton) {
	        	            	dialog.dismiss();
	        	            	sendHttpResendEmail();
	        	            }
	        	
	        	        })
				        .show();
					}else{
						// The server reported the account as already registered, so the user is
						// offered a move of that account to this device instead.
						if(userExist){
							doUserExist();
						}else{
							// Any other failure ends here, including a missing or unreadable
							// AddUser.json or a reply with "user" equal to 0.
							Toast.makeText(InsEssentialDataActivity.this, getString(R.string.error_contact_support), Toast.LENGTH_LONG).show();
						}						
					}					
				}

				// Reached after sendHttpChangeDeviceRequest, either straight from the ExistAccount
				// button or from the doUserExist dialog.
				if(msg.getData().getString("risposta").equals("DoChangeDevice")){
					// in caso controllare l'esito
					if(examineJsonFileDoChangeDevice()){
						// se bisogno, chiedere certificato
						if(QuizItalia.certificateRequest){
							// Fires only when other code has raised the flag.
							// sendHttpCertificateRequest clears it at once, so a later success
							// does not send it twice.
							sendHttpCertificateRequest();
						}
						
						// messaggio di OK
						new AlertDialog.Builder(InsEssentialDataActivity.this)
				        .setTitle(getString(R.string.email_inviata))
				        .setMessage(getString(R.string.abbiamo_inviato_email))
				        .setPositiveButton(getString(R.string.ok), 
				                                      new DialogInterface.OnClickListener() {
				
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	dialog.dismiss();
				            	// With FLAG_ACTIVITY_CLEAR_TOP, a splash screen already in the
				            	// task is brought back and the activities above it are finished,
				            	// so startup runs again with the new id.
				            	Intent myIntent = new Intent(InsEssentialDataActivity.this, SplashScreenActivity.class);
				            	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    			startActivity(myIntent);
				            }
				
				        }).show();
					}else{
						Toast.makeText(InsEssentialDataActivity.this, getString(R.string.error_nodata_contact_support), Toast.LENGTH_LONG).show();
					}					
				}
				// Reached after sendHttpDoUserLoggedRequest, which is used when the user already
				// has a server id.
				if(msg.getData().getString("risposta").equals("DoLoggedUser")){
					// in caso controllare l'esito
					if(examineJsonFileDoLogged()){
						// se bisogno, chiedere certificato
						if(QuizItalia.certificateRequest){
							sendHttpCertificateRequest();
						}
						// controllare se completo
						if(QuizItaliaUser.totalAverageScore >= 1f){				    		
							QuizItaliaUser.buyAppComplete();
							QuizItaliaUser.setStatus(3);
						}
						// inviare e-mail per attiviazione utenza
						QuizItaliaUser.emailSended = true;
						QuizItaliaUser.putIntoSharedPreferences(InsEssentialDataActivity.this);
						// messaggio di OK
						new AlertDialog.Builder(InsEssentialDataActivity.this)
				        .setTitle(getString(R.string.email_inviata))
				        .setMessage(getString(R.string.abbiamo_inviato_email))
				        .setPositiveButton(getString(R.string.ok), 
				                                      new DialogInterface.OnClickListener() {
				
				            // This success path also enters the activation check loop.
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	dialog.dismiss();
				            	sendHttpUserActiveRequest();
				            }
				
				        }).show();
					}else{
						if(userExist){
							doUserExist();
						}else{
							Toast.makeText(InsEssentialDataActivity.this, getString(R.string.error_contact_support), Toast.LENGTH_LONG).show();
						}						
					}					
				}				
				// Status 2 or more counts as active, as decided in examineJsonFileUserActive.
				if(msg.getData().getString("risposta").equals("UserActive")){
					// in caso controllare lo status
					if(examineJsonFileUserActive()){
						// andare alla schermata principale	
						if(typeRequest == TypeRequest.ExistAccount){
							new AlertDialog.Builder(InsEssentialDataActivity.this)
					        .setTitle(getString(R.string.email_inviata))
					        .setMessage(getString(R.string.abbiamo_inviato_email))
					        .setPositiveButton(getString(R.string.ok), 
					                                      new DialogInterface.OnClickListener() {
					
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	dialog.dismiss();
					            	sendHttpUserActiveRequest();
					            }
					
					        }).show();
						}else{
							// Other modes open the start page and finish this screen, so back does
							// not return to it.
							Intent intent = new Intent(InsEssentialDataActivity.this, StartPageActivity.class);							
							startActivity(intent);
		            		finish();
						}									
					}else{
						// Not yet active: each OK press sends one more check, so checks run only
						// as often as the user taps.
						new AlertDialog.Builder(InsEssentialDataActivity.this)
				        .setTitle(getString(R.string.email_inviata))
				        .setMessage(getString(R.string.abbiamo_inviato_email))
				        .setPositiveButton(getString(R.string.ok), 
				                                      new DialogInterface.OnClickListener() {
				
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	dialog.dismiss();
				            	sendHttpUserActiveRequest();
				            }
				
				        }).show();
					}					
				}				
				// Posted by any worker thread whose request threw, and by the AddUser handler on a
				// stream error.
				if(msg.getData().getString("risposta").equals("KO")){
					//Mostriamo un messaggio d'errore
					new AlertDialog.Builder(InsEssentialDataActivity.this)
			        .setTitle("Warning")
			        .setMessage("No Connection")
			        .setPositiveButton(getString(R.string.ok), 
			                                      new DialogInterface.OnClickListener() {
			
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	dialog.dismiss();
			             
			            }
			
			        }).show();
				}				
			}
		};
		
		ImageButton imageButtonOption = (ImageButton) findViewById(R.id.imageButtonOption);
		imageButtonOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InsEssentialDataActivity.this, ImpostazioniActivity.class);
				startActivity(i);
			}
		});
		
		buttonRegister = (Button) findViewById(R.id.buttonRegister);
		// Button colour and label follow the mode, and the click handler below branches on the
		// same mode.
		if(typeRequest == TypeRequest.LoginFacebook){
			buttonRegister.setBackgroundResource(R.drawable.button_blu);	
			buttonRegister.setText(getString(R.string.confirm_facebook_data));	
		}else if(typeRequest == TypeRequest.CreateAccount){
			buttonRegister.setBackgroundResource(R.drawable.button_verde);
			buttonRegister.setText(getString(R.string.create_login));
		}else if(typeRequest == TypeRequest.ExistAccount){
			buttonRegister.setBackgroundResource(R.drawable.button_verde);
			buttonRegister.setText(getString(R.string.request_change_device));
		}
		buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ExistAccount needs only an email. A blank field or the placeholder word "email"
				// (any case, ignoring surrounding spaces) makes the click do nothing, with no
				// feedback.
				if(typeRequest == TypeRequest.ExistAccount){
					if(!editTextEmail.getText().toString().isEmpty()){
						if(!editTextEmail.getText().toString().toLowerCase().trim().equals("email")){
							QuizItaliaUser.setName("");
							QuizItaliaUser.setSurname("");
							QuizItaliaUser.setEmail(editTextEmail.getText().toString());		
							// Device id and verify string are created only for a user with no
							// server id, so an existing user keeps the same signing pair.
							if(QuizItaliaUser.getId()==0){
								QuizItaliaUser.setDeviceId(getDeviceId_2());
								QuizItaliaUser.setVerifyString(getVerifyString());
							}						
							QuizItaliaUser.putIntoSharedPreferences(InsEssentialDataActivity.this);	
							// A user with an id is updated in place. Otherwise the server is asked
							// to move the account with this email to this device.
							if(QuizItaliaUser.getId()!=0){
								sendHttpDoUserLoggedRequest();
							}else{
								sendHttpChangeDeviceRequest();	
							}
						}
					}
				}else{
					// Other modes need status below 2, a username other than blank or "name", and
					// an email other than blank or "email". Any failed check ignores the click
					// silently.
					if(QuizItaliaUser.getStatus() < 2 && !editTextUserName.getText().toString().isEmpty() && !editTextUserName.getText().toString().toLowerCase().trim().equals("name") &&
							!editTextEmail.getText().toString().isEmpty() && !editTextEmail.getText().toString().toLowerCase().trim().equals("email")){
						// ArrayAdapter uses the position as the item id, so this rejects position
						// 0 and the first country entry works as a no-choice row.
						if (spinnerCountry.getSelectedItemId() > 0){
							QuizItaliaUser.setName("");
							QuizItaliaUser.setSurname("");
							QuizItaliaUser.setUserName(editTextUserName.getText().toString());
							// The selected position indexes QuizItalia.countries directly, the
							// same list the spinner's adapter was built from.
							QuizItaliaUser.setCountryId(QuizItalia.countries.get(spinnerCountry.getSelectedItemPosition()).getId());
							QuizItaliaUser.setCountryIsoCode(QuizItalia.countries.get(spinnerCountry.getSelectedItemPosition()).getIsoCode());
							QuizItaliaUser.setCountryName(QuizItalia.countries.get(spinnerCountry.getSelectedItemPosition()).getCountryName());
							QuizItaliaUser.setEmail(editTextEmail.getText().toString());;		
							if(QuizItaliaUser.getId()==0){
								QuizItaliaUser.setDeviceId(getDeviceId_2());
								QuizItaliaUser.setVerifyString(getVerifyString());
							}						
							QuizItaliaUser.putIntoSharedPreferences(InsEssentialDataActivity.this);	
							// Same split as above: update by id, or create a new account with
							// action ins_data.
							if(QuizItaliaUser.getId()!=0){
								sendHttpDoUserLoggedRequest();
							}else{
								sendHttpAddUserRequest();	
							}
						}
					}
				}
			
			}
		});
		
		// Loads the font from assets once and applies it to the text views below.
		typeface = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");
		
		editTextUserName = (EditText) findViewById(R.id.editTextUserName);
		editTextUserName.setTypeface(typeface);
		if(QuizItaliaUser.getFacebookUsername()!=null)
			editTextUserName.setText(QuizItaliaUser.getFacebookUsername());
	
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextEmail.setTypeface(typeface);
		
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // The first device account whose name matches the email pattern pre-fills the field. If
        // none matches, the field keeps its layout text.
        Account[] accounts = AccountManager.get(this).getAccounts();
        if(this.typeRequest != TypeRequest.LoginFacebook){
        	for (Account account : accounts) {
	            if (emailPattern.matcher(account.name).matches()) {
	                String possibleEmail = account.name;
	                editTextEmail.setText(possibleEmail);
	                break;
	            }
	        }	    
        }else{
        	// Facebook mode shows the email already stored for the user.
        	editTextEmail.setText(QuizItaliaUser.getEmail());
        }
		
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);		
		// The spinner shows each Country through its toString, in the order of
		// QuizItalia.countries.
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.simple_list_item_1, QuizItalia.countries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adapter);
		
		// Reverse geocoding runs only when no country is stored yet and both coordinates are
		// non-zero, so a coordinate of exactly 0 is treated as unknown.
		if(QuizItaliaUser.getCountryIsoCode().isEmpty() && QuizItaliaUser.lat != 0 && QuizItaliaUser.lon != 0){
    		//latitudine e longitudine trovate
    		//determino il Context Data partendo dalla latitudine e dalla longitudine
    		int index;
    		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
    		try {
    			// Runs synchronously on the UI thread and asks for at most one address.
    			List<Address> addresses = geocoder.getFromLocation(
    			        QuizItaliaUser.lat, QuizItaliaUser.lon, 1);
    			if(addresses.size() > 0) {
    			    try {
    			        // Takes the second address line from its seventh character on. A missing
    			        // line or one shorter than six characters throws, and the city is then
    			        // left unchanged.
    			        QuizItaliaUser.setCityName(addresses.get(0).getAddressLine(1).substring(6));
    			    } catch (Exception e) {}
    			    QuizItaliaUser.setCountryName(addresses.get(0).getCountryName());    			    
    			    QuizItaliaUser.setCountryIsoCode(addresses.get(0).getCountryCode());    			    
    			}    			 
    			
    		}
    		catch(IOException e) {}
    		// Finds the spinner position from the ISO code. A result of -1, when no country
    		// matches or geocoding failed, leaves the default selection.
    		index = QuizItalia.countries.indexOf(new Country(QuizItaliaUser.getCountryIsoCode()));
			if(index != -1){
				spinnerCountry.setSelection(index);
			}
    	}else{
    		// A stored ISO code selects its country directly.
    		int index = QuizItalia.countries.indexOf(new Country(QuizItaliaUser.getCountryIsoCode()));
    		if(index != -1){
    			spinnerCountry.setSelection(index);
    		}
    	}
		
		buttonPrivacy = (TextView) findViewById(R.id.buttonPrivacy);
		buttonPrivacy.setTypeface(typeface);
		buttonPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentPrivacy = new Intent(InsEssentialDataActivity.this, PrivacyActivity.class);
				startActivity(intentPrivacy);
			}
		});		
		
		buttonReturnLogin = (TextView) findViewById(R.id.buttonReturnLogin);
		buttonReturnLogin.setTypeface(typeface);
		buttonReturnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only this screen, returning to whatever launched it.
				finish();
			}
		});	
		
		// Wires the setup menu last, after the form views exist.
		ManageSetupLayout();
	}//FINE ONCREATE
	
	@Override
    public void onBackPressed() {    	
    	super.onBackPressed();
		this.finish();		
	}
	
	/**
	 * Shows or hides the collapsible setup menu according to the app-wide QuizItalia.setupClosed
	 * flag, lets its toggle icon flip that flag with fades, and wires the exit, audio and info
	 * icons.
	 */
	public void ManageSetupLayout(){		
		ImageView iamgeViewSetupOpen = (ImageView) findViewById(R.id.iamgeViewSetupOpen);
		ImageView imageViewOpenCircle = (ImageView) findViewById(R.id.imageViewOpenCircle);		
		ImageView imageViewExit = (ImageView) findViewById(R.id.imageViewExit);
		ImageView imageViewAudio = (ImageView) findViewById(R.id.imageViewAudio);
		ImageView imageViewInfo = (ImageView) findViewById(R.id.imageViewInfo);
		final RelativeLayout buttonSetup = (RelativeLayout) findViewById(R.id.buttonSetup);
		
		// The audio icon's selected state mirrors QuizItalia.audio.
		imageViewAudio.setSelected(QuizItalia.audio);
		
		// The initial state is set without animation. Alpha and visibility both match the flag, so
		// later fades start from the right value.
		if(!QuizItalia.setupClosed){
			buttonSetup.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setVisibility(View.VISIBLE);
			imageViewOpenCircle.setAlpha(1f);
			imageViewExit.setVisibility(View.VISIBLE);
			imageViewExit.setAlpha(1f);
			imageViewAudio.setVisibility(View.VISIBLE);
			imageViewAudio.setAlpha(1f);
			imageViewInfo.setVisibility(View.VISIBLE);
			imageViewInfo.setAlpha(1f);
		}else{
			buttonSetup.setVisibility(View.GONE);
			imageViewOpenCircle.setVisibility(View.GONE);
			imageViewOpenCircle.setAlpha(0f);
			imageViewExit.setAlpha(0f);
			imageViewExit.setVisibility(View.GONE);
			imageViewAudio.setAlpha(0f);
			imageViewAudio.setVisibility(View.GONE);
			imageViewInfo.setAlpha(0f);
			imageViewInfo.setVisibility(View.GONE);
		}
				
		// The flag is toggled first, then the views animate. Opening sets the views visible before
		// fading them in, since a GONE view can't be seen while it fades.
		iamgeViewSetupOpen.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(QuizItalia.setupClosed){
					QuizItalia.setupClosed = false;
					buttonSetup.setVisibility(View.VISIBLE);
					imageViewOpenCircle.setVisibility(View.VISIBLE);
					// The circle fades in after 100 ms and the three icons after 300 ms, each over
					// 300 ms, so the icons appear while the circle is still fading in.
					imageViewOpenCircle.animate().alpha(1f).setStartDelay(100).setDuration(300);	
					imageViewExit.setVisibility(View.VISIBLE);
					imageViewAudio.setVisibility(View.VISIBLE);
					imageViewInfo.setVisibility(View.VISIBLE);
					imageViewExit.animate().alpha(1f).setStartDelay(300).setDuration(300);
					imageViewAudio.animate().alpha(1f).setStartDelay(300).setDuration(300);
					imageViewInfo.animate().alpha(1f).setStartDelay(300).setDuration(300);
				}else{
					QuizItalia.setupClosed = true;
					// Closing reverses the order: the icons fade after 100 ms and the circle after
					// 300 ms. Only the circle's end callback sets GONE, so the views stay laid out
					// until the fade finishes.
					imageViewOpenCircle.animate().alpha(0f).setStartDelay(300).setDuration(300).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {	}						
						@Override
						public void onAnimationRepeat(Animator animation) {	}						
						@Override
						public void onAnimationEnd(Animator animation) {
							// The listener is removed first because a ViewPropertyAnimator keeps
							// it for later animations. If left attached, the next opening fade
							// would hide the whole menu when it ended.
							imageViewOpenCircle.animate().setListener(null);
							buttonSetup.setVisibility(View.GONE);
							imageViewOpenCircle.setVisibility(View.GONE);
							imageViewExit.setVisibility(View.GONE);
							imageViewAudio.setVisibility(View.GONE);
							imageViewInfo.setVisibility(View.GONE);
						}						
						@Override
						public void onAnimationCancel(Animator animation) {	}
					});
					imageViewExit.animate().alpha(0f).setStartDelay(100).setDuration(300);
					imageViewAudio.animate().alpha(0f).setStartDelay(100).setDuration(300);
					imageViewInfo.animate().alpha(0f).setStartDelay(100).setDuration(300);
				}
			}
		});
		
		// Exit finishes only this activity.
		imageViewExit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		imageViewAudio.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Flips both the flag and the icon state so the two stay equal.
				if(imageViewAudio.isSelected()){
					QuizItalia.audio = false;
					imageViewAudio.setSelected(false);
				}else{
					QuizItalia.audio = true;
					imageViewAudio.setSelected(true);
				}
			}
		});
		
		imageViewInfo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent info = new Intent(InsEssentialDataActivity.this, RegulationsActivity.class);				
				startActivity(info);
			}
		});
	}
	
	/**
	 * Offers to move an existing account to this device. Because the dialog is not cancelable,
	 * back doesn't dismiss it and the user must choose yes or no.
	 */
	protected void doUserExist() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		// set title
		alertDialogBuilder.setTitle(getString(R.string.user_exists_database));
 
		// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.want_change_device))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// if this button is clicked, request the device change
					sendHttpChangeDeviceRequest();
				}
			  })
			.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// if this button is clicked, just close
					// the dialog box and do nothing
					dialog.cancel();
				}
			});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();
	}
	
	/**
	 * Builds a 50-character token by drawing 50 times, with SecureRandom, from a 36-entry table of
	 * lower-case letters and digits. nextInt(36) returns 0 to 35, so every entry can be picked;
	 * for example a draw of 26 appends "0", the first digit after the 26 letters.
	 */
	protected String getVerifyString(){
		String[] alfabeto = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
				  	  "t", "u", "v", "x", "y", "w", "z" , "0" , "1" , "2" , "3" , "4" , "5" , 
				  	  "6" , "7" , "8", "9"};
		String vString ="";
		Random random = new SecureRandom();
		for(int i=0; i<50;i++){
			int nelement = random.nextInt(alfabeto.length);
			vString = vString + alfabeto[nelement];
		}
		return vString;
	}
	
	/**
	 * Returns ANDROID_ID when the platform gives a non-empty one. Otherwise it returns a fresh
	 * random 50-character token, which differs on each call.
	 */
	protected String getDeviceId_2(){
		if(Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID) != null && !Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID).isEmpty()){
			return(Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
		}else{
			return getVerifyString();
		}
		
	}
	
	/**
	 * Registers a new account with action ins_data. The progress dialog is shown on the UI thread
	 * first, and the request runs on its own thread because network calls on the main thread throw
	 * on current Android versions.
	 */
	public void sendHttpAddUserRequest(){
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
		Thread workerThread = new Thread(new Runnable() {
	        public void run(){
	            try {
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpGet request = new HttpGet();
	                String url = QuizItalia.TARGET_URL + "webservice-user.php";
	                // Ensures one "?" between the script path and the query.
	                if (!url.endsWith("?"))
	                    url += "?";
	                List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
	                paramsValuePair.add(new BasicNameValuePair("action", "ins_data"));                                             
	                paramsValuePair.add(new BasicNameValuePair("name", QuizItaliaUser.getName()));   
	                paramsValuePair.add(new BasicNameValuePair("surname", QuizItaliaUser.getSurname()));
	                paramsValuePair.add(new BasicNameValuePair("country", String.valueOf(QuizItaliaUser.getCountryId())));   
	                paramsValuePair.add(new BasicNameValuePair("email", QuizItaliaUser.getEmail()));
	                paramsValuePair.add(new BasicNameValuePair("username", QuizItaliaUser.getUserName()));
	                paramsValuePair.add(new BasicNameValuePair("facebook_id", QuizItaliaUser.getFacebookId()));
	                paramsValuePair.add(new BasicNameValuePair("facebook_username", QuizItaliaUser.getFacebookUsername()));
	                paramsValuePair.add(new BasicNameValuePair("facebook_profile_url", QuizItaliaUser.getFacebookProfileUrl()));
	                paramsValuePair.add(new BasicNameValuePair("lat_actual", String.valueOf(QuizItaliaUser.lat)));   
	                paramsValuePair.add(new BasicNameValuePair("lon_actual", String.valueOf(QuizItaliaUser.lon)));
	                paramsValuePair.add(new BasicNameValuePair("device_id", String.valueOf(QuizItaliaUser.getDeviceId())));
	                paramsValuePair.add(new BasicNameValuePair("verify_string", String.valueOf(QuizItaliaUser.getVerifyString())));
	                // This screen always sends 0 for free_user.
	                paramsValuePair.add(new BasicNameValuePair("free_user", String.valueOf(0)));
	                
	                // MD5 of the device id followed by the verify string, hex-encoded to 32
	                // lower-case characters. The same pair signs every later request from this
	                // user.
	                String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));
	                
	                // Encodes each pair as name=value joined by "&", so the URL becomes TARGET_URL
	                // + "webservice-user.php?action=ins_data&name=&surname=&country=...". Name and
	                // surname are empty because the button handler set them to "".
	                String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
	                
	                url += paramString;
	                URI targetUri = new URI(url);
	                request.setURI(targetUri);
	                // Blocks until the response handler has written AddUser.json and posted its
	                // tag.
	                httpClient.execute(request, myResponseHandlerAddUser);
	            } catch (Exception e) {
	            	// Bad URI syntax and connection failures both end here and show the "No
	            	// Connection" dialog.
	            	showMessageOnOutput("KO");
	            }finally{
		            // Runs after both success and failure, so the spinner is closed either way.
		            // Errors while dismissing are swallowed.
		            try {
		            	if (pd!=null && pd.isShowing()) {
			                pd.dismiss(); 
			            }
		            }catch (Exception e) {}
	            }
	        }
	    });
	    workerThread.start();
	}
	 
	// Saves the response body to AddUser.json and notifies the UI thread.
	private final ResponseHandler<String> myResponseHandlerAddUser = new ResponseHandler<String>() {
	    // Runs on the worker thread inside httpClient.execute. It returns "AddUser" once the whole
	    // body is on disk and "KO" on a read or write error. It returns "" with no message posted
	    // when the file can't be opened or the entity throws IllegalStateException.
	    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	        String risposta = "";
	        byte[] buffer = new byte[4096];
	        
	        try {
	        	InputStream responseStream = response.getEntity().getContent();
	        	// Each run overwrites the previous AddUser.json, so the UI thread reads only the
	        	// latest response.
	        	File newxmlfile = new File(QuizItalia.dirLavoro, "AddUser.json");
	        	FileOutputStream os = null;
	        	try {
	        		os = new FileOutputStream(newxmlfile);
	        		try {
				        // perform the copy
				        int read;
						// Copies in 4 KB chunks until the stream reports end of data.
						while ((read = responseStream.read(buffer)) != -1) {
							os.write(buffer, 0, read);
						}
						risposta = "AddUser";
					    // The tag is posted only after the copy loop ends, so the handler reads
					    // the complete body.
					    showMessageOnOutput(risposta);
	        		}catch(IOException err){
	        			risposta = "KO";
	        			showMessageOnOutput(risposta);
	        		}finally{
	        			try {
	        				os.close();
	        			} catch (IOException e) {}
	        		}
	        	}catch(FileNotFoundException nf){
	        	}finally{
	        		try {
	        			os.close();
	        		} catch (IOException e) {}
	        	}
	        	try{
	        		responseStream.close();
	        	}catch(IOException e)	{		}
	        }catch(IllegalStateException err){
			}catch(IOException err){
				risposta = "KO";
				showMessageOnOutput(risposta);
			}
	    	
	        return risposta;
	    }
	};
	
	/**
	 * Parses AddUser.json into the user state. It returns true only when the reply carries a
	 * non-zero "user" id; a missing file, invalid JSON or a missing "user" key all return false.
	 */
	private Boolean examineJsonFileAddUser(){
		try{
			File jsonFile = new File(QuizItalia.dirLavoro, "AddUser.json");
	         // Read text from file
	         StringBuilder letto = new StringBuilder();
		     FileInputStream os;
		     
	        os = new FileInputStream(jsonFile);
	        char []buffer = new char[8192];
	        int len;
	        // Reads the whole file as UTF-8 into one string before parsing.
	        Reader reader = new InputStreamReader(os, "UTF-8");
	        while((len=reader.read(buffer))!=-1) {
	                letto.append(buffer,0,len);
	        }
	        os.close();
	        reader.close();
	        JSONObject jsonObject = new JSONObject(letto.toString());
	        
	        //controllare se già esistente
	        try{
	        	// Kept in its own try because a reply without an "error" key throws here, and that
	        	// must not skip the id check below.
	        	if(jsonObject.getString("error").contains("user exist")){
	        		userExist = true;
	        	}
	        }catch(Exception err){}
	        
	        if(jsonObject.getInt("user")!=0){
	        	QuizItaliaUser.setId(jsonObject.getInt("user"));
	        	QuizItaliaUser.setEmail(jsonObject.getString("email"));
	        	QuizItaliaUser.setUserName(jsonObject.getString("username"));
	        	// Saves before status and lives are set; the AddUser branch of the handler saves
	        	// again afterwards.
	        	QuizItaliaUser.putIntoSharedPreferences(this);
	        	// New accounts start at status 1 with the full number of lives from Setup.
	        	QuizItaliaUser.setStatus(1);
	        	QuizItaliaUser.lifes = Setup.maxLifes;
	        	return true;
	        }else{
	        	return false;
	        }	        
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}	         
	}
	
	/**
	 * Asks the server to bind an existing account to this device with action change_device. Like
	 * the other senders, it shows the spinner first and runs the call on a worker thread.
	 */
	public void sendHttpChangeDeviceRequest(){
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
		Thread workerThread = new Thread(new Runnable() {
	        public void run(){
	            try {
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpGet request = new HttpGet();
	                String url = QuizItalia.TARGET_URL + "webservice-user.php";
	                if (!url.endsWith("?"))
	                    url += "?";
	                List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
	                paramsValuePair.add(new BasicNameValuePair("action", "change_device"));                                             
	                // The account is identified by Facebook id in Facebook mode and by email
	                // otherwise.
	                if(typeRequest == TypeRequest.LoginFacebook){
	                	paramsValuePair.add(new BasicNameValuePair("facebook_id", QuizItaliaUser.getFacebookId()));
	                }else{
	                	paramsValuePair.add(new BasicNameValuePair("email", QuizItaliaUser.getEmail()));
	                }	                 
	                paramsValuePair.add(new BasicNameValuePair("device_id", QuizItaliaUser.getDeviceId()));   
	                // A stored but empty verify string is replaced before sending. A null one is
	                // not replaced.
	                if(QuizItaliaUser.getVerifyString()!=null && QuizItaliaUser.getVerifyString().isEmpty()){
	                	QuizItaliaUser.setVerifyString(getVerifyString());
	                }
	                paramsValuePair.add(new BasicNameValuePair("verify_string", QuizItaliaUser.getVerifyString()));
	                // The code is computed after the verify string may have changed, so it matches
	                // the value actually sent.
	                String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));
	                
	                String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
	                
	                url += paramString;
	                URI targetUri = new URI(url);
	                request.setURI(targetUri);
	                httpClient.execute(request, myResponseHandlerDoChangeDevice);
	            } catch (Exception e) {
	            	showMessageOnOutput("KO");
	            }finally{
		            try {
		            	if (pd!=null && pd.isShowing()) {
			                pd.dismiss(); 
			            }
		            }catch (Exception e) {}
	            }
	        }
	    });
	    workerThread.start();
	}
	
	// Saves the response body to DoChangeDevice.json and notifies the UI thread.
	private final ResponseHandler<String> myResponseHandlerDoChangeDevice = new ResponseHandler<String>() {
	    // Same copy as the AddUser handler, but an IOException while getting the stream posts
	    // nothing and returns "".
	    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	        String risposta = "";
	        byte[] buffer = new byte[4096];
	        
	        try {
	        	InputStream responseStream = response.getEntity().getContent();
	        	File newxmlfile = new File(QuizItalia.dirLavoro, "DoChangeDevice.json");
	        	FileOutputStream os = null;
	        	try {
	        		os = new FileOutputStream(newxmlfile);
	        		try {
				        // perform the copy
				        int read;
						while ((read = responseStream.read(buffer)) != -1) {
							os.write(buffer, 0, read);
						}
						risposta = "DoChangeDevice";
					    showMessageOnOutput(risposta);
	        		}catch(IOException err){
	        			risposta = "KO";
	        			showMessageOnOutput(risposta);
	        		}finally{
	        			try {
	        				os.close();
	        			} catch (IOException e) {}
	        		}
	        	}catch(FileNotFoundException nf){
	        	}finally{
	        		try {
	        			os.close();
	        		} catch (IOException e) {}
	        	}
	        	try{
	        		responseStream.close();
	        	}catch(IOException e)	{		}
	        }catch(IllegalStateException err){
			}catch(IOException err){
			}
	    	
	        return risposta;
	    }
	};
	
	/**
	 * Accepts the move when the reply has a non-zero "user". That id is stored and saved, and any
	 * error returns false.
	 */
	private Boolean examineJsonFileDoChangeDevice(){
		try{
			File jsonFile = new File(QuizItalia.dirLavoro, "DoChangeDevice.json");
	         // Read text from file
	         StringBuilder letto = new StringBuilder();
		     FileInputStream os;
		     
	        os = new FileInputStream(jsonFile);
	        char []buffer = new char[8192];
	        int len;
	        Reader reader = new InputStreamReader(os, "UTF-8");
	        while((len=reader.read(buffer))!=-1) {
	                letto.append(buffer,0,len);
	        }
	        os.close();
	        reader.close();
	        JSONObject jsonObject = new JSONObject(letto.toString());
	        
	        if(jsonObject.getInt("user")!=0){
	        	QuizItaliaUser.setId(jsonObject.getInt("user"));
	        	QuizItaliaUser.putIntoSharedPreferences(this);
	        	return true;
	        }else{
	        	return false;
	        }	        
		}catch(Exception je){
			je.printStackTrace();
		}
		return false;         
	}
	
	/**
	 * Updates a user who already has a server id, with action ins_logged. It sends the same
	 * profile fields as the add request plus that id.
	 */
	public void sendHttpDoUserLoggedRequest(){
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
		Thread workerThread = new Thread(new Runnable() {
	        public void run(){
	            try {
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpGet request = new HttpGet();
	                String url = QuizItalia.TARGET_URL + "webservice-user.php";
	                if (!url.endsWith("?"))
	                    url += "?";
	                List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
	                paramsValuePair.add(new BasicNameValuePair("action", "ins_logged"));                                             
	                paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));                                             
	                paramsValuePair.add(new BasicNameValuePair("name", QuizItaliaUser.getName()));   
	                paramsValuePair.add(new BasicNameValuePair("surname", QuizItaliaUser.getSurname()));
	                paramsValuePair.add(new BasicNameValuePair("country", String.valueOf(QuizItaliaUser.getCountryId())));   
	                paramsValuePair.add(new BasicNameValuePair("email", QuizItaliaUser.getEmail()));
	                paramsValuePair.add(new BasicNameValuePair("username", QuizItaliaUser.getUserName()));
	                paramsValuePair.add(new BasicNameValuePair("facebook_id", QuizItaliaUser.getFacebookId()));
	                paramsValuePair.add(new BasicNameValuePair("facebook_username", QuizItaliaUser.getFacebookUsername()));
	                paramsValuePair.add(new BasicNameValuePair("facebook_profile_url", QuizItaliaUser.getFacebookProfileUrl()));
	                paramsValuePair.add(new BasicNameValuePair("lat_actual", String.valueOf(QuizItaliaUser.lat)));   
	                paramsValuePair.add(new BasicNameValuePair("lon_actual", String.valueOf(QuizItaliaUser.lon)));
	                paramsValuePair.add(new BasicNameValuePair("device_id", String.valueOf(QuizItaliaUser.getDeviceId())));
	                paramsValuePair.add(new BasicNameValuePair("verify_string", String.valueOf(QuizItaliaUser.getVerifyString())));
	                paramsValuePair.add(new BasicNameValuePair("free_user", String.valueOf(0)));
	                
	                String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));
	                
	                String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
	                
	                url += paramString;
	                URI targetUri = new URI(url);
	                request.setURI(targetUri);
	                httpClient.execute(request, myResponseHandlerDoLoggedUser);
	            } catch (Exception e) {
	            	showMessageOnOutput("KO");
	            }finally{
		            try {
		            	if (pd!=null && pd.isShowing()) {
			                pd.dismiss(); 
			            }
		            }catch (Exception e) {}
	            }
	        }
	    });
	    workerThread.start();
	}
	
	// Saves the response body to DoLoggedUser.json and notifies the UI thread.
	private final ResponseHandler<String> myResponseHandlerDoLoggedUser = new ResponseHandler<String>() {
	    // Writes DoLoggedUser.json and posts "DoLoggedUser", with the same failure outcomes as the
	    // change-device handler.
	    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	        String risposta = "";
	        byte[] buffer = new byte[4096];
	        
	        try {
	        	InputStream responseStream = response.getEntity().getContent();
	        	File newxmlfile = new File(QuizItalia.dirLavoro, "DoLoggedUser.json");
	        	FileOutputStream os = null;
	        	try {
	        		os = new FileOutputStream(newxmlfile);
	        		try {
				        // perform the copy
				        int read;
						while ((read = responseStream.read(buffer)) != -1) {
							os.write(buffer, 0, read);
						}
						risposta = "DoLoggedUser";
					    showMessageOnOutput(risposta);
	        		}catch(IOException err){
	        			risposta = "KO";
	        			showMessageOnOutput(risposta);
	        		}finally{
	        			try {
	        				os.close();
	        			} catch (IOException e) {}
	        		}
	        	}catch(FileNotFoundException nf){
	        	}finally{
	        		try {
	        			os.close();
	        		} catch (IOException e) {}
	        	}
	        	try{
	        		responseStream.close();
	        	}catch(IOException e)	{		}
	        }catch(IllegalStateException err){
			}catch(IOException err){
			}
	    	
	        return risposta;
	    }
	};
	
	/**
	 * Works like examineJsonFileAddUser but changes no id or email. On success only Facebook mode
	 * raises the status to 2.
	 */
	private Boolean examineJsonFileDoLogged(){
		try{
			File jsonFile = new File(QuizItalia.dirLavoro, "DoLoggedUser.json");
	         // Read text from file
	         StringBuilder letto = new StringBuilder();
		     FileInputStream os;
		     
	        os = new FileInputStream(jsonFile);
	        char []buffer = new char[8192];
	        int len;
	        Reader reader = new InputStreamReader(os, "UTF-8");
	        while((len=reader.read(buffer))!=-1) {
	                letto.append(buffer,0,len);
	        }
	        os.close();
	        reader.close();
	        JSONObject jsonObject = new JSONObject(letto.toString());
	        
	        //controllare se già esistente
	        try{
	        	if(jsonObject.getString("error").contains("user exist")){
	        		userExist = true;
	        	}
	        }catch(Exception err){}
	        
	        if(jsonObject.getInt("user")!=0){
	        	if(typeRequest == TypeRequest.LoginFacebook){
	        		QuizItaliaUser.setStatus(2);
	        	}
	        	return true;
	        }else{
	        	return false;
	        }	        
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}	         
	}
	
	/**
	 * Checks activation with action user_is_active.
	 */
	public void sendHttpUserActiveRequest(){
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
		Thread workerThread = new Thread(new Runnable() {
	        public void run(){
	            try {
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpGet request = new HttpGet();
	                String url = QuizItalia.TARGET_URL + "webservice-user.php";
	                if (!url.endsWith("?"))
	                    url += "?";
	                List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
	                paramsValuePair.add(new BasicNameValuePair("action", "user_is_active"));                                             
	                paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));                                             
	                
	                // Only the id and this code are sent; the device id and verify string
	                // themselves are not.
	                String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));
	                
	                String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
	                
	                url += paramString;
	                URI targetUri = new URI(url);
	                request.setURI(targetUri);
	                httpClient.execute(request, myResponseHandlerUserActive);
	            } catch (Exception e) {
	            	showMessageOnOutput("KO");
	            }finally{
		            try {
		            	if (pd!=null && pd.isShowing()) {
			                pd.dismiss(); 
			            }
		            }catch (Exception e) {}
	            }
	        }
	    });
	    workerThread.start();
	}
	
	// Saves the response body to userActive.json and notifies the UI thread.
	private final ResponseHandler<String> myResponseHandlerUserActive = new ResponseHandler<String>() {
	    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	        String risposta = "";
	        byte[] buffer = new byte[4096];
	        
	        try {
	        	InputStream responseStream = response.getEntity().getContent();
	        	File newxmlfile = new File(QuizItalia.dirLavoro, "userActive.json");
	        	FileOutputStream os = null;
	        	try {
	        		os = new FileOutputStream(newxmlfile);
	        		try {
				        // perform the copy
				        int read;
						while ((read = responseStream.read(buffer)) != -1) {
							os.write(buffer, 0, read);
						}
						risposta = "UserActive";
					    showMessageOnOutput(risposta);
	        		}catch(IOException err){
	        			risposta = "KO";
	        			showMessageOnOutput(risposta);
	        		}finally{
	        			try {
	        				os.close();
	        			} catch (IOException e) {}
	        		}
	        	}catch(FileNotFoundException nf){
	        	}finally{
	        		try {
	        			os.close();
	        		} catch (IOException e) {}
	        	}
	        	try{
	        		responseStream.close();
	        	}catch(IOException e)	{		}
	        }catch(IllegalStateException err){
			}catch(IOException err){
			}
	    	
	        return risposta;
	    }
	};
	
	/**
	 * Stores whatever status the server returns and reports activation as status 2 or more. For
	 * example status 1 is set in memory and false is returned.
	 */
	private Boolean examineJsonFileUserActive(){
		try{
			File jsonFile = new File(QuizItalia.dirLavoro, "userActive.json");
	         // Read text from file
	         StringBuilder letto = new StringBuilder();
		     FileInputStream os;
		     
	        os = new FileInputStream(jsonFile);
	        char []buffer = new char[8192];
	        int len;
	        Reader reader = new InputStreamReader(os, "UTF-8");
	        while((len=reader.read(buffer))!=-1) {
	                letto.append(buffer,0,len);
	        }
	        os.close();
	        reader.close();
	        JSONObject jsonObject = new JSONObject(letto.toString());
	        
	        int status = jsonObject.getInt("status");
	        QuizItaliaUser.setStatus(status);
	        //controllare lo status
	        if(status>=2){
	        	return true;	        	
	        }else{
	        	return false;
	        }
		         
		}catch(Exception e){e.printStackTrace();return false;}
	}
	
	/**
	 * Fire-and-forget: the response is discarded, no tag is posted and any exception is ignored,
	 * so the user gets no confirmation.
	 */
	public void sendHttpResendEmail(){
		Thread workerThread = new Thread(new Runnable() {
	        public void run(){
	            try {
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpGet request = new HttpGet();
	                String url = QuizItalia.TARGET_URL + "webservice-user.php";
	                if (!url.endsWith("?"))
	                    url += "?";
	                List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
	                paramsValuePair.add(new BasicNameValuePair("action", "resend_email"));                                             
	                paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));                                             
	                
	                String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));
					paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));
	                
	                String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
	                
	                url += paramString;
	                URI targetUri = new URI(url);
	                request.setURI(targetUri);
	                httpClient.execute(request);
	                // Shuts down the client's connection manager after the call, since the
	                // response is not read.
	                httpClient.getConnectionManager().shutdown();
	            } catch (Exception e) {
	            	
	            }
	        }
	    });
	    workerThread.start();
	}
	
	/**
	 * Asks a separate certificate host to create a certificate for the user's level and score.
	 */
	public void sendHttpCertificateRequest(){
		// Cleared on the calling thread before the worker starts, so the flag stays off even if
		// the request later fails.
		QuizItalia.certificateRequest = false;
		Thread workerThread = new Thread(new Runnable() {
	        public void run(){
	            try {
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpGet request = new HttpGet();
	                String url = QuizItalia.CERTIFICATE_HOST + "knowit/admin/crea_certificate.php";
	                if (!url.endsWith("?"))
	                    url += "?";
	                List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
	                paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));                                             
	                // Caps the level at Setup.maxLevels; otherwise it sends one less than
	                // QuizItalia.nlevel. For example nlevel 4 below the cap sends 3, nlevel equal
	                // to the cap sends the cap minus one, and any nlevel above it sends the cap
	                // itself.
	                if(QuizItalia.nlevel > Setup.maxLevels){
		                paramsValuePair.add(new BasicNameValuePair("level", String.valueOf(Setup.maxLevels)));
	                }else{
	                	paramsValuePair.add(new BasicNameValuePair("level", String.valueOf(QuizItalia.nlevel-1)));
	                }	                 
	                // Sent as a percentage, so a score of 0.5 becomes "50.0".
	                paramsValuePair.add(new BasicNameValuePair("perc", String.valueOf(QuizItaliaUser.totalAverageScore*100)));
	                paramsValuePair.add(new BasicNameValuePair("lang", QuizItalia.getLanguage(InsEssentialDataActivity.this).toString()));	                 	                
	                String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");	                
	                url += paramString;
	                URI targetUri = new URI(url);
	                request.setURI(targetUri);
	                httpClient.execute(request);
	                httpClient.getConnectionManager().shutdown();
	            } catch (Exception e) {
	            	// Unlike the resend call, a failure here shows the "No Connection" dialog.
	            	showMessageOnOutput("KO");
	            }
	        }
	    });
	    workerThread.start();
	}
	
	
	
	/**
	 * Can be called from any thread. obtainMessage takes a pooled Message, and sendMessage queues
	 * it for myHandler, which runs handleMessage on the main thread.
	 */
	private void showMessageOnOutput(String message){
		// mandare al thread UI il messaggio assieme ai dati
		Message messageToSend = myHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("risposta", message);	    						
		messageToSend.setData(data);
		myHandler.sendMessage(messageToSend);
	}
}
