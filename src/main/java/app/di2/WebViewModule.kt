/*
 * Wires the web view layer into Hilt's fragment and view-model components. Each interface the web
 * screens ask for is bound to one concrete class: the web view client, bridge, chrome client, base
 * URL source, navigator and two URL builders. Every binding is a plain @Binds alias with no scope.
 */
package app.di2

import android.webkit.WebChromeClient
import com.seldezo.ui.webview.BaseUrlProvider
import com.seldezo.ui.webview.BaseWebViewClient
import com.seldezo.ui.webview.ErrorAwareWebViewClient
import com.seldezo.ui.webview.UrlBuilder
import com.seldezo.ui.webview.WebViewBridge
import com.seldezo.ui.webview.WebViewChromeClient
import com.seldezo.ui.webview.SeldezoWebView
import app.navigation.Navigator
import app.midatro.UpgradeUrlProvider
import app.meta2.Tracked
import app.meta2.Visible
import app.navigation.ActivityNavigator
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import app.channels.WebChannelCreator
import team.TeamWebUrls

@Module
@InstallIn(dagger.hilt.android.components.FragmentComponent::class, dagger.hilt.android.components.ViewModelComponent::class)
interface WebViewModule {

    /**
     * Two UrlBuilder bindings can coexist only because of the Tracked and Visible qualifiers. An
     * injection site must name one of them to get WebChannelCreator or UpgradeUrlProvider.
     */
    @Binds
    @Tracked
    fun bindTrackedUrlBuilder(channelCreation: WebChannelCreator): UrlBuilder

    @Binds
    fun bindBaseWebViewClient(seldezoWebViewClient: ErrorAwareWebViewClient): BaseWebViewClient

    @Binds
    fun bindWebViewBridge(seldezoWebView: SeldezoWebView): WebViewBridge

    @Binds
    fun bindBaseUrlProvider(staticProvider: TeamWebUrls): BaseUrlProvider

    /**
     * Binds the framework WebChromeClient type itself, so any request for it in these components
     * receives WebViewChromeClient.
     */
    @Binds
    fun bindWebChromeClient(seldezoWebChromeClient: WebViewChromeClient): WebChromeClient

    @Binds
    fun bindNavigator(navigatorImpl: ActivityNavigator): Navigator

    @Binds
    @Visible
    fun bindVisibleUrlBuilder(midaTro: UpgradeUrlProvider): UrlBuilder

}
