/*
 * Lists the Facebook friends who can still be invited, lets the user pick some up to a daily
 * limit, and sends the picks through a Facebook requests dialog. onCreate applies the saved
 * language, wires the send and sort buttons, loads the already invited friends and the invite
 * count from storage, and then fills the grid. Grid taps add ids to or remove them from
 * idsToInvite. The send button passes that list to sendDirectedInvite, which opens the dialog. On
 * success, the dialog callback updates the stored count, grants lives, records the invited friends
 * and clears the selection.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.evrinix.Struct.QuizItaliaUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity per la visualizzazione della lista di amici di facebook che possono essere
 * invitati all'app
 *
 */
public class InviteFacebookFriendActivity extends Activity {

    /**
     * Grid whose items are the entries of invitableFriends, in their current order.
     */
    private GridView gridViewInvite;
    /**
     * Facebook ids picked in the grid and not yet sent. It is cleared only after a request comes
     * back with a request id.
     */
    private ArrayList<String> idsToInvite = new ArrayList<String>();
    private InviteUserArrayAdapter adapter;
    /**
     * Friends shown in the grid. It is null when QuizItalia has no invitable list, and then the
     * grid is left without an adapter.
     */
    private ArrayList<JSONObject> invitableFriends;
    /**
     * Friends already invited, read from storage in onCreate. They are used to filter
     * invitableFriends.
     */
    private ArrayList<JSONObject> friendInvited = new ArrayList<JSONObject>();
    private WebDialog dialog;
    private Button buttonAZ;
    private Button buttonZA;

    private Button buttonSendInvite;

    /**
     * Facebook session passed to the requests dialog. This class never assigns it beyond its
     * initial null.
     */
    public static Session session = null;

    /**
     * Invites already counted against the daily limit. It is loaded in onCreate, increased after
     * each successful request and written back to storage.
     */
    private int numInvited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /** Gestisco la lingua dell'activity prendendola dalle impostazioni */
        Configuration config = getBaseContext().getResources().getConfiguration();
        // Same language mapping as the other screens, falling back to English. It has to run
        // before setContentView so the layout is inflated with the chosen language.
        switch (QuizItalia.getLanguage(getBaseContext())) {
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
            getResources().updateConfiguration(config, null);
            Locale.setDefault(config.locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.invite_layout);

        buttonSendInvite = (Button) findViewById(R.id.buttonSendInvite);
        buttonSendInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendDirectedInvite(idsToInvite);
            }
        });

        buttonAZ = (Button) findViewById(R.id.buttonAZ);
        buttonAZ.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sorts invitableFriends in place by name, case-insensitively, from A to Z, then
                // asks the adapter to redraw. Grid positions then refer to the new order.
                if (invitableFriends != null) {
                    Collections.sort(invitableFriends,
                            new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject s1,
                                                   JSONObject s2) {

                                    return s1.optString("name").toString().compareToIgnoreCase(s2.optString("name").toString());
                                }
                            });

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        buttonZA = (Button) findViewById(R.id.buttonZA);
        buttonZA.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (invitableFriends != null) {
                    Collections.sort(invitableFriends,
                            new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject s1,
                                                   JSONObject s2) {

                                    // The arguments are swapped compared with the A-Z button,
                                    // which gives a Z-A order.
                                    return s2.optString("name").toString().compareToIgnoreCase(s1.optString("name").toString());
                                }
                            });

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        /** Recupero gli amici già invitati */
        friendInvited = QuizItalia.getInvitedFacebookFriends(this);

        /** Recupero il numero di amici che ho invitato */
        numInvited = QuizItalia.getNumInvited(this);

        gridViewInvite = (GridView) findViewById(R.id.gridViewInvite);

        // Must run after friendInvited and numInvited are loaded, because both the filtering and
        // the limit check depend on them.
        loadInvitableFriendsForInvites();
    }

    /**
     * Does nothing when no friend is selected. Otherwise the ids are joined with commas for the
     * "to" field, for example ["101","202"] becomes "101,202".
     */
    private void sendDirectedInvite(List<String> invitableTokens) {
        // We shouldn't call this unless we know we have at least one
        // invitable friend, make sure.

        if (invitableTokens.size() > 0) {
            Bundle params = new Bundle();
            params.putString("message", getString(R.string.play_quizitalia));

            params.putString("to", TextUtils.join(",", invitableTokens));
            params.putString("link", "https://play.google.com/store/apps/details?id=com.evrinix.quizitalia");
            showDialogWithoutNotificationBar("apprequests", params);
        }
    }

    private void showDialogWithoutNotificationBar(String action, Bundle params) {
        // Builds the Facebook requests dialog from the session and params. The action argument is
        // not read. The callback is where all the bookkeeping for a successful invite happens.
        dialog = (new WebDialog.RequestsDialogBuilder(this, session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                if (error != null && !(error instanceof FacebookOperationCanceledException)) {
                    if (error instanceof FacebookOperationCanceledException) {
                        Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (values != null) {
                        String requestId = values.getString("request");
                        // A non-null "request" value means the request was sent. A null one means
                        // the user cancelled inside the dialog.
                        if (requestId != null) {

                            QuizItalia.saveRequestIdIntoSharedPreferences(requestId, getApplicationContext());
                            // Adds the size of the batch to the stored count. For example, 3
                            // earlier invites plus 2 selected ids gives 5.
                            numInvited += idsToInvite.size();
                            QuizItalia.setNumInvited(InviteFacebookFriendActivity.this, numInvited);

                            /** Salvo gli amici invitati in memoria */
                            for (String id : idsToInvite) {

                                /** Ad ogni invito aggiungo subito 3 vite */
                                QuizItaliaUser.addFreeLifes(3, InviteFacebookFriendActivity.this);

                                // Looks up each sent id in the full invitable list so that the
                                // whole friend JSON, including the picture URL, is stored.
                                // loadInvitableFriendsForInvites later matches on that URL.
                                for (JSONObject facebookFriend : QuizItalia.getInvitableFacebookFriends()) {

                                    if (facebookFriend.optString("id").equals(id)) {

                                        QuizItalia.addInvitedFacebookFriends(facebookFriend, InviteFacebookFriendActivity.this);
                                    }
                                }
                            }
                            // The friends invited are no longer selected for the next batch.
                            idsToInvite.clear();
                        }
                        else {
                            // User clicked the Cancel button
                            Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog = null;
                }
            }
        }).build();
        Window dialog_window = dialog.getWindow();
        // Sets the dialog window to full screen so the status bar is hidden while the dialog is
        // open.
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    private void loadInvitableFriendsForInvites() {
        // Sorts by name A-Z before filtering, so the grid starts in alphabetical order.
        invitableFriends = (ArrayList<JSONObject>) QuizItalia
                .getInvitableFacebookFriends();
        if (invitableFriends != null) {

            Collections.sort(invitableFriends, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject s1, JSONObject s2) {

                    return s1.optString("name").toString().compareToIgnoreCase(s2.optString("name").toString());
                }
            });

            /** Tolgo dalla lista gli amici già invitati, confrontando l'url della foto */
            for (JSONObject invited : friendInvited) {

                // Holds the last invitable index whose picture URL equals the invited friend's
                // URL. At most one entry is removed for each invited friend.
                int found = -1;

                for (int i = 0; i < invitableFriends.size(); i++) {

                    String urlPhotoFriendInvited = "";

                    try {
                        // A friend without picture.data.url stays at the empty string instead of
                        // failing.
                        urlPhotoFriendInvited = invited.getJSONObject("picture")
                                .getJSONObject("data").get("url").toString();
                    } catch (JSONException e) {
                    }

                    String urlPhotoFriend = "";
                    try {
                        urlPhotoFriend = invitableFriends.get(i)
                                .getJSONObject("picture").getJSONObject("data")
                                .get("url").toString();
                    } catch (JSONException e) {
                    }
                    Log.d("Lavoro", "urlPhotoFriendUsedInvited"
                            + urlPhotoFriendInvited);
                    if (urlPhotoFriendInvited.equals(urlPhotoFriend)) {
                        found = i;
                    }
                }

                if (found >= 0) {
                    invitableFriends.remove(found);
                }

            }

            // The adapter is built only after the filtering, so friends already invited are never
            // shown.
            adapter = new InviteUserArrayAdapter(this, invitableFriends);

            gridViewInvite.setAdapter(adapter);
            gridViewInvite
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            // Add or remove the friend from the selected list,
                            // up to the daily maximum.
                            String invitableToken = invitableFriends.get(position).optString("id");
                            // Tapping a selected friend removes them from the selection and turns
                            // canInviteFriend back on.
                            if (idsToInvite.contains(invitableToken)) {
                                QuizItalia.canInviteFriend = true;
                                idsToInvite.remove(invitableToken);
                            }
                            else {
                                // The flag turns false when the friend being added is the last one
                                // the limit allows. With a limit of 10 and numInvited of 7, the
                                // third pick (2+7+2=11) clears the flag and is still added. The
                                // fourth pick (3+7+1=11) is refused with a toast.
                                if (idsToInvite.size() + numInvited + 2 > QuizItalia.numMaxFriendInvitableDay)
                                    QuizItalia.canInviteFriend = false;

                                if (idsToInvite.size() + numInvited + 1 <= QuizItalia.numMaxFriendInvitableDay)
                                    idsToInvite.add(invitableToken);
                                else
                                    Toast.makeText(InviteFacebookFriendActivity.this, getString(R.string.reach_limit_friend_invitable_now), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

        }
    }
}
