/*
 * Shows a local menu page in a WebView and keeps it in step with an activity-scoped shared view
 * model. When the view is created, configUtils fills the menu and food URLs, and only then does
 * veioDaNotificacao read the launching intent's "fromNotification" extra to pick the start page
 * and set up the WebView. Observers then load each new URL the view model publishes and reload the
 * page when focus returns while audio plays. WebView state is written to the view model on pause
 * and on save, and read back in onViewStateRestored and onResume. Back navigation is exposed
 * through ControleWebView.
 */
package edson.deda.aplicativos.telas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import edson.deda.aplicativos.R
import edson.deda.aplicativos.app.ads.AdsConsentManager
import edson.deda.aplicativos.app.interfaces.ControleWebView
import edson.deda.aplicativos.app.uteis.PreferenceHelper
import edson.deda.aplicativos.app.uteis.logFireBase
import edson.deda.aplicativos.app.view.viewmodel.SharedViewModel
import edson.deda.aplicativos.databinding.FragmentMenuBinding
import java.util.Calendar

class FragmentoMenu : Fragment(), ControleWebView {

    private var _binding: FragmentMenuBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    internal val binding get() = _binding!!
    // VIEWMODEL
    internal val vmCompartilhado : SharedViewModel by activityViewModels()
    // OUTROS
    internal lateinit var preferenceHelper: PreferenceHelper
    internal lateinit var consentAdMob: AdsConsentManager
    private var mesAtual = 1
    private var urlMenu = ""
    // WEBVIEW
    private var webViewBundle: Bundle? = null
    /**
     * Month-specific page, filled in configUtils and also loaded by the WebView client whenever a
     * link contains "/Alimento".
     */
    internal var urlAlimento : String = ""


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMenuBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            configUtils()
            // ALERRTA DIARIO NOTIFICATION
            veioDaNotificacao()
            // MUDANDO DA WEB PARA ALIMENTO OU O INVERSO
            vmCompartilhado.currentUrl.observe(viewLifecycleOwner) { url ->
                if (url != null) {

                    // Without this check, a URL the WebView client pushes into the view model on
                    // page start would be loaded a second time by this observer.
                    if (url == binding.webView.url) {
                        MyLog.myLogW(url, "onViewCreated", "url == binding.webView.url => returning")
                        return@observe
                    }

                    MyLog.myLog(url, "onViewCreated", "url != binding.webView.url => carregarUrl()")
                    carregarUrl(url)
                }
            }
           // MUSICA ENCERRADA NO BACKGROUND
            vmCompartilhado.hasFocus.observe(viewLifecycleOwner) {
                MyLog.myLogW(it, "hasFocus")
                quandoMudarDeFoco(it.first, it.second)
            }
    }// fim - onViewCreated

    private fun quandoMudarDeFoco(temFoco: Boolean, tocandoAudio: Boolean){
        // Reloads only when both flags are true; focus regained with no audio playing leaves the
        // page as it is.
        if (temFoco && tocandoAudio) binding.webView.reload()
    }

    fun urlCarregada(): String? {
        MyLog.myLog(binding.webView.url, "urlCarregada (binding.webView.url)")
        return binding.webView.url
    }

    /**
     * Goes through here rather than calling loadUrl directly, so the ad status is recomputed for
     * the new URL.
     */
    fun carregarUrl(url: String) {
        MyLog.myLog(url, "carregarUrl")
        binding.webView.loadUrl(url)
        atualizarStatusDoAds(url)
    }

    private fun iniciarWebViewMenu(veioDoAlerta: Boolean){
        val webView: WebView = binding.webView
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        // Lets pages start media playback without a user tap.
        webSettings.mediaPlaybackRequiresUserGesture = false

        webView.webViewClient = setupWebViewClient()
        // A saved bundle takes priority; the start URL is loaded only when there is none.
        webViewBundle?.let {
            webView.restoreState(it)
            MyLog.myLogV("webViewBundle", "restoreState")
        } ?: run {
            MyLog.myLogV("iniciarWebViewMenu ?: webViewBundle == null", "calling: loadUrl(obterUrlInicial)", obterUrlInicial(veioDoAlerta))
            webView.loadUrl(obterUrlInicial(veioDoAlerta))
        }
    }

    /**
     * Returns the food page when the app was opened from the daily alert, and otherwise the menu
     * page.
     */
    private fun obterUrlInicial(alimento: Boolean): String{
        val extracted = if (alimento){
            urlAlimento
        }else{
            urlMenu
        }
        MyLog.myLogV(extracted, "obterUrlInicial", "alimento: " + alimento)
        return extracted
    }

    private fun veioDaNotificacao() {
        var pelaNotificaco = false
        // ALERRTA DIARIO NOTIFICATION
        pelaNotificaco = requireActivity().intent.getBooleanExtra("fromNotification", false)
        val status = pelaNotificaco
        // The view model is told the launch source before the WebView loads, and the same flag
        // selects the start page.
        vmCompartilhado.veioDoAlertaDiario(status)

        if (pelaNotificaco){ // analytics
            requireActivity().logFireBase("MainActivity", "Iniciado_Pela_Notificacao")
        }
        iniciarWebViewMenu(status)
    }

    override fun webViewPodeVoltar(): Boolean{
        return binding.webView.canGoBack()
    }

    /**
     * Returns true when it consumed the back press by going back in history, and false so the
     * caller can handle back itself.
     */
    override fun voltarNoWebView(): Boolean{
        return if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            true
        } else false
    }

    private fun configUtils() {
        preferenceHelper = PreferenceHelper()
        consentAdMob = AdsConsentManager.getInstance(requireActivity().applicationContext)
        // Calendar.MONTH is zero-based, so January gives 0 + 1 = 1 and December gives 11 + 1 = 12.
        mesAtual = Calendar.getInstance().get(Calendar.MONTH) + 1
        urlMenu = requireContext().getString(R.string.url_local_do_menu)
        // The month number is formatted into the resource string, which gives a different food
        // page URL for each month.
        urlAlimento = requireContext().getString(R.string.url_local_alimento, mesAtual)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses _binding instead of binding because this callback can run after onDestroyView has
        // cleared it.
        _binding?.let { binding ->
            vmCompartilhado.saveWebState(Bundle().also {
                binding.webView.saveState(it)
            })
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        vmCompartilhado.getWebState()?.let {
            MyLog.myLogV("onViewStateRestored", "vm.getWebState()", "webView.restoreState(it)")
            binding.webView.restoreState(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // State is kept in the activity-scoped view model, so it outlives this view and is
        // restored in onViewStateRestored, and in onResume only into a WebView with no page.
        vmCompartilhado.saveWebState(Bundle().also {
            binding.webView.saveState(it)
        })
        MyLog.myLogV("onPause", "webView.reload()", "vm.saveWebState(Bundle().also { webView.saveState(it) })")
    }

    override fun onResume() {
        super.onResume()
        vmCompartilhado.getWebState()?.takeIf { binding.webView.url == null }?.let {
            binding.webView.restoreState(it)
        }
        MyLog.myLogV("onResume", "vmCompartilhado.getWebState()?.let { binding.webView.restoreState(it) }")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the destroyed view is not held while the fragment itself
        // lives on.
        _binding = null
    }

}// fim - FragmentoMenu.kt
