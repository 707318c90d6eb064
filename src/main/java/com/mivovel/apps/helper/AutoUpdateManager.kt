package com.mivovel.apps.helper

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.os.Environment

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

import java.io.File
import java.io.IOException

/**
 * Downloads one file into the app's download folder, reporting progress; the download stops when
 * the owner of the lifecycle is destroyed.
 */
class AutoUpdateManager(lifecycle: Lifecycle, private val fileName: String) : LifecycleObserver {

    private var call: Call? = null

    init {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun created() {
        Timber.d("AutoUpdateManager created for $fileName")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun cleanup() {
        call?.cancel()
    }

    fun downloadFile(url: String, listener: ProgressResponseBody.ProgressListener) {
        val client = OkHttpClient.Builder()
                .addNetworkInterceptor { chain ->
                    val response = chain.proceed(chain.request())
                    response.newBuilder().body(ProgressResponseBody(response.body()!!, listener)).build()
                }
                .build()
        call = client.newCall(Request.Builder().url(url).build()).also {
            it.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Timber.e(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!it.isSuccessful) {
                            Timber.e("download failed [${it.code()}] $url")
                            return
                        }
                        val folder = downloadFolder()
                        folder.mkdirs()
                        val file = File(folder, fileName)
                        file.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                        listener.successfully(file.absolutePath)
                    }
                }
            })
        }
    }

    companion object {
        @JvmStatic
        fun downloadFolder(): File =
                File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DOWNLOADS}/com.mivovel.apps")

        @JvmStatic
        fun clearFileDownload() {
            downloadFolder().listFiles()?.forEach { it.delete() }
        }
    }
}
