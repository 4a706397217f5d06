/*
 * Launches MainActivity once and prints the loaded URL, the user agent and the toolbar state to
 * standard output; it asserts nothing, so it fails only if the launch throws.
 */
package com.lu2.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start here: Robolectric, the phone's stand-in, launches MainActivity and shows what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        TextView title = activity.findViewById(R.id.titleText);
        System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        // The title is printed only when the toolbar is VISIBLE; GONE and INVISIBLE both print
        // hidden.
        System.out.println("toolbar: " + (activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE
                ? "shown, title \"" + title.getText() + "\"" : "hidden"));
    }
}
