/* The host's part of the start (see README.md): starts the stand-in servers, then the app's
 * launcher activity inside Robolectric, and prints what its first screen lists. Run on its own
 * with -Dtest=Launcher; the test run leaves it out. */
package com.welvinia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.welvinia.channelapp.CategoryListActivity;
import com.welvinia.channelapp.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        FeedServer.start();
        SubscriberServer.start();
        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.categoryList);
        for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        System.out.println("Categories:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
