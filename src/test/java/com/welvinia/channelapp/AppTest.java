/*
 * Base for Robolectric tests: the feed and subscriber servers start once per test class, tests
 * launch activities and follow the intents they start, and waitFor advances the main looper while
 * background tasks finish. subscribe adds an account to the subscriber server's set and stores its
 * token where the app reads it; the after hook clears that set between tests.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.welvinia.stubs.FeedServer;
import com.welvinia.stubs.SubscriberServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app inside Robolectric against the stand-in servers, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startStandIns() throws IOException {
        FeedServer.start();
        SubscriberServer.start();
    }

    /** Runs the main looper, leaving real time to the background threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second limit, after which the final assert fails with a message instead of the test
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling 10 ms of looper time runs posted callbacks such as onPostExecute, and the
            // short sleep lets the real background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Marks the stand-in's account viewer subscribed, as only tests may, and logs it in. */
    static void subscribe() throws Exception {
        SubscriberServer.SUBSCRIBERS.add("viewer");
        // Uses the app's own parser on the server's log-in answer, so the token matches what
        // LoginActivity would store.
        String token = LoginActivity.parseAuthToken(XmlDownloader.getStream(
                "http://127.0.0.1:18081/iws?cmd=login&Username=viewer&Password=letmein"));
        RuntimeEnvironment.getApplication().getSharedPreferences("Subscription", 0).edit()
                .putString("AuthToken", token).commit();
    }

    @After
    public void unsubscribe() {
        SubscriberServer.SUBSCRIBERS.clear();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs the activity's lifecycle through to resumed and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches what the app last started, which must be of the given type. */
    static <T extends Activity> T follow(Class<T> type) {
        // Takes the next started intent from the application's queue; if nothing was started,
        // getComponent fails on null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    static ListView loadedList(Activity activity, int id) throws InterruptedException {
        return loadedList(activity.getWindow().getDecorView(), id);
    }

    static ListView loadedList(android.view.View root, int id) throws InterruptedException {
        ListView list = root.findViewById(id);
        // The list counts as loaded once an adapter is attached.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Taps the row whose item prints as the text. */
    static void tap(ListView list, String text) {
        String[] titles = titles(list);
        for (int i = 0; i < titles.length; i++) {
            if (text.equals(titles[i])) {
                // Clicks at position i with a null view and id 0, which reaches the list's item
                // click listener.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String[] titles(ListView list) {
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) {
            Object item = list.getItemAtPosition(i);
            // Video rows are matched by title, any other item by its String.valueOf text.
            titles[i] = item instanceof Video ? ((Video) item).getTitle() : String.valueOf(item);
        }
        return titles;
    }
}
