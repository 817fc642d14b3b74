/*
 * Shows legal and membership content in one WebView screen: terms from a string resource, the
 * privacy page and partner sites by URL, and a membership card or a login flow. The card path
 * either binds a stored member or shows a welcome view whose buttons start a login in a freshly
 * cleared WebView. A shared WebViewClient watches URLs. On the register path it reads a link from
 * the login page and follows it. After a login started here, it parses member fields from the
 * welcome URL's query, saves them and shows the card. registerWasClicked and loginStarted carry
 * state from button clicks into the client callbacks.
 */
package com.dormevel.discounts.screens.legals

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.annotation.RequiresApi
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dormevel.discounts.R
import com.dormevel.discounts.model.AARPData
import com.dormevel.discounts.urbanairship.AARPAnalyticsWrapper
import com.dormevel.discounts.utils.SharedStorage
import com.wealthfront.magellan.BaseScreenView
import kotlinx.android.synthetic.main.privacy_policy_screen.view.*

class LegalsScreenView(context: Context) : BaseScreenView<LegalsScreen>(context) {

    // Set by the register button. While true, the login page triggers the not-registered redirect
    // and onPageFinished leaves the progress view up. It is cleared 4 seconds after that redirect.
    var registerWasClicked : Boolean = false

    // Only the login page opened here leads to the member callback.
    private var loginStarted = false

    init {
        inflate(context, R.layout.privacy_policy_screen, this)

        // Installs the client at construction, so every load method gets the same URL handling. It
        // also shows progressView until a page finishes.
        setupWebView()
    }

    fun loadTerms() {
        AARPAnalyticsWrapper.getInstance().trackScreen(AARPAnalyticsWrapper.getInstance().kScreenTerms)

        val text = context.getString(R.string.terms_of_service_txt)
        webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
    }

    fun loadPrivacy() {
        AARPAnalyticsWrapper.getInstance().trackScreen(AARPAnalyticsWrapper.getInstance().kScreenPrivacyPolicy)

        webView.loadUrl("https://advantages.members.example/en/about-us/privacy-policy.html")
    }

    fun loadCard() {
        AARPAnalyticsWrapper.getInstance().trackScreen(AARPAnalyticsWrapper.getInstance().kScreenCard)

        // Null means no member has been saved by an earlier login here.
        val aaarpMember = SharedStorage.getInstance(context).aaarpMember

        progressView.visibility = View.GONE
        if (aaarpMember == null) {
            aarpWelcomeView.visibility = View.VISIBLE
            // The first listener is login and the second is register. Register sets the flag
            // before loading, so the client sees it on the first login page.
            aarpWelcomeView.bindButtons(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    setupLoginWebView()
                }

            }, object : View.OnClickListener{
                override fun onClick(v: View?) {
                    registerWasClicked = true
                    setupLoginWebView()
                }

            })
        } else {
            aarpCard.bindData(aaarpMember)
            aarpCard.visibility = View.VISIBLE

            progressView.visibility = View.GONE
        }
    }

    fun loadPartnerSite(url:String) {
        webView.loadUrl(url)
    }

    private fun setupLoginWebView() {


        aarpWelcomeView.visibility = View.GONE
        // Reinstalls the client, which also shows the progress view again for the login load.
        setupWebView()

        // Cache, history and cookies are cleared so the login page opens without an earlier
        // session.
        webView.clearCache(true)
        webView.clearHistory()

        clearCookies(context)

        // Must be set before loadUrl so the welcome redirect is only handled for logins started
        // from this screen.
        loginStarted = true
        webView.loadUrl("https://discounts.agency.example/auth/login.php")
        AARPAnalyticsWrapper.getInstance().sendLoginEvent()
    }

    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        progressView.visibility = View.VISIBLE

        webView.webViewClient = object : WebViewClient() {
            @RequiresApi(Build.VERSION_CODES.KITKAT)
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // The super method exists only from API 23. On older versions onPageFinished calls
                // this method directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) super.onPageCommitVisible(view, url)

                if (url!!.startsWith("https://secure.members.example/applications/user/login") && registerWasClicked) {
                    view!!.evaluateJavascript("document.querySelector('.not-registered-link').href;", object : ValueCallback<String> {
                        override fun onReceiveValue(s: String) {

                            //Here the "s" param has quotes in beginning and ending. So we need to remove it.
                            val primaryLink = s.substring(1, s.length -1)

                            view.loadUrl(primaryLink)
                            // The delay keeps the spinner up while the registration page loads,
                            // because onPageFinished skips hiding it while the flag is true.
                            Handler().postDelayed({
                                progressView.visibility = View.GONE
                                registerWasClicked = false
                            }, 4000)

                        }

                    })
                }
            }

            @RequiresApi(Build.VERSION_CODES.KITKAT)
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Matches the http welcome URL only. A missing status or "failure" shows the error
                // view, and any other status counts as success. Absent query fields reach AARPData
                // as null.
                if (loginStarted && url.startsWith("http://discounts.agency.example/auth/welcome.html")) {
                    val uri = Uri.parse(url)
                    val status = uri.getQueryParameter("status")

                    if (status == null || status == "failure") {
                        aarpCard.showErrorView()
                    } else {
                        val firstName = uri.getQueryParameter("first_name")
                        val lastName = uri.getQueryParameter("last_name")
                        val memberAccountId = uri.getQueryParameter("member_account_id")
                        val expirationDate = uri.getQueryParameter("member_expiration_date")
                        val enrollDate = uri.getQueryParameter("member_enroll_date")

                        val aarpData = AARPData(firstName, lastName, memberAccountId, expirationDate, enrollDate)
                        SharedStorage.getInstance(context).saveAARPMember(aarpData)

                        aarpCard.bindData(aarpData)
                    }

                    // The card becomes visible after both success and failure.
                    aarpCard.visibility = View.VISIBLE
                } else if (url.startsWith("https://login.members.example/online-community/signOn.action")) {
                    progressView.visibility = View.VISIBLE
                }

                // Every URL, including the handled welcome URL, is loaded by this view itself.
                // Returning true stops the default handling.
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Before API 23 there is no onPageCommitVisible, so the register redirect runs here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) onPageCommitVisible(view, url)
                // Hides progress on each finished page unless the register redirect is still
                // pending.
                if (!registerWasClicked) {
                    progressView.visibility = View.GONE
                }
            }
        }
    }

    private fun clearCookies(context: Context) {
        // API 22 and later clear cookies asynchronously and flush them. Older versions clear them
        // through CookieSyncManager and then sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }
}
