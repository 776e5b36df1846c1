/*
 * Declares the HTTP calls Retrofit implements. Each returns an unexecuted Call, which Repository
 * enqueues with its shared callback.
 */
package com.cylenor.qualitypdv.dataservice

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

internal interface ServiceEndPoints {

    @GET(".")
    fun request(): Call<List<JsonObject>>

    @POST("/postlogs")
    fun postLogs(@Body logs: String):Call<ResponseBody>

    @POST("/enviar-arquivos")
    fun enviarArquivos(@Body arquivos:List<ByteArray>):Call<ResponseBody>

}
