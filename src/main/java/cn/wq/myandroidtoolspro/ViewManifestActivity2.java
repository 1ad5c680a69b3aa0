/*
 * Reads another installed app's compiled AndroidManifest.xml, rebuilds it as indented,
 * HTML-escaped tag text, and shows it in a WebView styled by a highlighting script from this app's
 * assets. onCreate applies the saved theme and sets the toolbar up with the target app's icon. It
 * then starts an AsyncTask whose background step calls readManifest and whose UI step wraps the
 * result in HTML and loads it; a null result shows a toast and closes the screen. The search
 * action opens an action mode whose text field sends queries through WebFindHandler to the
 * WebView's find, and whose buttons step through matches.
 */
package cn.wq.myandroidtoolspro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.BaseActivity;
import unnamed.ColorUtils;

public class ViewManifestActivity2 extends BaseActivity {

    ProgressBar progressBar;
    private String packageName;
    /**
     * Kept so onDestroy can cancel the load if the screen closes first.
     */
    private AsyncTask<Void, Void, String> loadTask;
    WebView webView;
    private ActionBar actionBar;
    /**
     * Carries search queries to the WebView on the main thread; created in onCreate, used by the
     * search field's TextWatcher.
     */
    WebFindHandler findHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme 2 maps to grey, 1 to violet, anything else to the default; it is set before
        // super.onCreate and setContentView so inflated views pick it up.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int theme = pref.getInt("theme", 0);
        setTheme(theme == 2 ? R.style.AppThemePrimaryGrey : theme == 1 ? R.style.AppThemePrimaryViolet
                : R.style.AppThemePrimary);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras packageName stays null and the icon step below is skipped.
        if (extras != null) {
            packageName = extras.getString("packageName");
        }

        setContentView(R.layout.activity_view_manifest2);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // 初始化查询Handler: the search can be opened before the manifest has loaded
        findHandler = new WebFindHandler(webView);

        // 非默认主题时更换进度条样式
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 0) > 0) {
            progressBar.setIndeterminateDrawable(ColorUtils.getDrawable(this, R.drawable.progress_dialog_horizontal_blue));
        }

        // 找到toolbar并设为actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 关于actionbar的其它设置
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Manifest");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (actionBar != null && !TextUtils.isEmpty(packageName)) {
            try {
                // 24dp converted to pixels, e.g. density 2.0 gives 48px square for the logo.
                float density = getResources().getDisplayMetrics().density;
                int pX = (int) (24 * density);

                PackageManager packageManager = getPackageManager();
                final Drawable drawable = packageManager.getApplicationIcon(packageName);
                toolbar.setLogo(drawable);
                // The loop finds the toolbar child ImageView that holds exactly this drawable
                // (identity comparison) and resizes its layout params to the 24dp square.
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);
                    if (child != null && child instanceof ImageView) {
                        ImageView iv = (ImageView) child;
                        Drawable d = iv.getDrawable();
                        if (d == drawable) {
                            ViewGroup.LayoutParams lp = iv.getLayoutParams();
                            lp.height = pX;
                            lp.width = pX;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // readManifest runs off the main thread in doInBackground; onPostExecute runs on the UI
        // thread and touches the views.
        loadTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                return readManifest();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // null means readManifest caught an exception, so there is nothing to show.
                if (s == null) {
                    Toast.makeText(ViewManifestActivity2.this, R.string.no_info_title, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // JavaScript must be on for the highlighting script in the page to run.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The page is loaded with the asset folder as base URL, so its finish
                        // callback matches this prefix; only then is the progress bar swapped for
                        // the WebView.
                        if (url.startsWith("file:///android_asset/")) {
                            webView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                webView.setBackgroundColor(0); // 透明
                // The relative script path resolves against the asset base URL; the escaped
                // manifest sits inside a pre block so its indentation and line breaks survive.
                s = "<script src=\"./run_prettify.js?skin=sons-of-obsidian\"></script><body bgcolor=\"#000\"><pre class=\"prettyprint linenums\">"
                        + s + "</pre></body>";
                webView.loadDataWithBaseURL("file:///android_asset/", s, "text/html", "utf-8", null);
            }
        };
        loadTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only menu item; selecting it starts the search action mode in onOptionsItemSelected.
        MenuItem item = menu.add(0, R.id.action_search, 0, R.string.search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_search_white_24dp);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Once cancelled, AsyncTask skips onPostExecute, so no toast, finish or WebView call
            // happens on a destroyed activity.
            loadTask.cancel(true);
        }
    }

    /**
     * Three spaces per level, e.g. index 2 appends six spaces; zero or a negative index appends
     * nothing.
     */
    private static void appendIndent(StringBuilder builder, int index) {
        for (int i = 0; i < index; ++i) {
            builder.append("   ");
        }
    }

    private static String encode(String text) {
        // null passes through; otherwise characters such as <, >, & and quotes become HTML
        // entities.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * 读取Manifest文件并通过多处缩进排版美化
     *
     * @return the result
     */
    final String readManifest() {
        XmlResourceParser parser = null;
        try {
            PackageManager packageManager = getPackageManager();
            // The target app's context supplies an AssetManager and Resources; the Resources later
            // turn resource ids back into names.
            Context packageContext = createPackageContext(packageName, 0);
            AssetManager am = packageContext.getAssets();
            String apkPath = packageManager.getApplicationInfo(packageName, 0).sourceDir;
            // addAssetPath is invoked by reflection on the APK path and returns a cookie, which
            // tells openXmlResourceParser to read the manifest from that APK.
            Method addAssetPathMethod = AssetManager.class.getMethod("addAssetPath", String.class);
            parser = am.openXmlResourceParser((Integer) addAssetPathMethod.invoke(am, apkPath),
                    "AndroidManifest.xml");
            Resources resources = packageContext.getResources();

            StringBuilder builder = new StringBuilder();
            // base stays 0, so the depth check below skips only events reported outside any
            // element.
            int base = 0;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                // Text nodes are dropped, so the output holds only tags and attributes.
                if (event == XmlPullParser.TEXT) {
                    continue;
                }
                if (parser.getDepth() == base) {
                    continue;
                }
                // An end tag reports the same depth as its start tag; e.g. application at depth 2
                // closes with one level (three spaces) of indent.
                if (event == XmlPullParser.END_TAG) {
                    StringBuilder sb = new StringBuilder();
                    appendIndent(sb, parser.getDepth() - base - 1);
                    builder.append(sb.append("&lt;/").append(encode(parser.getName())).append("&gt;\r\n").toString());
                    continue;
                }

                // A tag with attributes is split: an opening line at depth-1 indent, then one line
                // per attribute one level deeper. For application at depth 2: "<application" gets
                // three spaces, each attribute six.
                if (parser.getAttributeCount() > 0) {
                    StringBuilder sb = new StringBuilder();
                    appendIndent(sb, parser.getDepth() - base - 1);
                    sb.append("&lt;");
                    sb.append(encode(parser.getName()));
                    builder.append(sb.toString());
                    builder.append("\r\n");
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String name = parser.getAttributeName(i);
                        // An empty attribute name falls back to the entry name of its resource id;
                        // with id 0 the name stays empty.
                        if (TextUtils.isEmpty(name)) {
                            int res = parser.getAttributeNameResource(i);
                            if (res != 0) {
                                name = resources.getResourceEntryName(res);
                            }
                        }
                        // The namespace URI is shortened to a prefix: text after the last slash,
                        // or, for a trailing slash, the segment between the last two slashes. The
                        // Android URI ending in /apk/res/android gives "android", "a/b/" gives
                        // "b", "abc/" gives "abc"; a string with no slash is kept whole.
                        String namespace = parser.getAttributeNamespace(i);
                        int idx = namespace.lastIndexOf("/");
                        if (idx != -1) {
                            if (idx == namespace.length() - 1) {
                                int idx2 = namespace.lastIndexOf("/", idx - 1);
                                if (idx2 != -1) {
                                    namespace = namespace.substring(idx2 + 1, idx);
                                } else {
                                    namespace = namespace.substring(0, idx);
                                }
                            } else {
                                namespace = namespace.substring(idx + 1);
                            }
                        }

                        String value = parser.getAttributeValue(i);
                        // Compiled references appear as "@" plus a decimal id; it is rewritten as
                        // @type/entry, e.g. a string resource named app_name becomes
                        // @string/app_name. A non-numeric suffix or a failed lookup leaves the
                        // value unchanged.
                        if (value.startsWith("@")) {
                            String sub = value.substring(1);
                            try {
                                int id = Integer.parseInt(sub);
                                value = "@" + resources.getResourceTypeName(id) + "/"
                                        + resources.getResourceEntryName(id);
                            } catch (Exception ignored) {
                            }
                        }

                        // 拼接缩进
                        sb.delete(0, sb.length());
                        appendIndent(sb, parser.getDepth() - base);
                        if (!TextUtils.isEmpty(namespace)) {
                            sb.append(encode(namespace)).append(":");
                        }
                        // 属性值转义后再放入HTML
                        sb.append(encode(name)).append("=\"").append(TextUtils.htmlEncode(value)).append("\"");
                        // The last attribute closes the opening tag with ">".
                        if (i == parser.getAttributeCount() - 1) {
                            sb.append("&gt;");
                        }
                        builder.append(sb.toString());
                        builder.append("\r\n");
                    }

                } else {
                    // A tag without attributes goes on one line, indented by its full depth.
                    StringBuilder sb = new StringBuilder();
                    appendIndent(sb, parser.getDepth() - base);
                    sb.append("&lt;").append(encode(parser.getName())).append("&gt;");
                    builder.append(sb.toString());
                    builder.append("\r\n");
                }
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The parser is closed on success and failure alike.
            if (parser != null) {
                parser.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just closes this screen.
                finish();
                return true;
            case R.id.action_search:
                // After starting the search mode the item still falls through to the superclass
                // handler.
                startSupportActionMode(actionModeCallback);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a custom search bar for each action mode; its fields hold that mode's views so
     * hideKeyboard can reach the field's window token.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        private EditText searchEditText;
        private ImageButton previousButton, nextButton;

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // 如果API在21以上，则更改状态栏颜色(通过ActionBar颜色的加深实现)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ColorUtils.getColor(ViewManifestActivity2.this, R.color.primary_dark));
            }
            // 在这里对Action View进行设置
            View view = LayoutInflater.from(ViewManifestActivity2.this).inflate(R.layout.action_menu_search, null);
            searchEditText = (EditText) view.findViewById(R.id.edit_text);
            previousButton = (ImageButton) view.findViewById(R.id.previous);
            nextButton = (ImageButton) view.findViewById(R.id.next);
            // 输入框获取焦点并弹出软键盘
            searchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 0);
            // 点击软键盘的按钮时隐藏软键盘
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            hideKeyboard();
                            break;
                    }
                    // Returns true for every action, so the IME action is always consumed here.
                    return true;
                }
            });

            try {
                // 更改光标颜色
                Class<?> clazz = TextView.class;
                // Sets TextView's private cursor drawable field by reflection; if that fails the
                // default cursor stays.
                Field field = clazz.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(searchEditText, R.drawable.cursor);
            } catch (Exception ignored) {
            }
            searchEditText.addTextChangedListener(new TextWatcher() {
                private long lastChangeTime;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    // lastChangeTime only advances when a search is scheduled, so a search can be
                    // scheduled at most once per second of typing.
                    long currentTimeMillis = System.currentTimeMillis();
                    // 输入过快时取消待执行的查询
                    if (currentTimeMillis - lastChangeTime < 1000) {
                        // Removes only find messages already queued; a runnable posted earlier
                        // still runs. Because it reads the live Editable when it fires, it
                        // searches the text present then. With edits at 0, 400 and 900 ms, only
                        // the first schedules, and at 1000 ms the text as it stands after the 900
                        // ms edit is searched; an edit at 1500 ms schedules again for 2500 ms.
                        findHandler.removeMessages(1);
                        return;
                    }
                    findHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = Message.obtain(findHandler, 1);
                            message.obj = editable.toString();
                            findHandler.sendMessage(message);
                        }
                    }, 1000);
                    lastChangeTime = currentTimeMillis;
                }
            });
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    // isShown is false until onPageFinished reveals the WebView, so the buttons do
                    // nothing before the manifest has loaded.
                    if (webView.isShown()) {
                        webView.findNext(false);
                    }
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    if (webView.isShown()) {
                        webView.findNext(true);
                    }
                }
            });
            // The inflated search bar fills the action mode bar.
            mode.setCustomView(view);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Nothing in the mode needs refreshing, so false is returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // The mode has no menu items, so no click is handled.
            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Restores the status bar colour set darker in onCreateActionMode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ColorUtils.getColor(ViewManifestActivity2.this, R.color.colorPrimary));
            }
            // 隐藏软键盘
            hideKeyboard();
            webView.clearMatches();// 清空上次的搜索结果
        }

        // Called from the IME search action, both arrow buttons and onDestroyActionMode.
        private void hideKeyboard() {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    };

    /**
     * Handler for WebView's find
     */
    static final class WebFindHandler extends Handler {
        /**
         * Weak so queued find messages do not keep the WebView alive after the activity is gone.
         */
        private WeakReference<WebView> webViewRef;

        WebFindHandler(WebView webView) {
            webViewRef = new WeakReference<WebView>(webView);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WebView webView = webViewRef.get();
            if (webView == null)
                return;
            // what 1 is the only message acted on; obj holds the query text. API 16 and later
            // search asynchronously, older versions use the deprecated blocking findAll.
            if (msg.what == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.findAllAsync(msg.obj.toString());
                } else {
                    webView.findAll(msg.obj.toString());
                }
            }
        }
    }

}
