/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A graph request answered on the main thread from the stand-in's graph data
 * (facebook-graph.json in stubs/data): an object for a path such as "me", or a list
 * under "data" for a path such as "me/invitable_friends". Any other path answers with an error.
 */
public class Request {
	private final String graphPath;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	/**
	 * Session, parameters and HTTP method are ignored here, unlike the SDK, which sends them.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
					for (int i = 0; i < data.length(); i++)
						users.add(new JsonGraphUser(data.optJSONObject(i)));
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests)
			request.executeAsync();
	}

	/**
	 * Empty body: parameters are dropped, unlike the SDK, which sends them with the request.
	 */
	public void setParameters(Bundle parameters) {
	}

	/**
	 * Answers from the bundled graph data on the calling thread; the SDK sends the request over
	 * the network in the background.
	 */
	public void executeAsync() {
		final Response response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private Response answer() {
		try {
			InputStream in = Request.class.getResourceAsStream("/facebook-graph.json");
			JSONObject graph = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			Object value = graph.opt(graphPath);
			if (value instanceof JSONObject)
				return new Response(new JsonGraphUser((JSONObject) value), null);
			if (value instanceof JSONArray)
				return new Response(new JsonGraphUser(new JSONObject().put("data", value)), null);
			return new Response(null, new FacebookRequestError("Unknown path: " + graphPath));
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		}
	}
}
