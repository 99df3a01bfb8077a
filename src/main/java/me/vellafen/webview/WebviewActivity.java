/*
 * Shows the URI from the launching intent in a WebView, set up from intent extras for title,
 * cookie and cache clearing, JavaScript, extra headers and a domain list. onCreate builds the
 * views, then installs the clients, then loads the page. Headers go only to hosts that match the
 * domain list, both on the first load and on in-page navigations, which are re-issued through
 * loadUrl. Links with other schemes are handed to the system and the activity closes. Every exit
 * reports RESULT_OK and plays a slide-down animation.
 */
package me.vellafen.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.vellafen.android.R;
import me.vellafen.plugins.WebViewPlugin;

import timber.log.Timber;

public class WebviewActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private String mTitle;

    private List<String> mDomains;
    private Map<String, String> mHeaders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadUrl calls toString on this without a check, so the intent must carry a URI.
        Uri data = getIntent().getData();

        mTitle = getIntent().getStringExtra(WebViewPlugin.TITLE);

        // The order matters: the layout must exist before the findViewById calls, mWebView before
        // clearCache, and the clients before loadUrl, so the first page's progress and title are
        // handled.
        setContentView(R.layout.webview);
        initWebView();
        initProgressBar();
        initToolbar();
        clearCookies();
        clearCache();
        setWebViewClient();
        loadUrl(data);
    }

    protected void clearCookies() {
        if (getIntent().getBooleanExtra(WebViewPlugin.CLEAR_COOKIES, false)) {
            // The empty callback ignores the result, and cookie removal runs asynchronously.
            CookieManager.getInstance().removeAllCookies(value -> {
            });
        }
    }

    protected void clearCache() {
        if (getIntent().getBooleanExtra(WebViewPlugin.CLEAR_CACHE, false)) {
            // Passing false clears only the in-memory cache and keeps disk files.
            mWebView.clearCache(false);
            mWebView.clearFormData();
        }
    }

    protected void setWebViewClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress is reported from 0 to 100, so reaching 100 hides the bar and any lower
                // value shows it.
                if (progress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mProgressBar.setProgress(progress, true);
                    } else {
                        mProgressBar.setProgress(progress);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // The page title is used only when the intent gave no title.
                if (TextUtils.isEmpty(mTitle)) {
                    mToolbar.setTitle(pageTitle);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // WebResourceError getters need API 23, so older devices skip the log but still
                // hide the bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    Timber.d("%d %s at %s", error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = null;
                // Below API 21 url stays null, so the WebView handles every navigation itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                }

                if (url == null) return false;

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // For example, "mailto:" or "tel:" links open via ACTION_VIEW and then the
                // activity finishes. A null scheme falls through to the http path.
                if (scheme != null && !"http".equals(scheme) && !"https".equals(scheme)) {
                    // Pass everything else to the OS
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    } catch (Exception e) {
                        Timber.w(e);
                        // If no app can take the intent, the WebView tries to load the URL itself
                        // and the activity stays open.
                        return false;
                    }

                    finish();
                    return true;
                }

                // A plain navigation would drop the extra headers, so matching URLs are reloaded
                // with them and the original request is cancelled.
                if (mHeaders != null && isDomainWhiteListed(uri)) {
                    mWebView.loadUrl(uri.toString(), mHeaders);
                    // Return true to stop WebView from navigating to the new url
                    return true;
                }

                // False will make this URL load in the WebView as usual
                return false;
            }
        });
    }

    private void loadUrl(@NonNull Uri data) {
        // mHeaders is set before the first load so the navigation callbacks can read it.
        mHeaders = getHeaders();

        if (mHeaders != null && isDomainWhiteListed(data)) {
            mWebView.loadUrl(data.toString(), mHeaders);
        } else {
            mWebView.loadUrl(data.toString());
        }
    }

    private Map<String, String> getHeaders() {
        Serializable headers = getIntent().getSerializableExtra(WebViewPlugin.HEADERS);

        if (headers instanceof Map) {
            //noinspection unchecked
            Map<Object, Object> localHeaders = (Map<Object, Object>) headers;
            Map<String, String> normalizedHeaders = new HashMap<>();
            for (Object key : localHeaders.keySet()) {
                // Keys and values are cast to String, and a null value throws from requireNonNull.
                normalizedHeaders.put((String) key, (String) Objects.requireNonNull(localHeaders.get(key)));
            }

            return normalizedHeaders;
        }

        // Null means no headers are ever sent, so both load paths use the plain loadUrl.
        return null;
    }

    private boolean isDomainWhiteListed(Uri uri) {
        // The list is built once and kept for the activity's lifetime. A String extra gives one
        // domain, a List gives each element's toString, and anything else gives an empty list, so
        // no host matches.
        if (mDomains == null) {
            mDomains = new ArrayList<>();
            Serializable domains = getIntent().getSerializableExtra(WebViewPlugin.DOMAINS);
            if (domains instanceof String) {
                mDomains.add(domains.toString());
            } else if (domains instanceof List) {
                //noinspection unchecked
                List<Object> values = (List<Object>) domains;
                for (Object value : values) {
                    mDomains.add(value.toString());
                }
            }
        }

        if (mDomains.size() > 0) {
            try {
                String host = uri.getHost();
                if (host == null)
                    return false;

                for (String domain : mDomains) {
                    // With domain "example.com", hosts "example.com" and "a.example.com" match,
                    // but "badexample.com" does not, because the suffix tested is ".example.com".
                    // A domain with a leading dot matches subdomains only.
                    if (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain)) {
                        return true;
                    }
                }
            } catch (RuntimeException ignored) {
                //Do nothing
            }
        }

        return false;
    }


    @Override
    public void finish() {
        // Back, home and the toolbar arrow all end here, so the caller always receives RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
        // The exit animation is set right after finishing so it replaces the default transition.
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_exit_to_bottom);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history before closing the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            // Keeps the WebView's pause and resume in step with the activity.
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebView != null) {
            // The WebView is detached from its container before destroy is called.
            ViewGroup layout = findViewById(R.id.layout);
            layout.removeAllViews();

            mWebView.destroy();
        }
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(mTitle);

        // The navigation icon closes the activity through the same finish path.
        mToolbar.setNavigationOnClickListener(view -> finish());
    }

    private void initWebView() {
        // JavaScript stays on unless the intent turns it off.
        boolean javaScriptEnabled = getIntent().getBooleanExtra(WebViewPlugin.JAVA_SCRIPT_ENABLED, true);
        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
    }

    private void initProgressBar() {
        mProgressBar = findViewById(R.id.progressBar);
    }
}
