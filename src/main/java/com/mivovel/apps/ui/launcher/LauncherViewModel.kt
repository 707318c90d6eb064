/*
 * Backs the launcher screen with the signed-in user's app list and profile, using the login stored
 * in Hawk and the device's wlan0 MAC address as the serial number. On creation it emits a Logout
 * state if no login is stored, then starts the loads. Installed non-system apps are read from
 * PackageManager and zipped with the server's app list for this device. The matches are published
 * through LiveData and rewritten into the Realm whitelist. Every request is held in one
 * CompositeDisposable, which is cleared together with the Realm instance in onCleared.
 */
package com.mivovel.apps.ui.launcher

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.orhanobut.hawk.Hawk
import com.mivovel.apps.LauncherApplication
import com.mivovel.apps.applock.model.WhitelistApplication
import com.mivovel.apps.helper.HttpManager
import com.mivovel.apps.model.AppInfo
import com.mivovel.apps.model.AppList
import com.mivovel.apps.model.LoggerRequest
import com.mivovel.apps.model.LoginResponse
import com.mivovel.apps.model.RequestSerialNo
import com.mivovel.apps.model.UserProfile
import com.mivovel.apps.ui.auth.LoginState
import com.mivovel.apps.utils.MobileInformation
import com.mivovel.apps.utils.Utils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import timber.log.Timber

class LauncherViewModel private constructor(application: Application) : AndroidViewModel(application) {

    private val context by lazy {
        getApplication<LauncherApplication>()
    }

    private val _observableAppInfo = MutableLiveData<List<AppInfo>>()
    private val _observableProfile = MutableLiveData<UserProfile>()


    /**
     * Read once when the model is built, so a login saved later is not seen by this instance;
     * every network call below is skipped while it is null.
     */
    private val userLogin = Hawk.get<LoginResponse?>("login", null)
    /**
     * Opened lazily on first use, which is saveWhitelist running on the main thread, so Realm's
     * thread confinement is kept.
     */
    private val mRealm by lazy { Realm.getDefaultInstance() }

    private val _observerLoginState = MutableLiveData<LoginState>()

    private var compositeDisposable = CompositeDisposable()

    val observableAppInfo: LiveData<List<AppInfo>>
        get() = _observableAppInfo


    val observableProfile: LiveData<UserProfile>
        get() = _observableProfile

    val observerLoginState: LiveData<LoginState>
        get() = _observerLoginState

    init {
        // Observers can leave the launcher on this state; the loads that follow then make no
        // requests.
        if(userLogin == null)
            _observerLoginState.value = LoginState.Logout
        Timber.d("init data")
        pullRefresh()
        fetchProfileLauncher()

    }

    /**
     * Sends the token and the MAC as serialNo, and posts the profile on the main thread; a null
     * result leaves the old profile, and errors are only logged.
     */
    private fun fetchProfileLauncher() {

        userLogin?.let { loginResponse ->
            val mac = MobileInformation.getMACAddress("wlan0")
            val disposable = HttpManager.getInstance().service.fetchProfile(loginResponse.token, RequestSerialNo().apply {
               serialNo = mac
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        it?.let {
                            _observableProfile.value = it
                        }

                    },{
                        Timber.e(it)
                    })
            compositeDisposable.add(disposable)

        }
    }



    /**
     * Disposing the pending requests stops their callbacks from writing to LiveData or Realm after
     * the model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        mRealm.close()
        compositeDisposable.clear()
    }

    /**
     * Fire-and-forget launch log; there is no observeOn because the callbacks only write to the
     * log.
     */
    fun setLoggerApplication(appInfo: AppInfo) {
        userLogin?.let { loginResponse ->
            val mac = MobileInformation.getMACAddress("wlan0")
            val disposable = HttpManager.getInstance().service.logger(loginResponse.token, LoggerRequest(mac,2, appInfo.packageName, ""))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            {
                                Timber.d("push logger application id[${appInfo.packageName}]")
                            },{
                        Timber.e(it)
                    }

                    )
            compositeDisposable.add(disposable)
        }
    }

    /**
     * Logout is emitted only after the server call succeeds, and on failure the state is
     * unchanged. This method does not remove the stored login.
     */
    fun logout() {
        userLogin?.let { loginResponse ->
            val disposable = HttpManager.getInstance().service.logout(loginResponse.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        _observerLoginState.value = LoginState.Logout
                    },{
                        Timber.e(it)
                    })
            compositeDisposable.add(disposable)
        }
    }

    fun pullRefresh(){
        loadApplication()
        fetchProfileLauncher()
    }

    private fun loadApplication() {
        // Null means loading; with no stored login it stays null, and on failure it becomes an
        // empty list instead.
        _observableAppInfo.value = null

        userLogin?.let { loginResponse ->
            val observableLoadApplication = getObservableLoadApplication()
            val mac = MobileInformation.getMACAddress("wlan0")
            val observableApplication = HttpManager.getInstance().service.fetchApplication(loginResponse.token, RequestSerialNo().apply {
                serialNo = mac
            })
                    .subscribeOn(Schedulers.io())

            // Keep only installed apps listed by the server, carrying over its url and update flags
            val disposable = Flowable.zip(observableLoadApplication, observableApplication, BiFunction { localInstall: List<AppInfo>, appsRemote: AppList ->
                val list = mutableListOf<AppInfo>()

                // The result follows the server's order, and installed apps the server does not
                // list are dropped. A server entry listed twice adds the same AppInfo object
                // twice.
                appsRemote.applicationLaunchers.forEach { app ->
                    val packageInfo = localInstall.firstOrNull { packageInfo ->
                        packageInfo.packageName == app.applicationId
                    }

                    packageInfo?.let {
                        Timber.d("packageInfo [${packageInfo.packageName}] version code [${packageInfo.versionCode},${app.versionCode} = ${packageInfo.versionCode < app.versionCode}]")
                        packageInfo.url = app.url
                        // Example: installed 5 and remote 7 gives true; remote 5 gives false. The
                        // local sentinels -1 and -2 make any non-negative remote code count as
                        // newer.
                        packageInfo.newVersion = app.versionCode > packageInfo.versionCode
                        packageInfo.forceUpdate = app.forceUpdate
                        list.add(packageInfo)
                    }
                }
                return@BiFunction list
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                // Only a successful zip reaches the whitelist, so a failed request
                                // leaves the stored whitelist untouched.
                                _observableAppInfo.value = it
                                saveWhitelist(it)
                            },
                            {
                                Timber.e(it)
                                // The empty list tells observers that loading finished without
                                // results, unlike the null set before loading.
                                _observableAppInfo.value = arrayListOf()
                            }
                    )
            compositeDisposable.add(disposable)
        }
    }

    /**
     * Replaces the whole whitelist table in one transaction, so an empty list clears it. Every row
     * gets the same third constructor argument.
     */
    private fun saveWhitelist(list: List<AppInfo>) {

        mRealm.executeTransaction { realm ->

            val whitelistIgnore = realm.where(WhitelistApplication::class.java).findAll()
            whitelistIgnore.deleteAllFromRealm()

            val whitelistInstall: MutableList<WhitelistApplication> = mutableListOf()

            list.forEach { appInfo ->
                val whitelistApplication = WhitelistApplication(appInfo.packageName, appInfo.name, false
                )
                whitelistInstall.add(whitelistApplication)
            }


            whitelistInstall.forEach {
                realm.insertOrUpdate(it)
            }
        }
    }

    /**
     * Runs the PackageManager scan on the io scheduler and emits exactly one list, which lets zip
     * pair it with the single server response.
     */
    private fun getObservableLoadApplication() : Flowable<ArrayList<AppInfo>> {
        val mPackageManager = context.packageManager
        return Flowable.fromCallable<ArrayList<AppInfo>> {
            val mInstallAppList = arrayListOf<AppInfo>()
            val pList: MutableList<ApplicationInfo>? = mPackageManager?.getInstalledApplications(0)

            pList?.let { list ->
                for (info in list) {
                    if(!Utils.isSystemPackage(info.flags)) {
                        Timber.d("flag: ${info.packageName} --> ${(info.flags and ApplicationInfo.FLAG_SYSTEM)}")
                        val packageName = info.packageName
                        // This lookup is outside the try, so a package removed during the scan
                        // makes the Flowable fail, and loadApplication then publishes an empty
                        // list.
                        val appName = mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString()
                        var versionName = ""
                        // -2 marks a missing PackageInfo or version, and -1 marks a package not
                        // found. Both stay below any real server version code.
                        var versionCode = -2
                        try {
                            val packageInfo = mPackageManager.getPackageInfo(packageName, 0)
                            versionName = packageInfo?.versionName ?: ""
                            versionCode = packageInfo?.versionCode ?: -2

                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                            versionCode = -1
                        }
                        val appIcon = mPackageManager.getApplicationIcon(packageName)
                        val isSystemFlag = (info.flags and ApplicationInfo.FLAG_SYSTEM)

                        val appInfo = AppInfo(
                                packageName = packageName,
                                name = appName,
                                version = versionName,
                                versionCode = versionCode,
                                drawable = appIcon,
                                flag = isSystemFlag,
                                newVersion = false,
                                forceUpdate = false,
                                url = ""
                        )
                        mInstallAppList.add(appInfo)

                    }
                }
            }
            return@fromCallable mInstallAppList
        }.subscribeOn(Schedulers.io())

    }




    /**
     * The constructor is private, so instances are created through this factory. The unchecked
     * cast ignores modelClass and returns a LauncherViewModel for any requested class.
     */
    class Factory(private val application: Application) : ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return LauncherViewModel(application) as T
        }
    }

}
