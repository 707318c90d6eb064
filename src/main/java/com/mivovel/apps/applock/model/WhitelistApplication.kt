/*
 * Realm entity for a whitelisted app, keyed by package name, with a flag saying whether the app is
 * locked.
 */
package com.mivovel.apps.applock.model

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class WhitelistApplication(
    packageName: String,
    name: String,
    isLockApp: Boolean
) : RealmObject() {
    @PrimaryKey
    var packageName: String = ""
    var name: String = ""
    var isLockApp: Boolean = false

    companion object {
        /**
         * Writes both package installer names with the given lock flag, and insertOrUpdate
         * replaces existing rows with the same key. This must run inside a Realm write
         * transaction.
         */
        fun installerWhitelist(rm: Realm, isLockApp: Boolean) {
            rm.insertOrUpdate(WhitelistApplication("com.android.packageinstaller", "packageinstaller", isLockApp))
            rm.insertOrUpdate(WhitelistApplication("com.google.android.packageinstaller", "packageinstaller", isLockApp))
        }
    }

    init {
        this.packageName = packageName
        this.name = name
        this.isLockApp = isLockApp
    }

    constructor() : this("", "", false)
}
