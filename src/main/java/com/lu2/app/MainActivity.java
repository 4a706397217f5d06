/*
 * Hosts a WebView that opens a bundled asset page and wraps it with a popup menu,
 * swipe-to-refresh, a progress bar and a JavaScript bridge exposed to pages as "jsB". The URL
 * recorded when each page starts loading is shared state between the WebView client and the
 * bridge. Bridge calls that arrive off the main thread may touch stored records, the clipboard and
 * the cache, or start activities, only while that URL is an asset page. Scan results come back
 * through scanLauncher, are stored in the "history" category and copied to the clipboard. Records
 * are kept per category in SharedPreferences as JSON strings holding the value and a timestamp.
 */
package com.lu2.app;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // 主页URL，供整个Activity使用
  String homeUrl = "file:///android_asset/index.html";
    // 当前页面的网址（页面开始加载时更新），桥接据此判断调用是否来自本地页面
    volatile String pageUrl = homeUrl;
    // 使用ActivityResultLauncher替代过时的startActivityForResult
    private ActivityResultLauncher<Intent> scanLauncher;
    // 声明全局WebView对象
    WebView webView;
    // 下拉刷新控件
    SwipeRefreshLayout swipeRefresh;
    // 加载进度条
    ProgressBar progressBar;

    /**
     * Suppresses the lint warnings raised by enabling JavaScript and registering the bridge below;
     * the launcher is registered here because result launchers must be registered while the
     * activity is being created.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 // The layout must be inflated before any findViewById call below, otherwise those lookups return
 // null.
 setContentView(R.layout.activity_main);

        // 初始化时隐藏标题栏，由 JS 决定是否显示
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        // 初始化全局 WebView
        webView = findViewById(R.id.webview);
        // 初始化下拉刷新控件
        swipeRefresh = findViewById(R.id.swipe_refresh);
        // 初始化进度条
        progressBar = findViewById(R.id.progress_bar);

       WebSettings settings = webView.getSettings();
        // —— 关键：启用 JavaScript ——
        settings.setJavaScriptEnabled(true);
        // Lets page scripts call window.open without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // —— 开启存储能力 ——
        settings.setDomStorageEnabled(true);     // 支持 localStorage / sessionStorage
        settings.setDatabaseEnabled(true);       // （可选）支持 Web SQL
        settings.setAllowFileAccess(true);

        // —— 禁用缩放 ——
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(false);         // 禁用宽视图，防止横向滚动
        settings.setLoadWithOverviewMode(false);     // 避免缩小再放大的“缩放感”

        // —— 设置独特的 UA ——
        String ua = settings.getUserAgentString();
        // Appends a marker to the default user agent, so pages can tell they run inside this app
        // by checking for "jsB_app/1.0".
        settings.setUserAgentString(ua + " jsB_app/1.0");

        // 禁止 file URL 中的脚本跨域访问(防止跨域攻击)
        settings.setAllowFileAccessFromFileURLs (false);
        // With both flags false, scripts in file pages cannot read other file URLs or other
        // origins.
        settings.setAllowUniversalAccessFromFileURLs(false);

        webView.setWebViewClient(new MyWebClient());
        webView.setWebChromeClient(new MyChromeClient());
        webView.loadUrl(homeUrl);
        // The bridge name "jsB" is the same name the theme-color script in onPageFinished looks up
        // as window.jsB.
        webView.addJavascriptInterface(new JsBridge(this), "jsB");
        // 默认禁用下拉刷新
        swipeRefresh.setEnabled(false);
        // 设置下拉刷新监听
        swipeRefresh.setOnRefreshListener(() -> webView.reload());
        // The menu is built anew on each tap and anchored to the menu button.
        findViewById(R.id.menu_btn).setOnClickListener(this::showPopupMenu);

        // 初始化ActivityResultLauncher
        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // A cancelled scan or one that returns no Intent is ignored, so nothing is stored or
            // copied.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String scanResult = result.getData().getStringExtra("SCAN_RESULT");
                    if (scanResult != null && !scanResult.isEmpty()) {
                        // 扫描结果加入 history 记录
                        long ts = System.currentTimeMillis();
                        // A fresh bridge is created and called on the main thread, so
                        // checkLocalPage lets the write through whatever page is showing. The key
                        // is the current time in milliseconds, and addone only writes keys that
                        // are not already present. If an asset page is open, notifyJs then pushes
                        // the record to it.
                        new MainActivity.JsBridge(this).addone("history", String.valueOf(ts), scanResult);
                        // 复制扫描结果到剪贴板
                        ClipboardManager cm = (ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("Scan Result", scanResult));
                        showToast("内容已复制: " + scanResult);
                    }
                  }
            });
    }

    /** 弹出菜单：方法体内用 item.getTitle() 区分 */
    private void showPopupMenu(View anchor) {
        // Items are added by title only, with no ids, so the click listener matches on these exact
        // strings; renaming an item means changing its case label too.
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        // 添加菜单项
        popupMenu.getMenu().add("扫码");
        popupMenu.getMenu().add("主页");
        popupMenu.getMenu().add("前进");
        popupMenu.getMenu().add("后退");
        popupMenu.getMenu().add("刷新");
        popupMenu.getMenu().add("清除缓存");
        popupMenu.getMenu().add("复制网址");
        popupMenu.getMenu().add("外部打开");
        // 菜单点击事件
        popupMenu.setOnMenuItemClickListener(item -> {
                    CharSequence ttl = item.getTitle();
            // A null title becomes "", which matches no case, so the click is consumed and does
            // nothing.
            String t = ttl != null ? ttl.toString() : "";
            switch (t) {
                case "扫码":
                     startQRCodeScan(); break;
                case "主页": webView.loadUrl(homeUrl); break;
                case "前进": if (webView.canGoForward()) webView.goForward(); break;
                case "后退": if (webView.canGoBack()) webView.goBack(); break;
                case "刷新": webView.reload(); break;
                case "复制网址": {
                    ClipboardManager cm=(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // getUrl can be null before any page has loaded; in that case nothing is
                    // copied and no toast is shown.
                    String url=webView.getUrl();
                    if(url!=null){ cm.setPrimaryClip(ClipData.newPlainText("URL",url)); showToast("复制成功"); }
                } break;
                // Passing true also deletes the disk cache files; clearing the history means back
                // from here goes straight to the exit prompt.
                case "清除缓存": webView.clearCache(true); webView.clearHistory(); showToast("清除成功"); break;
                case "外部打开": {
                    // 本地页面（file://）交给外部应用会抛异常，没有网址时也不打开
                    String url=webView.getUrl();
                    // Only non-file URLs are handed to another app through ACTION_VIEW.
                    if(url!=null && !url.startsWith("file:")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } break;
            }
            // Returning true marks every click as handled.
            return true;
        });

        popupMenu.show();
    }

    /** 启动扫码 */
    private void startQRCodeScan() {
        Intent intent = new Intent(this, ScanActivity.class);
        scanLauncher.launch(intent);
    }

    // 回退处理
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only asks to exit once the history has no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确定要退出吗？")
                    .setPositiveButton("确定", (d, w) -> finish())
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    // 显示Toast提示
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // WebViewClient内部类
    class MyWebClient extends WebViewClient {
        // 页面开始加载：记下它的网址
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded when loading starts so that bridge calls made while the new page loads are
            // checked against its own URL; the field is volatile because the bridge reads it on
            // another thread.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        // 页面加载完成回调
        @Override
        public void onPageFinished(WebView view, String url) {
            // 页面加载完毕，停止下拉刷新动画
            swipeRefresh.setRefreshing(false);
            super.onPageFinished(view, url);

            // Reads the page's theme-color meta tag and passes its content to autoSetBarColor;
            // pages without the tag keep the current bar colors.
            String script =
                    "(function() {" +
                            "  var meta = document.querySelector('meta[name=theme-color]');" +
                            "  if (meta && meta.content) {" +
                            "    if (window.jsB && jsB.autoSetBarColor) jsB.autoSetBarColor(meta.content);" +
                            "  }" +
                            "})();";
            view.evaluateJavascript(script, null);
        }
    }

    // WebChromeClient内部类
    class MyChromeClient extends WebChromeClient {
        // 页面加载进度回调
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 更新进度条进度
            progressBar.setProgress(newProgress);
            // 进度条显示逻辑：加载中显示，完成隐藏
            progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
        }
    }

    // JavaScript调用原生方法的桥梁类
    class JsBridge {
        /**
         * Used only to open the SharedPreferences files that hold the records.
         */
        private final Context context;
        public JsBridge(Context context) { this.context = context; }

        // 网页的调用来自 WebView 的 JavaBridge 线程：只有本地页面可以读写记录、剪贴板和缓存或打开其他界面；
        // 原生代码在主线程的调用（扫码结果入库）不受此限
        private void checkLocalPage() {
            // Calls on the main thread always pass. Any other thread passes only while pageUrl
            // starts with the asset prefix; for example, a call from an https page throws
            // SecurityException before the method body runs.
            if (Looper.myLooper() != Looper.getMainLooper() && !pageUrl.startsWith("file:///android_asset/")) {
                throw new SecurityException("jsB 拒绝外部页面: " + pageUrl);
            }
        }

        // 扫码
        @JavascriptInterface
        public void startCameraScan() {
            checkLocalPage();
            // The scan activity is launched on the UI thread because bridge methods run on a
            // background thread.
            runOnUiThread(() -> {
                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                scanLauncher.launch(intent);
            });
        }

        // 写入原生剪切板
        @JavascriptInterface
        public void copyText(String text) {
            checkLocalPage();
            runOnUiThread(() -> {
                // A null text from JS copies nothing and shows no toast.
                if (text != null) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Copied Text", text));
                    showToast("复制完成");
                }
            });
        }

        // 设置状态栏和标题栏颜色
        @JavascriptInterface
        public void setBarColor(String colorStr) {
            // This method does no page check. Color.parseColor throws IllegalArgumentException for
            // unknown formats and NullPointerException for null, and both are swallowed, so bad
            // input leaves the colors unchanged.
            runOnUiThread(() -> {
                try {
                    getWindow().setStatusBarColor(Color.parseColor(colorStr));
                    findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor(colorStr));
                } catch (IllegalArgumentException | NullPointerException ignored) { }
            });
        }

        // 清除缓存
        @JavascriptInterface
        public void clearCache() {
            checkLocalPage();
            runOnUiThread(() -> {
                webView.clearCache(true);
                webView.clearHistory();
                showToast("清除完成");
            });
        }

        // 重新加载当前页面
        @JavascriptInterface
        public void reload() {
            // No page check here, so any loaded page can trigger a reload.
            runOnUiThread(() -> webView.reload());
        }

        // 在系统浏览器中打开URL
        @JavascriptInterface
        public void openInBrowser(String url) {
            checkLocalPage();
            // startActivity is called directly on the bridge thread; if no app can handle the URL,
            // the resulting ActivityNotFoundException is not caught here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        // 设置标题栏文字
        @JavascriptInterface
        public void setTitle(String title) {
            runOnUiThread(() -> {
                TextView tv = findViewById(R.id.titleText);
                // The null check guards against a layout without the title view.
                if (tv != null) tv.setText(title);
            });
        }

        // 隐藏标题栏
        @JavascriptInterface
        public void hideToolbar() {
            // Shows and hides go through the UI thread; the toolbar starts hidden in onCreate.
            runOnUiThread(() -> findViewById(R.id.toolbar).setVisibility(View.GONE));
        }

        // 显示标题栏
        @JavascriptInterface
        public void showToolbar() {
            runOnUiThread(() -> findViewById(R.id.toolbar).setVisibility(View.VISIBLE));
        }

        // 启用下拉刷新
        @JavascriptInterface
        public void enablePullRefresh() {
            // Pull-to-refresh starts disabled in onCreate, so a page has to turn it on.
            runOnUiThread(() -> swipeRefresh.setEnabled(true));
        }

        // 禁用下拉刷新
        @JavascriptInterface
        public void disablePullRefresh() {
            runOnUiThread(() -> swipeRefresh.setEnabled(false));
        }

        // 自动设置状态栏和标题栏颜色
        @JavascriptInterface
        public void autoSetBarColor(String colorStr) {
            runOnUiThread(() -> {
                // This method is reached from the theme-color script after every page load; null
                // or empty input returns early.
                if (colorStr == null || colorStr.isEmpty()) return;
                try {
                    int colorInt = Color.parseColor(colorStr);
                    getWindow().setStatusBarColor(colorInt);
                    findViewById(R.id.toolbar).setBackgroundColor(colorInt);
                    // A luminance above 0.5 sets the light status-bar flag so icons draw dark. For
                    // example, "#FFFFFF" has luminance 1.0 and sets the flag, while "#000000" has
                    // 0 and clears it. Passing 0 clears every other system UI flag as well.
                    double lum = ColorUtils.calculateLuminance(colorInt);
                    View dv = getWindow().getDecorView();
                    // The light status-bar flag only exists from API 23, so older devices keep
                    // their default icons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (lum > 0.5) {
                            dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        } else {
                            dv.setSystemUiVisibility(0);
                        }
                    }
                } catch (IllegalArgumentException ignored) { }
            });
        }// 调用 JS 打开本地页面，例如 jsB.goToLocalPage("game/level1.html")
        @JavascriptInterface
        public void goToLocalPage(String htmlPath) {
            runOnUiThread(() -> {
                // 简单校验：只允许 assets 目录下的相对路径
                if (htmlPath == null || htmlPath.contains("..") || !htmlPath.endsWith(".html")) {
                    return;
                }
                String url = "file:///android_asset/" + htmlPath;
                webView.loadUrl(url);
            });
        }

        // 核心：按 category 返回独立的 SharedPreferences
        private SharedPreferences getPrefs(String category) {
            // Each category maps to its own file named "jsB" plus the category, so "history" uses
            // "jsBhistory"; a null category gives "jsBnull".
            return context.getSharedPreferences("jsB" + category, Context.MODE_PRIVATE);
        }

        /** 当有新纪录时，回调 JS 更新当前页面 */
        private void notifyJs(final String category, final String key, final JSONObject record) {
            // The page check runs at post time on the UI thread, so a record is not pushed if a
            // non-asset page has loaded by then.
            runOnUiThread(() -> {
                // 只告诉本地页面
                if (!pageUrl.startsWith("file:///android_asset/")) return;
                // Every argument is quoted as a JS string literal; the record therefore arrives as
                // JSON text, and onNewRecord must parse it itself.
                String jsCall = String.format(
                        "if(window.onNewRecord) window.onNewRecord(%s, %s, %s);",
                        JSONObject.quote(category),
                        JSONObject.quote(key),
                        JSONObject.quote(record.toString())
                );
                webView.evaluateJavascript(jsCall, null);
            });
        }

        @android.webkit.JavascriptInterface
        public String getall(String category) {
            checkLocalPage();
            SharedPreferences prefs = getPrefs(category);
            // Values that are not JSON text fail to parse and are skipped silently, so a category
            // with only such entries returns "{}". The result nests parsed objects, for example
            // {"k":{"value":"v","timestamp":n}}.
            Map<String, ?> allEntries = prefs.getAll();
            JSONObject allData = new JSONObject();

            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                try {
                    // JSON 反序列化
                    JSONObject record = new JSONObject(entry.getValue().toString());
                    allData.put(entry.getKey(), record);
                } catch (JSONException e) {
                    // 忽略无效或损坏的记录
                }
            }
            // 返回 JSON 字符串，动态网站自行 JSON.parse()
            return allData.toString();
        }

        @android.webkit.JavascriptInterface
        public String getone(String category, String key) {
            checkLocalPage();
            SharedPreferences prefs = getPrefs(category);
            // Returns the stored JSON text as-is, so the caller gets the whole record and must
            // parse it to reach "value"; a missing key returns "" rather than null.
            String val = prefs.getString(key, null);
            if (val != null) {
                return val;
            } else {
                return "";
            }
        }

        @android.webkit.JavascriptInterface
        public void addone(String category, String key, String value) {
            checkLocalPage();
            SharedPreferences prefs = getPrefs(category);
            // 不存在时才添加
            if (!prefs.contains(key)) {
                long timestamp = System.currentTimeMillis();
                // 1) 构造 JSON 对象
                JSONObject record = new JSONObject();
                try {
                    record.put("value", value);
                    record.put("timestamp", timestamp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 2) 序列化为字符串并保存
                prefs.edit().putString(key, record.toString()).apply();
                // 3) 通知 JS 更新
                notifyJs(category, key, record);
            }
        }

        @android.webkit.JavascriptInterface
        public void editone(String category, String key, String newValue) {
            checkLocalPage();
            SharedPreferences prefs = getPrefs(category);
            // 直接覆盖为新值 + 新时间戳
            long timestamp = System.currentTimeMillis();
            JSONObject record = new JSONObject();
            try {
                record.put("value", newValue);
                record.put("timestamp", timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Overwrites the key, creating it if it is missing, and refreshes the timestamp;
            // unlike addone, it sends no onNewRecord notification.
            prefs.edit().putString(key, record.toString()).apply();
        }

        @android.webkit.JavascriptInterface
        public void delone(String category, String key) {
            checkLocalPage();
            // apply writes asynchronously; the in-memory prefs change at once, so a later getone
            // sees the removal.
            getPrefs(category).edit().remove(key).apply();
        }

        @android.webkit.JavascriptInterface
        public void delall(String category) {
            checkLocalPage();
            // Empties the category's whole file but leaves the file itself in place.
            getPrefs(category).edit().clear().apply();
        }
    }
}
