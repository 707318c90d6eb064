/*
 * A dialog fragment that downloads an APK from a URL passed in its arguments, shows percentage
 * progress and then offers to install the file. newInstance puts the URL and app name in the
 * arguments bundle. onCreateDialog builds the dialog, and findView wires the views, reads those
 * arguments and starts download when the file name looks like an APK. The progress listener posts
 * percentage text to the UI thread, and a successful download sets isDownloadSuccess and
 * pathFileAppDownload, which turns the single button from close into install-then-close. onDismiss
 * clears the cached dialog and the success flag.
 */
package com.mivovel.apps.ui.applocal

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.mivovel.apps.R
import com.mivovel.apps.helper.AutoUpdateManager
import com.mivovel.apps.helper.ProgressResponseBody
import com.mivovel.apps.utils.Utils
import com.mivovel.apps.widgets.GraduallyTextView

import es.dmoral.toasty.Toasty

import timber.log.Timber

class ProcessDownloadDialog : DialogFragment() {

    private var mDialog: Dialog? = null
    private var mProcessDownload: TextView? = null
    private var mBtnProcessDownload: Button? = null
    private var mGraduallyTextView: GraduallyTextView? = null
    private var mAppName: TextView? = null
    private var pathFileAppDownload = ""
    private var isDownloadSuccess = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is cached, so repeated calls return the same dialog and views until onDismiss
        // sets mDialog back to null.
        if (mDialog == null) {
            mDialog = Dialog(activity!!, R.style.custom_dialog)
            mDialog?.let {
                it.setContentView(R.layout.dialog_process_download)
                it.setCanceledOnTouchOutside(false)
                it.window!!.setGravity(Gravity.CENTER)
                // This must follow setContentView, because the view lookups search the decor view
                // that the layout was inflated into.
                findView(it.window!!.decorView)
                it.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
        return mDialog!!
    }


    private fun findView(view: View) {
        mGraduallyTextView = view.findViewById(R.id.graduallyTextView)
        mProcessDownload = view.findViewById(R.id.tvProcessDownload)
        mBtnProcessDownload = view.findViewById(R.id.btnProcessDownload)
        mAppName = view.findViewById(R.id.tvAppName)
        mBtnProcessDownload?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Until a download succeeds, the button only closes the dialog, even while a
                // download is still running.
                if (!isDownloadSuccess) {
                    this@ProcessDownloadDialog.dismiss()
                } else {
                    if (!pathFileAppDownload.isBlank() && pathFileAppDownload.isNotEmpty()) {
                        Utils.installerApplication(context!!, pathFileAppDownload)
                    } else {
                        Toast.makeText(context, "path file is empty", Toast.LENGTH_SHORT).show()
                    }
                    this@ProcessDownloadDialog.dismiss()
                }
            }
        })

        mProcessDownload?.text = "[0%]"
        val downloadUrl: String? = arguments?.getString(BUNDLE_PARAMETER_DOWNLOAD_URL, null)
        val appName: String? = arguments?.getString(BUNDLE_PARAMETER_APP_NAME, null)
        mAppName?.text = appName
        downloadUrl?.let {
            val uri = Uri.parse(it)
            val fileName = (uri.lastPathSegment ?: "").substringAfterLast('/').substringAfterLast('\\')
            // The match ignores case. If the name has no ".apk", no download starts and the label
            // stays at "[0%]".
            if (fileName.contains(".apk", true)) {
                download(downloadUrl, fileName)
            }
        }
    }

    private fun download(url: String, fileName: String) {
        mGraduallyTextView?.startLoading()
        // The fragment's lifecycle and the derived file name go to the manager, which reports
        // through the listener below.
        AutoUpdateManager(lifecycle, fileName).downloadFile(url, object : ProgressResponseBody.ProgressListener {
            // This flag makes the content length get logged once, on the first progress callback.
            private var firstUpdate = true
            override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                if (done) {
                    Timber.d("Download complete")
                } else {
                    if (firstUpdate) {
                        firstUpdate = false
                        if (contentLength == -1L) {
                            Timber.d("content-length: unknown")
                        } else {
                            Timber.i("content-length: $contentLength")
                        }
                    }
                    Timber.d(bytesRead.toString())
                    if (contentLength != -1L) {
                        // Multiplying before dividing keeps the integer percentage meaningful: 512
                        // of 2048 bytes gives 51200 / 2048 = 25. When the length is unknown (-1),
                        // the label is not updated.
                        val result = (100 * bytesRead / contentLength)
                        // If the fragment has no activity at this point, the progress update is
                        // dropped.
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                mProcessDownload?.let {
                                    it.text = "[$result%]"
                                }
                            }
                        })
                    }
                }
            }

            @SuppressLint("SetTextI18n")
            override fun successfully(pathFile: String) {
                // An empty or blank path is ignored, so the button stays in its close-only state.
                if (pathFile.isNotEmpty() && !pathFile.isBlank()) {
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            // The flag and path are set inside the UI runnable, so the button's
                            // click handler reads them on the same thread.
                            isDownloadSuccess = true
                            mProcessDownload?.text = "100%"
                            mBtnProcessDownload?.setBackgroundResource(R.drawable.selector_button_accept)
                            mBtnProcessDownload?.text = "Install App"
                            pathFileAppDownload = pathFile
                            mGraduallyTextView?.setGraduallyText(resources.getString(R.string.text_download_success_fully))
                            mGraduallyTextView?.stopLoading()
                            Toasty.success(context!!, R.string.toast_text_download_app_success, Toast.LENGTH_SHORT, true).show()
                            Timber.d("app download successfully [$pathFile]")
                        }
                    })
                }
            }
        })
    }


    override fun onPause() {
        super.onPause()
        // This stops the loading animation whenever the fragment pauses.
        mGraduallyTextView?.stopLoading()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Clearing the cache makes the next onCreateDialog rebuild the dialog and run findView
        // again. Resetting the flag puts the button back into close-only mode.
        mDialog = null
        isDownloadSuccess = false
        mGraduallyTextView?.stopLoading()
    }

    companion object {
        const val TAG = "ProcessDownloadDialog"
        private const val BUNDLE_PARAMETER_DOWNLOAD_URL = "com.mivovel.apps.URL_DOWNLOAD"
        private const val BUNDLE_PARAMETER_APP_NAME = "com.mivovel.apps.APP_NAME"

        @JvmStatic
        fun newInstance(name: String, url: String) = ProcessDownloadDialog().apply {
            arguments = Bundle().apply {
                putString(BUNDLE_PARAMETER_DOWNLOAD_URL, url)
                putString(BUNDLE_PARAMETER_APP_NAME, name)
            }
        }
    }
}
