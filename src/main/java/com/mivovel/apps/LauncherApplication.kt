/*
 * Sets up process-wide services when the app starts: the Realm database with a fixed file name and
 * schema version, Hawk storage, HttpManager and a default Calligraphy font. When the process
 * terminates, it closes the default Realm instance.
 */
package com.mivovel.apps

import android.content.Context
import android.support.multidex.MultiDexApplication

import com.mivovel.apps.helper.HttpManager
import com.orhanobut.hawk.Hawk

import io.realm.Realm
import io.realm.RealmConfiguration

import timber.log.Timber

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class LauncherApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        initRealmDataBase(this)
        Hawk.init(this).build()
        HttpManager.init(this)

        CalligraphyConfig.initDefault(
                CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/RSU_Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        )
    }

    override fun onTerminate() {
        Realm.getDefaultInstance().close()
        Timber.d("LauncherApplication Terminate")
        super.onTerminate()
    }

    private fun initRealmDataBase(context: Context) {
        Timber.d("initRealmDataBase")
        Realm.init(context)

        val REALM_VERSION: Long = 1
        val configuration: RealmConfiguration = RealmConfiguration.Builder()
                .name("appInfo.realm")
                .schemaVersion(REALM_VERSION)
                .deleteRealmIfMigrationNeeded()
                .build()

        Realm.setDefaultConfiguration(configuration)
        // Opening and closing one instance right away creates the database file, or deletes it
        // when a migration is needed, before any other code uses it.
        Realm.getInstance(configuration).close()
    }
}
