/*
 * Shows a log-in form; a tap builds the log-in URL with encoded credentials and runs it on a
 * background task. The task downloads the answer and pulls out the first authtoken element, then
 * on the main thread either shows a failure message or stores the token and closes the screen.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Logs a subscriber in against the subscriber server and saves the token as AuthToken in the
 * "Subscription" preferences that VideoPlayerActivity reads. A refused log-in saves nothing.
 */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
    }

    public void onLoginClicked(View view) {
        String username = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        try {
            // URLEncoder escapes spaces and characters such as & so the credentials cannot break
            // the query string; for example "a b&c" becomes "a+b%26c".
            new LoginTask().execute(getString(R.string.iwsBaseUrl) + "?cmd=login&SiteID=" + getString(R.string.iwsSiteID)
                    + "&Username=" + URLEncoder.encode(username, "utf-8")
                    + "&Password=" + URLEncoder.encode(password, "utf-8"));
        } catch (IOException e) {
            // UTF-8 is always supported, so this encoding exception does not occur in practice.
            e.printStackTrace();
        }
    }

    /**
     * Reads <response><authtoken>...</authtoken></response>; "" when there is no token.
     */
    static String parseAuthToken(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        // Scans the whole document without requiring a response root, so a token at any depth is
        // found; the first authtoken wins.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("authtoken")) {
                return XmlUtil.readTextTag(parser);
            }
        }
        return "";
    }

    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try (InputStream stream = XmlDownloader.getStream(urls[0])) {
                return parseAuthToken(stream);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A failed download or parse is shown the same way as a refused log-in.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String token) {
            if (token.equals("")) {
                ((TextView) findViewById(R.id.loginMessage)).setText(R.string.loginFailed);
            } else {
                // commit writes before returning, so the token is saved before the screen closes.
                getSharedPreferences("Subscription", MODE_PRIVATE).edit().putString("AuthToken", token).commit();
                finish();
            }
        }
    }
}
