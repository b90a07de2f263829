/*
 * Tests the paid-video and subscriber flow of the app. A paid video with no saved token sends the
 * user to the subscriber screen. Logging in stores an auth token in the "Subscription"
 * preferences, but only when the password is right. The access check refuses an account until
 * subscribe() marks it as a subscriber. Cancelling the loading dialog keeps the player from
 * starting. Sign-up opens a browser, or the link screen on a TV or when no browser answers.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SubscriberTest extends AppTest {
    /**
     * Opens the News list (category 10, empty search), waits for it to load, taps the "Evening
     * Special" entry, and returns the player it starts. The tests rely on that entry needing a
     * subscription.
     */
    private static VideoPlayerActivity openPaidVideo() throws InterruptedException {
        VideoListActivity list = launch(VideoListActivity.class, new Intent().putExtra("label", "News")
                .putExtra("categoryId", "10").putExtra("searchQuery", ""));
        tap(loadedList(list, R.id.videoList), "Evening Special");
        return follow(VideoPlayerActivity.class);
    }

    private static String savedToken() {
        // Mode 0 is private mode. A missing key gives "", so an empty result means no token was
        // stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Subscription", 0).getString("AuthToken", "");
    }

    /**
     * Only presses the button. The login result arrives later, so callers wait on the returned
     * activity's message or its finishing.
     */
    private static LoginActivity logIn(String password) throws InterruptedException {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.username)).setText("viewer");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void aPaidVideoWithoutATokenOpensTheSubscriberScreen() throws Exception {
        VideoPlayerActivity player = openPaidVideo();
        // With no token, the player finishes at once and hands over to the subscriber screen.
        assertTrue(player.isFinishing());
        SubscriberActivity subscriber = follow(SubscriberActivity.class);
        subscriber.findViewById(R.id.loginButton).performClick();
        follow(LoginActivity.class);
    }

    @Test
    public void logInWithAKnownAccountSavesTheTokenAndAWrongPasswordSavesNothing() throws Exception {
        LoginActivity refused = logIn("guess");
        TextView message = refused.findViewById(R.id.loginMessage);
        // Polls until the failure message is set. Only then is the empty token a real result
        // rather than a login still pending.
        waitFor(() -> message.getText().length() > 0);
        assertEquals(refused.getString(R.string.loginFailed), message.getText().toString());
        assertEquals("", savedToken());

        // "letmein" is the accepted password here. The activity finishing marks success.
        LoginActivity accepted = logIn("letmein");
        waitFor(accepted::isFinishing);
        assertFalse(savedToken().isEmpty());
    }

    @Test
    public void withATokenTheAccessCheckRefusesAnUnsubscribedAccountAndPlaysForASubscriber() throws Exception {
        // Logs in first so the player has a token to check. The account is not yet subscribed, so
        // the check must refuse it.
        waitFor(logIn("letmein")::isFinishing);
        openPaidVideo();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You do not have access"));
        // The dialog's handler runs only once the main looper is idled, and it leads to
        // LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        follow(LoginActivity.class);

        subscribe();
        PlayerTest.waitUntilPlaying(openPaidVideo());
    }

    @Test
    public void cancellingTheLoadingDialogDuringTheAccessCheckStartsNoPlayer() throws Exception {
        subscribe();
        // Queues the AsyncTask work instead of running it. This lets the loading dialog be
        // cancelled while the access check is still pending. runAll then finishes the check, and
        // the next idle delivers its result, which must not create a player.
        PausedExecutorService checks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(checks);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                PlayerTest.video("103", "special.mp3?seconds=3", null, null).putExtra("freeview", false)).create().start().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        checks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.getPlayer());
    }

    @Test
    public void signUpOpensTheSubscribePageInABrowserAndTheLinkScreenOnTv() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SubscriberActivity subscriber = launch(SubscriberActivity.class, null);
        subscriber.findViewById(R.id.signUpButton).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.subscribeUrl), browser.getDataString());

        // Switching the UI mode to television makes the same button open SignUpLinkActivity
        // instead of a browser. That screen's first content child shows the TV subscribe text.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        subscriber.findViewById(R.id.signUpButton).performClick();
        SignUpLinkActivity link = follow(SignUpLinkActivity.class);
        assertEquals(app.getString(R.string.fireTvSubscribeText),
                ((TextView) ((android.view.ViewGroup) link.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutABrowserSignUpFallsBackToTheLinkScreen() {
        // With checks on, starting an activity that nothing resolves throws. No browser is
        // registered, so the view intent fails and startSignUp must fall back to the link screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SubscriptionUtil.startSignUp(launch(SubscriberActivity.class, null));
        follow(SignUpLinkActivity.class);
    }
}
