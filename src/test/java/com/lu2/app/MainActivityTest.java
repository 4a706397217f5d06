/*
 * Robolectric tests that drive MainActivity through its WebView and through the JavaScript bridge
 * object the activity registers under the name jsB. Each test gets a fresh activity from launch,
 * which also keeps in fields the WebView's shadow, the pull-to-refresh layout and the bridge.
 * Tests fire WebViewClient and WebChromeClient callbacks, popup menu clicks and bridge calls by
 * hand, then read back loaded URLs, toasts, the clipboard and started intents. Bridge methods are
 * mostly called on the test thread; the record-store test also calls them from a second thread to
 * check how the started page's origin limits access.
 */
package com.lu2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Asset URL the activity is expected to load at start and on the home menu item; several tests
     * compare getLastLoadedUrl against it.
     */
    private static final String HOME = "file:///android_asset/index.html";

    private MainActivity activity;
    private WebView webView;
    /**
     * Robolectric's shadow of webView, which counts goBack, goForward and reload and records the
     * last loaded URL, the clear calls and the last evaluated script; most assertions read these.
     */
    private ShadowWebView web;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The object MainActivity added as a JavaScript interface; tests call its methods directly, as
     * a page's script would.
     */
    private MainActivity.JsBridge jsB;

    @Before
    public void launch() {
        // setup() runs create, start and resume and makes the activity visible, so the start page
        // is already loaded when each test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        swipeRefresh = activity.findViewById(R.id.swipe_refresh);
        // Looked up by the name the interface was registered under; the first test checks it is
        // not null.
        jsB = (MainActivity.JsBridge) web.getJavascriptInterface("jsB");
    }

    @Test
    public void startLoadsHomePageWithBridgeAndToolbarHidden() {
        // The initial state: home loaded, toolbar GONE, pull-to-refresh off until the page enables
        // it, and a user agent ending with the app's marker.
        assertEquals(HOME, web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertFalse(swipeRefresh.isEnabled());
        assertNotNull(jsB);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" jsB_app/1.0"));
    }

    @Test
    public void progressBarShowsProgressAndHidesAtHundred() {
        ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
        // Progress is reported by calling the chrome client directly; 40 must show and fill the
        // bar, and 100 is the value that hides it.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void pageFinishedStopsRefreshingAndAsksThePageForItsThemeColor() {
        swipeRefresh.setRefreshing(true);
        // onPageFinished must end a running refresh spinner and inject a script that passes a meta
        // element's content to jsB.autoSetBarColor.
        web.getWebViewClient().onPageFinished(webView, HOME);
        assertFalse(swipeRefresh.isRefreshing());
        assertTrue(web.getLastEvaluatedJavascript().contains("jsB.autoSetBarColor(meta.content)"));
    }

    @Test
    public void menuItemsEachDoTheirWork() {
        activity.findViewById(R.id.menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Eight items; click finds each by its exact title, so renaming a menu title breaks this
        // test.
        assertEquals(8, popup.getMenu().size());

        click(popup, "扫码");
        assertEquals(ScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Leaves home first, so the home item's loadUrl shows up as a change back to HOME.
        jsB.goToLocalPage("other.html");
        click(popup, "主页");
        assertEquals(HOME, web.getLastLoadedUrl());
        // Two history entries give back and forward something to work on; the assertions count
        // goBack and goForward calls, not the resulting URL.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("file:///android_asset/other.html");
        click(popup, "后退");
        assertEquals(1, web.getGoBackInvocations());
        click(popup, "前进");
        assertEquals(1, web.getGoForwardInvocations());
        click(popup, "刷新");
        assertEquals(1, web.getReloadInvocations());
        click(popup, "清除缓存");
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled());
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        click(popup, "复制网址");
        assertEquals(webView.getUrl(), clipboardText());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // Clears earlier starts so the check sees only what 外部打开 does: on the local page loaded so
        // far it must start nothing, and on an https page it must send ACTION_VIEW with that URL.
        shadowOf(activity).clearNextStartedActivities();
        click(popup, "外部打开");
        assertNull(shadowOf(activity).getNextStartedActivity());
        webView.loadUrl("https://example.com/");
        click(popup, "外部打开");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/"), view.getData());
    }

    @Test
    public void backGoesBackInHistoryElseConfirmsExit() {
        // With history the back key goes back; without it a confirmation dialog appears, and only
        // after its positive button and an idled main looper is the activity finishing.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanFromHomeScreenStoresTellsCopiesAndToasts() throws Exception {
        // The camera in these tests takes its frames from the picture at this path; finally clears
        // it so later tests don't scan the same code.
        System.setProperty("camera.picture", ScanActivityTest.codePicture("https://example.com/42"));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        try {
            activity.findViewById(R.id.menu_btn).performClick();
            click(ShadowPopupMenu.getLatestPopupMenu(), "扫码");
            // Full round trip: the intent MainActivity started builds a real ScanActivity, which
            // decodes the frame and finishes, and its result code and intent are handed back
            // through receiveResult.
            Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
            ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
            ScanActivityTest.waitUntil(scanner::isFinishing);
            shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("camera.picture");
        }

        // The scan is stored as exactly one record in the jsBhistory preferences, readable through
        // getone under category history; the page is told via window.onNewRecord, and the text
        // also goes to the clipboard with a toast.
        SharedPreferences history = activity.getSharedPreferences("jsBhistory", Context.MODE_PRIVATE);
        assertEquals(1, history.getAll().size());
        String key = history.getAll().keySet().iterator().next();
        assertEquals("https://example.com/42", new JSONObject(jsB.getone("history", key)).getString("value"));
        assertTrue(web.getLastEvaluatedJavascript().startsWith("if(window.onNewRecord) window.onNewRecord(\"history\""));
        assertEquals("https://example.com/42", clipboardText());
        assertEquals("内容已复制: https://example.com/42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsOnceThePageEnablesIt() throws Exception {
        jsB.enablePullRefresh();
        assertTrue(swipeRefresh.isEnabled());
        // What a pull gesture ends in: the listener that MainActivity registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // field; an androidx change to that field name breaks this test.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void bridgeStartCameraScanOpensScannerForResult() {
        jsB.startCameraScan();
        assertEquals(ScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void bridgeCopyTextCopiesAndToasts() {
        jsB.copyText("hello");
        assertEquals("hello", clipboardText());
        assertEquals("复制完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeBarColorsSetStatusBarAndToolbarWithReadableIcons() {
        View toolbar = activity.findViewById(R.id.toolbar);
        View decor = activity.getWindow().getDecorView();
        // setBarColor colours status bar and toolbar alike; autoSetBarColor also picks the icon
        // style, so light #FAFAFA sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and dark #202020 clears it.
        jsB.setBarColor("#336699");
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) toolbar.getBackground()).getColor());

        jsB.autoSetBarColor("#FAFAFA");
        assertEquals(Color.parseColor("#FAFAFA"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#FAFAFA"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        jsB.autoSetBarColor("#202020");
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Empty and unparseable colours must be ignored without throwing, leaving the last good
        // colour #202020 in place.
        jsB.autoSetBarColor("");
        jsB.autoSetBarColor("not a colour");
        jsB.setBarColor("not a colour");
        assertEquals(Color.parseColor("#202020"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void bridgeClearCacheReloadAndOpenInBrowser() {
        // Cache and history must both be cleared; the toast 清除完成 differs from the menu's 清除成功,
        // which tells the two paths apart.
        jsB.clearCache();
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled());
        assertEquals("清除完成", ShadowToast.getTextOfLatestToast());
        jsB.reload();
        assertEquals(1, web.getReloadInvocations());
        jsB.openInBrowser("https://example.com/");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/"), view.getData());
    }

    @Test
    public void bridgeSetsTitleAndShowsAndHidesToolbar() {
        jsB.setTitle("标题");
        assertEquals("标题", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        jsB.showToolbar();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        jsB.hideToolbar();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void bridgeEnablesAndDisablesPullRefresh() {
        jsB.enablePullRefresh();
        assertTrue(swipeRefresh.isEnabled());
        jsB.disablePullRefresh();
        assertFalse(swipeRefresh.isEnabled());
    }

    @Test
    public void goToLocalPageLoadsOnlyHtmlInsideAssets() {
        // Only HTML paths inside the assets folder load; a ../ escape, a non-HTML file and null
        // are all refused, so the last loaded URL stays level1.html.
        jsB.goToLocalPage("game/level1.html");
        assertEquals("file:///android_asset/game/level1.html", web.getLastLoadedUrl());
        jsB.goToLocalPage("../secret.html");
        jsB.goToLocalPage("game/data.json");
        jsB.goToLocalPage(null);
        assertEquals("file:///android_asset/game/level1.html", web.getLastLoadedUrl());
    }

    @Test
    public void recordStoreKeepsEachCategoryApart() throws Exception {
        // addone also notifies the page, and the evaluated script carries the key as a quoted JSON
        // string.
        jsB.addone("notes", "k1", "first");
        assertEquals("first", new JSONObject(jsB.getone("notes", "k1")).getString("value"));
        assertTrue(web.getLastEvaluatedJavascript().contains(JSONObject.quote("k1")));

        // addone leaves an existing key untouched (the value stays first); editone is what changes
        // it.
        jsB.addone("notes", "k1", "second");
        assertEquals("first", new JSONObject(jsB.getone("notes", "k1")).getString("value"));
        jsB.editone("notes", "k1", "edited");
        assertEquals("edited", new JSONObject(jsB.getone("notes", "k1")).getString("value"));

        jsB.addone("notes", "k2", "other");
        // k1 under links must stay out of notes, so getall of notes holds just k1 and k2.
        jsB.addone("links", "k1", "elsewhere");
        JSONObject all = new JSONObject(jsB.getall("notes"));
        assertEquals(2, all.length());
        assertEquals("other", all.getJSONObject("k2").getString("value"));

        jsB.delone("notes", "k1");
        // A missing record reads as an empty string and an emptied category as {}, while the links
        // record survives delall of notes.
        assertEquals("", jsB.getone("notes", "k1"));
        jsB.delall("notes");
        assertEquals("{}", jsB.getall("notes"));
        assertEquals("elsewhere", new JSONObject(jsB.getone("links", "k1")).getString("value"));

        // A page's calls come on the bridge's own thread: an outside page may not touch the records,
        // nor hear of the app's own new record.
        ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
        // After an outside https page starts, a call from the bridge thread fails, which surfaces
        // as an ExecutionException from the future.
        web.getWebViewClient().onPageStarted(webView, "https://example.com/", null);
        assertThrows(ExecutionException.class, () -> bridgeThread.submit(() -> jsB.getall("links")).get());
        // The same kind of call from the test thread still stores the record, yet no script naming
        // it is sent to the outside page.
        jsB.addone("history", "scan", "text");
        assertEquals("text", new JSONObject(jsB.getone("history", "scan")).getString("value"));
        assertFalse(web.getLastEvaluatedJavascript().contains("scan"));
        // Starting the home page again restores access from the bridge thread; links still holds
        // its one record.
        web.getWebViewClient().onPageStarted(webView, HOME, null);
        assertEquals(1, new JSONObject(bridgeThread.submit(() -> jsB.getall("links")).get()).length());
    }

    /**
     * Fires the popup's click listener with the first item whose title matches, rather than
     * clicking on screen; contentEquals compares the CharSequence title by content. With no match
     * it throws AssertionError.
     */
    private static void click(PopupMenu popup, String title) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private String clipboardText() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip, where the copy actions put their
        // text.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
