/*
 * Stand-in for the browser engine behind android.webkit.WebView, which can't be had here: a
 * Robolectric shadow (named by shadows= in src/test/resources/robolectric.properties) that loads
 * pages and runs their scripts in Rhino, for the tests and the start.
 *
 * loadUrl goes through the WebViewClient as a browser does, each load posted to the main looper:
 * onPageStarted, onPageFinished at progress 100 (WebChromeClient.onProgressChanged too),
 * onReceivedError when a page can't be had, shouldOverrideUrlLoading for navigations that a page
 * starts (location.href, a form submitted) and for server redirects, shouldInterceptRequest for
 * every http(s) request. file:///android_asset/ pages come from the app's assets; pages under
 * http(s)://www.iijmio.jp/ come from the member site stand-in (site.SiteServer) at the address the
 * system property miomix.site names (http://127.0.0.1:PORT); any other host is unreachable.
 * evaluateJavascript and javascript: URLs run in the page's Rhino scope, with each
 * addJavascriptInterface object bound under its name, window, location, a synchronous
 * XMLHttpRequest and document.getElementById(id) (innerText/textContent, value, submit()). The
 * page's DOM is its HTML text: writing an element's text rewrites the HTML, so getPageText()
 * shows the change. Cookies live in CookieManager.
 */
package browser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    public static final String SITE_PROPERTY = "miomix.site";
    private static final String SITE = "https://www.iijmio.jp/";
    private static final Pattern SITE_PAGE = Pattern.compile("https?://www\\.iijmio\\.jp/");
    private static final String ASSETS = "file:///android_asset/";
    private static final Pattern OPEN_TAG = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*>");
    private static final Pattern VOID = Pattern.compile("(?i)input|br|img|meta|link|hr");

    @RealObject
    private WebView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private String url;
    private int progress;
    private String html = "";
    private ScriptableObject scope;

    /** A response: status, body and, for a redirect, where it goes. */
    private static class Fetched {
        int status;
        String text;
        String location;
    }

    /** The page as its scripts see it (bound as __page). */
    public class Page {
        public String url() {
            return url;
        }

        public void navigate(String target) {
            String to = resolve(target);
            handler.post(() -> navigateNow(to));
        }

        public boolean has(String id) {
            return find(id) != null;
        }

        public String text(String id) {
            int[] e = find(id);
            return visible(html.substring(e[1], e[2]));
        }

        public void setText(String id, String text) {
            int[] e = find(id);
            html = html.substring(0, e[1]) + escape(text) + html.substring(e[2]);
        }

        /** An attribute of the element with this id (of the html element for id null), or null. */
        public String attr(String id, String name) {
            return attrOf(id == null ? htmlTag() : openTag(id), name);
        }

        public String value(String id) {
            String v = attr(id, "value");
            return v == null ? "" : v;
        }

        public void setLang(String lang) {
            String tag = htmlTag();
            int at = html.indexOf(tag);
            if (at < 0) {
                return;
            }
            html = html.substring(0, at) + tag.replaceFirst("\\s*\\blang\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", "")
                    .replaceFirst("^<html", "<html lang=\"" + escape(lang) + "\"") + html.substring(at + tag.length());
        }

        public void setValue(String id, String value) {
            int[] e = find(id);
            String tag = openTag(id).replaceFirst("\\s*\\bvalue\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
            tag = tag.replaceFirst("\\s*/?>$", " value=\"" + escape(value) + "\">");
            html = html.substring(0, e[0]) + tag + html.substring(e[1]);
        }

        /** Submits a form without its onsubmit: a GET navigation to its action with its named inputs. */
        public void submit(String id) {
            int[] e = find(id);
            String action = attr(id, "action");
            StringBuilder query = new StringBuilder();
            Matcher in = Pattern.compile("<input\\b[^>]*>").matcher(html.substring(e[1], e[2]));
            while (in.find()) {
                Matcher n = Pattern.compile("\\sname\\s*=\\s*[\"']([^\"']*)[\"']").matcher(in.group());
                Matcher i = Pattern.compile("\\sid\\s*=\\s*[\"']([^\"']*)[\"']").matcher(in.group());
                if (n.find()) {
                    query.append(query.length() == 0 ? "?" : "&").append(n.group(1)).append('=')
                            .append(URLEncoder.encode(i.find() ? value(i.group(1)) : "", StandardCharsets.UTF_8));
                }
            }
            navigate((action != null ? action : url.replaceFirst("[?#].*", "")) + query);
        }

        /** A synchronous request to the page's site, as XMLHttpRequest sends it. */
        public Object[] send(String method, String target, String body, String type) {
            try {
                Fetched f = fetch(method, resolve(target), body, type, false);
                return new Object[]{f.status, f.text};
            } catch (IOException e) {
                return new Object[]{0, ""};
            }
        }
    }

    /**
     * XMLHttpRequest here is synchronous. send blocks until the response arrives, calls
     * onreadystatechange and onload before returning, and throws on a failed request. A browser's
     * XMLHttpRequest is asynchronous unless open asks otherwise, and reports a network failure
     * through onerror. click only follows an href and fires no click handlers, unlike a browser.
     */
    private static final String PRELUDE = ""
            + "var window = this, self = this;\n"
            + "var location = (function (page, p) {\n"
            + "  var l = {protocol: p[0], host: p[1], hostname: p[2], port: p[3], pathname: p[4], search: p[5], hash: p[6],\n"
            + "    origin: p[0] + '//' + p[1],\n"
            + "    assign: function (u) { page.navigate(String(u)); }, replace: function (u) { page.navigate(String(u)); },\n"
            + "    reload: function () { page.navigate(page.url()); }, toString: function () { return page.url(); }};\n"
            + "  Object.defineProperty(l, 'href', {get: function () { return page.url(); }, set: function (u) { page.navigate(String(u)); }});\n"
            + "  return l;\n"
            + "})(__page, __parts);\n"
            + "var document = {getElementById: function (id) {\n"
            + "  id = String(id);\n"
            + "  if (!__page.has(id)) return null;\n"
            + "  var e = {id: id, getAttribute: function (n) { return __page.attr(id, String(n)); },\n"
            + "    submit: function () { __page.submit(id); },\n"
            + "    requestSubmit: function () { var h = __page.attr(id, 'onsubmit'); if (h == null || new Function(h).call(e) !== false) __page.submit(id); },\n"
            + "    click: function () { var h = __page.attr(id, 'href'); if (h != null) __page.navigate(h); }};\n"
            + "  var text = {get: function () { return __page.text(id); }, set: function (v) { __page.setText(id, String(v)); }};\n"
            + "  Object.defineProperty(e, 'innerText', text);\n"
            + "  Object.defineProperty(e, 'textContent', text);\n"
            + "  Object.defineProperty(e, 'value', {get: function () { return __page.value(id); }, set: function (v) { __page.setValue(id, String(v)); }});\n"
            + "  return e;\n"
            + "}};\n"
            + "document.documentElement = {};\n"
            + "Object.defineProperty(document.documentElement, 'lang', {get: function () { return __page.attr(null, 'lang') || ''; }, set: function (v) { __page.setLang(String(v)); }});\n"
            + "function XMLHttpRequest() { this.readyState = 0; this.status = 0; this.responseText = ''; this.headers = {}; }\n"
            + "XMLHttpRequest.prototype.open = function (method, url) { this.method = String(method); this.url = String(url); this.readyState = 1; };\n"
            + "XMLHttpRequest.prototype.setRequestHeader = function (k, v) { this.headers[k] = String(v); };\n"
            + "XMLHttpRequest.prototype.send = function (body) {\n"
            + "  var r = __page.send(this.method, this.url, body == null ? null : String(body), this.headers['Content-Type'] || null);\n"
            + "  this.status = Number(r[0]); this.responseText = String(r[1]); this.readyState = 4;\n"
            + "  if (this.status === 0) throw new Error('NetworkError: ' + this.url);\n"
            + "  if (this.onreadystatechange) this.onreadystatechange();\n"
            + "  if (this.onload) this.onload();\n"
            + "};\n";

    @Implementation
    @Override
    protected void loadUrl(String target) {
        loadUrl(target, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String target, Map<String, String> headers) {
        super.loadUrl(target, headers);
        // The headers given to loadUrl are only passed to the superclass. load sends none of them
        // with its request, whereas Android's WebView adds them to the HTTP request.
        handler.post(() -> load(target));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        handler.post(() -> {
            String result = run(script);
            if (callback != null) {
                callback.onReceiveValue(result);
            }
        });
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return url;
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    /**
     * The text the page shows now: no head or scripts, no element hidden by a hidden attribute, an
     * inline display:none or a page style rule with display:none (selectors: tag, #id, .class,
     * :target, after an optional "html[lang=xx] ").
     */
    public String getPageText() {
        List<String[]> rules = new ArrayList<>();
        StringBuilder css = new StringBuilder();
        Matcher st = Pattern.compile("(?is)<style\\b[^>]*>(.*?)</style>").matcher(html);
        while (st.find()) {
            css.append(st.group(1)).append('\n');
        }
        Matcher r = Pattern.compile("([^{}]+)\\{([^}]*)\\}").matcher(css);
        while (r.find()) {
            Matcher d = Pattern.compile("display\\s*:\\s*([a-z-]+)").matcher(r.group(2));
            if (d.find()) {
                rules.add(new String[]{r.group(1).replaceAll("(?s)/\\*.*?\\*/", "").trim(), d.group(1)});
            }
        }
        String h = html.replaceAll("(?is)<head\\b.*?</head>|<script\\b.*?</script>|<!--.*?-->", "");
        Matcher m = OPEN_TAG.matcher(h);
        int from = 0;
        while (m.find(from)) {
            if (hidden(m.group(), m.group(1), rules)) {
                int[] e = range(h, m);
                int end = e[2] == e[1] || e[2] >= h.length() ? Math.max(e[1], e[2]) : h.indexOf('>', e[2]) + 1;
                from = m.start();
                h = h.substring(0, from) + h.substring(end);
                m = OPEN_TAG.matcher(h);
            } else {
                from = m.end();
            }
        }
        return visible(h).trim();
    }

    private boolean hidden(String tag, String name, List<String[]> rules) {
        String style = attrOf(tag, "style");
        if (Pattern.compile("\\shidden(\\s|=|/?>)").matcher(tag).find() || (style != null && style.matches("(?is).*display\\s*:\\s*none.*"))) {
            return true;
        }
        String id = attrOf(tag, "id");
        String classes = " " + String.valueOf(attrOf(tag, "class")) + " ";
        boolean none = false;
        for (String[] rule : rules) {
            for (String sel : rule[0].split(",")) {
                Matcher p = Pattern.compile("html\\[lang=[\"']?([\\w-]+)[\"']?\\]\\s+(.+)").matcher(sel.trim());
                String lang = String.valueOf(attrOf(htmlTag(), "lang"));
                String simple = p.matches() ? (p.group(1).equals(lang) ? p.group(2) : "") : sel.trim();
                Matcher c = Pattern.compile("([a-zA-Z][a-zA-Z0-9]*)?((?:[#.][\\w-]+)*)(:target)?").matcher(simple);
                if (simple.isEmpty() || !c.matches() || (c.group(1) != null && !c.group(1).equalsIgnoreCase(name))
                        || (c.group(3) != null && (id == null || url == null || !url.endsWith("#" + id)))) {
                    continue;
                }
                boolean all = true;
                Matcher part = Pattern.compile("([#.])([\\w-]+)").matcher(c.group(2));
                while (part.find()) {
                    all &= part.group(1).equals("#") ? part.group(2).equals(id) : classes.contains(" " + part.group(2) + " ");
                }
                if (all) {
                    none = rule[1].equals("none");
                }
            }
        }
        return none;
    }

    private WebViewClient client() {
        WebViewClient c = getWebViewClient();
        return c != null ? c : new WebViewClient();
    }

    /** A navigation that a page starts: the client may take it over. */
    private void navigateNow(String target) {
        if (!client().shouldOverrideUrlLoading(view, request(target, "GET", true))) {
            load(target);
        }
    }

    private void load(String target) {
        if (target.startsWith("javascript:")) {
            run(target.substring("javascript:".length()));
            return;
        }
        WebViewClient client = client();
        Fetched f = null;
        String error = null;
        int code = WebViewClient.ERROR_UNKNOWN;
        try {
            if (target.equals("about:blank")) {
                f = new Fetched();
                f.text = "";
            } else if (target.startsWith(ASSETS)) {
                f = new Fetched();
                try (InputStream in = view.getContext().getAssets().open(Uri.parse(target).getPath().substring("/android_asset/".length()))) {
                    f.text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else if (target.startsWith("http:") || target.startsWith("https:")) {
                f = fetch("GET", target, null, null, true);
            } else {
                code = WebViewClient.ERROR_UNSUPPORTED_SCHEME;
                error = "net::ERR_UNKNOWN_URL_SCHEME";
            }
        } catch (IOException e) {
            code = target.startsWith("file:") ? WebViewClient.ERROR_FILE_NOT_FOUND : WebViewClient.ERROR_CONNECT;
            error = e.toString();
            f = null;
        }
        if (f != null && f.location != null) {
            navigateNow(f.location);
            return;
        }
        url = target;
        html = f != null ? f.text : "";
        scope = null;
        progress = 10;
        client.onPageStarted(view, target, null);
        if (f == null) {
            final String description = error;
            final int errorCode = code;
            client.onReceivedError(view, request(target, "GET", true), new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return errorCode;
                }

                @Override
                public CharSequence getDescription() {
                    return description;
                }
            });
        } else if (f.status >= 400) {
            client.onReceivedHttpError(view, request(target, "GET", true),
                    new WebResourceResponse("text/html", "UTF-8", f.status, "Error", null, null));
        }
        if (f != null) {
            // the page's own inline scripts, in order, as it is parsed
            List<String> scripts = new ArrayList<>();
            Matcher m = Pattern.compile("(?is)<script\\b([^>]*)>(.*?)</script>").matcher(html);
            while (m.find()) {
                // Scripts with a src attribute are neither fetched nor run here. A browser loads
                // and runs external scripts in document order.
                if (attrOf(m.group(1), "src") == null) {
                    scripts.add(m.group(2));
                }
            }
            scripts.forEach(this::run);
        }
        progress = 100;
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) {
            chrome.onProgressChanged(view, 100);
        }
        client.onPageFinished(view, target);
    }

    /** Runs a script in the page's scope and gives its value as JSON, as evaluateJavascript does. */
    private String run(String script) {
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            if (scope == null) {
                scope = cx.initStandardObjects();
                ScriptableObject.putProperty(scope, "__page", Context.javaToJS(new Page(), scope));
                ScriptableObject.putProperty(scope, "__parts", cx.newArray(scope, locationParts(url)));
                cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
            }
            for (Map.Entry<String, Object> e : interfaces.entrySet()) {
                // Rhino exposes every public method of the bound object, so methods without
                // @JavascriptInterface are callable here. Android's WebView, from API 17, exposes
                // only annotated methods.
                ScriptableObject.putProperty(scope, e.getKey(), Context.javaToJS(e.getValue(), scope));
            }
            Object value = cx.evaluateString(scope, script, String.valueOf(url), 1, null);
            return value instanceof Undefined ? "null" : String.valueOf(NativeJSON.stringify(cx, scope, value, null, null));
        } catch (RhinoException e) {
            System.err.println("[page " + url + "] " + e.getMessage());
            return "null";
        } finally {
            Context.exit();
        }
    }

    private static Object[] locationParts(String u) {
        try {
            URI x = new URI(u == null ? "about:blank" : u);
            String host = x.getHost() == null ? "" : x.getHost();
            String port = x.getPort() < 0 ? "" : String.valueOf(x.getPort());
            return new Object[]{x.getScheme() + ":", host + (port.isEmpty() ? "" : ":" + port), host, port,
                    x.getRawPath() == null ? x.getRawSchemeSpecificPart() : x.getRawPath(),
                    x.getRawQuery() == null ? "" : "?" + x.getRawQuery(),
                    x.getRawFragment() == null ? "" : "#" + x.getRawFragment()};
        } catch (Exception e) {
            return new Object[]{"about:", "", "", "", "blank", "", ""};
        }
    }

    private String resolve(String target) {
        try {
            return url == null ? target : URI.create(url).resolve(target).toString();
        } catch (IllegalArgumentException e) {
            return target;
        }
    }

    /** An http(s) request as the app sees it: through shouldInterceptRequest, then the stand-in. */
    private Fetched fetch(String method, String target, String body, String type, boolean mainFrame) throws IOException {
        Fetched f = new Fetched();
        WebResourceResponse intercepted = client().shouldInterceptRequest(view, request(target, method, mainFrame));
        if (intercepted != null) {
            f.status = intercepted.getStatusCode() == 0 ? 200 : intercepted.getStatusCode();
            f.text = intercepted.getData() == null ? "" : new String(intercepted.getData().readAllBytes(), StandardCharsets.UTF_8);
            return f;
        }
        String site = System.getProperty(SITE_PROPERTY);
        Matcher onSite = SITE_PAGE.matcher(target);
        // Any host other than the member site fails as unresolved and no request is sent, unlike
        // Android's WebView, which would fetch it.
        if (site == null || !onSite.lookingAt()) {
            throw new IOException("net::ERR_NAME_NOT_RESOLVED: " + target + " (only " + SITE + " at -D" + SITE_PROPERTY + ")");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(site.replaceFirst("/*$", "/") + target.substring(onSite.end())).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        String cookie = CookieManager.getInstance().getCookie(target);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            if (type != null) {
                c.setRequestProperty("Content-Type", type);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        f.status = c.getResponseCode();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                h.getValue().forEach(s -> CookieManager.getInstance().setCookie(target, s));
            }
        }
        String location = c.getHeaderField("Location");
        if (f.status >= 300 && f.status < 400 && location != null) {
            f.location = URI.create(target).resolve(location.startsWith(site) ? SITE + location.substring(site.length()).replaceFirst("^/", "") : location).toString();
        }
        InputStream in = f.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(bytes);
            }
        }
        Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(String.valueOf(c.getContentType()));
        f.text = bytes.toString(cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
        c.disconnect();
        return f;
    }

    private static WebResourceRequest request(String target, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(target);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                // isRedirect is always false here, even for the load that navigateNow makes after
                // a server redirect, where Android's WebView reports true. hasGesture is likewise
                // always false, and getRequestHeaders always gives an empty map rather than the
                // headers sent.
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** [tag start, inner start, inner end] of the element with this id, or null. */
    private int[] find(String id) {
        Matcher m = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*\\sid\\s*=\\s*[\"']" + Pattern.quote(id) + "[\"'][^>]*>").matcher(html);
        return m.find() ? range(html, m) : null;
    }

    private String htmlTag() {
        Matcher m = Pattern.compile("(?i)<html\\b[^>]*>").matcher(html);
        return m.find() ? m.group() : "<html>";
    }

    private static String attrOf(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        return m.find() ? unescape(m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4)) : null;
    }

    private String openTag(String id) {
        int[] e = find(id);
        return html.substring(e[0], e[1]);
    }

    /** The element whose open tag m found ends at its matching close tag (nested same tags counted). */
    private static int[] range(String h, Matcher m) {
        String tag = m.group(1);
        if (VOID.matcher(tag).matches() || m.group().endsWith("/>")) {
            return new int[]{m.start(), m.end(), m.end()};
        }
        Matcher t = Pattern.compile("(?i)<(/?)" + tag + "\\b[^>]*>").matcher(h);
        int depth = 1;
        int from = m.end();
        while (t.find(from)) {
            depth += t.group(1).isEmpty() ? 1 : -1;
            if (depth == 0) {
                return new int[]{m.start(), m.end(), t.start()};
            }
            from = t.end();
        }
        return new int[]{m.start(), m.end(), h.length()};
    }

    private static String visible(String h) {
        String t = h.replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr|form|label|section)>|<(p|div|h[1-6]|li|tr|form|section)\\b[^>]*>", "\n")
                .replaceAll("(?i)<input\\b[^>]*\\bvalue\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>", " $1 ")
                .replaceAll("<[^>]*>", "");
        StringBuilder out = new StringBuilder();
        for (String line : unescape(t).split("\n")) {
            String s = line.replaceAll("[ \\t\\r\\u00a0]+", " ").trim();
            if (!s.isEmpty()) {
                out.append(out.length() == 0 ? "" : "\n").append(s);
            }
        }
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&nbsp;", "\u00a0").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
