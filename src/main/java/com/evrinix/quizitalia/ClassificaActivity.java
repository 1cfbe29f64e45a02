/*
 * Shows a landscape leaderboard built from a web service: either the global ranking or one limited
 * to the user's Facebook friends. In Facebook mode, onCreate gets or opens a Facebook session and
 * makes sure it has the user_friends permission. It then loads the friends list and only after
 * that calls sendHttpClassifica with the friends' ids. The request runs on a worker thread, whose
 * response handler writes the body to classifica.json in QuizItalia.dirLavoro and posts
 * "classifica" or "KO" to a main-thread Handler. The Handler then parses that file into
 * usersClassifica and attaches a new ClassificaAdapter to the list.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.Struct.UserClassifica;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassificaActivity extends Activity {

	/**
	 * Created in onCreate on the main thread, so its messages run on the UI thread; the worker
	 * thread reaches it only through showMessageOnOutput.
	 */
	private Handler myHandler;
	/**
	 * Request code sent with the user_friends permission request; the result comes back through
	 * onActivityResult, which forwards it to the session.
	 */
	private static final int AUTH_FRIENDS_PLAY_ACTIVITY_CODE = 1002;
	private ListView listViewClassifica;
	/**
	 * Rows parsed from the downloaded JSON, cleared and refilled on each parse; the adapter reads
	 * this list directly by position.
	 */
	private ArrayList<UserClassifica> usersClassifica;
	private ClassificaAdapter classificaAdapter;
	/**
	 * onCreate tests it with equals("facebook") while sendHttpClassifica tests
	 * contains("facebook"); any other value gives the global ranking.
	 */
	private String tipoClassifica;
	/**
	 * A new dialog is created on each sendHttpClassifica call and dismissed from the Handler path.
	 */
	private ProgressDialog pd;
	private ImageButton buttonClose;
	/**
	 * Session shared by onCreate, statusCallback and the permission request; statusCallback
	 * overwrites it with the session it is notified about.
	 */
	private Session session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.classifica);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// The launching intent must carry the "tipoClassifica" extra, because the equals call
		// further down needs a non-null value.
		tipoClassifica = getIntent().getExtras().getString("tipoClassifica");

		usersClassifica = new ArrayList<UserClassifica>();
		
		// Every background result is routed here by the "risposta" key; only "classifica" triggers
		// parsing, and "KO" only closes the progress dialog.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// showMessageOnOutput is the only sender and always sets "risposta"; on
				// "classifica" the dialog is dismissed inside examineJsonFileClassifica.
				if(msg.getData().getString("risposta").equals("classifica"))
				{
					examineJsonFileClassifica();
				}
				else if (pd != null && pd.isShowing())
				{
					pd.dismiss();
				}
			}
		};

		buttonClose = (ImageButton) findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		final ImageButton imageButtonOption = (ImageButton) findViewById(R.id.imageButtonOption);
		imageButtonOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ClassificaActivity.this, ImpostazioniActivity.class);
				startActivity(i);
			}
		});
		
		listViewClassifica	= (ListView)findViewById(R.id.listViewClassifica);

		if(tipoClassifica.equals("facebook"))
		{    		
    		// A session stuck in OPENING is closed, has its token cleared and is dropped, so a
    		// fresh session is built below.
    		session = Session.getActiveSession();
			if ((session != null) && (session.getState().equals(SessionState.OPENING))) {
				session.closeAndClearTokenInformation();
				session = null;
			}
			if (session == null) {
				// With no active session, first try restoring one from the saved instance state,
				// then fall back to a brand-new session.
				if (savedInstanceState != null) {
					session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
				}
				if (session == null) {
					session = new Session(this);
				}
				// These states still need a login, so the session is opened for read and
				// statusCallback takes over at OPENED. A session in CLOSED_LOGIN_FAILED is
				// replaced first, since a new Session is then opened in its place.
				if ((session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
						|| (session.getState().equals(SessionState.CREATED))
						|| (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))) {
					if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
						session = new Session(this);
					}
					session.openForRead(new Session.OpenRequest(this)
							.setCallback(statusCallback));
				}
				else if (((session.getState().equals(SessionState.OPENED))) || ((session.getState().equals(SessionState.OPENED_TOKEN_UPDATED))))
				{	
    				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if(session.getPermissions().contains("user_friends"))
							{
								loadFriendsFromFacebook(new FriendsLoadedCallback() {
									public void afterFriendsLoaded() {
										sendHttpClassifica(tipoClassifica);
									}
								});
							}
							else
							{
								requestFriendsPermission(AUTH_FRIENDS_PLAY_ACTIVITY_CODE);
							}
						}
					});
                    request.executeAsync();
				}
			} else {
				// Registered so later changes to the active session, such as the token update
				// after a permission grant, reach this screen; onDestroy removes it again.
				session.addCallback(statusCallback);
				if ((session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
						|| (session.getState().equals(SessionState.CREATED))
						|| (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))) {
					if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
						session = new Session(this);
					}
					session.openForRead(new Session.OpenRequest(this)
							.setCallback(statusCallback));
				}
				else if ((session.getState().equals(SessionState.OPENED)) || (session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)))
				{	
    				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if(session.getPermissions().contains("user_friends"))
							{
								loadFriendsFromFacebook(new FriendsLoadedCallback() {
									public void afterFriendsLoaded() {
										sendHttpClassifica(tipoClassifica);
									}
								});
							}
							else
							{
								requestFriendsPermission(AUTH_FRIENDS_PLAY_ACTIVITY_CODE);
							}
						}
					});
                    request.executeAsync();
				}
			}
		}
		else
		{
			sendHttpClassifica(tipoClassifica);
		}
	}

	/**
	 * Continues the Facebook flow after asynchronous login steps. OPENING stores the session,
	 * OPENED fetches "me" before checking permissions, and OPENED_TOKEN_UPDATED checks them
	 * directly; other states are ignored.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		public void call(final Session session, SessionState state, Exception exception) {
			switch (state) {
			case OPENING:
				Session.setActiveSession(session);
				ClassificaActivity.this.session = session;
				break;
	
			case OPENED:
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						ClassificaActivity.this.session = session;
						if(session.getPermissions().contains("user_friends"))
						{
						    loadFriendsFromFacebook(new FriendsLoadedCallback() {
								public void afterFriendsLoaded() {
									sendHttpClassifica(tipoClassifica);
								}
							});
						}
						else
						{
							requestFriendsPermission(AUTH_FRIENDS_PLAY_ACTIVITY_CODE);
						}
					}
				});
				request.executeAsync();
				break;
	
			// Reached after requestNewReadPermissions changes the token, so the permission list is
			// read again here.
			case OPENED_TOKEN_UPDATED:
				List<String> permissions = session.getPermissions();
				ClassificaActivity.this.session = session;
				if(!permissions.contains("user_friends"))
				{
					requestFriendsPermission(AUTH_FRIENDS_PLAY_ACTIVITY_CODE);
				}
				else
				{
				    loadFriendsFromFacebook(new FriendsLoadedCallback() {
						public void afterFriendsLoaded() {
							sendHttpClassifica(tipoClassifica);
						}
					});
				}
				break;
			}
		}
	};
	
	/**
	 * Uses the session field, which must be non-null; the answer returns through onActivityResult
	 * with this request code.
	 */
	private void requestFriendsPermission(int requestCode) {
	    Session.NewPermissionsRequest newFriendsPermissionsRequest = new Session.NewPermissionsRequest(this, "user_friends").setRequestCode(requestCode);
	    session.requestNewReadPermissions(newFriendsPermissionsRequest);
	}

	/**
	 * Sends a single-request batch for the friends list. On success it stores the list in
	 * QuizItalia and runs the callback. On error it only logs, so no ranking request is made.
	 */
	private void loadFriendsFromFacebook(final FriendsLoadedCallback callback) {
		RequestBatch requestBatch = new RequestBatch();
		final Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> friends, Response response) {
				FacebookRequestError error = response.getError();
				if (error == null) {
					ArrayList<JSONObject> usedInvitedFriends = QuizItalia.getUsedInvitedFromSharedPreferences(ClassificaActivity.this);
					ArrayList<JSONObject> invitedFriends = QuizItalia.getInvitedFromSharedPreferences(ClassificaActivity.this);
					// Friends are matched to saved invited entries by picture URL, not by id.
					// Example: a friend and an invited entry both with URL X, and no used entry
					// with X, gives one addUsedInvitedFriend, addFreeLifes(5) and a toast. On the
					// next load, X is found among the used entries and nothing is added.
					for (GraphUser friend : friends)
					{
						for (JSONObject invitedFriend : invitedFriends)
						{
							// A missing picture field leaves the URL as the empty string instead
							// of stopping the loop.
							String urlPhotoFriendInvited = "";
							try {
								JSONObject picInvitedFriend = invitedFriend.getJSONObject("picture");
								urlPhotoFriendInvited = picInvitedFriend.getJSONObject("data").get("url").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							JSONObject picFriend = (JSONObject) friend.getProperty("picture");
							String urlPhotoFriend = "";
							try {
								urlPhotoFriend = picFriend.getJSONObject("data").get("url").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.d("Lavoro","url" + urlPhotoFriend);
							Log.d("Lavoro","invitedFriend.optString" + urlPhotoFriendInvited);
	
							if (urlPhotoFriend.equals(urlPhotoFriendInvited))
							{
								//controllare se l'amico e' gia' stato invitato
								Boolean used = false;
								// The scan runs over every used entry without stopping early; any
								// match sets used to true.
								for (JSONObject usedInvitedFriend : usedInvitedFriends)
								{
		    						JSONObject picFriendUsedInvited;
									String urlPhotoFriendUsedInvited = "";
									try {
										picFriendUsedInvited = usedInvitedFriend.getJSONObject("picture");
										urlPhotoFriendUsedInvited = picFriendUsedInvited.getJSONObject("data").get("url").toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									Log.d("Lavoro","urlPhotoFriendUsedInvited" + urlPhotoFriendUsedInvited);
		
									if (urlPhotoFriendInvited.equals(urlPhotoFriendUsedInvited))
									{
										used = true;
									}
								}
								if (!used)
								{
									QuizItalia.addUsedInvitedFriendToSharedPreferences(invitedFriend, ClassificaActivity.this);
									QuizItaliaUser.addFreeLifes(5, ClassificaActivity.this);
									Toast.makeText(ClassificaActivity.this, getString(R.string.share_facebook_friend), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
					// Stored before the callback because sendHttpClassifica reads
					// QuizItalia.getFacebookFriends() on its worker thread.
					QuizItalia.setFacebookFriends(friends);
					callback.afterFriendsLoaded();
				} else {
					Log.e("Lavoro", error.toString());
				}
			}
		});
		Bundle params = new Bundle();
		// Limits the friend objects to these fields; the matching above depends on picture being
		// present.
		params.putString("fields", "id,first_name,picture");
		friendsRequest.setParameters(params);
		requestBatch.add(friendsRequest);
		requestBatch.executeAsync();
	}
	
	interface FriendsLoadedCallback {
		void afterFriendsLoaded();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback added to the shared session goes with this screen.
		if (session != null)
			session.removeCallback(statusCallback);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (session != null)
		{
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		else
		{
			if (Session.getActiveSession() != null)
			{
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		  	}			
		}
    } 

	/**
	 * Shows a non-cancelable dialog and then builds and runs the GET off the main thread. Example:
	 * own id A and friends B and C give TARGET_URL +
	 * "webservice-score.php?action=get_data_facebook&facebook_ids=A%2CB%2CC", because
	 * URLEncodedUtils encodes the commas.
	 */
	public void sendHttpClassifica(final String tipoClassifica) {
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.waiting));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		Thread workerThread = new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet request=new HttpGet();
					String url = QuizItalia.TARGET_URL+"webservice-score.php";
					// Makes sure the query string is joined with a "?" separator.
					if (!url.endsWith("?")) {
						url += "?";
					}
					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					if (tipoClassifica.contains("facebook")) {
						paramsValuePair.add(new BasicNameValuePair("action", "get_data_facebook"));
						String facebookIds = QuizItaliaUser.getFacebookId();
						// The user's own id comes first, followed by one comma-prefixed id per
						// stored friend.
						for (GraphUser friend : QuizItalia.getFacebookFriends()) {
							facebookIds += "," + friend.getId();
						}
						paramsValuePair.add(new BasicNameValuePair("facebook_ids", facebookIds));
					}
					else
					{
						paramsValuePair.add(new BasicNameValuePair("action", "get_data"));
					}
					String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
					url += paramString;
					URI paramsURI = new URI(url);
					request.setURI(paramsURI);
					// Blocks this worker thread; the response handler runs on the same thread, so
					// it reports through the Handler instead of touching views.
					client.execute(request,myResponseHandlerClassifica);
				}catch(Exception e) {showMessageOnOutput("KO");}
			}});
		workerThread.start();
	}

	/**
	 * Copies the response body into classifica.json in 4096-byte chunks, replacing any earlier
	 * file. It posts "classifica" once the whole body is written and "KO" on a read or write
	 * error. A FileNotFoundException posts no message at all.
	 */
	private final ResponseHandler<String> myResponseHandlerClassifica = new ResponseHandler<String>() {
		public String handleResponse(HttpResponse response)
		throws ClientProtocolException, IOException {
			try {
				
				String line = "";		        

				InputStream responseAsStream = response.getEntity().getContent(); 
				File ff = new File(QuizItalia.dirLavoro, "classifica.json");
				FileOutputStream xmlFileOutputStream = null; 
				try 
				{ 
					xmlFileOutputStream = new FileOutputStream(ff); 
					byte[] data = new byte[4096]; 
					int length = 0; 
					while ((length = responseAsStream.read(data)) != -1) 
					{ 
						xmlFileOutputStream.write(data, 0, length); 
					} 
					line = "classifica";
					showMessageOnOutput(line);
				}
				catch (FileNotFoundException e) {  } 
				catch (IOException e1) {
					line = "KO";
					showMessageOnOutput(line);
				} 
				finally 
				{ 
					try { if (xmlFileOutputStream != null) xmlFileOutputStream.close(); } 
					catch (IOException e) { } 
					try { if (responseAsStream != null) responseAsStream.close(); } 
					catch (IOException e) { } 
				}		        
				// The returned status reaches client.execute, whose result sendHttpClassifica does
				// not use; the Handler message is what drives the UI.
				return line;		        
			}catch(IllegalStateException e) {
			} catch (IOException e) { 
			}
			return "";
		}
	};
	
	/**
	 * Reads classifica.json as UTF-8 and expects an object with a "scores" array whose entries
	 * have username, last_level_complete, score_last_level, total_score and status. A missing
	 * file, bad JSON or a missing key returns false without setting an adapter.
	 */
	private Boolean examineJsonFileClassifica() 
	{
		try {
			// The dialog is dismissed before parsing, so it closes even when parsing fails.
			if (pd != null)
			{
				if (pd.isShowing())
				{
					pd.dismiss();
				}		
			}
		} catch (Exception e) {}
		
		try
		{
			File jsonFile = new File(QuizItalia.dirLavoro, "classifica.json");
			FileInputStream inputStream = new FileInputStream(jsonFile);

			int nRead;
		    char[] data = new char[8192];
		    StringBuilder jsontext = new StringBuilder();

		    Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		    while ((nRead = inputStreamReader.read(data)) != -1)
		    {
		    	jsontext.append(data, 0, nRead);
		    }
		    
			inputStream.close();
			inputStreamReader.close();
			JSONObject classificaJson = new JSONObject(jsontext.toString());
			// Cleared so a repeated load does not duplicate rows; a failure partway through the
			// loop leaves only the rows parsed so far.
			usersClassifica.clear();
			JSONArray classificaArray = classificaJson.getJSONArray("scores");
			for (int i = 0; i < classificaArray.length(); i++) {
				UserClassifica userClassifica = new UserClassifica();
				userClassifica.setUserName(classificaArray.getJSONObject(i).getString("username"));
				userClassifica.setLastLevelComplete(classificaArray.getJSONObject(i).getInt("last_level_complete"));
				userClassifica.setScoreLastLevel(classificaArray.getJSONObject(i).getInt("score_last_level"));
				userClassifica.setTotalScore(classificaArray.getJSONObject(i).getInt("total_score"));
				userClassifica.setStatus(classificaArray.getJSONObject(i).getInt("status"));
				usersClassifica.add(userClassifica);
			}
			//Here we are passing all details to Adapter class
			classificaAdapter = new ClassificaAdapter();
			listViewClassifica.setAdapter(classificaAdapter);
			return true;
		  
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Binds each row to the entry of usersClassifica at the same position; the row count is always
	 * the list size.
	 */
	public class  ClassificaAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			View row = convertView;

			// Inflates and caches the four TextViews only for new rows; recycled rows reuse the
			// holder stored in their tag.
			if (row == null) 
			{
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.row_classifica, parent, false);
				holder = new ViewHolder();
				holder.textViewUsername = (TextView) row.findViewById(R.id.textViewUsername);
				holder.textViewScoreAverage = (TextView) row.findViewById(R.id.textViewScoreAverage);
				holder.textViewScoreLevel = (TextView) row.findViewById(R.id.textViewScoreLevel);
				holder.textViewLevel = (TextView) row.findViewById(R.id.textViewLevel);
				row.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) row.getTag();
			}
			// One decimal place, so for example 87.26 shows as "87.3" followed by "%".
			DecimalFormat df = new DecimalFormat("0.0");
			holder.textViewUsername.setText("" + usersClassifica.get(position).getUserName());
			holder.textViewScoreAverage.setText(df.format(usersClassifica.get(position).getTotalScorePerc())+"%");
			holder.textViewScoreLevel.setText(df.format(usersClassifica.get(position).getScoreLastLevelPerc())+"%");
			holder.textViewLevel.setText("" + usersClassifica.get(position).getLastLevelComplete());
			// Rows with status above 1 get a fully transparent background; status 1 or lower gets
			// white at alpha 0xBB (about 73% opaque), so those rows stand out.
			if (usersClassifica.get(position).getStatus() > 1)
			{
				row.setBackgroundColor(0x00FFFFFF);
			}
			else
			{
				row.setBackgroundColor(0xBBFFFFFF);
			}
			return row;
		}

		@Override
		public int getCount() {
			return usersClassifica.size();
		}

		@Override
		public Object getItem(int position) {
			return usersClassifica.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so item ids carry no information here.
			return 0;
		}

	}

	/**
	 * Holds the four text views of a row and is stored as the row's tag for reuse.
	 */
	private class ViewHolder {

		public TextView textViewUsername;
		public TextView textViewScoreAverage;
		public TextView textViewScoreLevel;
		public TextView textViewLevel;
	}
	
	/**
	 * Wraps the status string under "risposta" and queues it on myHandler, so a worker thread can
	 * trigger UI work on the main thread.
	 */
	private void showMessageOnOutput(final String ris) {
		final Message m = myHandler.obtainMessage();
		final Bundle b = new Bundle();
		b.putString("risposta",ris);
		m.setData(b);
		myHandler.sendMessage(m);
	}
}
