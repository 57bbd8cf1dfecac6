/*
 * Decides, for each link the menu WebView tries to open, whether the app handles it natively or
 * lets the WebView load it, and keeps the ad flag current. atualizarStatusDoAds turns three URL
 * checks into a show or hide flag in the shared view model, and both callbacks call it.
 * shouldOverrideUrlLoading tests its branches in order and the first match wins. Every branch
 * except the last returns true, which cancels the WebView's own navigation. onPageStarted records
 * each page that starts, so URLs never offered to shouldOverrideUrlLoading also reach the view
 * model.
 */
package edson.deda.aplicativos.telas

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.navigation.fragment.findNavController
import edson.deda.aplicativos.R

fun FragmentoMenu.atualizarStatusDoAds(url: String){
    // Ads are shown only when all three checks are false; one match hides them.
    val exibir = !(estaNoPlayerSemAdmob(url) || estaEmBloquearAdmob(url) || estaEmPastasSemAdmob(url))
    vmCompartilhado.idiomaDoFragmento(exibir)
}

fun FragmentoMenu.setupWebViewClient(): WebViewClient {
    val fragmento = this
    return object : WebViewClient(){
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request makes this the text "null", because toString on a nullable value does not
        // throw.
        val url = request?.url.toString()

        fragmento.atualizarStatusDoAds(url)

        when {

            // The menu is reloaded through loadUrl and true is returned, so the original request
            // is dropped.
            url == fragmento.requireContext().getString(R.string.url_local_do_menu) -> {
                MyLog.myLog(url, "R.string.url_local_do_menu")
                fragmento.binding.webView.loadUrl(url)
                return true
            }

            // The link's own target is ignored; any URL containing "/Alimento" opens the current
            // month's food page.
            url.contains("/Alimento", ignoreCase = true) -> {
                MyLog.myLog(url, "/Alimento")
                fragmento.binding.webView.loadUrl(fragmento.urlAlimento)
                return true
            }
            /* pode ser bloquado o anucio a partir daqui. */

            estaEmBloquearAdmob(url) -> {
                MyLog.myLog(url, "estaEmBloquearAdmob")
                return true
            }

            url.contains("/Notificacao", ignoreCase = true) -> {
                MyLog.myLog(url, "/Notificacao => FragmentoAlertaDiario")
                fragmento.findNavController().navigate(R.id.ir_doMenu_paraAlertaDiario)
                return true
            }

            estaNoPlayer(url) -> {
                MyLog.myLog(url, "estaNoPlayer => FragmentoAudio.kt")
                // Puts the URL's data into the view model before navigating, so the player screen
                // finds it there.
                fragmento.bindDataToViewModel(url, fragmento.vmCompartilhado)
                fragmento.findNavController().navigate(R.id.ir_doMenu_paraPlayer)
                return true
            }

            url.contains("/images", ignoreCase = true) -> {
                MyLog.myLog(url, "/images => FragmentoCompartilhar.kt")
                fragmento.configurarImagemData(url)
                fragmento.findNavController().navigate(R.id.ir_doMenu_paraCompartilhar)
                return true
            }

            url.contains(
                "/PoliticaPrivacidadeMainActivity",
                ignoreCase = true
            ) -> {
                MyLog.myLog(url, "/PoliticaPrivacidadeMainActivity")
                fragmento.vmCompartilhado.showPrivacyPolicyOnMain(new = true)
                return true
            }

            url.contains("/PoliticaAnuncioMainActivity", ignoreCase = true) -> {
                MyLog.myLog(url, "/PoliticaAnuncioMainActivity")
                fragmento.abrirPoliticaAds()
                return true
            }

            url.startsWith("market://", ignoreCase = true) -> {
                MyLog.myLog(url, "market://")
                fragmento.abrirLoja(url) // abrir loja Google play
                return true
            }

            url.startsWith("https://app-download.app/", ignoreCase = true) ||
                    url.startsWith("mailto:", ignoreCase = true) -> {
                MyLog.myLog(url, "//app-download.app/ || mailto")
                try {
                    // ACTION_VIEW passes the link to whatever app on the device handles it,
                    // outside the WebView.
                    view?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // No app on the device handles this link; the page stays as it is.
                }
                return true
            }

            url.contains("/limparCache", ignoreCase = true) -> {
                MyLog.myLog(url, "/limparCache")
                limparCache(fragmento)
                return true
            }

            // Unlike the other substring tests, this one is case-sensitive.
            url.contains("?message_to_share_instant=") -> {
                MyLog.myLog(url, "?message_to_share_instant=")
                fragmento.compartilhar(url)
                return true
            }

            else -> {
                MyLog.myLog(url, "shouldOverrideUrlLoading", "else -> return false")
                // Only this branch returns false, so the WebView loads the page itself after the
                // URL is recorded in the view model.
                fragmento.vmCompartilhado.setCurrentUrl(url)
                return false
            }
        } // fim - when
    } // fim - shouldOverrideUrlLoading

    /**
     * Runs for loads started by loadUrl as well, which never pass through
     * shouldOverrideUrlLoading.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        url?.let { urlAtual ->
            MyLog.myLog(urlAtual, "onPageStarted")
            // atualizando a url dentro do ViewModel
            fragmento.vmCompartilhado.setCurrentUrl(urlAtual)
            // se for preciso esconder o AD ou nao
            fragmento.atualizarStatusDoAds(urlAtual)
        }
    }
    }
} // fim - setupWebViewClient
