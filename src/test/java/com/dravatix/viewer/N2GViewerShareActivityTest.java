/*
 * A Robolectric test of the share editor for Twitter. It stores the sign-in flag and tokens,
 * starts the editor with a title, and checks the prefilled text and counter. It then checks that
 * whitespace-only text sends nothing. Finally it checks that a real send to the unreachable API
 * ends in the Twitter error toast, with the editor left open.
 */
package com.dravatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dravatix.sns.SnsHandler;
import com.dravatix.sns.TwitterHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class N2GViewerShareActivityTest {

    @Test
    public void anEmptyTextIsNotSentAndATwitterSendWithoutTheServiceFails() throws Exception {
        // twitter4j's API address points at a closed port of this machine
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:1/");
        SnsHandler.TWITTER_CONSUMER_KEY = "key";
        SnsHandler.TWITTER_CONSUMER_SECRET = "secret";
        Intent intent = new Intent().putExtra("type", SnsHandler.TWITTER).putExtra("title", "Reading Hanlife");
        // The sign-in flag and both tokens are committed before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(SnsHandler.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(SnsHandler.TWITTER_LOGIN, true).putString(TwitterHandler.ACCESS_TOKEN, "token")
                .putString(TwitterHandler.ACCESS_TOKEN_SECRET, "token-secret").commit();
        N2GViewerShareActivity editor = Robolectric.buildActivity(N2GViewerShareActivity.class, intent).setup().get();

        EditText text = (EditText) editor.findViewById(R.id.et_content);
        assertEquals("Reading Hanlife", text.getText().toString());
        // The counter shows 125 for the 15-character prefilled title.
        assertEquals("125", ((TextView) editor.findViewById(R.id.tv_size)).getText().toString());

        text.setText("  ");
        assertFalse(editor.findViewById(R.id.btn_send).isEnabled());
        // The button is disabled, so the click must start nothing. After the wait and idle, no
        // toast has appeared.
        editor.findViewById(R.id.btn_send).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        text.setText("Page 3");
        editor.findViewById(R.id.btn_send).performClick();
        // The send finishes off the main thread. This polls for up to 100 × 100 ms until its toast
        // appears.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(editor.getString(R.string.send_error_twitter), ShadowToast.getTextOfLatestToast());
        // A failed send leaves the editor open.
        assertFalse(editor.isFinishing());
    }
}
