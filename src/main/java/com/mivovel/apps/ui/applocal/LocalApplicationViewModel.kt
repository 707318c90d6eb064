package com.mivovel.apps.ui.applocal

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.pm.PackageManager
import com.orhanobut.hawk.Hawk
import com.mivovel.apps.helper.HttpManager
import com.mivovel.apps.model.AppInfo
import com.mivovel.apps.model.LauncherApp
import com.mivovel.apps.model.LoginResponse
import com.mivovel.apps.model.RequestSerialNo
import com.mivovel.apps.utils.MobileInformation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class LocalApplicationViewModel private constructor(application: Application) : AndroidViewModel(application) {

    /**
     * Read once when the model is built; without it nothing is loaded and the logout listener runs.
     */
    private val userLogin = Hawk.get<LoginResponse?>("login", null)
    private val _observableAppInfo = MutableLiveData<List<AppInfo>?>()
    private val compositeDisposable = CompositeDisposable()

    /**
     * The server's apps merged with the installed packages; null when the load failed.
     */
    val observableAppInfo: LiveData<List<AppInfo>?>
        get() = _observableAppInfo

    init {
        pullRefresh()
    }

    fun setCallbackLogoutListener(listener: () -> Unit) {
        if (userLogin == null) listener()
    }

    fun pullRefresh() {
        userLogin?.let { loginResponse ->
            val mac = MobileInformation.getMACAddress("wlan0")
            val disposable = HttpManager.getInstance().service.fetchApplication(loginResponse.token, RequestSerialNo().apply {
                serialNo = mac
            })
                    .map { mergeInstalled(it.applicationLaunchers) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        _observableAppInfo.value = it
                    }, {
                        Timber.e(it)
                        _observableAppInfo.value = null
                    })
            compositeDisposable.add(disposable)
        }
    }

    /**
     * In server order. An installed app shows its own name, version and icon, with newVersion when
     * the server's version code is strictly greater; an app not installed shows the server's name
     * and version and can always be downloaded.
     */
    private fun mergeInstalled(apps: List<LauncherApp>): List<AppInfo> {
        val packageManager = getApplication<Application>().packageManager
        return apps.map { app ->
            try {
                val packageInfo = packageManager.getPackageInfo(app.applicationId, 0)
                val info = packageInfo.applicationInfo
                @Suppress("DEPRECATION")
                val versionCode = packageInfo.versionCode
                AppInfo(app.applicationId, packageManager.getApplicationLabel(info).toString(), packageInfo.versionName ?: "",
                        versionCode, packageManager.getApplicationIcon(info), info.flags,
                        app.versionCode > versionCode, app.forceUpdate, app.url, isInstaller = true)
            } catch (e: PackageManager.NameNotFoundException) {
                AppInfo(app.applicationId, app.appName, app.version, app.versionCode, null, 0,
                        newVersion = true, forceUpdate = app.forceUpdate, url = app.url)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    class Factory(private val application: Application) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return LocalApplicationViewModel(application) as T
        }
    }
}
