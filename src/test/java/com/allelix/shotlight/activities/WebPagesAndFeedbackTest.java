/*
 * Checks, under Robolectric, that the navigation drawer on the shop, blog and feedback screens
 * starts the right activity. It also checks that the web screens load their page into the WebView
 * and that the feedback form passes its text to a mail intent. openFromDrawer clicks a drawer row,
 * asserts the class of the started intent and then builds that activity from the same intent, so
 * each test walks from screen to screen in order. page reads back the URL the screen's WebView was
 * last told to load.
 */
package com.allelix.shotlight.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.allelix.shotlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesAndFeedbackTest {

    /** Taps a row of the screen's drawer and starts, for real, the activity it asks for. */
    static <T extends Activity> T openFromDrawer(Activity from, int row, Class<T> expected) {
        ListView list = (ListView) from.findViewById(R.id.drawer_list);
        // Header views take list positions too, so the row is shifted past them; with one header,
        // row 3 becomes position 4.
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(null, position, position);
        // Robolectric records started intents instead of launching them; this takes the one the
        // click produced, and gets null if no activity was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the recorded intent gives the new screen the same intent the drawer sent.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static String page(Activity activity) {
        // The shadow reports the last URL passed to the WebView, so the check needs no network.
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void drawerShopAndBlogEntriesShowTheirPages() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Rows count drawer entries without headers: row 3 opens the shop, row 4 the blog and row
        // 5 feedback.
        ShopActivity shop = openFromDrawer(feedback, 3, ShopActivity.class);
        assertEquals("https://example.com/shop", page(shop));
        BlogActivity blog = openFromDrawer(shop, 4, BlogActivity.class);
        assertEquals("https://example.com/blog", page(blog));
    }

    @Test
    public void drawerFeedbackEntryOpensTheFormThatSendsTheMessageByMail() {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        FeedbackActivity feedback = openFromDrawer(shop, 5, FeedbackActivity.class);
        assertEquals("Feedback", feedback.getSupportActionBar().getTitle());

        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("The light does not pair");
        feedback.findViewById(R.id.feedback_send).performClick();
        // The send button is expected to start a mail intent, whose action, mailto address and
        // message text are checked one by one.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@example.com"), mail.getData());
        assertEquals("The light does not pair", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
