/*
 * Drives the login screen of the quiz app: four buttons lead to a Facebook login, a status check
 * for an existing account, an account-creation form, or play without registration, and each path
 * fills the shared static QuizItaliaUser record. Every server call follows one pattern: a sendHttp
 * method shows a progress dialog and starts a worker thread that sends a GET to
 * webservice-user.php. A ResponseHandler writes the reply body to a named JSON file in
 * QuizItalia.dirLavoro, and showMessageOnOutput posts that name to myHandler. On the main thread
 * the handler matches the name, calls the matching examineJsonFile method to parse the stored file
 * and update QuizItaliaUser, then opens the next activity or shows an error. The typeRequest and
 * userExist fields carry state from the button clicks and the parsers into the handler's choices,
 * so a parser must run before the handler branches on them.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.evrinix.Struct.Country;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.Setup;

import java.io.File;
import java.io.FileInputStream;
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

public class LoginPageActivity extends Activity {

    /**
     * Records which button started the current flow; the UserActive branch of the handler and
     * examineJsonFileAddUser read it to pick the next screen and to decide whether to grant status
     * 2.
     */
    private enum TypeRequest {LoginFacebook, CreateAccount, ExistAccount, NoLogin};

    private Button
            buttonFacebook,
            buttonAccountExist,
            buttonCreateAccountKnowIT,
            buttonNoLogin;
    /**
     * One dialog shared by all the request methods; each sendHttp call replaces it with a new one,
     * and that call's worker dismisses it when done.
     */
    private ProgressDialog pd;
    private Handler myHandler;
    private TypeRequest typeRequest = TypeRequest.LoginFacebook;
    /**
     * Set to true by examineJsonFileAddUser and examineJsonFileDoLogged when the server's error
     * text contains "user exist"; the handler then offers the change-device dialog instead of an
     * error toast.
     */
    private boolean userExist;
    private boolean sended;
    /**
     * The Facebook session this screen works with; it is set from the status callback and from the
     * Facebook button, and onActivityResult forwards login results to it.
     */
    private Session session = null; // Facebook session
    private Typeface typeface;

    // Callback per la session Stato
    private StatusCallback statusCallback = new StatusCallback() {
        // Reacts to Facebook session changes. OPENING makes the session active and stores it, a
        // failed login shows the Facebook button again, and both OPENED states request the user's
        // profile, which completedMeRequest then processes; the remaining states do nothing.
        @Override
        public void call(final Session session, SessionState state,
                         Exception exception) {
            switch (state) {
                case OPENING:
                    Session.setActiveSession(session);
                    LoginPageActivity.this.session = session;
                    break;
                case CREATED_TOKEN_LOADED:
                case CREATED:
                    break;
                case CLOSED_LOGIN_FAILED:
                    buttonFacebook.setVisibility(View.VISIBLE);
                    break;
                case OPENED:
                    // Richieste dati utente a Facebook se la connessione
                    // ha avuto successo
                    LoginPageActivity.this.session = session;
                    // The "me" request runs in the background and hands the GraphUser, or null
                    // with an error inside the Response, to completedMeRequest.
                    Request request = Request.newMeRequest(session,
                            new GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user,
                                                        Response response) {

                                    completedMeRequest(user, response);
                                }
                            });

                    request.executeAsync();
                    break;
                // Same profile request as for OPENED, so a refreshed token also runs the whole
                // registration or update flow again.
                case OPENED_TOKEN_UPDATED:
                    // Richieste dati utente a Facebook se la connessione
                    // ha avuto successo
                    LoginPageActivity.this.session = session;
                    Request requestWrite = Request.newMeRequest(session,
                            new GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user,
                                                        Response response) {

                                    completedMeRequest(user, response);
                                }
                            });

                    requestWrite.executeAsync();

                    break;
                case CLOSED:
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Sets the app locale, builds the layout, and wires the four buttons and the main-thread
     * handler; savedInstanceState is final so the Facebook click listener can later restore a
     * session from it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nasconde la barra del titolo
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Resources res = getBaseContext().getResources();
        Configuration conf = res.getConfiguration();
        // Maps the stored app language to a Locale, and any value not listed falls back to
        // English; for example es becomes es_ES and de becomes Locale.GERMANY.
        switch (QuizItalia.getLanguage(getBaseContext())) {
            case it: conf.locale = Locale.ITALIAN; break;
            case es: conf.locale = new Locale("es", "ES"); break;
            case de: conf.locale = Locale.GERMANY; break;
            case fr: conf.locale = Locale.FRENCH; break;
            case nl: conf.locale = new Locale("nl", "NL"); break;
            case pt: conf.locale = new Locale("pt", "PT"); break;
            default:conf.locale = Locale.ENGLISH; break;
        }

        // Cambia la lingua dell'applicazione
        if (Locale.getDefault() != conf.locale) {
            // Applied before setContentView so the layout's strings resolve in the chosen
            // language; the JVM default locale changes too, which also affects later
            // Locale.getDefault() calls such as the Geocoder in completedMeRequest.
            getResources().updateConfiguration(conf, null);
            Locale.setDefault(conf.locale);
            getBaseContext().getResources().
                    updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.login_page);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Gestisce il messagio sul Main Thread HANDLER
        myHandler = new Handler() {
            // Runs on the main thread because the Handler is created here in onCreate. Each
            // message carries one "risposta" string naming the reply file to parse, or "KO" for a
            // failed request; the branches are separate ifs, but the names differ, so at most one
            // matches.
            @Override
            public void handleMessage(Message msg) {
                // Update of an existing user. On success it fires the certificate request if one
                // is pending, upgrades a user whose total average score has reached 1 to status 3,
                // and opens the tour page; on failure, a duplicate user leads to the change-device
                // dialog and anything else to a support toast.
                if (msg.getData().getString("risposta").equals("DoLoggedUser")) {
                    if (examineJsonFileDoLogged()) {
                        // Se la richiesta era di creare il certificate
                        if (QuizItalia.certificateRequest) {
                            sendHttpCertificateRequest();
                        }

                        // Se l'utente ha completato il 100%
                        if (QuizItaliaUser.totalAverageScore >= 1) {
                            QuizItaliaUser.buyAppComplete(); // Compra automaticamente app su questo device
                            QuizItaliaUser.setStatus(3);
                        }

                        // Procede alla pagina successiva
                        OpenNextPage();

                        // Chiude l'activity
                        finish();
                    } else {
                        if (userExist) {
                            doUserExist();
                        } else {
                            Toast.makeText(LoginPageActivity.this,
                                    getString(R.string.error_contact_support),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // The server accepted the change of device and the user id is now saved, so the
                // app restarts from the splash screen.
                if (msg.getData().getString("risposta").equals("DoChangeDevice")) {
                    if (examineJsonFileDoChangeDevice()) {
                        // Richiama la SplashScreenActivity
                        Intent intent = new Intent(
                                LoginPageActivity.this,
                                SplashScreenActivity.class);
                        // setFlags replaces the earlier flags, so the intent ends with CLEAR_TASK
                        // plus NEW_TASK, which starts the splash screen in a fresh task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        // Chiude l'activity
                        finish();
                    } else {
                        Toast.makeText(LoginPageActivity.this,
                                getString(R.string.error_contact_support),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // AddUser
                if (msg.getData().getString("risposta").equals("AddUser")) {
                    // The server stored a new user: this is the same success path as the update
                    // branch but without the status 3 upgrade, and a duplicate user again leads to
                    // the change-device dialog.
                    if (examineJsonFileAddUser()) {
                        // Se la richiesta era di creare il certificate
                        if (QuizItalia.certificateRequest) {
                            sendHttpCertificateRequest();
                        }

                        // Procede alla pagina successiva
                        OpenNextPage();

                        // Chiude l'activity
                        finish();
                    } else {
                        if (userExist) {
                            doUserExist();
                        } else {
                            Toast.makeText(LoginPageActivity.this,
                                    getString(R.string.error_contact_support),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // userStatus
                if (msg.getData().getString("risposta").equals("UserActive")) {
                    // examineJsonFileUserActive returns -1 on any parse failure, so only a status
                    // of 1 or more takes a route. Status 1 sends play-without-login straight to
                    // the tour and opens the data form in ExistAccount mode for the
                    // existing-account button; status 2 or higher opens the start page; 0 or -1
                    // shows the support toast.
                    int status = examineJsonFileUserActive();
                    if (status > 0) {
                        if (status < 2) {
                            if (typeRequest == TypeRequest.NoLogin) {
                                // Procede alla pagina successiva
                                OpenNextPage();

                                // Chiude l'activity
                                finish();
                            } else {
                                OpenInsertDataActivity("ExistAccount");
                                // Chiude l'activity
                                finish();
                            }
                        } else {
                            // Utente con status >= 2: richiama la StartPageActivity
                            Intent intent = new Intent(LoginPageActivity.this,
                                    StartPageActivity.class);
                            startActivity(intent);

                            // Chiude l'activity
                            finish();
                        }
                    } else {
                        Toast.makeText(LoginPageActivity.this,
                                getString(R.string.error_contact_support),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Errore
                if (msg.getData().getString("risposta").equals("KO") && !isFinishing()) {
                    // Shown only while the activity is not finishing, so no dialog is raised on a
                    // screen that is already closing.
                    new AlertDialog.Builder(LoginPageActivity.this)
                            .setTitle("Warning").setMessage("No Connection")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                // Uscita
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        };

        // Facebook Connect
        buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
        buttonFacebook.setTypeface(typeface);
        // Starts or resumes the Facebook login. It reuses the active session if there is one,
        // otherwise restores a session from the saved state or creates a new one, then opens it
        // for reading with the email permission or, if it is already open, requests the profile
        // directly.
        buttonFacebook.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                typeRequest = TypeRequest.LoginFacebook;
                Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
                session = Session.getActiveSession();

                // A session still in OPENING from an earlier attempt is closed and its token
                // cleared before the flow goes on.
                if (session != null
                        && session.getState().equals(
                        SessionState.OPENING)) {
                    session.closeAndClearTokenInformation();
                }

                // With no active session, the saved instance state may hold one if the activity
                // was recreated; otherwise a fresh Session is built.
                if (session == null) {
                    if (savedInstanceState != null) {
                        session = Session.restoreSession(
                                LoginPageActivity.this, null,
                                statusCallback, savedInstanceState);

                    }
                    if (session == null) {
                        session = new Session(LoginPageActivity.this);
                    }
                    // A session that is only created, holds a cached token or failed to log in has
                    // to be opened; a failed one is first replaced with a new Session, and
                    // openForRead reports progress through statusCallback, whose OPENING case
                    // makes the new session active.
                    if (session.getState().equals(
                            SessionState.CREATED_TOKEN_LOADED)
                            || session.getState().equals(
                            SessionState.CREATED)
                            || (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))) {
                        if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            session = new Session(LoginPageActivity.this);
                        }
                        session.openForRead(new Session.OpenRequest(
                                LoginPageActivity.this).setCallback(
                                statusCallback)
                                .setPermissions("email"));
                    } else if (session.getState().equals(
                            SessionState.OPENED)
                            || session.getState().equals(
                            SessionState.OPENED_TOKEN_UPDATED)) {
                        // Already open: the login step is skipped and the profile is fetched at
                        // once.
                        Request request = Request.newMeRequest(
                                session, new GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser user,
                                                            Response response) {
                                        completedMeRequest(user, response);

                                    }
                                });

                        request.executeAsync();
                    }
                } else {
                    // For an existing session the callback is added so this activity hears its
                    // state changes; the same open-or-request choice as above follows.
                    session.addCallback(statusCallback); // add callback to the current session
                    if (session.getState().equals(
                            SessionState.CREATED_TOKEN_LOADED)
                            || session.getState().equals(
                            SessionState.CREATED)
                            || (session.getState()
                            .equals(SessionState.CLOSED_LOGIN_FAILED))) { // Check if it's closed or created
                        if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            session = new Session(LoginPageActivity.this);
                        }
                        session.openForRead(new Session.OpenRequest(
                                LoginPageActivity.this).setCallback(
                                statusCallback)
                                .setPermissions("email"));
                    } else if (session.getState().equals(
                            SessionState.OPENED)
                            || session.getState().equals(
                            SessionState.OPENED_TOKEN_UPDATED)) {
                        Request request = Request.newMeRequest(
                                session, new GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser user,
                                                            Response response) {

                                        completedMeRequest(user, response);
                                    }
                                });

                        request.executeAsync();
                    }
                }

            }
        });

        // The Roboto Light typeface is loaded from assets here and applied to every button from
        // this point on.
        typeface = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");
        buttonFacebook.setTypeface(typeface);

        // Esiste Account
        buttonAccountExist = (Button) findViewById(R.id.buttonAccountExist);
        buttonAccountExist.setTypeface(typeface);
        buttonAccountExist.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a known server id (non-zero) the server is asked for the account status and
                // the handler chooses the screen; without one, the data form opens in ExistAccount
                // mode.
                typeRequest = TypeRequest.ExistAccount;

                if (QuizItaliaUser.getId() != 0) {
                    sendHttpUserStatusRequest();
                } else {
                    OpenInsertDataActivity("ExistAccount");
                    // Chiude l'activity
                    finish();
                }
            }
        });

        // Entra senza registrarsi
        buttonNoLogin = (Button) findViewById(R.id.buttonNoLogin);
        buttonNoLogin.setTypeface(typeface);
        // Hidden for users already at status 2 or above and once the current level reaches
        // Setup.freeLevel, so free play is offered only below that level.
        if (QuizItaliaUser.getStatus() >= 2 || QuizItalia.nlevel >= Setup.freeLevel) {
            buttonNoLogin.setVisibility(View.INVISIBLE);
        }
        buttonNoLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                typeRequest = TypeRequest.NoLogin;

                // A user the server already knows only has its status checked. A new one gets a
                // device id and a fresh 50-character verify string, is marked free (status 1), is
                // saved locally, and is then registered with free_user=1.
                if (QuizItaliaUser.getId() != 0) {
                    sendHttpUserStatusRequest();
                } else {
                    // Inserisce i dati essenziali
                    QuizItaliaUser.setDeviceId(getDeviceId_2());
                    QuizItaliaUser.setVerifyString(getVerifyString());

                    // Utente Free status = 1
                    QuizItaliaUser.setStatus(1);
                    QuizItaliaUser.putIntoSharedPreferences(LoginPageActivity.this);

                    sendHttpAddUserRequest(true); // Send user to server
                }
            }
        });

        // Crea Account Knowit
        buttonCreateAccountKnowIT = (Button) findViewById(R.id.buttonCreateAccountKnowIt);
        buttonCreateAccountKnowIT.setTypeface(typeface);
        buttonCreateAccountKnowIT.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The form opens only when the Facebook id is an empty string; a null or non-empty
                // id shows the login_facebook_gia_effettuato toast instead.
                if (QuizItaliaUser.getFacebookId() != null
                        && QuizItaliaUser.getFacebookId().isEmpty()) {
                    OpenInsertDataActivity("CreateAccount");
                } else {
                    Toast.makeText(LoginPageActivity.this,
                            getString(R.string.login_facebook_gia_effettuato), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After super.onBackPressed the activity is also finished explicitly.
        super.onBackPressed();
        finish();
    }

    // User already exist on the server
    protected void doUserExist() {
        // Asks whether to move the existing server account to this device; only Yes sends the
        // change-device request, and setCancelable(false) stops back or an outside touch from
        // dismissing the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginPageActivity.this);

        alertDialogBuilder.setTitle(getString(R.string.user_exists_database));
        alertDialogBuilder.setMessage(getString(R.string.want_change_device)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendHttpChangeDeviceRequest();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // INIZIO SEND Change Device
    public void sendHttpChangeDeviceRequest() {
        // Inizializza la progress bar
        pd = new ProgressDialog(LoginPageActivity.this);
        // The non-cancelable, indeterminate dialog blocks the screen until the worker's finally
        // block dismisses it.
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // Inizio linea di esecuzione
        final Thread workerThread = new Thread(new Runnable() {
            // Network I/O runs off the main thread, and results reach the UI only through
            // showMessageOnOutput and the handler.
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();

                    String url = QuizItalia.TARGET_URL + "webservice-user.php";

                    // A trailing "?" is added only when missing, so the encoded parameters below
                    // are appended as the query string.
                    if (!url.endsWith("?"))
                        url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<>();
                    paramsValuePair.add(new BasicNameValuePair("action", "change_device"));
                    paramsValuePair.add(new BasicNameValuePair("facebook_id", QuizItaliaUser
                            .getFacebookId()));
                    paramsValuePair.add(new BasicNameValuePair("device_id", QuizItaliaUser
                            .getDeviceId()));
                    // An empty verify string is replaced by a new random one before it is sent, so
                    // the verify code below is never built from an empty string.
                    if (QuizItaliaUser.getVerifyString() != null
                            && QuizItaliaUser.getVerifyString().isEmpty()) {
                        QuizItaliaUser.setVerifyString(getVerifyString());
                    }
                    paramsValuePair.add(new BasicNameValuePair("verify_string", QuizItaliaUser
                            .getVerifyString()));

                    // Crea la verifyCode
                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(String.valueOf(QuizItaliaUser
                            .getDeviceId())
                            + QuizItaliaUser.getVerifyString())));

                    // verify_code is the lowercase hex MD5 computed just above over the device id
                    // followed by the verify string; for device id "abc" and verify string "xyz"
                    // it hashes "abcxyz" into 32 hex characters.
                    paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));

                    // Parameters are URL-encoded as UTF-8 and joined with "&", e.g.
                    // action=change_device&facebook_id=...&device_id=....
                    String paramString = URLEncodedUtils.format(paramsValuePair,
                            "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);

                    // The response handler saves the body and posts the result message before
                    // execute returns; the string it returns is not used here.
                    httpClient.execute(request, myResponseHandlerDoChangeDevice);
                } catch (Exception e) {
                    // Any failure while building the URI or running the request, including
                    // exceptions thrown out of the response handler, reaches the main thread as
                    // "KO".
                    showMessageOnOutput("KO");
                } finally {
                    // Dismissal runs on the worker thread after the reply has been handled, and
                    // any error while dismissing is ignored.
                    try {
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        workerThread.start();
    }

    // Handler response Change Device
    private final ResponseHandler<String> myResponseHandlerDoChangeDevice = new ResponseHandler<String>() {
        // Streams the reply body unchanged into DoChangeDevice.json in 4 KB chunks, then posts
        // "DoChangeDevice" so the handler parses that file. A write failure posts "KO"; if the
        // body cannot be obtained at all, nothing is posted and an empty string is returned.
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {

            String result = "";
            byte[] buffer = new byte[4096];// byte[] array where the file data is
            // stored
            try {
                InputStream content = response.getEntity().getContent();
                int numRead;// number of bytes read from the inputstream

                // The file is overwritten on each reply, so the handler always parses the latest
                // one.
                File newXml = new File(QuizItalia.dirLavoro, "DoChangeDevice.json");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(newXml);
                    while ((numRead = content.read(buffer)) != -1) {
                        fos.write(buffer, 0, numRead);
                    }

                    result = "DoChangeDevice";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } catch (IOException e) {
                    result = "KO";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }

                content.close();
            } catch (IllegalStateException | IOException e) {
                // Risposta non leggibile: nessun messaggio
            }

            return result;
        }
    };

    // Leggo JSON file ricevo dal server
    private Boolean examineJsonFileDoChangeDevice() {
        // Parses the saved change-device reply. It returns true only when the reply has a non-zero
        // "user" value, which becomes the stored user id and is saved to shared preferences; a
        // zero value, a missing key, an unreadable file or malformed JSON all give false.
        Boolean error;
        try {
            File jsonFile = new File(QuizItalia.dirLavoro, "DoChangeDevice.json");
            StringBuilder jsontext = new StringBuilder();
            int len;

            // The whole file is decoded as UTF-8 in 8192-character chunks into one string before
            // it is parsed.
            FileInputStream input = new FileInputStream(jsonFile);
            char[] buffer = new char[8192];

            Reader reader = new InputStreamReader(input, "UTF-8");
            while ((len = reader.read(buffer)) != -1) {
                jsontext.append(buffer, 0, len);
            }


            input.close();
            reader.close();
            JSONObject doChangeDeviceJson = new JSONObject(jsontext.toString());

            // Cambio device riuscito: salva l'id utente
            if (doChangeDeviceJson.getInt("user") != 0) {
                QuizItaliaUser.setId(doChangeDeviceJson.getInt("user"));
                QuizItaliaUser.putIntoSharedPreferences(LoginPageActivity.this);
                error = true;
            } else {
                error = false;
            }
        } catch (Exception je) {
            je.printStackTrace();
            error = false;
        }

        return error;
    }

    // FINE SEND Change Device

    protected void OpenNextPage() {
        // Opens the tour page and also finishes this activity.
        Intent intent = new Intent(LoginPageActivity.this, TourPageActivity.class);
        startActivity(intent);
        finish();
    }

    private void OpenInsertDataActivity(String typeRequest) {
        // Passes the flow name as the "typeRequest" extra ("ExistAccount", "CreateAccount" or
        // "LoginFacebook" in this class); the activity is not finished here, so callers that leave
        // the screen call finish themselves.
        Intent createAccount = new Intent(LoginPageActivity.this, InsEssentialDataActivity.class);
        createAccount.putExtra("typeRequest", typeRequest);
        startActivity(createAccount);
    }

    // Genera una stringa di 50 caratteri casuali per la verifyString
    protected String getVerifyString() {
        // 36 symbols: the 26 lowercase letters and 10 digits. Each of the 50 positions draws one
        // with SecureRandom.nextInt(36), which gives about 50 × log2(36) ≈ 258 bits of randomness.
        String stringCharAcceptable[] = new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i",
                "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "x", "y", "w",
                "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

        int indice = 0;

        String vString = "";

        Random random = new SecureRandom();

        for (int i = 0; i < 50; i++) {
            indice = random.nextInt(stringCharAcceptable.length);
            vString += stringCharAcceptable[indice];
        }

        return vString;

    }

    protected String getDeviceId_2() {
        // Uses ANDROID_ID when the system returns a non-empty one; otherwise a random 50-character
        // string from getVerifyString takes its place, so the result is never null or empty.
        if (Secure.getString(this.getContentResolver(), Secure.ANDROID_ID) != null
                && !Secure.getString(this.getContentResolver(), Secure.ANDROID_ID).isEmpty()) {
            return Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);
        } else {
            return getVerifyString();
        }
    }

    // Dati utente ricevuti da Facebook
    public void completedMeRequest(GraphUser user, Response response) {
        // Handles the profile from every "me" request. A non-null user fills QuizItaliaUser and
        // saves it; with no email the data form opens, otherwise a user below status 3 is sent to
        // the server, as an update when it already has an id and as a new non-free user when it
        // has none. A response error is shown in either case and brings the Facebook button back.
        if (user != null) { // If the response is successful
            QuizItaliaUser.setFacebookId(user.getId()); // Set up id from
            // Facebook to
            // Knowit
            QuizItaliaUser.setUserName(user.getUsername());

            // Se Facebook_username non è vuoto
            if (user.getUsername() != null && !user.getUsername().isEmpty()) {
                // The Facebook username is used when present; otherwise the trimmed full name
                // fills both the user name and the Facebook username.
                QuizItaliaUser.setUserName(user.getUsername());
                QuizItaliaUser.setFacebookUsername(user.getUsername()); // Set up FacebookUserName
            } else {
                QuizItaliaUser.setUserName(user.getName().trim());
                QuizItaliaUser.setFacebookUsername(user.getName().trim()); // Set up FacebookUserName
            }

            QuizItaliaUser.setFacebookProfileUrl(user.getLink()); // Set up FacebookUrl

            QuizItaliaUser.setName(user.getFirstName());
            QuizItaliaUser.setSurname(user.getLastName());

            // Only a user the server does not know yet gets a new device id and verify string, so
            // registered users keep the pair the server checks.
            if (QuizItaliaUser.getId() == 0) {
                QuizItaliaUser.setDeviceId(getDeviceId_2());
                QuizItaliaUser.setVerifyString(getVerifyString());
            }

            // The email is present only when the "email" permission asked for in openForRead was
            // granted; a missing one is stored as "".
            if (user.getProperty("email") != null) {
                QuizItaliaUser.setEmail((user.getProperty("email")).toString());
            } else {
                QuizItaliaUser.setEmail("");
            }

            QuizItaliaUser.putIntoSharedPreferences(LoginPageActivity.this);

            // Se non c'è l'email
            if (QuizItaliaUser.getEmail().isEmpty()) { // Open InsertDataActivity
                // With no email, the form collects the missing data and no server request is sent
                // from here.
                OpenInsertDataActivity("LoginFacebook");
            } else {
                /* Invia richiesta informazioni utente */
                if (QuizItaliaUser.getStatus() < 3) {

                    // Se ancora non ha impostato la nazione ma ha accettato geo localizzazione
                    if (QuizItaliaUser.getCountryIsoCode().isEmpty()
                            && QuizItaliaUser.lat != 0 && QuizItaliaUser.lon != 0) {

                        // Runs only when no country is set yet and both coordinates are non-zero.
                        // The first geocoder match supplies the city, taken as the second address
                        // line minus its first six characters, plus the country name and ISO code;
                        // a failure on the city leaves it unchanged, and a geocoder I/O error
                        // leaves all three as they were.
                        Geocoder gcd = new Geocoder(this, Locale.getDefault());

                        List<Address> addresses;
                        try {
                            addresses = gcd.getFromLocation(QuizItaliaUser.lat, QuizItaliaUser.lon,
                                    1);

                            if (addresses.size() > 0) {
                                try {
                                    QuizItaliaUser.setCityName(addresses.get(0).getAddressLine(1)
                                            .substring(6));
                                } catch (Exception e) {
                                }
                                QuizItaliaUser.setCountryName(addresses.get(0).getCountryName());
                                QuizItaliaUser.setCountryIsoCode(addresses.get(0).getCountryCode());
                            }
                        } catch (IOException e) {
                        }

                        // GESTIONE PAESI
                        int index = QuizItalia.countries.indexOf(new Country(QuizItaliaUser.getCountryIsoCode()));

                        // The ISO code is looked up in QuizItalia.countries through Country
                        // equality; on a match, the list entry's id, ISO code and name replace the
                        // stored ones, and with no match (-1) the country id is left as it was.
                        if (index != -1) {
                            QuizItaliaUser.setCountryId(QuizItalia.countries.get(index).getId());
                            QuizItaliaUser.setCountryIsoCode(QuizItalia.countries.get(index)
                                    .getIsoCode());
                            QuizItaliaUser.setCountryName(QuizItalia.countries.get(index)
                                    .getCountryName());
                        }
                    }

                    if (QuizItaliaUser.getId() == 0) {
                        QuizItaliaUser.setDeviceId(getDeviceId_2());
                        QuizItaliaUser.setVerifyString(getVerifyString());
                    }

                    QuizItaliaUser.putIntoSharedPreferences(LoginPageActivity.this);

                    // Se l'utente è già registrato lo aggiorna, altrimenti lo aggiunge
                    if (QuizItaliaUser.getId() != 0) {
                        // A known id means the server already has the user, so it is updated with
                        // ins_logged; otherwise it is added with free_user=0. Users at status 3 or
                        // higher reach neither call.
                        sendHttpDoUserLoggedRequest();
                    } else {
                        sendHttpAddUserRequest(false);
                    }
                }
            }
        }
        // Checked apart from the user branch, so an error toast can appear even after a profile
        // was processed.
        if (response.getError() != null) { // An error has occured
            Toast.makeText(LoginPageActivity.this,
                    "error" + response.getError().getErrorMessage(),
                    Toast.LENGTH_LONG).show();

            buttonFacebook.setVisibility(View.VISIBLE);
        }
    }

    // Facebook app events
    @Override
    public void onResume() {
        super.onResume();
        // Tells the Facebook app-events logger that the app came to the foreground; onPause
        // reports the matching move to the background.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    // Inoltra il risultato alla sessione Facebook
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results come back through this method and go to this activity's session
        // when it is set, otherwise to the globally active one.
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        } else {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /* ADDUSER */
    public void sendHttpAddUserRequest(final Boolean freeUser) {
        // Inizializza la progress bar
        pd = new ProgressDialog(LoginPageActivity.this);
        // Registers the current QuizItaliaUser with action ins_data; freeUser chooses free_user=1
        // (play without login) or 0 (Facebook login). The reply is written to AddUser.json and
        // handled by the "AddUser" branch of the handler.
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // Inizio linea di esecuzione
        final Thread workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();

                    String url = QuizItalia.TARGET_URL + "webservice-user.php";

                    if (!url.endsWith("?"))
                        url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<>();
                    paramsValuePair.add(new BasicNameValuePair("action", "ins_data"));
                    paramsValuePair.add(new BasicNameValuePair("name", QuizItaliaUser.getName()));
                    paramsValuePair.add(new BasicNameValuePair("surname", QuizItaliaUser
                            .getSurname()));
                    paramsValuePair.add(new BasicNameValuePair("country", String
                            .valueOf(QuizItaliaUser.getCountryId())));
                    paramsValuePair.add(new BasicNameValuePair("email", QuizItaliaUser.getEmail()));
                    paramsValuePair.add(new BasicNameValuePair("username", QuizItaliaUser
                            .getUserName()));
                    paramsValuePair.add(new BasicNameValuePair("facebook_id", QuizItaliaUser
                            .getFacebookId()));
                    paramsValuePair.add(new BasicNameValuePair("facebook_username",
                            QuizItaliaUser.getFacebookUsername()));
                    paramsValuePair.add(new BasicNameValuePair("facebook_profile_url",
                            QuizItaliaUser.getFacebookProfileUrl()));
                    paramsValuePair.add(new BasicNameValuePair("lat_actual", String
                            .valueOf(QuizItaliaUser.lat)));
                    paramsValuePair.add(new BasicNameValuePair("lon_actual", String
                            .valueOf(QuizItaliaUser.lon)));
                    paramsValuePair.add(new BasicNameValuePair("device_id", String
                            .valueOf(QuizItaliaUser.getDeviceId())));
                    paramsValuePair.add(new BasicNameValuePair("verify_string", String
                            .valueOf(QuizItaliaUser.getVerifyString())));
                    if (freeUser) {
                        paramsValuePair.add(new BasicNameValuePair("free_user", String.valueOf(1)));
                    } else {
                        paramsValuePair.add(new BasicNameValuePair("free_user", String.valueOf(0)));
                    }

                    // Crea la verifyCode
                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(String.valueOf(QuizItaliaUser
                            .getDeviceId())
                            + QuizItaliaUser.getVerifyString())));

                    paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));

                    String paramString = URLEncodedUtils.format(paramsValuePair,
                            "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);

                    httpClient.execute(request, myResponseHandlerAddUser);
                } catch (Exception e) {
                    showMessageOnOutput("KO");
                } finally {
                    try {
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        workerThread.start();
    }

    // Handler response
    private final ResponseHandler<String> myResponseHandlerAddUser = new ResponseHandler<String>() {
        // Same stream-to-file pattern as the change-device handler, but it writes AddUser.json and
        // posts "AddUser".
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {

            String result = "";
            byte[] buffer = new byte[4096];// byte[] array where the file data is
            // stored
            try {
                InputStream content = response.getEntity().getContent();
                int numRead;// number of bytes read from the inputstream

                File newXml = new File(QuizItalia.dirLavoro, "AddUser.json");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(newXml);
                    while ((numRead = content.read(buffer)) != -1) {
                        fos.write(buffer, 0, numRead);
                    }

                    result = "AddUser";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } catch (IOException e) {
                    result = "KO";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }

                content.close();
            } catch (IllegalStateException | IOException e) {
                // Risposta non leggibile: nessun messaggio
            }

            return result;
        }
    };

    // Leggo JSON file ricevo dal server
    // ADD USER
    private Boolean examineJsonFileAddUser() {
        Boolean error;
        try {
            File jsonFile; // file
            jsonFile = new File(QuizItalia.dirLavoro, "AddUser.json");
            StringBuilder jsontext = new StringBuilder();
            int len;

            FileInputStream input = new FileInputStream(jsonFile);
            char[] buffer = new char[8192];

            Reader reader = new InputStreamReader(input, "UTF-8");
            while ((len = reader.read(buffer)) != -1) {
                jsontext.append(buffer, 0, len);
            }


            // close the opened InputStream
            input.close();
            reader.close();
            // Reads AddUser.json the same way as the other parsers; any read or parse failure,
            // including a missing "user" key, returns false.
            JSONObject addUserJson = new JSONObject(jsontext.toString());

            // Errore, utente esiste
            try {
                // A reply without an "error" key throws, and the exception is ignored here, so the
                // user check below still runs.
                if (addUserJson.getString("error").contains("user exist")) {
                    userExist = true;
                }
            } catch (Exception je) {
            }

            // A non-zero "user" is the new server id. The server's email and username overwrite
            // the local values, lives reset to Setup.maxLifes, and only the Facebook flow raises
            // the status to 2, so the free flow keeps the status 1 set by its button; the result
            // is then saved and true returned.
            if (addUserJson.getInt("user") != 0) {
                QuizItaliaUser.setId(addUserJson.getInt("user"));
                QuizItaliaUser.setEmail(addUserJson.getString("email"));
                QuizItaliaUser.setUserName(addUserJson.getString("username"));
                QuizItaliaUser.lifes = Setup.maxLifes;

                // Utente Knowit status = 2
                if (typeRequest == TypeRequest.LoginFacebook)
                    QuizItaliaUser.setStatus(2);

                // Save user to Shared Preferences
                QuizItaliaUser.putIntoSharedPreferences(LoginPageActivity.this);
                error = true;
            } else {
                error = false;
            }
        } catch (Exception je) {
            je.printStackTrace();
            error = false;
        }

        return error;
    }

    // UserActive
    public void sendHttpUserStatusRequest() {
        // Inizializza la progress bar
        pd = new ProgressDialog(LoginPageActivity.this);
        // Asks the server (user_is_active) for the status of the user with the stored id, sending
        // only the id and the verify code. The reply is written to userStatus.json and handled by
        // the "UserActive" branch of the handler.
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // Inizio linea di esecuzione
        final Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();

                    String url = QuizItalia.TARGET_URL + "webservice-user.php";

                    if (!url.endsWith("?"))
                        url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<>();
                    paramsValuePair.add(new BasicNameValuePair("action", "user_is_active"));
                    paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser
                            .getId())));

                    // Crea la verifyCode
                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(String.valueOf(QuizItaliaUser
                            .getDeviceId())
                            + QuizItaliaUser.getVerifyString())));
                    paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));

                    String paramString = URLEncodedUtils.format(paramsValuePair,
                            "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);

                    httpClient.execute(request, myResponseHandlerUserStatus);
                } catch (Exception e) {
                    showMessageOnOutput("KO");
                } finally {
                    try {
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        workerThread.start();
    }

    // Handler response
    private final ResponseHandler<String> myResponseHandlerUserStatus = new ResponseHandler<String>() {
        // Same stream-to-file pattern, but it writes userStatus.json and posts "UserActive".
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {

            String result = "";
            byte[] buffer = new byte[4096];// byte[] array where the file data is
            // stored
            try {
                InputStream content = response.getEntity().getContent();
                int numRead;// number of bytes read from the inputstream

                File newXml = new File(QuizItalia.dirLavoro, "userStatus.json");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(newXml); // file creation
                    while ((numRead = content.read(buffer)) != -1) {
                        fos.write(buffer, 0, numRead);
                    }

                    result = "UserActive";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } catch (IOException e) {
                    result = "KO";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }

                content.close();
            } catch (IllegalStateException | IOException e) {
                // Risposta non leggibile: nessun messaggio
            }

            return result;
        }
    };

    // Leggo JSON file ricevo dal server
    // User Already Active
    private int examineJsonFileUserActive() {
        // Returns the "status" value from userStatus.json and stores it in QuizItaliaUser, in
        // memory only; any read or parse failure, including a missing key, returns -1, which the
        // handler treats as an error.
        try {
            File jsonFile; // file
            jsonFile = new File(QuizItalia.dirLavoro, "userStatus.json");
            StringBuilder jsontext = new StringBuilder();
            int len;

            FileInputStream input = new FileInputStream(jsonFile);
            char[] buffer = new char[8192];

            Reader reader = new InputStreamReader(input, "UTF-8");
            while ((len = reader.read(buffer)) != -1) {
                jsontext.append(buffer, 0, len);
            }


            // close the opened InputStream
            input.close();
            reader.close();
            JSONObject userActiveJson = new JSONObject(jsontext.toString());

            int status = userActiveJson.getInt("status");

            QuizItaliaUser.setStatus(status);

            return status;
        } catch (Exception je) {
            je.printStackTrace();
        }

        return -1;
    }

    // INIZIO SEND UPDATE USER
    public void sendHttpDoUserLoggedRequest() {
        // Inizializza la progress bar
        pd = new ProgressDialog(LoginPageActivity.this);
        // Sends the full profile with action ins_logged and the stored id, always with
        // free_user=0; it is reached from completedMeRequest when a user who already has a server
        // id logs in through Facebook. The reply goes to DoLoggedUser.json and the "DoLoggedUser"
        // branch of the handler.
        pd.setMessage(getString(R.string.waiting));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // Inizio linea di esecuzione
        final Thread workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();

                    String url = QuizItalia.TARGET_URL + "webservice-user.php";

                    if (!url.endsWith("?"))
                        url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<>();
                    paramsValuePair.add(new BasicNameValuePair("action", "ins_logged"));
                    paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser
                            .getId())));
                    paramsValuePair.add(new BasicNameValuePair("name", QuizItaliaUser.getName()));
                    paramsValuePair.add(new BasicNameValuePair("surname", QuizItaliaUser
                            .getSurname()));
                    paramsValuePair.add(new BasicNameValuePair("country",
                            String.valueOf(QuizItaliaUser.getCountryId())));
                    paramsValuePair.add(new BasicNameValuePair("email", QuizItaliaUser.getEmail()));
                    paramsValuePair.add(new BasicNameValuePair("username", QuizItaliaUser
                            .getUserName()));
                    paramsValuePair.add(new BasicNameValuePair("facebook_id", QuizItaliaUser
                            .getFacebookId()));
                    paramsValuePair.add(new BasicNameValuePair("facebook_username",
                            QuizItaliaUser.getFacebookUsername()));
                    paramsValuePair.add(new BasicNameValuePair("facebook_profile_url",
                            QuizItaliaUser.getFacebookProfileUrl()));
                    paramsValuePair.add(new BasicNameValuePair("lat_actual", String
                            .valueOf(QuizItaliaUser.lat)));
                    paramsValuePair.add(new BasicNameValuePair("lon_actual", String
                            .valueOf(QuizItaliaUser.lon)));
                    paramsValuePair.add(new BasicNameValuePair("device_id", String
                            .valueOf(QuizItaliaUser.getDeviceId())));
                    paramsValuePair.add(new BasicNameValuePair("verify_string", String
                            .valueOf(QuizItaliaUser.getVerifyString())));
                    // Versione premium
                    paramsValuePair.add(new BasicNameValuePair("free_user", String.valueOf(0)));

                    // Crea la verifyCode
                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(String.valueOf(QuizItaliaUser
                            .getDeviceId())
                            + QuizItaliaUser.getVerifyString())));

                    paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));

                    String paramString = URLEncodedUtils.format(paramsValuePair,
                            "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);

                    httpClient.execute(request, myResponseHandlerDoLoggedUser);
                } catch (Exception e) {
                    showMessageOnOutput("KO");
                } finally {
                    try {
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        workerThread.start();
    }

    // Handler response UPDATE USER
    private final ResponseHandler<String> myResponseHandlerDoLoggedUser = new ResponseHandler<String>() {
        // Same stream-to-file pattern, but it writes DoLoggedUser.json and posts "DoLoggedUser".
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {

            String result = "";
            byte[] buffer = new byte[4096];// byte[] array where the file data is
            // stored
            try {
                InputStream content = response.getEntity().getContent();
                int numRead;// number of bytes read from the inputstream

                File newXml = new File(QuizItalia.dirLavoro, "DoLoggedUser.json");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(newXml); // file creation
                    while ((numRead = content.read(buffer)) != -1) {
                        fos.write(buffer, 0, numRead);
                    }

                    result = "DoLoggedUser";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } catch (IOException e) {
                    result = "KO";

                    // Send message to main thread
                    showMessageOnOutput(result);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }

                content.close();
            } catch (IllegalStateException | IOException e) {
                // Risposta non leggibile: nessun messaggio
            }

            return result;
        }
    };

    // Leggo JSON file ricevo dal server
    // UPDATE USER
    private Boolean examineJsonFileDoLogged() {
        // Success needs a non-zero "user"; that value is not stored, and success only raises the
        // status to 2 in memory, before the handler may raise it to 3. A zero value or any read or
        // parse failure gives false.
        Boolean error;
        try {
            File jsonFile; // file
            jsonFile = new File(QuizItalia.dirLavoro, "DoLoggedUser.json");
            StringBuilder jsontext = new StringBuilder();
            int len;

            FileInputStream input = new FileInputStream(jsonFile);
            char[] buffer = new char[8192];

            Reader reader = new InputStreamReader(input, "UTF-8");
            while ((len = reader.read(buffer)) != -1) {
                jsontext.append(buffer, 0, len);
            }


            // close the opened InputStream
            input.close();
            reader.close();
            JSONObject doLoggedUserJson = new JSONObject(jsontext.toString());

            // Errore, utente esiste
            try {
                // As in examineJsonFileAddUser, a "user exist" error marks the user as a
                // duplicate, and a missing "error" key is ignored.
                if (doLoggedUserJson.getString("error").contains("user exist")) {
                    userExist = true;
                }
            } catch (Exception je) {
            }

            if (doLoggedUserJson.getInt("user") != 0) {
                // Utente Knowit status = 2
                QuizItaliaUser.setStatus(2);

                error = true;
            } else {

                error = false;
            }
        } catch (Exception je) {
            je.printStackTrace();
            error = false;
        }

        return error;
    }

    /* END DOUSERLOGGED */

    // CERTIFICATE REQUEST
    public void sendHttpCertificateRequest() {
        // Cleared before the thread starts, so one pending certificate is requested only once. The
        // request shows no dialog and does not read the reply; only an exception posts "KO".
        QuizItalia.certificateRequest = false;

        // Inizio linea di esecuzione
        final Thread workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();

                    String url = QuizItalia.CERTIFICATE_HOST + "knowit/admin/crea_certificate.php";

                    if (!url.endsWith("?"))
                        url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<>();
                    paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser
                            .getId())));
                    // Se il giocatore ha completato tutti i livelli inserisce
                    // questo certificato
                    if (QuizItalia.nlevel > Setup.maxLevels) {
                        // Once nlevel passes Setup.maxLevels, the certificate is for the last
                        // level; otherwise it is for the level before the current one, so nlevel 5
                        // gives level 4.
                        paramsValuePair.add(new BasicNameValuePair("level", String
                                .valueOf(Setup.maxLevels)));
                    } else {
                        paramsValuePair.add(new BasicNameValuePair("level", String
                                .valueOf(QuizItalia.nlevel - 1)));
                    }
                    // The score is scaled to a percentage, so 0.75 is sent as 75.
                    paramsValuePair.add(new BasicNameValuePair("perc", String
                            .valueOf(QuizItaliaUser.totalAverageScore * 100)));
                    paramsValuePair.add(new BasicNameValuePair("lang", QuizItalia
                            .getLanguage(LoginPageActivity.this).toString()));

                    String paramString = URLEncodedUtils.format(paramsValuePair,
                            "utf-8");
                    url += paramString;

                    URI targetUri = new URI(url);
                    request.setURI(targetUri);

                    // Runs without a response handler; the connection manager is then shut down to
                    // release this client's connections.
                    httpClient.execute(request);
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    showMessageOnOutput("KO");
                }
            }
        });
        workerThread.start();
    }

    // FINE SEND CERTIFICATE REQUEST

    private void showMessageOnOutput(String risposta) {
        // Send message to main thread
        Message messageToSend = myHandler.obtainMessage();
        // Wraps the reply name in a Bundle under "risposta" and queues it on myHandler, which
        // onCreate must already have created; it is called from worker threads, while
        // handleMessage runs on the main thread.
        Bundle b = new Bundle();
        b.putString("risposta", risposta);
        messageToSend.setData(b);
        myHandler.sendMessage(messageToSend);
    }
}
