/*
 * Appends timestamped lines to a per-day text file under WEBPAY/LOGS in external storage and
 * uploads them. syncLogsRotine joins every file in that directory, posts the text through
 * Repository, and deletes the files only on success. A failed upload is written back as a new log
 * line. Exceptions thrown while writing a line are caught inside writeLog and don't reach its
 * callers.
 */
package com.cylenor.qualitypdv.utils

import android.os.Environment
import android.util.Log
import com.google.common.io.FileWriteMode
import com.google.common.io.Files
import com.cylenor.qualitypdv.dataservice.Repository
import com.cylenor.fennetra.UtilsTime
import java.io.File
import kotlin.text.Charsets

object Logger {

    private fun saveMessageInStorage(
        mensagem: String,
        codigoPDV:String = "",
        codigoUsuario: String = ""
    ) {
        this.createLogDirectory()
        val directory = File(this.getDirectoryPath())
        // The file name comes from UtilsTime, so entries share a file for as long as it returns
        // the same value.
        val fileName = UtilsTime.ddMMyyyyTracoFormat
        val isDirectoryWritable = directory.canWrite()

        // If the directory can't be written, including when mkdirs failed, the message is dropped
        // without an error.
        if (isDirectoryWritable) {
            val file = File(directory, "$fileName.txt")
            // APPEND creates the file when it is absent and adds to its end.
            Files
                .asCharSink(file, Charsets.UTF_8, FileWriteMode.APPEND)
                .write("Logged at: ${this.returnCompleteDate()} | Mensagem:  $mensagem | CodigoPDV: $codigoPDV | CodigoUsuario: $codigoUsuario \n")
        }
    }

    private fun returnCompleteDate(): String {
        return UtilsTime.ddMMyyyyHHmmssTracoFormat
    }

    // Concatenates the content of every log file
    private fun recoverFileLogContent(): String {
        val builder = java.lang.StringBuilder()
        val directory = File(getDirectoryPath())
        if (directory.exists()) {
            // listFiles returns null when the path isn't a readable directory. Its order isn't
            // guaranteed, so files may be joined out of date order.
            directory.listFiles()?.forEach {
                builder.append(it.readText(Charsets.UTF_8))
            }
        }
        return builder.toString()
    }


    /**
     * Delete all files from  /WEBPAY/LOGS
     */
    internal fun deleteFiles() {
        try {
            val directory = File(this.getDirectoryPath())
            if (directory.exists()) {
                // The result of delete is ignored. A file that survives is sent again on the next
                // sync.
                directory.listFiles()?.forEach {
                    it.delete()
                }
            }
        } catch (e: Exception) {
            writeLog("Erro ao deletar arquivo de logs:  ${e.message}")
        }
    }

    private fun getDirectoryPath(): String {
        return "${Environment.getExternalStorageDirectory().path}/WEBPAY/LOGS"
    }

    private fun createLogDirectory() {
        val directory = File(this.getDirectoryPath())
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    fun writeLog(logText: String) {
        try{
            saveMessageInStorage(logText, codigoPDV = "13698", codigoUsuario = "80179")
        }catch (ex:Exception){
            ex.message
        }
    }

    fun syncLogsRotine(){
        try{
            val arquivo = recoverFileLogContent()
            // Empty or missing logs skip the request entirely.
            if(arquivo.length > 0){
                Repository.postLogs(
                    arquivo,
                    success = { deleteFiles() },
                    error = { writeLog(it.message) }
                )
            }
        }catch (ex:Exception){
            // Covers read and enqueue failures; these go only to logcat, not to the log files.
            Log.d("exception", ex.message ?: "")
        }

    }
}
