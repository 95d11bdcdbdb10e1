/*
 * Robolectric tests that build MainActivity and drive its address bar, WebViewClient,
 * WebChromeClient, menu, back handling and touch, checking what the WebView shadow recorded.
 * Before each test a real local HTTP server starts serving stubs/widget.js, and Task.scriptUrl is
 * pointed at it, so the activity's background fetch stays on this machine. start() builds the
 * activity and caches its views. finishTask() drains the fetch and delivers its result, and must
 * run before any check of the stored script. The server is stopped after each test.
 */
package com.misalia.y2mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of ../shared/JOBS.md, each through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests expect this page at launch, a blank address bar whenever it is visited, and no
     * widget script on pages under it.
     */
    private static final String HOME = "https://portal.appsite.example/";
    /**
     * Appended after the fetched script on injection, so the expected evaluation is script + INIT.
     */
    private static final String INIT = ";(new Y2mateWidget.Y2mate).initBtn();";

    private HttpServer server;
    private String script;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private EditText inputUrl;

    /** Serves the stand-in widget script of stubs/ on this machine and points Task at it. */
    @Before
    public void serveWidgetScript() throws Exception {
        byte[] body = Files.readAllBytes(Paths.get("stubs/widget.js"));
        script = new String(body, "UTF-8");
        // Port 0 lets the system choose a free port, which is read back below. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/widget.js", exchange -> {
            // The declared length equals the file size, so the client reads exactly the file's
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Must be set before start(), because the Task launched by the activity reads this field
        // in doInBackground.
        Task.scriptUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/widget.js";
    }

    @After
    public void stopServer() {
        // In the widget test the field holds a second server by now, and this stops that one.
        server.stop(0);
    }

    private void start() {
        // setup() drives the activity from create through resume, so the home load and the Task
        // launch have happened when it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        inputUrl = activity.findViewById(R.id.input_url);
    }

    /** Waits until Task's background fetch is done (it runs on the serial executor), then delivers its result. */
    private void finishTask() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one job at a time in submission order, so this latch counts down
        // only after the queued fetch has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 10-second bound fails the test instead of hanging if the fetch never ends.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper, and idling it runs that callback, which
        // stores the script.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowWebView.getWebViewClient();
    }

    @Test
    public void start_loadsHomePageWithBlankBarAndFetchesWidget() throws Exception {
        start();
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertEquals("", inputUrl.getText().toString());
        finishTask();
        assertEquals(script, Util.readY2mateJs(activity));
    }

    /**
     * Sets the text, then fires the given editor action at the field's listener as a keyboard key
     * would.
     */
    private void type(String text, int action) {
        inputUrl.setText(text);
        inputUrl.onEditorAction(action);
    }

    @Test
    public void addressBar_loadsAddressesAsTheyAreHostsWithHttpsAndWordsAsSearch() {
        start();
        // An address with a scheme loads unchanged, and the bar reads blank afterwards, as it does
        // for file: pages in the history test.
        type("file:///sdcard/page.html", EditorInfo.IME_ACTION_DONE);
        assertEquals("file:///sdcard/page.html", shadowWebView.getLastLoadedUrl());
        assertEquals("", inputUrl.getText().toString());
        type("http://example.com:8080/x", EditorInfo.IME_ACTION_DONE);
        assertEquals("http://example.com:8080/x", shadowWebView.getLastLoadedUrl());
        type("news.example.org/a?b=1", EditorInfo.IME_ACTION_NEXT);
        assertEquals("https://news.example.org/a?b=1", shadowWebView.getLastLoadedUrl());
        assertEquals("https://news.example.org/a?b=1", inputUrl.getText().toString());
        // Words are not an address, so they go to a search with the space encoded as %20.
        type("funny cats", EditorInfo.IME_ACTION_UNSPECIFIED);
        assertEquals("https://www.google.com/search?q=funny%20cats", shadowWebView.getLastLoadedUrl());
        // Empty text matches neither pattern and produces an empty query.
        type("", EditorInfo.IME_ACTION_DONE);
        assertEquals("https://www.google.com/search?q=", shadowWebView.getLastLoadedUrl());
        // With IME_ACTION_SEARCH nothing new loads, even for an address, so the last load is still
        // the empty search.
        type("example.com", EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.google.com/search?q=", shadowWebView.getLastLoadedUrl());
    }

    /**
     * A main-frame GET with a gesture around url, for the request-based shouldOverrideUrlLoading
     * overload.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void linkRouting_sendsWhatTheWebViewCantShowToChromeOrAnyViewer() {
        start();
        // false means the WebView loads the link itself. The path /watch has no media extension,
        // and mp4 appears only in the query.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://example.com/watch?v=mp4")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A media path is intercepted (true) and sent as an ACTION_VIEW intent aimed at the
        // com.android.chrome package.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://cdn.example.com/v.MP4?sig=1")));
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chrome.getAction());
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals("https://cdn.example.com/v.MP4?sig=1", chrome.getDataString());

        // No Chrome: only a viewer without a package resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent anyViewer = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@example.com"));
        // Only the package-less intent resolves. filterEquals compares action, data, type,
        // package, component and categories, so the started intent must carry no package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(anyViewer, new ResolveInfo());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("mailto:a@example.com")));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertTrue(anyViewer.filterEquals(sent));
    }

    @Test
    public void widget_injectedOutsideOwnSitesOnceFetched() throws Exception {
        // With the server down before start, Task's fetch fails and nothing is stored, so the page
        // callbacks must cope with a null script.
        server.stop(0);
        start();
        finishTask();
        assertNull(Util.readY2mateJs(activity));
        client().onPageStarted(webView, "https://news.example.org/", null);
        client().onPageFinished(webView, "https://news.example.org/");
        // Progress is hidden after a finish even though no script is stored.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // A fresh server on a new port with scriptUrl reset, and a new activity, so this run's
        // Task stores the script.
        serveWidgetScript();
        start();
        finishTask();
        // Pages under HOME and on the y2meta.video host get no evaluation, so
        // getLastEvaluatedJavascript stays null through both.
        client().onPageFinished(webView, HOME + "about");
        client().onPageFinished(webView, "https://y2meta.video/");
        assertNull(shadowWebView.getLastEvaluatedJavascript());
        client().onPageFinished(webView, "https://news.example.org/");
        // Outside those sites, the stored script and INIT are evaluated as one string.
        assertEquals(script + INIT, shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void progress_showsWhileAPageLoads() {
        start();
        View progressBar = activity.findViewById(R.id.progressBar);
        client().onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client().onPageFinished(webView, HOME);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void history_addressBarFollowsVisitedPages() {
        start();
        // Each history update rewrites the bar: an ordinary page shows its URL, while HOME and
        // file: pages leave it blank.
        client().doUpdateVisitedHistory(webView, "https://example.com/redirected", false);
        assertEquals("https://example.com/redirected", inputUrl.getText().toString());
        client().doUpdateVisitedHistory(webView, HOME, false);
        assertEquals("", inputUrl.getText().toString());
        client().doUpdateVisitedHistory(webView, "file:///sdcard/page.html", false);
        assertEquals("", inputUrl.getText().toString());
    }

    @Test
    public void moreMenu_itemsLoadHomeSiteRefreshAndShowAbout() {
        start();
        activity.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(4, menu.getMenu().size());
        menu.getMenu().performIdentifierAction(R.id.menu_y2mate, 0);
        assertEquals("https://y2mate.video", shadowWebView.getLastLoadedUrl());
        menu.getMenu().performIdentifierAction(R.id.menu_home, 0);
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        menu.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        assertEquals(1, shadowWebView.getReloadInvocations());
        ((MenuBuilder) menu.getMenu()).performItemAction(menu.getMenu().getItem(3), 0);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("About", about.getTitle().toString());
        assertTrue(about.getMessage().toString().contains("Version:1.0.0"));
    }

    @Test
    public void back_goesBackInHistoryOrLeaves() {
        start();
        // Three entries allow two steps back. After the two goBack calls below nothing is left, so
        // the next back press finishes the activity instead.
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory("https://example.com/1");
        shadowWebView.pushEntryToHistory("https://example.com/2");
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        activity.findViewById(R.id.backBtn).performClick();
        assertEquals(2, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alert_showsMessageAndConfirmsOnOk() {
        start();
        boolean[] confirmed = {false};
        // The receiver records getResult(), which becomes true once the dialog confirms the
        // result.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // true tells the WebView that the client shows the alert itself.
        assertTrue(shadowWebView.getWebChromeClient().onJsAlert(webView, HOME, "Saved!", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved!", shadowOf(dialog).getMessage().toString());
        // Not cancelable, so the page stays blocked until the user answers with OK.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void touch_asksTheWebViewForFocusAndReachesThePage() {
        start();
        // The host's WebView hands focus and touches on to its page renderer: record what reaches it.
        WebViewProvider provider = ReflectionHelpers.getField(webView, "mProvider");
        List<String> page = new ArrayList<>();
        ClassLoader loader = WebViewProvider.class.getClassLoader();
        // Logs each delegate method name, then forwards the call to the real delegate, so the
        // WebView still behaves normally.
        Object renderer = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewProvider.ViewDelegate.class}, (proxy, method, args) -> {
            page.add(method.getName());
            return method.invoke(provider.getViewDelegate(), args);
        });
        // Replaces the provider with a proxy that returns the logging delegate for getViewDelegate
        // and forwards every other call.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(loader, new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? renderer : method.invoke(provider, args)));
        // An ACTION_DOWN at (10, 10), with zero timestamps and meta state.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The page must see exactly requestFocus and then onTouchEvent. A touch that arrived
        // without the focus request would leave only onTouchEvent and fail this check.
        assertEquals(Arrays.asList("requestFocus", "onTouchEvent"), page);
    }
}
