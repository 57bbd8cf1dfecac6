package com.calverio.calverio

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.calverio.calverio.fixos.botao_sair.showExitDialog
import com.calverio.calverio.helpers.SharedPrefsHelper
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Arrays

// Checa o QueryParameter
class MainActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var webView: WebView
    private lateinit var adView: AdView  // Declarado aqui
    private var sharedPrefsHelper: SharedPrefsHelper? = null // Declaração da variável

    //Firebase
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var areAdsVisible = true

    //********************************* NOTIFICAÇÕES ****************************
    // Permissão para notificações
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { hasNotificationPermissionGranted ->
        this.hasNotificationPermissionGranted = hasNotificationPermissionGranted
        if (!hasNotificationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * This is set only by the permission callback or by the pre-Android 13 branch in onCreate.
     */
    var hasNotificationPermissionGranted = false

    // Gere as permissões
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    @SuppressLint("WrongViewCast", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPrefsHelper = SharedPrefsHelper(this)

        // Inicializar Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Registro de evento de entrada na MainActivity
        val bundle = Bundle().apply {
            // The event is logged with its own name as a key holding a null value.
            putString("Kotlin_Main_Entrada", null)
        }
        firebaseAnalytics.logEvent("Kotlin_Main_Entrada", bundle)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        //************************* BARRA DE NOTIFICAÇÕES/ STATUS *****************
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Window features must be requested before setContentView, which comes later in onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        // Verifique se a aplicação já tem a permissão de notificações concedida
        try {
            // Verifique a versão do Android e use a permissão apropriada
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The request is asynchronous. On Android 13 and later, the flag stays false until
                // the launcher callback sets it.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Para versões anteriores a Android 13, defina hasNotificationPermissionGranted como true
                hasNotificationPermissionGranted = true
            }

            // Verifique se a aplicação já tem a permissão de notificações concedida
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)

        } catch (e: Throwable) {
            // Logar ou lidar com a exceção conforme necessário
        }


        // Print e muitas outras funções
        setContentView(R.layout.activity_main)

        // Inicializar o WebView após setContentView
        webView = findViewById(R.id.webView)
        webView.setWebViewClient(WebViewClient()) // Configura o WebViewClient

        // Configuração do WebView
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true



        // Configurações para permitir autoplay e habilitar armazenamento local
        webSettings.mediaPlaybackRequiresUserGesture = false  // Permite autoplay de mídia
        webSettings.domStorageEnabled = true  // Habilita o DOM Storage no WebView


        // URL local
        val url = "file:///android_asset/www/index.html"
        webView.loadUrl(url)

        // This client replaces the plain one set above and handles every link tapped in the page.
        // The checks run in order, and the first matching branch that returns true stops the URL
        // from loading in the WebView.
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            @SuppressLint("QueryPermissionsNeeded")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                // Verifica se a URL contém o cabeçalho desejado
                if (url != null && url.startsWith("file:///android_asset/www/images/")) { // Substitua com o caminho do cabeçalho desejado

                    // Extrai os parâmetros da URL
                    val uri = Uri.parse(url)

                    // QUERY PARAMETRO PERSONALIZADO - CAPTION
                    val caption = uri.getQueryParameter("custom_caption")

                    // Intent para abrir a nova tela
                    val intent = Intent(this@MainActivity, ImageActivity::class.java)

                    // Passa a URL da imagem e a caption para a nova tela
                    intent.putExtra("url", url)
                    // When custom_caption is absent, the extra is stored as null.
                    intent.putExtra("caption", caption)  // Adiciona a caption personalizada
                    // The result returns to onActivityResult, which only passes it to super.
                    startActivityForResult(intent, 0)
                    // Retorna true para não carregar a URL no WebView
                    return true
                }

                // Acessa o PlayerActivity no cabeçalho "android-app://"
                else if (url != null && url.startsWith("android-app://com.calverio.calverio/PlayerActivity")) {
                    val albumTitle = Uri.parse(url).getQueryParameter("album_title")
                    val trackTitle = Uri.parse(url).getQueryParameter("track_title")
                    // getQueryParameter returns only the first value when a key repeats, already
                    // percent-decoded.
                    val audioUrlsParam = Uri.parse(url).getQueryParameter("audio_urls")

                    // CONVERTE audioUrlsParam PARA UMA LISTA DE STRINGS
                    val audioUrls = audioUrlsParam?.split(",")  // SEPARA cada URL de áudio

                    // All three parameters are required. If any is missing, the URL falls through
                    // to the later checks, shows the banner and goes to the default handling. For
                    // example, audio_urls="a.mp3,b.mp3" gives ["a.mp3","b.mp3"], while "a.mp3,"
                    // gives ["a.mp3",""], because split keeps empty parts.
                    if (albumTitle != null && trackTitle != null && audioUrls != null) {
                        val intentPlayerActivity2 = Intent(this@MainActivity, PlayerActivity::class.java)
                        intentPlayerActivity2.putExtra("album_title", albumTitle)
                        intentPlayerActivity2.putExtra("track_title", trackTitle)
                        intentPlayerActivity2.putExtra("audio_urls", audioUrls.toTypedArray())

                        startActivity(intentPlayerActivity2)
                        return true
                    }
                }

                // Acessa o PlayerActivity no cabeçalho "myapp://"
                if (url!!.startsWith("myapp://play")) {
                    val uri = Uri.parse(url)
                    val url1 = uri.getQueryParameter("url1")
                    val title1 = uri.getQueryParameter("title1")
                    val album1 = uri.getQueryParameter("album1")
                    val url2 = uri.getQueryParameter("url2")
                    val title2 = uri.getQueryParameter("title2")
                    val album2 = uri.getQueryParameter("album2")
                    val intent = Intent(this@MainActivity, PlayerActivity::class.java)
                    // The player reads album_title, track_title (titles joined by commas) and
                    // audio_urls: url1 plays, then url2, under album1. A missing parameter is left
                    // out, and the player still starts.
                    intent.putExtra("album_title", album1)
                    intent.putExtra("track_title", listOfNotNull(title1, title2).joinToString(","))
                    intent.putExtra("audio_urls", listOfNotNull(url1, url2).toTypedArray())
                    startActivity(intent)
                    return true
                }

                //**************************** ALIMENTO *******************************
                else if (url.startsWith("file:///android_asset/www/Alimento/")) {
                    // Returning true keeps the Alimento/ asset page from ever loading in the
                    // WebView. The same applies to the other asset-folder branches below.
                    val intentAlimentoMainActivity = Intent(view?.context, MensagemDiaria::class.java)
                    view?.context?.startActivity(intentAlimentoMainActivity)
                    return true
                }

                //**************************** POLITICA-ANUNCIO *******************************
                else if (url.startsWith("file:///android_asset/www/PoliticaAnuncioMainActivity/")) {
                    val intentPoliticaAnuncioMainActivity = Intent(view?.context, PoliticaAnuncioMainActivity::class.java)
                    view?.context?.startActivity(intentPoliticaAnuncioMainActivity)
                    return true
                }

                //**************************** POLITICA-PRIVACIDADE *******************************
                else if (url.startsWith("file:///android_asset/www/PoliticaPrivacidadeMainActivity/")) {
                    val intentPoliticaPrivacidadeMainActivity = Intent(view?.context, PoliticaPrivacidadeMainActivity::class.java)
                    view?.context?.startActivity(intentPoliticaPrivacidadeMainActivity)
                    return true
                }

                // ********************* NOTIFICACAO ***************************
                else if (url.startsWith("file:///android_asset/www/Notificacao/")) {
                    val intentNotificacao = Intent(view?.context, Notificacao::class.java)
                    view?.context?.startActivity(intentNotificacao)
                    return true
                }

                // ********************* PLAYERACTIVITY-URL ***************************
                else if (url.startsWith("file:///android_asset/www/PlayerActivity/")) {
                    val intentPlayerActivity = Intent(view?.context, PlayerActivity::class.java)
                    view?.context?.startActivity(intentPlayerActivity)
                    return true
                }

                //********************************* GOOGLE PLAY **************************
                else if (url.startsWith("market://")) {
                    // Verifica se há um aplicativo capaz de abrir o link
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    val pm: PackageManager = view!!.context.packageManager

                    // On Android 11 and later, this lookup depends on package visibility, which is
                    // what the QueryPermissionsNeeded suppression concerns. Either way, the link
                    // is consumed and never loaded in the WebView.
                    if (intent.resolveActivity(pm) != null) {
                        view.context.startActivity(intent)
                    } else {
                        Toast.makeText(view.context, "Could not open Google Play", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                //********************************* BANNER *******************************
                else if ((url.startsWith("file:///android_asset/www/Principal2/")) ||
                    (url.startsWith("file:///android_asset/www/Politica/")) ||
                    (url.startsWith("file:///android_asset/www/limparCache/")) ||
                    (url.startsWith("https://downloads.example/ContatoWhatsApp/")) ||
                    (url.startsWith("mailto:contato@mail.example"))) {
                    // Oculta o anúncio
                    adView.visibility = View.GONE
                    // The ad is paused while hidden so it does not refresh unseen. The show branch
                    // resumes it.
                    adView.pause() // Pausa quando oculto
                    areAdsVisible = false // Marca que o anúncio está oculto
                } else {
                    // Mostra o anúncio
                    adView.visibility = View.VISIBLE
                    adView.resume() // Retoma o carregamento do anúncio
                    areAdsVisible = true // Marca que o anúncio está visível
                }

                //********************************* GOOGLE BROWSER **************************
                if (url.startsWith("https://downloads.example/")) {
                    // This opens outside the app. The banner block above has already run for this
                    // URL.
                    val intent2 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view!!.context.startActivity(intent2)
                    return true


                //********************************* EMAIL **************************
                } else if (url.startsWith("mailto:")) {
                    val intent3 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        view!!.context.startActivity(intent3)
                    } catch (e: ActivityNotFoundException) {
                        // No app on the device handles mail links; the page stays as it is.
                    }
                    return true

                //********************************* LIMPAR CACHE **************************
                }  else if (url.startsWith("file:///android_asset/www/limparCache/")) {
                    // Toasts need the activity, while the cache directory is read from the
                    // application context.
                    val mainActivity = this@MainActivity
                    val context = mainActivity.applicationContext
                    // Chama a função para limpar cache
                    limparCache(mainActivity, context)

                    // Remove a chave da política
                    val editor = sharedPreferences.edit()
                    // sharedPreferences is assigned later in onCreate, but before any tap can
                    // arrive. This key is not the one checked for the banner choice, so removing
                    // it does not change which banner branch runs on the next start.
                    editor.remove("Politica_de_Privacidade_Chave")
                    editor.apply()
                    return true

                 //*********************************** O FINAL ***************************

                // Se a URL contém a string específica
                } else if (url.startsWith("http://") && url.contains("?message_to_share_instant=")) {

                    // Extrai o texto do parâmetro da URL
                    val uri = Uri.parse(url)
                    val message = uri.getQueryParameter("message_to_share_instant")

                    // Formata o texto extraído (substitui <br> e </br> por quebras de linha)
                    val formattedMessage = message?.replace("<br>", "\n")?.replace("</br>", "\n")

                    // Pega o link do aplicativo a ser compartilhado
                    val message2 = getString(R.string.link_do_aplicativo)
                    // The shared text is three padded line breaks, the app link, a blank line,
                    // then the message.
                    val textoParaCompartilhar = "\n \n \n $message2" +
                            "\n\n$formattedMessage"

                    // Intent para compartilhar o texto
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, textoParaCompartilhar)

                    // Abre o seletor de compartilhamento
                    view?.context?.startActivity(Intent.createChooser(intent, "Compartilhar"))
                    return true // Retorna true para evitar que o WebView carregue a URL


                }
                // Para URLs normais, deixa o WebView carregar normalmente
                return super.shouldOverrideUrlLoading(view, url)
            }
        }


        // Configura o shared preferences
        sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE) // Inicializar sharedPreferences aqui

        //**************************** BANNER ********************************
        if (sharedPreferences.contains("Politica_de_Anuncio")) { // BANNER PERSONALIZADO CARREGADO

            CustomToast.makeText(this@MainActivity, "BANNER PERSONALIZADO CARREGADO", Toast.LENGTH_SHORT).show()
            adView = findViewById(R.id.adView)

            // Cria o Bundle de extras da requisição
            val extras = Bundle().apply {
                putString("personalizado", "1") // Define o extra "personalizado"
            }

            // Lista de device IDs de teste
            val testDeviceIds = Arrays.asList(
                getString(R.string.celular1),
                getString(R.string.celular2),
                getString(R.string.celular3),
                getString(R.string.celular4),
                getString(R.string.celular5),
                getString(R.string.celular6),
                getString(R.string.celular7),
                getString(R.string.celular8),
                getString(R.string.celular9),
                getString(R.string.celular10),
                getString(R.string.celular11),
                getString(R.string.celular12)
            )

            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()

            // The configuration is set before loadAd so the test device list applies to this
            // request.
            MobileAds.setRequestConfiguration(configuration)

            // Cria a requisição de anúncio com o extra definido
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras) // Adiciona o extra
                .build()

            adView.loadAd(adRequest) // Carrega o anúncio com a requisição personalizada

            // The listener is attached after loadAd. The load completes asynchronously, so the
            // loaded and failed events below are still delivered here.
            adView.adListener = object : AdListener() {
                override fun onAdOpened() {}

                override fun onAdClosed() {
                }

                override fun onAdLoaded() {

                    // Registro de evento de carregamento de anúncio personalizado na MainActivity
                    val bundle = Bundle().apply {
                        putString("Kotlin_Main_Personalizado_Carregado", null)
                    }
                    firebaseAnalytics.logEvent("Kotlin_Main_Personalizado_Carregado", bundle)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {

                    // Registro de evento de falha ao carregar anúncio personalizado na MainActivity
                    val bundle = Bundle().apply {
                        putString("Kotlin_Main_Personalizado_Falhou", null)
                    }
                    firebaseAnalytics.logEvent("Kotlin_Main_Personalizado_Falhou", bundle)
                }
            }
        } else { // BANNER NÃO PERSONALIZADO CARREGADO

            // MOSTRA O BANNER NÃO PERSONALIZADO

            // Cria um Toast personalizado
            CustomToast.makeText(this@MainActivity, "BANNER NÃO PERSONALIZADO CARREGADO", Toast.LENGTH_SHORT).show()
            adView = findViewById(R.id.adView)

            // Cria o Bundle de extras da requisição
            val extras = Bundle().apply {
                putString("npa", "1") // Pede anúncios não personalizados
            }

            // Lista de device IDs de teste
            val testDeviceIds = Arrays.asList(
                getString(R.string.celular1),
                getString(R.string.celular2),
                getString(R.string.celular3),
                getString(R.string.celular4),
                getString(R.string.celular5),
                getString(R.string.celular6),
                getString(R.string.celular7),
                getString(R.string.celular8),
                getString(R.string.celular9),
                getString(R.string.celular10),
                getString(R.string.celular11),
                getString(R.string.celular12)
            )

            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()

            MobileAds.setRequestConfiguration(configuration)

            // Cria a requisição de anúncio com o extra definido
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras) // Adiciona o extra
                .build()

            adView.loadAd(adRequest) // Carrega o anúncio com a requisição

            adView.adListener = object : AdListener() {
                override fun onAdOpened() {}
                override fun onAdClosed() {
                }

                override fun onAdLoaded() {

                    //Registro de evento de carregamento de anúncio não personalizado na MainActivity
                    val bundle = Bundle().apply {
                        putString("Kotlin_Main_Nao_Personalizado_Carregou", null)
                    }
                    firebaseAnalytics.logEvent("Kotlin_Main_Nao_Personalizado_Carregou", bundle)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {

                    // Registro de evento de falha ao carregar anúncio não personalizado na MainActivity
                    val bundle = Bundle().apply {
                        putString("Kotlin_Main_Nao_Personalizado_Falhou", null)
                    }
                    firebaseAnalytics.logEvent("Kotlin_Main_Nao_Personalizado_Falhou", bundle)
                }
            }
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun limparCache(activity: MainActivity, context: Context) {

        val cacheDir = context.cacheDir
        if (cacheDir.exists()) {
            // Each entry is deleted with its contents. An entry that could not be removed is
            // skipped without a toast.
            for (file in cacheDir.listFiles()!!) {
                if (!file.deleteRecursively()) continue
                Log.d("Testes - MainActivity", "Arquivo excluído: ${file.name}")
                // Aviso centralizado a cada arquivo excluído
                val toast = Toast.makeText(activity, "\ud83d\uddd1\ufe0f \u2705", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }

    // Função para carregar o anúncio; atualmente não faz nada
    fun loadAd(adRequest: AdRequest) {
    }

    override fun onBackPressed() {  //Botão sair do APP
        // Page history is walked back first. The exit dialog appears only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            showExitDialog(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the first audio element is paused. If the page has none, the script error stays
        // inside the page, and the null callback ignores the result.
        webView.evaluateJavascript("document.getElementsByTagName('audio')[0].pause();", null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
