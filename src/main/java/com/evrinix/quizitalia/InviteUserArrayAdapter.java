/*
 * Fills each grid cell with a friend's name from a JSON object, then fetches the picture in the
 * background when the object holds picture.data.url.
 */
package com.evrinix.quizitalia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.utils.AsyncImageRetrieve;

import org.json.JSONObject;

import java.util.List;

/**
 * Adapter della griglia degli amici invitabili: nome e foto di ciascuno.
 * Usa la lista del chiamante, che la ordina sul posto.
 */
public class InviteUserArrayAdapter extends ArrayAdapter<JSONObject> {

	public InviteUserArrayAdapter(Context context, List<JSONObject> friends) {
		super(context, R.layout.invite_cell, friends);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell when the grid passes one, otherwise inflates a new cell that is
		// not attached to parent.
		View cell = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.invite_cell, parent, false);
		JSONObject friend = getItem(position);
		((TextView) cell.findViewById(R.id.textViewFriend)).setText(friend.optString("name"));
		JSONObject data = friend.optJSONObject("picture") == null ? null
				: friend.optJSONObject("picture").optJSONObject("data");
		String url = data == null ? "" : data.optString("url");
		if (url.length() > 0) {
			// The last path segment is the file name passed for the download, so a URL ending in
			// /pictures/a.png gives a.png.
			String[] parts = url.split("/");
			new AsyncImageRetrieve(null, (ImageView) cell.findViewById(R.id.imageViewFriend),
					QuizItalia.dirLavoro, true).execute(url, parts[parts.length - 1]);
		}
		return cell;
	}
}
