/*
 * Hosts the web workspace in the Capacitor bridge WebView and confines it to the app origin.
 * onCreate strips the bridge's script interfaces and installs one message listener that feeds
 * handleMessage, a chrome client that gates file choosers, and a web view client that routes
 * navigation through NavigationPolicy and serves offline assets and one-time shared-file URLs.
 * Exports arrive as base64 and are staged to a cache file on a worker thread, then copied to the
 * location picked in the system save dialog. Incoming shares are stored by SharedImport on a
 * worker thread; the page is then signalled and fetches the file through a short-lived URL. Most
 * state lives on the UI thread, but the shared-transfer fields are synchronized because request
 * interception runs on a WebView worker thread.
 */
package za.co.britefen.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Base64InputStream;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Prefix of the one-time URLs that shouldInterceptRequest answers from the pending shared
     * file. offerSharedTransfer builds them by appending a random UUID.
     */
    private static final String SHARED_IMPORT_PREFIX =
        "https://app.webapp.example/__shared_import/";
    /**
     * True while the save-document picker is open. onSaveInstanceState keeps it, so a recreated
     * activity keeps the staged export the picker result still needs.
     */
    private boolean pickerPending;
    /**
     * Set from the start of a save until finishSave, so a second save message is refused while one
     * is staged or being written.
     */
    private boolean saving;
    /**
     * True while a receiveShare worker thread is storing an incoming share. Another share arriving
     * in that window is refused with a notice.
     */
    private boolean receivingShare;
    /**
     * Set only after onCreate has passed its WebView feature checks and loaded the workspace.
     * Until then onNewIntent ignores intents.
     */
    private boolean workspaceLoaded;
    /**
     * Means a received share should be imported into the page without the user choosing it. It is
     * saved across recreation, so an unfinished import is received again.
     */
    private boolean autoImport;
    /**
     * Set once SharedImport.receive has finished without error for the current share. The page's
     * status and consume requests are honoured only while this and autoImport are both true.
     */
    private boolean shareReady;
    /**
     * Bumped by cancelAutomaticShare. A receive worker compares its captured value with this field
     * and drops its result when they differ, so a cancelled or replaced share never signals the
     * page.
     */
    private int shareGeneration;
    private AlertDialog shareLoader;
    private PlayBilling playBilling;
    /**
     * The file, URL and expiry form one transfer offer. They are read and written only inside
     * synchronized methods, because readSharedTransfer runs on a WebView worker thread.
     */
    private File sharedImportFile;
    private String sharedImportUrl;
    private long sharedImportExpiry;
    /**
     * File chooser callback waiting for the system import picker. It must receive exactly one
     * onReceiveValue call, so every path that clears it first passes null.
     */
    private ValueCallback<Uri[]> importCallback;
    /**
     * Random accept token issued by armImport. onShowFileChooser opens a chooser only when the
     * page's accept types join to exactly this string.
     */
    private String importAccept;
    private Uri preparedImportUri;

    /**
     * Import picker result. The callback is taken and cleared before use, so a late or repeated
     * result does nothing. Only content URIs are passed on; a cancel, failure or any other scheme
     * yields null and the page's cancelled event.
     */
    private final ActivityResultLauncher<Intent> selectImport =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ValueCallback<Uri[]> callback = importCallback;
            importCallback = null;
            if (callback == null) return;
            Uri uri = result.getResultCode() == RESULT_OK && result.getData() != null
                ? result.getData().getData()
                : null;
            if (uri != null && !"content".equals(uri.getScheme())) uri = null;
            callback.onReceiveValue(uri != null ? new Uri[] { uri } : null);
            if (uri == null) notifyImportCancelled();
        });

    /**
     * Save picker result. On success the staged export file is copied to the chosen document on a
     * worker thread. Every branch ends in finishSave, which clears the saving flags and deletes
     * the staged file.
     */
    private final ActivityResultLauncher<Intent> saveFile =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cleared first so that a recreation after this point does not keep the staged
                // file alive.
                pickerPending = false;
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    finishSave();
                    return;
                }
                // The staged file can be gone if onCreate of a new process deleted it, or if the
                // copy ran twice.
                File staged = pendingExport();
                if (!staged.isFile()) {
                    finishSave();
                    notice("The pending export is unavailable. Download the file again.");
                    return;
                }
                Uri uri = result.getData().getData();
                if (uri == null || !"content".equals(uri.getScheme())) {
                    finishSave();
                    return;
                }
                new Thread(
                    () -> {
                        boolean copied = false;
                        // Mode "wt" truncates the target, so choosing an existing larger document
                        // leaves none of its old bytes after the export.
                        try (InputStream input = new FileInputStream(staged);
                             OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                            // openOutputStream may return null; throwing sends that case to the
                            // failure notice instead of reporting success.
                            if (output == null) throw new IllegalStateException();
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                            copied = true;
                        } catch (Exception ignored) {
                        }
                        // Copied into a final local so the UI-thread lambda can read it.
                        final boolean written = copied;
                        runOnUiThread(
                            () -> {
                                finishSave();
                                notice(
                                    written
                                        ? "File saved."
                                        : "File could not be saved. Download it again to retry."
                                );
                            }
                        );
                    },
                    "britefen-save"
                ).start();
            }
        );

    /**
     * Intent for the system open-document picker limited to openable documents of any MIME type.
     * It is static so code outside the activity can build the same intent.
     */
    static Intent importPicker() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring pickerPending keeps the staged export while a save picker opened before
        // recreation may still return a result.
        pickerPending = savedInstanceState != null
            && savedInstanceState.getBoolean("pickerPending", false);
        saving = pickerPending;
        // Without a pending picker, any staged export left by an earlier run is stale and is
        // removed.
        if (!pickerPending) pendingExport().delete();
        // If the Capacitor bridge failed to start there is no WebView to configure, so the rest of
        // the setup is skipped.
        if (bridge == null) return;
        playBilling = new PlayBilling(this, this::signalPlayRestore);
        WebView web = bridge.getWebView();
        // Stops whatever the bridge began loading, so nothing is loaded before the restrictions
        // below are in place. The workspace is loaded explicitly near the end of onCreate.
        web.stopLoading();
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The bridge's own JavaScript interfaces and its "androidBridge" listener are removed.
            // Pages reach native code only through the BriteFenNative listener below, which is
            // limited to the app origin and to main-frame messages from an app URL.
            WebViewCompat.removeWebMessageListener(web, "androidBridge");
        }
        // Each of these four named interfaces is removed, leaving the message listener added below
        // as the page's only route to native code.
        for (String iface : new String[] {
            "androidBridge",
            "CapacitorCookiesAndroidInterface",
            "CapacitorHttpAndroidInterface",
            "CapacitorSystemBarsAndroidInterface"
        }) web.removeJavascriptInterface(iface);
        // File and content URL access, mixed content and extra windows are all turned off. The
        // page reaches device files only through the chooser and the intercepted shared-import
        // URL.
        WebSettings settings = web.getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies keep the session; third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // The chooser callback handed to onShowFileChooser is always answered or stored, which is
        // why every branch returns true.
        web.setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    WebChromeClient.FileChooserParams params
                ) {
                    if (!NavigationPolicy.isApp(view.getUrl())) {
                        callback.onReceiveValue(null);
                        return true;
                    }
                    // Example: the page sets its input's accept to the token from armImport, so
                    // getAcceptTypes gives that single string and the join matches. Any other
                    // input, such as one accepting ".txt,.zip", is refused with null.
                    String accept = String.join(",", params.getAcceptTypes());
                    if (importAccept == null || !importAccept.equals(accept)) {
                        callback.onReceiveValue(null);
                        return true;
                    }
                    // The token is single use: it and any prepared URI are cleared before
                    // answering, so a second chooser with the same accept string is refused.
                    Uri prepared = preparedImportUri;
                    importAccept = null;
                    preparedImportUri = null;
                    if (prepared != null) {
                        callback.onReceiveValue(new Uri[] { prepared });
                        return true;
                    }
                    // Without a prepared URI the callback is parked until the selectImport result
                    // arrives.
                    importCallback = callback;
                    launchImportPicker();
                    return true;
                }
            });
        // applyInsets is static and takes the content view, so other activities can get the same
        // edge-to-edge padding.
        applyInsets(this, findViewById(android.R.id.content));
        String nativeBridge;
        // The adapter script is required. If it is missing, nativeBridge stays null and the
        // WebView is sent to the offline page after the remaining setup.
        try {
            nativeBridge = readAsset("public/native.js");
        } catch (Exception ex) {
            nativeBridge = null;
            notice("The Android adapter could not be loaded.");
        }
        // Both the message listener and the document-start script feature are required. Without
        // either, the adapter cannot be injected or heard.
        boolean nativeBridgeSupported =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (nativeBridgeSupported && nativeBridge != null) {
            // Messages reach handleMessage only from the main frame, when both the sender's URL
            // and the WebView's current URL pass NavigationPolicy.isApp. The listener is
            // registered for the app origin as a further filter.
            WebViewCompat.addWebMessageListener(
                web,
                "BriteFenNative",
                Collections.singleton("https://app.webapp.example"),
                (view, message, sourceUri, isMainFrame, replyProxy) -> {
                    if (
                        isMainFrame
                        && NavigationPolicy.isApp(sourceUri.toString())
                        && NavigationPolicy.isApp(view.getUrl())
                    ) handleMessage(message.getData(), replyProxy);
                }
            );
            // The adapter is injected at document start for the app origin only, before page
            // scripts run.
            WebViewCompat.addDocumentStartJavaScript(
                web,
                nativeBridge,
                Collections.singleton("https://app.webapp.example")
            );
        }
        // Navigation policy lives in this client. Main-frame loads outside the app are handed to
        // openExternal or refused, and marketing pages are redirected to the workspace.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A new page load drops any outstanding shared-file URL and import token, so
                    // they never outlive the page they were issued to.
                    clearSharedTransfer();
                    importAccept = null;
                    preparedImportUri = null;
                    super.onPageStarted(view, url, favicon);
                    // This redirect catches marketing URLs reached by ways that skip
                    // shouldOverrideUrlLoading, such as redirects or a direct loadUrl.
                    if (NavigationPolicy.isMarketing(url))
                        view.loadUrl("https://app.webapp.example/workspace");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (request.isForMainFrame() && NavigationPolicy.isMarketing(url)) {
                        view.loadUrl("https://app.webapp.example/workspace");
                        return true;
                    }
                    // App URLs and the bridge's error page load normally. Everything else is
                    // blocked, and only main-frame navigations are offered to openExternal;
                    // subframe loads are dropped silently.
                    if (NavigationPolicy.isApp(url) || url.equals(bridge.getErrorUrl())) return false;
                    if (request.isForMainFrame()) openExternal(url);
                    return true;
                }

                // Older overload without request details. It treats every URL as a main-frame
                // navigation.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (NavigationPolicy.isMarketing(url)) {
                        view.loadUrl("https://app.webapp.example/workspace");
                        return true;
                    }
                    if (NavigationPolicy.isApp(url) || url.equals(bridge.getErrorUrl())) return false;
                    openExternal(url);
                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
                ) {
                    String url = request.getUrl().toString();
                    // Shared-import URLs are answered before any other check, so they never reach
                    // the network.
                    if (url.startsWith(SHARED_IMPORT_PREFIX))
                        return readSharedTransfer(request);
                    // Main-frame loads outside the app that got past the navigation hooks are
                    // answered with an empty 403 response instead of being fetched.
                    if (
                        request.isForMainFrame()
                        && !NavigationPolicy.isApp(url)
                        && !url.equals(bridge.getErrorUrl())
                    ) {
                        return new WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            403,
                            "Forbidden",
                            Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0])
                        );
                    }
                    // Example: with the WebView offline, a GET for the offline stylesheet maps to
                    // "offline.css" and is served from assets as text/css with no-store. Any asset
                    // name other than the HTML and CSS pages is served as SVG.
                    String asset = NavigationPolicy.offlineAsset(url, bridge.getErrorUrl());
                    // A null asset means the request is not one of the offline files, so WebView
                    // performs it normally.
                    if (asset == null) return null;
                    Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
                    // Offline assets are static, so any method other than GET gets an empty 405.
                    if (!"GET".equals(request.getMethod())) {
                        return new WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            405,
                            "Method Not Allowed",
                            headers,
                            new ByteArrayInputStream(new byte[0])
                        );
                    }
                    try {
                        String type = asset.equals("offline.html")
                            ? "text/html"
                            : asset.equals("offline.css") ? "text/css" : "image/svg+xml";
                        return new WebResourceResponse(
                            type,
                            "UTF-8",
                            200,
                            "OK",
                            headers,
                            getAssets().open("public/" + asset)
                        );
                    } catch (IOException ex) {
                        // A missing asset file becomes an empty 404 instead of an exception inside
                        // the WebView.
                        return new WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            404,
                            "Not Found",
                            headers,
                            new ByteArrayInputStream(new byte[0])
                        );
                    }
                }

                @Override
                public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
                ) {
                    // Only main-frame failures show the offline page. Checking that the failed URL
                    // is not the error page itself avoids reloading it in a loop when it fails.
                    if (
                        request.isForMainFrame()
                        && !bridge.getErrorUrl().equals(request.getUrl().toString())
                    ) showOffline(view);
                }

                @Override
                public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse
                ) {
                    if (
                        request.isForMainFrame()
                        && !bridge.getErrorUrl().equals(request.getUrl().toString())
                    ) showOffline(view);
                }

                @Override
                public void onReceivedSslError(
                    WebView view,
                    SslErrorHandler handler,
                    SslError error
                ) {
                    // The TLS error is never bypassed. The offline page is shown only when the
                    // error concerns the page currently displayed, not one of its subresources.
                    handler.cancel();
                    if (error.getUrl().equals(view.getUrl())) showOffline(view);
                }
            });
        // WebView downloads are never performed. Exports must go through the page's save message
        // so the user picks a location in the system dialog.
        web.setDownloadListener(
            (url, userAgent, contentDisposition, mimeType, contentLength) ->
                notice("Use the file's Download button to choose where to save it.")
        );
        // Back closes the activity on non-app pages. On app pages it first asks the page whether a
        // modal dialog is open and, if so, sends it an Escape keydown instead of navigating.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (!NavigationPolicy.isApp(web.getUrl())) {
                        finish();
                        return;
                    }
                    web.evaluateJavascript(
                        "(() => { if(document.querySelector('[role=dialog][aria-modal=true]')) { window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'})); return true; } return false; })()",
                        result -> {
                            // evaluateJavascript returns the script's value serialised as JSON, so
                            // an open dialog gives the string "true". Anything else, including
                            // "false" or "null", falls through to history back or finish.
                            if (!"true".equals(result)) {
                                if (web.canGoBack()) web.goBack();
                                else finish();
                            }
                        }
                    );
                }
            }
        );
        // Without the adapter or the required WebView features, the app cannot talk to native
        // code, so the offline page and an update notice are shown instead of the workspace.
        if (!nativeBridgeSupported || nativeBridge == null) {
            showOffline(web);
            notice("Update Android System WebView or Chrome to use this app.");
            return;
        }
        // Marks setup complete so later onNewIntent calls may receive shares.
        workspaceLoaded = true;
        web.loadUrl("https://app.webapp.example/workspace");
        // After recreation the launch share is received again only while its import was unfinished.
        if (savedInstanceState == null || savedInstanceState.getBoolean("autoImport", false))
            receiveShare(getIntent());
    }

    /**
     * Draws content edge to edge and pads the content view by the larger of the system-bar and
     * keyboard bottom insets. Example: a 48 px navigation bar with an 800 px keyboard gives 800 px
     * of bottom padding; with the keyboard hidden it gives 48 px.
     */
    static void applyInsets(Activity activity, View content) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Light background with dark status and navigation bar icons, so the icons stay readable
        // when the content draws behind the bars.
        content.setBackgroundColor(Color.parseColor("#f7f3eb"));
        WindowCompat.getInsetsController(activity.getWindow(), content)
            .setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(activity.getWindow(), content)
            .setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                Math.max(systemBars.bottom, keyboard.bottom)
            );
            // Returning CONSUMED stops child views from also applying these insets, which would
            // pad twice.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests a pass right away so the padding is applied without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Dispatches one JSON message from the adapter by its "type" field. Malformed JSON, a missing
     * field, an unknown type or any exception thrown by a case ends in the same generic notice.
     */
    private void handleMessage(String data, androidx.webkit.JavaScriptReplyProxy replyProxy) {
        // Messages that are null or longer than 73400320 characters are refused before parsing.
        if (data == null || data.length() > 73400320) {
            notice("The file is too large.");
            return;
        }
        try {
            JSONObject message = new JSONObject(data);
            switch (message.getString("type")) {
            case "checkout":
                notice("Android purchases use Google Play. Open Credits and billing.");
                break;
            case "playCatalog":
            case "playPurchase":
            case "playRestore":
                playBilling.handle(message, replyProxy);
                break;
            case "open":
                openExternal(message.getString("url"));
                break;
            case "chooseImport":
                chooseSharedImport(replyProxy);
                break;
            // The page reports it could not attach the shared file. The pending import is
            // cancelled, and the user may retry, which re-arms autoImport and signals readiness
            // again, or cancel the automatic share.
            case "importWaiting":
                cancelImport();
                hideShareLoader();
                new AlertDialog.Builder(this)
                        .setTitle("Open shared export")
                        .setMessage(
                                "The export is saved on this device, but could not be attached. Retry opening the import window."
                        )
                        .setPositiveButton(
                                "Retry",
                                (dialog, which) -> {
                                    autoImport = true;
                                    showShareLoader();
                                    signalSharedReady();
                                }
                        )
                        .setNegativeButton("Cancel", (dialog, which) -> cancelAutomaticShare())
                        .show();
                break;
            // The page attached the shared file, so automatic import ends and the loader goes
            // away.
            case "importAttached":
                autoImport = false;
                hideShareLoader();
                break;
            // Lets a page that missed the britefen-shared-ready event, for example one still
            // loading when it fired, ask whether a share is ready.
            case "sharedImportStatus":
                if (autoImport && shareReady) {
                    replyProxy.postMessage("{\"type\":\"sharedImportReady\"}");
                }
                break;
            // Hands out a one-time URL only for a ready automatic share. Otherwise the page is
            // told to stop waiting.
            case "consumeSharedImport":
                if (autoImport && shareReady) {
                    offerSharedTransfer(replyProxy);
                } else {
                    replyProxy.postMessage("{\"type\":\"importCancelled\"}");
                }
                break;
            // Save flow: check the size, clean the name and MIME type, stage the decoded bytes on
            // a worker thread, then open the create-document picker on the UI thread. The saveFile
            // result copies the staged file out.
            case "save":
                if (saving) {
                    notice("Finish saving the current file first.");
                    return;
                }
                String encoded = message.getString("data");
                // Base64 length of 50 MiB
                if (encoded.length() > 69905068L) {
                    throw new IllegalArgumentException();
                }
                // Example: a name of a/b:c.txt becomes a_b_c.txt. Control characters and the
                // characters / \ : * ? " < > | are each replaced by an underscore, and the result
                // is cut to 120 characters.
                String rawName = message.optString("name", "BriteFen export")
                    .replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_");
                String name = rawName.substring(
                    0,
                    Math.min(rawName.length(), 120)
                );
                // A name left blank after cleaning falls back to the default title.
                if (name.trim().isEmpty()) name = "BriteFen export";
                String mime = message.optString("mime", "application/octet-stream");
                // Only a bare type/subtype is accepted. Example: "text/csv" passes, but "text/csv;
                // charset=utf-8" fails the pattern and becomes application/octet-stream.
                if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
                    mime = "application/octet-stream";
                }
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime);
                intent.putExtra(Intent.EXTRA_TITLE, name);
                // Set before the worker starts, so a second save message arriving during staging
                // is refused.
                saving = true;
                new Thread(
                    () -> {
                        try {
                            stageExport(encoded, pendingExport());
                        } catch (Exception ex) {
                            runOnUiThread(
                                () -> {
                                    finishSave();
                                    notice("The export could not be prepared. Please try again.");
                                }
                            );
                            return;
                        }
                        runOnUiThread(
                            () -> {
                                // The activity may have finished while staging ran. The staged
                                // file is then discarded instead of launching a picker on a dead
                                // activity.
                                if (isFinishing() || isDestroyed()) {
                                    finishSave();
                                    return;
                                }
                                try {
                                    // Set before launch, so an instance state saved while the
                                    // picker is open marks the staged file as still needed.
                                    pickerPending = true;
                                    saveFile.launch(intent);
                                } catch (
                                    ActivityNotFoundException | IllegalStateException ex
                                ) {
                                    finishSave();
                                    notice("The document picker could not open. Download the file again.");
                                }
                            }
                        );
                    },
                    "britefen-prepare-export"
                ).start();
                break;
            // Unknown types throw so they reach the shared failure notice.
            default:
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            notice("BriteFen could not complete this Android action. Please try again.");
        }
    }

    /**
     * Routes a link leaving the app. Marketing pages reopen the workspace, checkout links are
     * refused in favour of Play billing, URLs NavigationPolicy does not class as external are
     * refused, and the rest open in another app.
     */
    private void openExternal(String url) {
        if (NavigationPolicy.isMarketing(url)) {
            bridge.getWebView().loadUrl("https://app.webapp.example/workspace");
            return;
        }
        if (NavigationPolicy.isCheckout(url)) {
            notice("Android purchases use Google Play.");
            return;
        }
        if (!NavigationPolicy.isExternal(url)) {
            notice("This link is not supported in BriteFen.");
            return;
        }
        try {
            // The BROWSABLE category limits the intent to apps that accept links from a browser.
            startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
            );
        } catch (ActivityNotFoundException ex) {
            notice("No app is installed to open this link.");
        }
    }

    /**
     * Decodes base64 text into the output file while enforcing the size cap twice: on the encoded
     * length up front and on the decoded byte count during the copy. On any failure the partial
     * file is deleted and the exception is rethrown.
     */
    static void stageExport(String base64, File output) throws IOException {
        // Encoded text longer than 69905068 characters is refused before any decoding or file
        // writing starts.
        if (base64.length() > 69905068L) {
            output.delete();
            throw new IOException("Export exceeds 50 MiB");
        }
        // Streams the string's characters as bytes without building a byte copy of the whole
        // string, refusing any character above 0x7f.
        InputStream encoded = new InputStream() {
            private int position;

            @Override
            public int read() throws IOException {
                if (position == base64.length()) return -1;
                char value = base64.charAt(position);
                if (value > 0x7f) throw new IOException("Export is not ASCII base64");
                position++;
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // InputStream's own bulk read would swallow that refusal after the first char and
                // end the export early.
                int count = 0;
                while (count < length && position < base64.length()) buffer[offset + count++] = (byte) read();
                // Returning -1 only when nothing was read and bytes were asked for follows the
                // InputStream contract. Example: a read of 8192 at the end of the string gives -1;
                // a read of length 0 gives 0.
                return count == 0 && length > 0 ? -1 : count;
            }
        };
        try (
            InputStream input = new Base64InputStream(encoded, Base64.DEFAULT);
            OutputStream stream = new FileOutputStream(output)
        ) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Example: an export decoding to 52428801 bytes is stopped once the running total
                // passes 52428800, before that buffer is written.
                if (total > 52428800L) {
                    throw new IOException("Export exceeds 50 MiB");
                }
                stream.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException ex) {
            output.delete();
            throw ex;
        }
    }

    /**
     * Cancels a user-started import: withdraws any shared-file URL and import token, answers a
     * parked chooser with null, and tells the page it was cancelled.
     */
    private void cancelImport() {
        clearSharedTransfer();
        importAccept = null;
        preparedImportUri = null;
        if (importCallback != null) {
            importCallback.onReceiveValue(null);
            importCallback = null;
        }
        notifyImportCancelled();
    }

    /**
     * The cancel event is dispatched only while an app page is shown, so no script runs in other
     * pages.
     */
    private void notifyImportCancelled() {
        if (bridge != null && NavigationPolicy.isApp(bridge.getWebView().getUrl())) {
            bridge.getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('britefen-import-cancelled'))",
                null
            );
        }
    }

    /**
     * Starts an import the page asked for. With no pending shared file, it arms a token for the
     * page's own file input; otherwise it lets the user use the shared file, browse for one, or
     * cancel.
     */
    private void chooseSharedImport(androidx.webkit.JavaScriptReplyProxy replyProxy) {
        // Only one import may be in flight. A parked chooser callback or an unused token means one
        // is still pending.
        if (importCallback != null || importAccept != null) {
            hideShareLoader();
            replyProxy.postMessage("{\"type\":\"importCancelled\"}");
            notice("Finish choosing the current file first.");
            return;
        }
        File shared = SharedImport.pending(this);
        if (shared == null) {
            armImport(replyProxy, null);
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Import WhatsApp export")
            .setMessage(
                "Use the shared file \u201c"
                    + shared.getName()
                    + "\u201d, or browse for a saved TXT or ZIP export."
            )
            .setPositiveButton(
                "Use shared file",
                (dialog, which) -> {
                    try {
                        // offerSharedTransfer throws when the shared file has disappeared since
                        // the dialog opened; that case cancels the import instead of leaving the
                        // page waiting.
                        offerSharedTransfer(replyProxy);
                    } catch (Exception ex) {
                        cancelImport();
                        notice("The shared export could not be opened. Try Browse files.");
                    }
                }
            )
            .setNeutralButton("Browse files", (dialog, which) -> browseImport())
            .setNegativeButton("Cancel", (dialog, which) -> cancelImport())
            .setOnCancelListener(dialog -> cancelImport())
            .show();
    }

    /**
     * Browsing here does not attach the picked file directly. A single picked URI is wrapped in an
     * ACTION_SEND intent and goes through receiveShare, so it follows the same path as a file
     * shared from another app.
     */
    private void browseImport() {
        importCallback = uris -> {
            // Null or multiple URIs do nothing here. For a null result selectImport has already
            // sent the cancelled event.
            if (uris != null && uris.length == 1) {
                receiveShare(
                    new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                );
            }
        };
        launchImportPicker();
    }

    /**
     * Publishes the pending shared file under a fresh random URL valid for 120 seconds of elapsed
     * realtime, replacing any earlier offer. The URL and file name are posted to the page, which
     * must then fetch that URL from a subresource request.
     */
    private synchronized void offerSharedTransfer(
            androidx.webkit.JavaScriptReplyProxy replyProxy
    ) throws Exception {
        File pending = SharedImport.pending(this);
        // A missing pending file is an error, so callers can turn it into a cancellation.
        if (pending == null) throw new IllegalStateException();
        sharedImportFile = pending;
        sharedImportUrl = SHARED_IMPORT_PREFIX + UUID.randomUUID();
        sharedImportExpiry = SystemClock.elapsedRealtime() + 120_000L;
        replyProxy.postMessage(
            new JSONObject()
                .put("type", "sharedImportFile")
                .put("url", sharedImportUrl)
                .put("name", pending.getName())
                .toString()
        );
    }

    /**
     * Withdraws the current offer so its URL answers 404. The expiry is left as is, because a null
     * file or URL already fails the read checks.
     */
    private synchronized void clearSharedTransfer() {
        sharedImportUrl = null;
        sharedImportFile = null;
    }

    /**
     * Serves the offered file once. The request must be a subresource GET for exactly the offered
     * URL, before expiry, with a file still set; anything else gets an empty 404.
     */
    private synchronized WebResourceResponse readSharedTransfer(WebResourceRequest request) {
        Map<String, String> cacheHeaders =
            Collections.singletonMap("Cache-Control", "no-store");
        String url = request.getUrl().toString();
        if (
            request.isForMainFrame()
                || !"GET".equals(request.getMethod())
                || !url.equals(sharedImportUrl)
                || SystemClock.elapsedRealtime() >= sharedImportExpiry
                || sharedImportFile == null
        ) {
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                cacheHeaders,
                new ByteArrayInputStream(new byte[0])
            );
        }
        try {
            InputStream input = new FileInputStream(sharedImportFile);
            // Example: a file named Chat.ZIP is lowercased and served as application/zip; a name
            // ending in .txt, or any other name, is served as text/plain.
            String type =
                sharedImportFile.getName().toLowerCase(Locale.ROOT).endsWith(".zip")
                    ? "application/zip"
                    : "text/plain";
            // The offer is cleared once the file is opened, so a second request for the same URL
            // gets 404.
            clearSharedTransfer();
            Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            // nosniff and a sandboxing CSP stop the browser from treating the file as anything but
            // data, even if the page navigates to it.
            headers.put("Content-Security-Policy", "default-src 'none'; sandbox");
            return new WebResourceResponse(
                type,
                null,
                200,
                "OK",
                headers,
                input
            );
        } catch (IOException ex) {
            clearSharedTransfer();
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                cacheHeaders,
                new ByteArrayInputStream(new byte[0])
            );
        }
    }

    /**
     * Issues a random accept token and posts it to the page, which must open a file input with
     * that accept value. If the token is still unused after 15 seconds, it is withdrawn and the
     * page is told the import was cancelled.
     */
    private void armImport(
        androidx.webkit.JavaScriptReplyProxy replyProxy,
        Uri shared
    ) {
        importAccept = "application/vnd.britefen.import." + UUID.randomUUID().toString();
        preparedImportUri = shared;
        replyProxy.postMessage("{\"type\":\"importReady\",\"accept\":\"" + importAccept + "\"}");
        // The token is captured so the timer only withdraws its own token, not a newer one issued
        // meanwhile.
        String expected = importAccept;
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> {
                if (expected.equals(importAccept)) {
                    importAccept = null;
                    preparedImportUri = null;
                    try {
                        // Posting can fail once the page is gone, and that failure is ignored.
                        replyProxy.postMessage("{\"type\":\"importCancelled\"}");
                    } catch (RuntimeException ignored) {
                    }
                }
            },
            15000L
        );
    }

    /**
     * If the picker cannot launch, the import is cancelled so a parked chooser callback still gets
     * its null answer.
     */
    private void launchImportPicker() {
        try {
            selectImport.launch(importPicker());
        } catch (ActivityNotFoundException | IllegalStateException ex) {
            cancelImport();
            notice("No Android file picker is available.");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity hands the launch intent here during super.onCreate; onCreate's last line
        // receives that share once its checks have passed.
        if (workspaceLoaded) receiveShare(intent);
    }

    /**
     * Takes a share intent, either a single or a multiple send, stores it through SharedImport on
     * a worker thread, and then signals the page. While it runs, a loader dialog shows and any
     * earlier automatic share is cancelled.
     */
    private void receiveShare(Intent intent) {
        if (
            intent == null
            || (!Intent.ACTION_SEND.equals(intent.getAction())
            && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
        ) return;
        if (receivingShare) {
            notice("Wait for the current shared export to finish.");
            return;
        }
        receivingShare = true;
        // Cancelling first bumps shareGeneration, so a worker still running for an older share
        // discards its result; this share's worker captures the new value just below.
        cancelAutomaticShare();
        autoImport = true;
        shareReady = false;
        showShareLoader();
        int generation = shareGeneration;
        String currentUrl = bridge.getWebView().getUrl();
        // The workspace must be shown to take the import, so any other page is replaced by it.
        if (currentUrl == null || !currentUrl.startsWith("https://app.webapp.example/workspace")) {
            bridge.getWebView().loadUrl("https://app.webapp.example/workspace");
        }
        new Thread(
            () -> {
                String failure;
                try {
                    SharedImport.receive(this, intent);
                    failure = null;
                } catch (Exception ex) {
                    // IOException messages are shown to the user as they are; any other failure
                    // gets a generic hint.
                    failure = ex instanceof IOException
                        ? ex.getMessage()
                        : "The shared export could not be read. Save it as TXT or ZIP and use Import.";
                }
                final String result = failure;
                runOnUiThread(
                    () -> {
                        // Cleared before the checks below, so a share can be received again even
                        // when this result is discarded.
                        receivingShare = false;
                        if (isFinishing() || isDestroyed() || generation != shareGeneration) return;
                        if (result != null) {
                            autoImport = false;
                            hideShareLoader();
                            notice(result);
                        } else {
                                shareReady = true;
                                signalSharedReady();
                        }
                    }
                );
            },
            "britefen-receive-share"
        ).start();
    }

    /**
     * Fires the ready event only while an app page is shown. Pages that load later can ask through
     * sharedImportStatus.
     */
    private void signalSharedReady() {
        if (NavigationPolicy.isApp(bridge.getWebView().getUrl())) {
            bridge.getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('britefen-shared-ready'))",
                null
            );
        }
    }

    /**
     * Shows a modal progress dialog while a share is prepared, replacing any existing one. Cancel
     * or back-dismiss cancels the automatic share.
     */
    private void showShareLoader() {
        if (isFinishing() || isDestroyed()) return;
        hideShareLoader();
        LinearLayout content = new LinearLayout(this);
        // Example: at a density of 2.0 this gives 48 px padding and a 96 px square spinner.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 2, padding, padding);
        content.setGravity(Gravity.CENTER_VERTICAL);
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(
            ColorStateList.valueOf(Color.parseColor("#176b55"))
        );
        content.addView(progress, new LinearLayout.LayoutParams(padding * 2, padding * 2));
        TextView label = new TextView(this);
        label.setText("Preparing your WhatsApp export…\nOpening the import preview.");
        label.setTextColor(Color.parseColor("#193c34"));
        label.setPadding(padding / 2, 0, 0, 0);
        content.addView(
            label,
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
        );
        shareLoader = new AlertDialog.Builder(this)
            .setTitle("BriteFen")
            .setIcon(R.drawable.britefen_icon)
            .setView(content)
            .setNegativeButton("Cancel", (dialog, which) -> cancelAutomaticShare())
            .setOnCancelListener(dialog -> cancelAutomaticShare())
            .create();
        shareLoader.show();
        android.graphics.drawable.GradientDrawable background =
            new android.graphics.drawable.GradientDrawable();
        background.setColor(Color.parseColor("#f7f3eb"));
        background.setCornerRadius(padding);
        // The window background is set after show, once the dialog window exists.
        shareLoader.getWindow().setBackgroundDrawable(background);
        // After 20 seconds the loader is dismissed with a notice, but only if it is still the
        // dialog shown. A newer loader is never closed by an older timer.
        AlertDialog expected = shareLoader;
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> {
                if (
                    !isFinishing()
                        && !isDestroyed()
                        && shareLoader == expected
                        && expected.isShowing()
                ) {
                    hideShareLoader();
                    notice(
                        "Your export is saved on this device. Preparation will continue when BriteFen is ready."
                    );
                }
            },
            20_000L
        );
    }

    private void hideShareLoader() {
        if (shareLoader != null) {
            shareLoader.dismiss();
            shareLoader = null;
        }
    }

    /**
     * Cancels the automatic share: withdraws any offered file and import token, bumps the
     * generation so pending receive results are ignored, answers a parked chooser with null, and
     * notifies an app page.
     */
    private void cancelAutomaticShare() {
        clearSharedTransfer();
        shareGeneration++;
        autoImport = false;
        importAccept = null;
        preparedImportUri = null;
        if (importCallback != null) {
            importCallback.onReceiveValue(null);
            importCallback = null;
        }
        if (NavigationPolicy.isApp(bridge.getWebView().getUrl())) {
            bridge.getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('britefen-share-cancelled'))",
                null
            );
        }
    }

    @Override
    public void onDestroy() {
        hideShareLoader();
        // The billing helper is released before the bridge is torn down.
        if (playBilling != null) playBilling.close();
        super.onDestroy();
    }

    /**
     * Each resume asks the page to refresh its Play purchases; PlayBilling uses the same signal
     * through its callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        signalPlayRestore();
    }

    /**
     * Dispatched only to a live activity showing an app page.
     */
    private void signalPlayRestore() {
        if (
            !isFinishing()
                && !isDestroyed()
                && bridge != null
                && NavigationPolicy.isApp(bridge.getWebView().getUrl())
        ) {
            bridge.getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('britefen-play-resume'))",
                null
            );
        }
    }

    /**
     * Loads the bridge's error page. The web view client lets that URL through and serves its
     * offline assets.
     */
    private void showOffline(WebView web) {
        web.loadUrl(bridge.getErrorUrl());
    }

    /**
     * Toasts are skipped once the activity is finishing or destroyed.
     */
    private void notice(String text) {
        if (!isFinishing() && !isDestroyed())
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A single fixed cache file, so only one export can be staged at a time; the saving flag
     * enforces that.
     */
    private File pendingExport() {
        return new File(getCacheDir(), "britefen-pending-export.bin");
    }

    private void finishSave() {
        saving = false;
        pickerPending = false;
        pendingExport().delete();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored in the bundle so onCreate can keep a staged export and decide whether to receive
        // the launch share again.
        outState.putBoolean("pickerPending", pickerPending);
        outState.putBoolean("autoImport", autoImport);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads a whole asset into a UTF-8 string; used for the injected adapter script.
     */
    private String readAsset(String path) throws Exception {
        try (
            InputStream input = getAssets().open(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void onPause() {
        // Flushing cookies on pause and again on stop keeps the session stored if the process is
        // killed while in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }

}
