/*
 * Runs a single-screen browser around a WebView, with an address box, a back control and an
 * overflow menu. onCreate takes the views from the inflated binding, installs the page client, the
 * settings and the listeners, loads the home page, then starts a Task. Typed text and menu choices
 * pass through loadUrl, which turns the input into a full URL and mirrors it into the address box
 * through updateUrl. Navigation inside the WebView also reaches updateUrl, through
 * doUpdateVisitedHistory. After each page finishes, a script from Util is run on pages outside a
 * few hosts, and links that Util.isUseBrowserOpen flags are handed to an outside app.
 */
package com.misalia.y2mate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misalia.y2mate.databinding.ActivityMainBinding;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy; clickBackBtn reaches the WebView through it.
     */
    private ActivityMainBinding binding;
    private ImageButton btnMore;
    private EditText inputUrl;
    private WebView webView;
    final String y2mateUrl = "https://y2mate.video";
    final String homeUrl = "https://portal.appsite.example/";
    final String mobileUserAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-G955U Build/R16NW) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36";
    /**
     * The most recent URL, written by updateUrl and also by shouldOverrideUrlLoading before it
     * decides where a link opens.
     */
    private String _url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());
        this.webView = this.binding.webView;
        this.btnMore = this.binding.btnMore;
        this.inputUrl = this.binding.inputUrl;
        // The client and settings must be in place before the first loadUrl, so the home page
        // already gets the progress bar, the user agent and the script hook; inputUrl must also be
        // assigned first, because updateUrl writes to it.
        initWebViewClient();
        initWebViewSetting();
        initClickListener();
        loadUrl(homeUrl);
        new Task(getApplicationContext()).execute();
    }

    private void initWebViewClient() {
        // Looked up once and captured by the client; it is shown on every page start and hidden on
        // every page finish.
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("webView ", "page started " + url);
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("webView ", "page finished " + url);
                progressBar.setVisibility(View.GONE);
                // Inject the download widget script into pages outside the app's own sites
                if (!url.contains("appsite-web.example") && !url.contains("appsite.example") && !url.contains("y2meta.video")) {
                    // The script is read again from Util on every finished page.
                    String jsCode = Util.readY2mateJs(MainActivity.this.getApplicationContext());
                    // The added semicolon separates the appended call from the script's last
                    // statement; the callback only logs what the call returns.
                    String executeJs = jsCode + ";(new Y2mateWidget.Y2mate).initBtn();";
                    Log.d("request js code=", "" + jsCode);
                    view.evaluateJavascript(executeJs, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d("JavaScript Result", s);
                        }
                    });
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.d("webView", "update visited history > " + url);
                // Keeps the address box and _url in step with navigation the WebView makes itself,
                // such as link taps and goBack.
                MainActivity.this.updateUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("webView", "loading " + request.getUrl().toString());
                // Recorded even when the link is then sent to an outside app.
                MainActivity.this._url = request.getUrl().toString();
                if (!Util.isUseBrowserOpen(MainActivity.this._url)) {
                    // Unflagged URLs go to the default handling, so the WebView loads them itself.
                    return super.shouldOverrideUrlLoading(view, request);
                }
                Log.d("webView", "use default browser");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.this._url));
                    // Chrome is tried first. If it is missing, an unrestricted VIEW intent is sent
                    // instead; if no app takes that either, the link is dropped. Returning true keeps
                    // the WebView from loading the URL itself.
                    intent.setPackage("com.android.chrome");
                    MainActivity.this.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    Log.d("webView", "error " + ex.getMessage());
                    Intent anyAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.this._url));
                    try {
                        MainActivity.this.startActivity(anyAppIntent);
                    } catch (ActivityNotFoundException ex2) {
                        Log.d("webView", "error " + ex2.getMessage());
                    }
                    return true;
                }
            }
        };
        this.webView.setWebViewClient(client);
    }

    private void initClickListener() {
        // The popup is anchored to the button and no item listener is set on it here.
        this.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(MainActivity.this, MainActivity.this.btnMore);
                menu.getMenuInflater().inflate(R.menu.sub_menu, menu.getMenu());
                menu.show();
            }
        });
        this.inputUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is also what a hardware Enter key sends. Returning false leaves other
                // actions to the default handling.
                if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL && actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }
                // The text goes through loadUrl, so bare words become a search and missing schemes
                // get https.
                MainActivity.this.loadUrl(v.getText().toString());
                return true;
            }
        });
    }

    private void initWebViewSetting() {
        WebSettings setting = this.webView.getSettings();
        // JavaScript must be on for the injected script and for page alerts to run.
        setting.setJavaScriptEnabled(true);
        setting.setLoadsImagesAutomatically(true);
        setting.setDefaultTextEncodingName("utf-8");
        setting.setDomStorageEnabled(true);
        setting.setSupportZoom(true);
        setting.setUseWideViewPort(true);
        // Every page receives this fixed mobile user agent.
        setting.setUserAgentString(mobileUserAgent);
        // A static call, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, and result.confirm runs only from OK, so the
                // page's alert stays pending until it is tapped; returning true tells the WebView
                // the alert was handled.
                AlertDialog dialog = new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create();
                dialog.show();
                return true;
            }
        });
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus moves to the WebView on touch so web form fields can receive the keyboard;
                // returning false lets the WebView still process the touch.
                v.requestFocus();
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history first, and falls back to the default back action
        // only when there is none.
        WebView webView = findViewById(R.id.webView);
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same rule as onBackPressed, but it reads the WebView through binding, and its fallback calls
     * the superclass directly.
     */
    public void clickBackBtn(View view) {
        WebView webView = this.binding.webView;
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Home and the second site go through loadUrl; refresh reloads in place and leaves the address
     * box as it is.
     */
    public void onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_home) {
            loadUrl(homeUrl);
        } else if (item.getItemId() == R.id.menu_y2mate) {
            loadUrl(y2mateUrl);
        } else if (item.getItemId() == R.id.menu_refresh) {
            Log.d("webView", "click refresh > " + this.webView.getUrl());
            this.webView.reload();
        }
    }

    private void loadUrl(String url) {
        Log.d("webView ", " loadUrl " + url);
        if (!url.startsWith("file://")) {
            if (!Util.isLikeUrl(url)) {
                url = "https://www.google.com/search?q=" + Uri.encode(url);
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
        }
        // The box is updated before loading starts, and doUpdateVisitedHistory later overwrites it
        // with the URL actually reached.
        updateUrl(url);
        this.webView.loadUrl(url);
    }

    private void updateUrl(String url) {
        this._url = url;
        this.inputUrl.setText(url);
        if (this._url.startsWith("file://") || this._url.equalsIgnoreCase(homeUrl)) {
            this.inputUrl.setText("");
        }
    }

    public void showDialog(MenuItem menuItem) {
        // The OK listener is empty; tapping OK only closes the dialog.
        new AlertDialog.Builder(this).setTitle("About").setMessage("https://y2meta.video\n\nVersion:1.0.0\n").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the binding is released; webView, btnMore and inputUrl still refer to their views.
        this.binding = null;
    }
}
