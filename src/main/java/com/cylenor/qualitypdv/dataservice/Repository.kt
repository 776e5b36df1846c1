/*
 * Keeps one Retrofit service proxy, rebuilt each time ip is assigned, and sends log text or file
 * bytes through it asynchronously. Results come back through success and error lambdas. Every call
 * goes through the shared generic callback, which turns connection failures and non-2xx replies
 * into an ApiError and writes failed replies to Logger before calling the error lambda. Until ip
 * is set, requests go to localhost.
 */
package com.cylenor.qualitypdv.dataservice

import com.google.gson.Gson
import com.cylenor.qualitypdv.model.ApiError
import com.cylenor.qualitypdv.utils.Logger
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Repository {

    /**
     * Points at localhost so the object works before ip is assigned; the ip setter replaces it.
     */
    private var retrofit = RetrofitFactory.getInstance("localhost")

    /**
     * Stays true until ip is given a non-empty value, even though retrofit already exists for
     * localhost.
     */
    fun isIpEmpty(): Boolean {
        return ip.isEmpty()
    }

    var ip: String = ""
        set(value) {
            field = value
            // Every assignment builds a new client, even for an unchanged address; calls already
            // enqueued keep running on the previous one.
            retrofit = RetrofitFactory.getInstance(ip)
        }

    fun postLogs(
        logs: String,
        success: (retorno: ResponseBody) -> Unit,
        error: (erro: ApiError) -> Unit
    ) {
        retrofit.postLogs(logs).enqueue(callback(success, error))
    }

    fun enviarArquivos(
        arquivos: List<ByteArray>,
        success: (retorno: ResponseBody) -> Unit,
        error: (erro: ApiError) -> Unit
    ) {
        retrofit.enviarArquivos(arquivos).enqueue(callback(success, error))
    }

    fun <T> callback(
        successCallback: ((retorno: T) -> Unit),
        erroCallback: ((erro: ApiError) -> Unit)
    ): Callback<T> = object : Callback<T> {
        // Runs when no HTTP reply arrives, such as a refused connection or a timeout, so there is
        // no status or body to parse.
        override fun onFailure(call: Call<T>, t: Throwable) {
            erroCallback(ApiError(message = "Erro ao estabelecer conexão. ${t.message}"))
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                successCallback(response.body())
            } else {
                // The error body is parsed as ApiError. An empty body, or one without a message,
                // gives the HTTP status message instead. If parsing throws, the exception message
                // becomes the ApiError message.
                val e = try {
                    val gson = Gson()
                    gson.fromJson(
                        response.errorBody()?.string(),
                        ApiError::class.java
                    )?.takeIf { (it.message as String?) != null } ?: ApiError(message = response.message())
                } catch (ex: Exception) {
                    ApiError(message = ex.message ?: "")
                }
                // Both the HTTP status text and the resolved message go to the log file before the
                // caller's error lambda runs.
                Logger.writeLog(response.message())
                Logger.writeLog(e.message)
                erroCallback(e)

            }
        }

    }
}
