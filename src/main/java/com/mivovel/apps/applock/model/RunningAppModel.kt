package com.mivovel.apps.applock.model

/**
 * Holds one package name under the property packetName.
 */
data class RunningAppModel(val packetName: String)
