/* Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): see the README. */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

/**
 * Shows the message and the recipients of a post or of an invitation, with Send and Cancel.
 * Send completes with a new id ("post_id", or "request" and the "to" list); Cancel with a
 * FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	@SuppressWarnings("unchecked")
	static class BuilderBase<CONCRETE extends BuilderBase<?>> {
		final Context context;
		final Bundle parameters;
		OnCompleteListener listener;

		BuilderBase(Context context, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (CONCRETE) this;
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		/**
		 * The session is ignored here, where the SDK's builder uses it to authorize the dialog.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, parameters);
		}

		/**
		 * Only name and description are shown; a missing one prints as null, and other feed
		 * parameters are ignored.
		 */
		public WebDialog build() {
			return new WebDialog(context, parameters.getString("name") + "\n" + parameters.getString("description"),
					"", "post_id", listener);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, parameters);
		}

		public WebDialog build() {
			return new WebDialog(context, parameters.getString("message"), parameters.getString("to", ""), "request",
					listener);
		}
	}

	private WebDialog(Context context, String message, final String to, final String idKey,
			final OnCompleteListener listener) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(to.length() > 0 ? message + "\n" + to : message);
		layout.addView(text);
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle values = new Bundle();
				// A random UUID made on the device, where the SDK returns the id the server
				// assigned.
				values.putString(idKey, UUID.randomUUID().toString());
				if (to.length() > 0)
					values.putString("to", to);
				dismiss();
				listener.onComplete(values, null);
			}
		});
		layout.addView(send);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}
}
