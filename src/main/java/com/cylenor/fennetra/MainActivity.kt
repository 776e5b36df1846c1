/*
 * Connects a Flutter app to native Android services. A MethodChannel dispatches each call by
 * method name to IP setup, printing, Base64 conversion, UUID generation, and CliSiTef payment
 * setup and control. An EventChannel starts a SitefService transaction that streams events back to
 * Dart. Every incoming call stores its Result in resultFlutter, so the helpers and
 * onActivityResult answer whichever call arrived last. "activate_sitef" must run first: "menu_tef"
 * and "sitef" check CliSiTef.getInstance(), and the event stream needs the sitefService that is
 * first created there.
 */
package com.cylenor.fennetra

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import br.com.softwareexpress.sitef.android.CliSiTef

import com.cylenor.qualitypdv.dataservice.Repository
import com.cylenor.qualitypdv.utils.Logger

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.util.UUID

import fennetra.Printer
import fennetra.PrinterFunctions

class MainActivity : FlutterActivity() {

    /**
     * Set in "activate_sitef" and replaced in onCancel. While it is null, every sitefService?.
     * call in this class does nothing.
     */
    var sitefService: SitefService? = null
    /**
     * Both channel names must match the names the Dart side opens, or calls and streams never
     * reach these handlers.
     */
    private val CHANNEL = "samples.flutter.altania/AltaniaServices"
    private val STREAM: String = "samples.flutter.stream/EventStream"
    /**
     * Overwritten at the start of every method call. Helpers and onActivityResult use it to answer
     * calls asynchronously, so a newer call takes the place of an unanswered older one.
     */
    var resultFlutter: MethodChannel.Result? = null
    var methodChannel: MethodChannel? = null
    /**
     * Reset to a new empty Bundle on every method call.
     */
    var bundle = Bundle()
    var printer: Printer? = null
    var base64Convert: Base64_convert? = null
    var attachEvent: EventChannel.EventSink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any uncaught exception on any thread is logged with a fixed fallback text when it has no
        // message, and then the log sync routine is run.
        Thread.setDefaultUncaughtExceptionHandler { _ , e ->
            Logger.writeLog(
                e.message
                    ?: "8758-Exceção não capturada"
            )
            Logger.syncLogsRotine()
        }

    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Both helpers are created once per engine configuration, before the channel handler can
        // use them.
        printer = Printer(activity)
        base64Convert = Base64_convert()

        // Starts the internal printer before any "printer" call can arrive.
        printer?.printerInternalImpStart()

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel!!.setMethodCallHandler { call, result ->
            bundle = Bundle()
            resultFlutter = result
            // Missing "args" becomes an empty map, so a lookup yields null rather than throwing.
            val arguments = call.argument<Map<String, String>>("args") ?: emptyMap()

            if (call.method == "set_ip") {
                // A missing "IP" key stores the string "null", because toString on null gives
                // "null".
                Repository.ip = arguments["IP"].toString()
                result.success(null)
            }else if(call.method == "printer"){

                formatActionPrinter(arguments)

            }else if(call.method == "activate_sitef"){

                try {

                    // The regex strips every non-digit from the CNPJ. For example,
                    // "12.345.678/0001-90" becomes "12345678000190". A missing CNPJ is
                    // concatenated as "null".
                    val parmsClient = "[ParmsClient=" +
                            "1=" + arguments["CNPJ"]?.replace(Regex("\\D"), "")  + ";" +
                            "2=10353336000191" +
                            "];"
                    // The native library is loaded before configure, whose extra parameters ask
                    // for the GSURF.SSL communication type.
                    System.loadLibrary("gsurf_rsa")
                    val tipoComunicacao = "[TipoComunicacaoExterna=GSURF.SSL;"+
                            "GSurf.OTP="+arguments["OTP"]+
                            "];"

                    // The return value of configure is passed straight back to Flutter as the
                    // success result.
                    val retorno = CliSiTef(this).configure(
                        arguments["IP_SERVIDOR_TEF"],
                        arguments["NUMERO_LOJA"],
                        arguments["NUMERO_TERMINAL"],
                        parmsClient + tipoComunicacao
                    )

                    // sitefService is only created when configure left a CliSiTef instance, so a
                    // failed setup keeps the stream and "sitef" actions inert.
                    if(CliSiTef.getInstance() != null){
                        sitefService = SitefService(getActivity(), null, null)
                    }
                    result.success(retorno)

                }catch (e: Throwable){
                    Repository.postLogs(e.toString(), {}, {})
                    Logger.writeLog(e.message.toString())
                    // Errors are answered with code "0", the exception text as message, and empty
                    // details.
                    result.error("0", e.toString(), "")
                }

            }else if(call.method == "menu_tef"){
                try {
                    if(CliSiTef.getInstance() != null){
                        val intent = Intent(this, SitefActivity::class.java)
                        // The call is not answered here. onActivityResult later answers it through
                        // resultFlutter when SitefActivity returns.
                        startActivityForResult(intent, Constantes.FLUXO_SITEF)
                    }else{
                        criarDialog("Sitef não foi iniciada com sucesso...")
                        // Without a CliSiTef instance the call is answered with -1, the same value
                        // onActivityResult sends for other request codes.
                        result.success(-1)
                    }
                }catch (e: Throwable){
                    Repository.postLogs(e.toString(), {}, {})
                    Logger.writeLog(e.message.toString())
                    result.error("0", e.toString(), "")
                }
            }else if(call.method == "sitef"){
                try {
                    formatActionSitef(call.argument<Map<String, String>>("args") ?: emptyMap())
                }catch (e: Throwable){
                    Repository.postLogs(e.toString(), {}, {})
                    Logger.writeLog(e.message.toString())
                    result.error("0", e.toString(), "")
                }
            }
            else if(call.method == "base64Convert"){

                // A null result sends nothing here. When an exception occurs, the helper has
                // already answered notImplemented.
                formatActionBase64Convert(arguments)?.let { result.success(it) }

            }else if(call.method == "base64ConvertGeneric"){

                formatActionBase64ConvertGeneric(arguments)?.let { result.success(it) }

            }else if(call.method == "generator_uuid"){
                result.success(UUID.randomUUID().toString())
            }
        }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, STREAM).setStreamHandler(
            object : EventChannel.StreamHandler{
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // The listen arguments must be a map whose "TRANSACAO" entry is itself a map,
                    // or the casts throw inside onListen.
                    val parametros = arguments as Map<String, Any>
                    val transacao =  Transacao().fromJson(parametros["TRANSACAO"] as Map<String, Any>)

                    // The transaction and sink are set before iniciarSitef so that the service can
                    // emit to Dart as it runs.
                    sitefService?.transacao = transacao
                    sitefService?.events = events
                    sitefService?.iniciarSitef()
                }

                override fun onCancel(arguments: Any?) {
                    // Cancelling discards the current service, with its transaction and sink, and
                    // builds a fresh one using the single-argument constructor.
                    sitefService = SitefService(getActivity())
                }
            }
        )

    }

    fun formatActionSitef(map: Map<String, Any>){
        try{

            // A missing "typeSitef" makes this cast throw, which is caught below. An unknown value
            // matches no branch and does nothing.
            val typeSitef = map["typeSitef"] as String

            if(CliSiTef.getInstance() != null){

                when(typeSitef){

                    // "posicao" must arrive as an Int, or the cast throws and the error is posted
                    // to the log and answered to Flutter.
                    SitefFunctions.OPCAO_SITEF.name -> sitefService?.opcaoSelecionada(map["posicao"] as Int)

                    // A missing "status" is passed on as the string "null".
                    SitefFunctions.RESUMIR_VENDA_SITEF.name -> sitefService?.resumirVenda(map["status"].toString())

                    SitefFunctions.CANCELAR_VENDA_SITEF.name -> sitefService?.cancelarVenda()

                    SitefFunctions.SEGUNDA_VIA_SITEF.name -> sitefService?.imprimirSegundaVia()

                    SitefFunctions.FINALIZAR_VENDA_SITEF.name -> sitefService?.finalizarVenda()

                    SitefFunctions.ENVIAR_VALOR_INPUT.name -> sitefService?.processarInputValue(
                        map["value"] as String)

                }

            }

        }catch (e: Throwable){
            // Failures here go to the remote log and are answered as an error.
            Repository.postLogs(e.toString(), {}, {})
            resultFlutter?.error("0", e.toString(), "")
        }

    }

    fun formatActionPrinter(map: Map<String, String>){
        try{

            Repository.postLogs("Aparelho: ${Build.DEVICE}: impressão", {}, { print(it) })

            // A missing "typePrinter" throws on the cast and ends in notImplemented.
            val typePrinter =  map["typePrinter"] as String

            // D2mini / D2_d devices use their own print routines
            val response = if(PrinterFunctions.PRINTER_TEXT.name == typePrinter){
                if(Build.DEVICE.contains("D2mini", true) || Build.DEVICE.contains("D2_d", true)){
                    // If printer is null, !! throws a NullPointerException, which is caught below
                    // and answered with notImplemented.
                    printer?.imprimeTextoD2Mini(map)!!
                }else{
                    printer?.imprimeTexto(map)!!
                }
            }else if(typePrinter == PrinterFunctions.PRINTER_FISCAL.name){
                if(Build.DEVICE.contains("D2mini", true) || Build.DEVICE.contains("D2_d", true)){
                    printer?.imprimeNfceSatD2Mini(map)!!
                }else{
                    printer?.imprimeNfceSat(map)!!
                }
            }else{
                // Any type other than text or fiscal goes here, with the D2 device check passed in
                // as a boolean instead of choosing a separate method.
                printer?.imprimePromissoria(map,(Build.DEVICE.contains("D2mini", true) || Build.DEVICE.contains("D2_d", true)))!!
            }

            resultFlutter?.success(response)
        }catch (eS: Exception){
            // Only Exception is caught, so an Error thrown while printing escapes this handler.
            Repository.postLogs("Aparelho: ${Build.DEVICE}: $eS", {}, {})
            Logger.writeLog(eS.toString())
            Log.d("Error ", eS.toString())
            resultFlutter?.notImplemented()
        }

    }

    /**
     * Returns null either when base64Convert is null or after an exception. In the exception case
     * notImplemented has already been sent.
     */
    fun formatActionBase64Convert(map: Map<String, String>): String?{
        return try {
            base64Convert?.createBase64FromText(
                map
            )
        } catch (eS: Exception) {
            Log.d("Error ", eS.toString())
            Logger.writeLog(eS.toString())
            resultFlutter?.notImplemented()
            null
        }
    }

    fun formatActionBase64ConvertGeneric(map: Map<String, String>): String?{
        return try {
            base64Convert?.createBase64FromTextGeneric(
                map
            )
        } catch (eS: Exception) {
            Log.d("Error ", eS.toString())
            Logger.writeLog(eS.toString())
            resultFlutter?.notImplemented()
            null
        }
    }

    private fun criarDialog(nome:String){
        // Posted to the UI thread, so the Toast is shown there whichever thread calls this.
        this.runOnUiThread {
            Toast.makeText(this, nome, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With request code FLUXO_SITEF (10), only TRANSACAO_RESULT_CODE 0 sends the transaction
        // JSON, and other codes send nothing. Any other request code sends -1.
        if (requestCode == Constantes.FLUXO_SITEF) {
            // Yields null when data is null, and -1 when the extra is missing. Either way nothing
            // is sent to Flutter.
            val transacaoResultCode = data?.getIntExtra(Constantes.EXTRA_TRANSACAO_RESULT_CODE, -1)
            if (transacaoResultCode != null && transacaoResultCode == 0) {
                Repository.postLogs("Finalizando activity on result", {}, {})
                // The transaction's string form is logged before the same extra is cast to
                // Transacao and serialized to JSON for Flutter.
                Repository.postLogs((data!!.getSerializableExtra(Constantes.EXTRA_TRANSACAO).toString()), {}, {})
                val transacao = data.getSerializableExtra(Constantes.EXTRA_TRANSACAO) as Transacao
                resultFlutter?.success(transacao.toJson())
            }
        }else{
            // Answers whatever call is held in resultFlutter, even when that call did not start
            // this activity.
            resultFlutter?.success(-1)
        }
    }

}
