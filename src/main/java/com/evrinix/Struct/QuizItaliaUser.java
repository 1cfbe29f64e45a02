/*
 * Holds the one current player's profile, progress, lives and purchases in static fields, so every
 * screen and worker thread shares a single copy. getLocalData fills these fields from the first
 * object of the "Users" JSON array stored under "PREF_USER", and putIntoSharedPreferences writes
 * them back as a one-element array under the same keys, so the two key lists must stay in step.
 * The life and purchase methods change a counter and then report the new values to
 * webservice-user.php through a GET request sent on a new background thread. Each request is
 * signed with verify_code, the MD5 hex digest of the device id followed by the verify string.
 */
package com.evrinix.Struct;

import android.content.Context;
import android.util.Log;

import com.evrinix.quizitalia.QuizItalia;
import com.evrinix.utils.JSONSharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizItaliaUser {
	/**
	 * Saved and loaded under the keys "latActual" and "lonActual".
	 */
	public static double lat;
    public static double lon;
	/**
	 * Sent as the "id" parameter of every web service request below.
	 */
	private static int id = 0;
	private static String name = "";
	private static String surname = "";
	private static String countryName = "";
    private static String countryIsoCode = "";
    private static String cityName = "";
    private static String stateName = "";
    private static int countryId = 0;
	private static String email = "";
	private static String userName = "";
	private static int lastLevelRequest = 0;
	private static int lastLevelComplete = 0;
	private static int answerDoubletime = 0;
    /**
     * Starts at -1 until a stored value is loaded; sendHttpBuyAppRequest sets it to 3.
     */
    private static int status = -1;
	private static String facebookId = "";
	private static String facebookUsername = "";
	private static String facebookProfileUrl = "";
	/**
	 * deviceId and verifyString are joined in that order and hashed into verify_code, so both must
	 * be loaded before any request is sent.
	 */
	private static String deviceId = "";
	private static String verifyString = "";

    /**
     * Not among the keys that getLocalData reads or putIntoSharedPreferences writes, so this value
     * is not kept between runs.
     */
    public static float totalAverageScore = 0;
    public static int scoreLastLevel = 0;
    public static int totalScore = 0;

    /**
     * lifes is raised by addFreeLifes and sent with mod_lifes; lifes_buied is the running total of
     * purchased lives and is sent both with mod_lifes and as value_tot for bought lives.
     */
    public static int lifes = 0;
    public static int lifes_buied = 0;
    
    public static Boolean emailSended = false;
    
    /**
     * Returns true only if the stored array is not empty and every key up to "emailSended" parses.
     * Any exception is printed and the method returns false, but fields set before the failing key
     * keep their new values: if "lifes" is missing, id through lastLevelComplete are already
     * updated, while lifes and the later fields keep their old values.
     */
    public static boolean getLocalData(Context c) {
    	boolean dataExists = false;
    	try {
    		JSONArray jsonArrayPreferiti = JSONSharedPreferences.loadJSONArray(c, "PREF_USER", "Users");
    		// An empty or newly created array leaves every field as it was and returns false.
    		if(jsonArrayPreferiti.length() > 0) {
    			
    			  
            	// Only the first object is read; putIntoSharedPreferences always stores exactly
            	// one.
            	setId(jsonArrayPreferiti.getJSONObject(0).getInt("id"));

				// On the platform's org.json, getString throws when the key is absent, so a
				// missing key ends the load through the catch below.
				if (jsonArrayPreferiti.getJSONObject(0).getString("name")!=null)
					setName(jsonArrayPreferiti.getJSONObject(0).getString("name"));

				if (jsonArrayPreferiti.getJSONObject(0).getString("surname")!=null)
					setSurname(jsonArrayPreferiti.getJSONObject(0).getString("surname"));

				if (jsonArrayPreferiti.getJSONObject(0).getString("countryName")!=null)
					setCountryName(jsonArrayPreferiti.getJSONObject(0).getString("countryName"));

				if (jsonArrayPreferiti.getJSONObject(0).getString("countryIsoCode")!=null)
					setCountryIsoCode(jsonArrayPreferiti.getJSONObject(0).getString("countryIsoCode"));

				// The key is first read as a string and then converted with getInt, which accepts
				// a number or a numeric string.
				if (jsonArrayPreferiti.getJSONObject(0).getString("countryId")!=null)
					setCountryId(jsonArrayPreferiti.getJSONObject(0).getInt("countryId"));

				if (jsonArrayPreferiti.getJSONObject(0).getString("email")!=null)
					setEmail(jsonArrayPreferiti.getJSONObject(0).getString("email"));

				if (jsonArrayPreferiti.getJSONObject(0).getString("username")!=null)
					setUserName(jsonArrayPreferiti.getJSONObject(0).getString("username"));

				// These keys have no guard, so each must be present and convertible to an int.
				setLastLevelRequest(jsonArrayPreferiti.getJSONObject(0).getInt("lastLevelRequest"));
				setLastLevelComplete(jsonArrayPreferiti.getJSONObject(0).getInt("lastLevelComplete"));
                QuizItaliaUser.lifes = jsonArrayPreferiti.getJSONObject(0).getInt("lifes");
                QuizItaliaUser.lifes_buied = jsonArrayPreferiti.getJSONObject(0).getInt("lifes_buied");
				setAnswerDoubletime(jsonArrayPreferiti.getJSONObject(0).getInt("answerDoubletime"));
				setStatus(jsonArrayPreferiti.getJSONObject(0).getInt("status"));
				
				if (jsonArrayPreferiti.getJSONObject(0).getString("facebookId")!=null)
					setFacebookId(jsonArrayPreferiti.getJSONObject(0).getString("facebookId"));
				if (jsonArrayPreferiti.getJSONObject(0).getString("facebookUsername")!=null)
					setFacebookUsername(jsonArrayPreferiti.getJSONObject(0).getString("facebookUsername"));
				if (jsonArrayPreferiti.getJSONObject(0).getString("facebookProfileUrl")!=null)
					setFacebookProfileUrl(jsonArrayPreferiti.getJSONObject(0).getString("facebookProfileUrl"));
				
				// Read under the names that putIntoSharedPreferences uses for lat and lon.
				QuizItaliaUser.lat = jsonArrayPreferiti.getJSONObject(0).getDouble("latActual");
				QuizItaliaUser.lon = jsonArrayPreferiti.getJSONObject(0).getDouble("lonActual");
                setScoreLastLevel(jsonArrayPreferiti.getJSONObject(0).getInt("scoreLastLevel"));
                setTotalScore(jsonArrayPreferiti.getJSONObject(0).getInt("totalScore"));

				if (jsonArrayPreferiti.getJSONObject(0).getString("deviceId")!=null)
					setDeviceId(jsonArrayPreferiti.getJSONObject(0).getString("deviceId"));
				if (jsonArrayPreferiti.getJSONObject(0).getString("verifyString")!=null)
					setVerifyString(jsonArrayPreferiti.getJSONObject(0).getString("verifyString"));
                
                // This is the last key read, so dataExists becomes true only after every earlier
                // field has been set.
                QuizItaliaUser.emailSended = jsonArrayPreferiti.getJSONObject(0).getBoolean("emailSended");

    			dataExists = true;
    		}
		}
        
    	catch (Exception e) {
    		// The catch covers both JSONException and any other failure, so callers only see the
    		// false result.
    		e.printStackTrace();
    	}
		return dataExists;
    }
    
    /**
     * Builds one JSON object from all persisted fields and stores it as the whole "Users" array.
     * cityName, stateName and totalAverageScore are not written, so they are lost when the app
     * restarts.
     */
    public static void putIntoSharedPreferences(Context c) {
    	
    	JSONObject users = new JSONObject();
    	try {
			users.put("id", getId());
			users.put("name", getName());
			users.put("surname", getSurname());
			users.put("countryName", getCountryName());
            users.put("countryIsoCode", getCountryIsoCode());
			users.put("countryId", getCountryId());
			users.put("email", getEmail());
			users.put("username", getUserName());
			users.put("lastLevelRequest", getLastLevelRequest());
			users.put("lastLevelComplete", getLastLevelComplete());
            users.put("lifes", QuizItaliaUser.lifes);
            users.put("lifes_buied", QuizItaliaUser.lifes_buied);
			users.put("answerDoubletime", getAnswerDoubletime());
			users.put("status", getStatus());
			users.put("facebookId", getFacebookId());
			users.put("facebookUsername", getFacebookUsername());
			users.put("facebookProfileUrl", getFacebookProfileUrl());
			users.put("latActual", QuizItaliaUser.lat);
			users.put("lonActual", QuizItaliaUser.lon);
            users.put("scoreLastLevel", getScoreLastLevel());
            users.put("totalScore", getTotalScore());
			users.put("deviceId", getDeviceId());
			users.put("verifyString", getVerifyString());
            users.put("emailSended", QuizItaliaUser.emailSended);
			
	    	// The single-element array matches getLocalData, which reads index 0.
	    	JSONArray jsonTmp = new JSONArray();
			jsonTmp.put(users);
	    	// The old entry is removed before the new array is saved.
	    	JSONSharedPreferences.remove(c, "PREF_USER", "Users");
	    	JSONSharedPreferences.saveJSONArray(c, "PREF_USER", "Users", jsonTmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    
    public static int getId() {
		return id;
	}

	public static void setId(int id) {
		QuizItaliaUser.id = id;
	}

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		QuizItaliaUser.name = name;
	}

	public static String getSurname() {
		return surname;
	}

	public static void setSurname(String surname) {
		QuizItaliaUser.surname = surname;
	}

	public static String getCountryName() {
		return countryName;
	}

	public static void setCountryName(String countryName) {
		QuizItaliaUser.countryName = countryName;
	}

	public static String getEmail() {
		return email;
	}

	public static void setEmail(String email) {
		QuizItaliaUser.email = email;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		QuizItaliaUser.userName = userName;
	}

	public static int getAnswerDoubletime() {
		return answerDoubletime;
	}

	public static void setAnswerDoubletime(int answerDoubletime) {
		QuizItaliaUser.answerDoubletime = answerDoubletime;
	}

	public static int getStatus() {
		return status;
	}

	public static void setStatus(int status) {
		QuizItaliaUser.status = status;
	}

    public static int getLastLevelRequest() {
		return lastLevelRequest;
	}
    
	public static void setLastLevelRequest(int lastLevelRequest) {
		QuizItaliaUser.lastLevelRequest = lastLevelRequest;
	}

	public static int getLastLevelComplete() {
		return lastLevelComplete;
	}
	
	public static void setLastLevelComplete(int lastLevelComplete) {
		QuizItaliaUser.lastLevelComplete = lastLevelComplete;
	}

	public static String getFacebookId() {
		return facebookId;
	}

	public static void setFacebookId(String facebookId) {
		QuizItaliaUser.facebookId = facebookId;
	}

	public static String getFacebookUsername() {
		return facebookUsername;
	}

	public static void setFacebookUsername(String facebookUsername) {
		QuizItaliaUser.facebookUsername = facebookUsername;
	}

	public static String getFacebookProfileUrl() {
		return facebookProfileUrl;
	}

	public static void setFacebookProfileUrl(String facebookProfileUrl) {
		QuizItaliaUser.facebookProfileUrl = facebookProfileUrl;
	}
	
	public static int getScoreLastLevel() {
        return scoreLastLevel;
    }

    public static void setScoreLastLevel(int scoreLastLevel) {
    	QuizItaliaUser.scoreLastLevel = scoreLastLevel;
    }
	
	public static int getTotalScore() {
        return totalScore;
    }

    public static void setTotalScore(int totalScore) {
    	QuizItaliaUser.totalScore = totalScore;
    }
	
	public static String getDeviceId() {
		return deviceId;
	}

	public static void setDeviceId(String deviceId) {
		QuizItaliaUser.deviceId = deviceId;
	}

	public static String getVerifyString() {
		return verifyString;
	}

	public static void setVerifyString(String verifyString) {
		QuizItaliaUser.verifyString = verifyString;
	}

    /**
     * Adds numLifes to lifes as given, with no upper limit, and saves locally before the request,
     * so the new count is kept even if the network call fails. QuizItalia.addedFreeLife stays true
     * until the worker clears it. Example: lifes 3 plus numLifes 2 gives 5, and the request sends
     * lifes=5.
     */
    public static void addFreeLifes(int numLifes, Context c){
        Log.d("Lavoro", "addedFreeLife");
        QuizItalia.addedFreeLife = true;
        QuizItaliaUser.lifes = QuizItaliaUser.lifes + numLifes;
        putIntoSharedPreferences(c);
        sendHttpChangeLifesRequest();
    }

	/**
	 * Raises only lifes_buied and does not save locally, then reports the amount and the new
	 * total. Example: lifes_buied 5, buy 10, sends value_buyed=10 and value_tot=15.
	 */
	public static void buyLifes(int numLifes){
        QuizItaliaUser.lifes_buied = QuizItaliaUser.lifes_buied + numLifes;
		sendHttpBuyLifesRequest(numLifes);
	}

    /**
     * Only starts the request; the status change to 3 happens on the worker thread.
     */
    public static void buyAppComplete() {
        sendHttpBuyAppRequest();
    }

    public static int getCountryId() {
        return countryId;
    }

    public static void setCountryId(int countryId) {
        QuizItaliaUser.countryId = countryId;
    }

    public static String getCountryIsoCode() {
        return countryIsoCode;
    }

    public static void setCountryIsoCode(String countryIsoCode) {
        QuizItaliaUser.countryIsoCode = countryIsoCode;
    }

    public static String getCityName() {
        return cityName;
    }

    public static void setCityName(String cityName) {
        QuizItaliaUser.cityName = cityName;
    }

    public static String getStateName() {
        return stateName;
    }

    public static void setStateName(String stateName) {
        QuizItaliaUser.stateName = stateName;
    }

    /**
     * The worker reads id, lifes and lifes_buied when it runs, not when this method is called, so
     * a change made in between is sent instead.
     */
    public static void sendHttpChangeLifesRequest(){
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();
                    String url = QuizItalia.TARGET_URL + "webservice-user.php";
                    // The path always ends in ".php", so a '?' is always appended before the
                    // query.
                    if(!url.endsWith("?")) url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
                    paramsValuePair.add(new BasicNameValuePair("action","mod_lifes"));
                    paramsValuePair.add(new BasicNameValuePair("id", String.valueOf(QuizItaliaUser.getId())));

                    // MD5 of deviceId followed by verifyString, encoded by Hex.encodeHex as 32
                    // lowercase hex characters.
                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));

                    paramsValuePair.add(new BasicNameValuePair("verify_code", verifyCode));
                    paramsValuePair.add(new BasicNameValuePair("lifes", String.valueOf(QuizItaliaUser.lifes)));
                    paramsValuePair.add(new BasicNameValuePair("lifes_buied", String.valueOf(QuizItaliaUser.lifes_buied)));

                    // Joins the pairs with '&' and percent-encodes names and values as UTF-8, in
                    // the order they were added.
                    String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);
                    // The response is not read. Any failure, such as a network error or a bad URI,
                    // falls into the empty catch, so the caller never learns the outcome.
                    httpClient.execute(request);
                    // Not reached if execute throws, so the connection manager is then not shut
                    // down here.
                    httpClient.getConnectionManager().shutdown();
                    // The flag is cleared only after execute returned without an exception, and
                    // only when QuizItalia.userDataRequestServerOK is set.
                    if(QuizItalia.userDataRequestServerOK) {
                        Log.d("Lavoro", "QuizItalia.userDataRequestServerOK QuizItalia.addedFreeLife=false");
                        QuizItalia.addedFreeLife = false;
                    }
                } catch (Exception e) {
                }
            }
        });
        workerThread.start();
    }

	/**
	 * Sends the current answerDoubletime total with action mod_answers_doubletime, using the same
	 * verify code as the other requests. Unlike the purchase requests, it sends no amount bought.
	 */
	public static void sendHttpChangeAnswersDoubleTimeRequest(){
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					String url = QuizItalia.TARGET_URL + "webservice-user.php";
					if(!url.endsWith("?")) url += "?";

					List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
					paramsValuePair.add(new BasicNameValuePair("action","mod_answers_doubletime"));
					paramsValuePair.add(new BasicNameValuePair("id",String.valueOf(QuizItaliaUser.getId())));
					
				    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));
					
					paramsValuePair.add(new BasicNameValuePair("verify_code",verifyCode));
					paramsValuePair.add(new BasicNameValuePair("answers_doubletime",String.valueOf(QuizItaliaUser.getAnswerDoubletime())));

                    String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
					url += paramString;
					URI targetUri = new URI(url);
					request.setURI(targetUri);
                    // the query carries the verify code, so only the path is logged
                    Log.d("Lavoro", "URI"+targetUri.getPath());
					httpClient.execute(request);
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
		});
		workerThread.start();
	}

    /**
     * Reports a purchase with action ins_buyed and what=lifes. LifesBuyed is captured at call
     * time, but value_tot reads lifes_buied when the thread runs.
     */
    public static void sendHttpBuyLifesRequest(final int LifesBuyed){
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();
                    String url = QuizItalia.TARGET_URL + "webservice-user.php";
                    if(!url.endsWith("?")) url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
                    paramsValuePair.add(new BasicNameValuePair("action","ins_buyed"));
                    paramsValuePair.add(new BasicNameValuePair("id",String.valueOf(QuizItaliaUser.getId())));

                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));

                    paramsValuePair.add(new BasicNameValuePair("verify_code",verifyCode));
                    paramsValuePair.add(new BasicNameValuePair("what","lifes"));
                    paramsValuePair.add(new BasicNameValuePair("value_buyed",String.valueOf(LifesBuyed)));
                    paramsValuePair.add(new BasicNameValuePair("value_tot",String.valueOf(QuizItaliaUser.lifes_buied)));

                    String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);

                    // Only the path is logged, as in the other requests, so the query with
                    // verify_code stays out of the log.
                    Log.d("Lavoro","URI"+targetUri.getPath());

                    httpClient.execute(request);
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }
        });
        workerThread.start();
    }


    /**
     * Adds to the field directly and does not save locally. Example: answerDoubletime 20, buy 10,
     * becomes 30, and the request sends value_buyed=10 and value_tot=30.
     */
    public static void buyAnswerDoubleTime(final int answerDoubleTime){
        QuizItaliaUser.answerDoubletime = QuizItaliaUser.answerDoubletime + answerDoubleTime;
        Log.d("Lavoro", "buyAnswerDoubleTime "+answerDoubleTime);
        sendHttpBuyAnswerDoubleTimeRequest(answerDoubleTime);
    }

    /**
     * Same ins_buyed request as for lives, with what=ansdoubletime and the answerDoubletime total
     * read when the thread runs.
     */
    public static void sendHttpBuyAnswerDoubleTimeRequest(final int answerDoubleTimeBuyed){
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();
                    String url = QuizItalia.TARGET_URL + "webservice-user.php";
                    if(!url.endsWith("?")) url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
                    paramsValuePair.add(new BasicNameValuePair("action","ins_buyed"));
                    paramsValuePair.add(new BasicNameValuePair("id",String.valueOf(QuizItaliaUser.getId())));

                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));

                    paramsValuePair.add(new BasicNameValuePair("verify_code",verifyCode));
                    paramsValuePair.add(new BasicNameValuePair("what","ansdoubletime"));
                    paramsValuePair.add(new BasicNameValuePair("value_buyed",String.valueOf(answerDoubleTimeBuyed)));
                    paramsValuePair.add(new BasicNameValuePair("value_tot",String.valueOf(QuizItaliaUser.getAnswerDoubletime())));

                    String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);

                    Log.d("Lavoro","URI"+targetUri.getPath());

                    httpClient.execute(request);
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }
        });
        workerThread.start();
    }

    /**
     * Reports a one-off purchase, with what=extapp and both value_buyed and value_tot fixed at 1.
     */
    public static void sendHttpBuyAppRequest(){
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet();
                    String url = QuizItalia.TARGET_URL + "webservice-user.php";
                    if(!url.endsWith("?")) url += "?";

                    List<NameValuePair> paramsValuePair = new ArrayList<NameValuePair>();
                    paramsValuePair.add(new BasicNameValuePair("action","ins_buyed"));
                    paramsValuePair.add(new BasicNameValuePair("id",String.valueOf(QuizItaliaUser.getId())));

                    String verifyCode = new String(Hex.encodeHex(DigestUtils.md5(QuizItaliaUser.getDeviceId()+QuizItaliaUser.getVerifyString())));

                    paramsValuePair.add(new BasicNameValuePair("verify_code",verifyCode));
                    paramsValuePair.add(new BasicNameValuePair("what","extapp"));
                    paramsValuePair.add(new BasicNameValuePair("value_buyed",String.valueOf(1)));
                    paramsValuePair.add(new BasicNameValuePair("value_tot",String.valueOf(1)));

                    String paramString = URLEncodedUtils.format(paramsValuePair, "utf-8");
                    url += paramString;
                    URI targetUri = new URI(url);
                    request.setURI(targetUri);
                    // Set before execute, so status becomes 3 even if the request then fails, but
                    // only if building the URI succeeded. It is not saved locally here.
                    QuizItaliaUser.setStatus(3); //External App Purchase

                    Log.d("Lavoro","URI"+targetUri.getPath());

                    httpClient.execute(request);
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }
        });
        workerThread.start();
    }

    
}
