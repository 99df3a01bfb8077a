/*
 * Runs Apple sign-in inside a WebView and hands the resulting ID token back to the caller. The
 * page starts at the authorize URL. The WebView client keeps Apple pages loading in the WebView.
 * When the redirect URI is reached, it parses the token from the URL fragment, sets it as an OK
 * result under EXTRA_ID_TOKEN and finishes. Any other URL is left to the WebView's default
 * handling.
 */
package me.vellafen.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import me.vellafen.android.R
import me.vellafen.android.databinding.WebviewBinding

class AppleSignInWebViewActivity : AppCompatActivity(R.layout.webview) {

    companion object {
        private const val APPLE_ID_DOMAIN = "https://appleid.apple.com/"
        private const val REDIRECT_URI = "https://app.example/apple_sign_in_return"
        const val EXTRA_ID_TOKEN = "extra_id_token"

        fun newIntent(context: Context) =
            Intent(context, AppleSignInWebViewActivity::class.java)
    }

    /**
     * The response_mode fragment setting puts the code and id_token after '#' in the redirect URL,
     * which is the part the redirect branch reads.
     */
    private val authenticationUri = Uri.parse("${APPLE_ID_DOMAIN}auth/authorize")
        .buildUpon().apply {
            appendQueryParameter("client_id", "APPLE_SIGN_IN_CLIENT_ID")
            appendQueryParameter("redirect_uri", REDIRECT_URI)
            appendQueryParameter("response_type", "code id_token")
            appendQueryParameter("response_mode", "fragment")
        }.build().toString()

    private lateinit var binding: WebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        val webView = binding.webView
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
                isUrlOverridden(view = view, url = request?.url)

            // This is the older, String-based overload, and both forms funnel into
            // isUrlOverridden.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
                isUrlOverridden(view = view, url = Uri.parse(url))

            // Returning true tells the WebView the app has handled the URL, so the WebView does
            // not load it itself.
            private fun isUrlOverridden(view: WebView?, url: Uri?) =
                when (val urlString = url?.toString()) {
                    null -> false
                    else -> when {
                        urlString.startsWith(APPLE_ID_DOMAIN) -> {
                            view?.loadUrl(urlString)
                            true
                        }
                        // For example, the fragment code=abc&id_token=xyz becomes the map
                        // {code=abc, id_token=xyz}, giving the token xyz.
                        urlString.startsWith(REDIRECT_URI) -> {
                            // The fragment holds the response as key=value pairs joined by '&'
                            val idToken =
                                url?.fragment?.split("&")?.map { it.split("=") }
                                    ?.associate { Pair(it[0], it[1]) }?.get("id_token")
                            // Without an id_token, the activity stays open and the redirect page
                            // is still not loaded.
                            if (idToken != null) {
                                setResult(
                                    Activity.RESULT_OK,
                                    Intent().putExtra(EXTRA_ID_TOKEN, idToken)
                                )
                                finish()
                            }
                            true
                        }
                        else -> false
                    }
                }
        }
        // Starts the flow, and later navigation is filtered by the client set above.
        webView.loadUrl(authenticationUri)
    }
}
