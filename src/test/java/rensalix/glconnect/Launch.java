package rensalix.glconnect;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as Android does and prints the page that it opened (README: start). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Nothing is asserted; the test fails only if startup throws.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        System.out.println("MainActivity opened " + shadowOf(webView).getLastLoadedUrl());
    }
}
