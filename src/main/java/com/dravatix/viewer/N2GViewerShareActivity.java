/*
 * Shows the image and an editable text, and keeps the send button enabled only while the text has
 * a non-whitespace character. Sending runs on a new thread: Twitter through twitter4j with the
 * app's consumer pair and the stored access token pair, and Facebook as a multipart POST to the
 * Graph API built by hand. The result comes back on the UI thread as a toast; success finishes the
 * activity, and failure re-enables the button through updateState.
 */
package com.dravatix.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.SnsHandler;
import com.dravatix.sns.TwitterHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The share editor: the image and a text to post to Facebook ("type" 0) or Twitter ("type" 1)
 * with the token the network's sign-in stored. Extras: "type", "file" (the image), "title" (the
 * text it starts with).
 */
public class N2GViewerShareActivity extends Activity {

	/**
	 * Only shown as a countdown; the text is not cut or blocked when it is longer, so the count
	 * can go negative.
	 */
	private static final int TWITTER_MAX_LENGTH = 140;

	private int mType;
	private File mImage;
	private EditText mContent;
	private TextView mSize;
	private View mSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_res_layout_share_editor);

		// Without a "type" extra the editor posts to Facebook.
		mType = getIntent().getIntExtra("type", SnsHandler.FACEBOOK);
		String file = getIntent().getStringExtra("file");
		// A null path means no image; hasImage also requires that the file exists, so a stale path
		// posts text only.
		mImage = file == null ? null : new File(file);
		Utils.setImageByPath((ImageView) findViewById(R.id.iv_thumb), file);

		mSize = (TextView) findViewById(R.id.tv_size);
		// The remaining-characters counter is shown for Twitter only.
		mSize.setVisibility(mType == SnsHandler.TWITTER ? View.VISIBLE : View.GONE);
		mSend = findViewById(R.id.btn_send);
		mContent = (EditText) findViewById(R.id.et_content);
		mContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateState();
			}
		});
		// Setting the starting text fires the watcher, so a 25-character title shows 140 - 25 =
		// 115.
		mContent.setText(getIntent().getStringExtra("title"));
		updateState();

		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// the characters left for Twitter; an empty text can't be sent
	private void updateState() {
		mSize.setText(String.valueOf(TWITTER_MAX_LENGTH - mContent.length()));
		// A text of only spaces, such as "   ", disables the button.
		mSend.setEnabled(mContent.getText().toString().trim().length() > 0);
	}

	private void send() {
		final String text = mContent.getText().toString();
		if (text.trim().length() == 0) {
			return;
		}
		// Disabled while posting so a second tap cannot start another post; on failure updateState
		// enables it again.
		mSend.setEnabled(false);
		// Network calls cannot run on the main thread on Android, so both senders run on this
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent;
				try {
					if (mType == SnsHandler.TWITTER) {
						sendTwitter(text);
					} else {
						sendFacebook(text);
					}
					// Any exception from either sender counts as failure, including the Graph
					// API's non-200 answer.
					sent = true;
				} catch (Exception e) {
					e.printStackTrace();
					sent = false;
				}
				final boolean complete = sent;
				// The toast and finish must run on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int message = mType == SnsHandler.TWITTER
								? (complete ? R.string.send_complete_twitter : R.string.send_error_twitter)
								: (complete ? R.string.send_complete_facebook : R.string.send_error_facebook);
						Toast.makeText(N2GViewerShareActivity.this, message, Toast.LENGTH_SHORT).show();
						if (complete) {
							finish();
						} else {
							updateState();
						}
					}
				});
			}
		}).start();
	}

	private SharedPreferences preferences() {
		return getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE);
	}

	private boolean hasImage() {
		return mImage != null && mImage.isFile();
	}

	// twitter4j's endpoints come from its twitter4j.* system properties
	private void sendTwitter(String text) throws Exception {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(SnsHandler.TWITTER_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(SnsHandler.TWITTER_CONSUMER_SECRET);
		// Both tokens are null when TwitterDialog has stored none.
		builder.setOAuthAccessToken(preferences().getString(TwitterHandler.ACCESS_TOKEN, null));
		builder.setOAuthAccessTokenSecret(preferences().getString(TwitterHandler.ACCESS_TOKEN_SECRET, null));
		StatusUpdate status = new StatusUpdate(text);
		// The image is attached only when the file exists.
		if (hasImage()) {
			status.setMedia(mImage);
		}
		new TwitterFactory(builder.build()).getInstance().updateStatus(status);
	}

	// a photo post (me/photos) with the image, else a feed post (me/feed), as multipart form data
	private void sendFacebook(String text) throws Exception {
		// The boundary separates the parts of the body; the time makes it differ from one post to
		// the next.
		String boundary = "N2GViewer" + System.currentTimeMillis();
		// GRAPH_URL ends with "/", so this gives ".../me/photos" or ".../me/feed".
		HttpURLConnection con = (HttpURLConnection) new URL(FacebookHandler.GRAPH_URL
				+ (hasImage() ? "me/photos" : "me/feed")).openConnection();
		try {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = con.getOutputStream();
			// An empty access token is sent when none is stored.
			writePart(out, boundary, "access_token", null, preferences().getString(FacebookHandler.ACCESS_TOKEN, ""));
			writePart(out, boundary, "message", null, text);
			if (hasImage()) {
				// Only the file part's head is written here; its bytes are copied next, and the
				// CRLF after them ends the part.
				writePart(out, boundary, "source", mImage.getName(), null);
				InputStream in = new FileInputStream(mImage);
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the file, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary carries two trailing dashes, which end the body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and reads the status; anything but 200 is thrown,
			// so send reports failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Graph API answered " + con.getResponseCode());
			}
		} finally {
			con.disconnect();
		}
	}

	// a part's head, and its value when it has one (a file's bytes follow the head)
	private static void writePart(OutputStream out, String boundary, String name, String fileName, String value)
			throws Exception {
		// For name "message" the head is the boundary line, then Content-Disposition: form-data;
		// name="message" and a blank line; a file part adds filename and a Content-Type of
		// image/jpeg.
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "\r\n\r\n" : "; filename=\"" + fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
		out.write((head + (value == null ? "" : value + "\r\n")).getBytes("UTF-8"));
	}
}
