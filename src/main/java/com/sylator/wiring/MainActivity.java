/*
 * Runs a bundled web app inside one WebView under a virtual https origin and answers each request
 * the client intercepts itself, without going to the network. Fixed pages, styles, script, icons
 * and catalog JSON come from APK assets. Other data paths are handed to Archive, whose copy is
 * streamed back or, for "save" and "remove" requests, only acknowledged. No navigation is loaded
 * in place: document PDFs open GuideActivity, "/wiring/print" starts a print job, and tapped links
 * to the listed hosts open a browser. onCreate creates the WebView that every other method uses.
 */
package com.sylator.wiring;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * local() matches this host literally, so changing one without the other turns every request
     * into a 403.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String ROOT = ORIGIN + "/wiring/";
    /**
     * Matched against the exact encoded authority, so a port or another subdomain of these hosts
     * is not accepted.
     */
    private static final Set<String> EXTERNAL = new HashSet<>(Arrays.asList(
            "linkrmobile.com", "images.idatalink.com", "www.omegaweblink.com"));
    /**
     * Paths under this prefix lose their first 8 characters ("/wiring/") later, leaving a
     * "data/..." relative path.
     */
    private static final String DATA = "/wiring/data/";
    private WebView ui;

    /**
     * An http URL, or an authority with an explicit port such as ":443", counts as not local.
     */
    private static boolean local(Uri u) {
        return "https".equals(u.getScheme()) && "appassets.androidplatform.net".equals(u.getEncodedAuthority());
    }

    /**
     * Only on API 35 and up, pads the view by the system bar and cutout insets and returns them
     * unconsumed so children still receive them.
     */
    static void fit(View view) {
        if (Build.VERSION.SDK_INT >= 35)
            view.setOnApplyWindowInsetsListener((v, w) -> {
                Insets i = w.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                return w;
            });
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root=new FrameLayout(this); fit(root); setContentView(root);
        // The dark background shows until the page paints.
        ui=new WebView(this); ui.setBackgroundColor(0xFF0A0A0C);
        root.addView(ui, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings s=ui.getSettings();
        // File and content access stay off because all page content arrives through Client's
        // interception.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setDomStorageEnabled(true);
        s.setJavaScriptEnabled(true);
        s.setGeolocationEnabled(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(ui, false);
        ui.setWebViewClient(new Client());
        // The query does not affect routing for "/wiring/", which is matched on path alone.
        ui.loadUrl(ROOT + "?app=1");
    }

    /**
     * Reason phrase is "OK" for 200, "Too Many Requests" for 429 and "Unavailable" for any other
     * code, including 403 and 404; a null body becomes an empty stream.
     */
    private static WebResourceResponse reply(int code, String type, InputStream body, String retry) {
        Map<String, String> h = new HashMap<>(); h.put("X-Content-Type-Options", "nosniff"); h.put("Cache-Control", "no-store");
        if (retry != null) h.put("Retry-After", retry);
        boolean browserBody = type.startsWith("text/") || type.contains("json") || type.contains("javascript");
        return new WebResourceResponse(type, browserBody ? "UTF-8" : null, code,
                code == 200 ? "OK" : code == 429 ? "Too Many Requests" : "Unavailable", h,
                body == null ? new ByteArrayInputStream(new byte[0]) : body);
    }

    /**
     * A missing asset throws IOException, which the interceptor turns into a 503.
     */
    private WebResourceResponse asset(String path, String type) throws IOException {
        return reply(200, type, getAssets().open(path), null);
    }

    private void notice(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Polls from 600 ms, then every 500 ms while the job is still STATE_CREATED, and only then
     * dispatches afterprint to the page; if starting the print throws, afterprint is sent at once
     * so the page still gets it.
     */
    private void printSheet() {
        try {
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintJob job = pm.print("Vidar Wiring", ui.createPrintDocumentAdapter("Vidar Wiring"), null);
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    // Stops polling once the activity is going away, so no script runs on a
                    // destroyed WebView.
                    if (isFinishing() || isDestroyed()) return;
                    if (job != null && job.getInfo().getState() == PrintJobInfo.STATE_CREATED) {
                        ui.postDelayed(this, 500); return;
                    }
                    ui.evaluateJavascript("window.dispatchEvent(new Event('afterprint'))", null);
                }
            }, 600);
        } catch (Exception error) {
            notice("Printing is unavailable on this device.");
            ui.evaluateJavascript("window.dispatchEvent(new Event('afterprint'))", null);
        }
    }

    private final class Client extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            // Non-GET requests and any other host get an empty 403 instead of reaching the
            // network.
            if (!(local(u) && "GET".equals(request.getMethod())))
                return reply(403, "text/plain", null, null);
            String p = u.getEncodedPath();
            try {
                if ("/wiring/".equals(p)) return asset("wiring/index.html", "text/html");
                if ("/wiring/styles.css".equals(p)) return asset("wiring/styles.css", "text/css");
                if ("/wiring/app.js".equals(p)) return asset("wiring/app.js", "application/javascript");
                // substring(1) drops the leading slash: "/wiring/assets/icon-192.png" opens asset
                // "wiring/assets/icon-192.png".
                if ("/wiring/assets/icon-192.png".equals(p) || "/wiring/assets/icon-512.png".equals(p))
                    return asset(p.substring(1), "image/png");
                // Any query on a data path gives 404.
                if (p == null || !p.startsWith(DATA) || u.getEncodedQuery() != null)
                    return reply(404, "text/plain", null, null);
                // Path relative to "/wiring/", keeping the "data/" prefix
                String rel = p.substring(8);
                // "data/catalog/2019.json" is served from assets; "data/catalog/19.json" fails the
                // four-digit rule and falls through to Archive.
                if (rel.matches("data/(catalog|support-guides|catalog/[0-9]{4})[.]json"))
                    return asset("wiring/" + rel, "application/json");
                Archive archive = Archive.get(MainActivity.this);
                String local = "";
                // The header name is compared case-insensitively, and a missing header leaves
                // local empty.
                for (Map.Entry<String,String> entry : request.getRequestHeaders().entrySet())
                    if ("X-Vidar-Local".equalsIgnoreCase(entry.getKey())) local = entry.getValue();
                if ("remove".equals(local)) { archive.remove(rel); return reply(200, "text/plain", null, null); }
                boolean keep = "save".equals(local);
                // The Copy is closed when this block exits, after the FileInputStream has already
                // been opened on its file.
                try (Archive.Copy copy = archive.read(rel, keep)) {
                    // A saved non-JSON file is still read, but only an empty 200 is returned.
                    if (keep && !rel.endsWith(".json")) return reply(200, "text/plain", null, null);
                    // Anything not ending in .json or .jpg is labelled application/pdf.
                    String type = rel.endsWith(".json") ? "application/json" : rel.endsWith(".jpg") ? "image/jpeg" : "application/pdf";
                    return reply(200, type, new FileInputStream(copy.file), null);
                }
            } catch (Archive.Paused wait) {
                // Caught before the general handler so a pause yields 429 with its retry value as
                // Retry-After rather than 503.
                return reply(429, "text/plain", null, wait.retry);
            } catch (Exception temporary) {
                return reply(503, "text/plain", null, null);
            }
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            String p = u.getEncodedPath();
            // Names of 1 to 150 letters, digits, underscores or hyphens;
            // "/wiring/data/documents/a.pdf" passes "data/documents/a.pdf" to GuideActivity.
            if (request.isForMainFrame() && "GET".equals(request.getMethod()) && local(u) && p != null
                    && p.matches("/wiring/data/documents/[A-Za-z0-9_-]{1,150}[.]pdf")) {
                startActivity(new Intent(MainActivity.this, GuideActivity.class).putExtra("file", p.substring(8)));
            } else if (request.isForMainFrame() && "GET".equals(request.getMethod()) && local(u) && "/wiring/print".equals(p)) {
                printSheet();
            } else if (request.isForMainFrame() && "GET".equals(request.getMethod()) && request.hasGesture() && "https".equals(u.getScheme()) && EXTERNAL.contains(u.getEncodedAuthority())) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)); }
                catch (ActivityNotFoundException absent) { notice("No browser is available."); }
            }
            // Returning true cancels every navigation, so unmatched ones are dropped without
            // notice.
            return true;
        }
    }

    @Override public void onBackPressed() { if (ui.canGoBack()) ui.goBack(); else super.onBackPressed(); }
    /**
     * The WebView is detached from its parent before destroy() is called on it.
     */
    @Override protected void onDestroy() { ((ViewGroup)ui.getParent()).removeView(ui); ui.destroy(); super.onDestroy(); }
}
