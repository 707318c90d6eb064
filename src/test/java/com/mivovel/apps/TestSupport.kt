package com.mivovel.apps

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import apiserver.ApiServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivovel.apps.helper.HttpManager
import com.mivovel.apps.model.LoginRequest
import com.orhanobut.hawk.Hawk
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.StringReader

/**
 * The stand-in API server on the port of the app's api_base_url, started once for all tests and
 * runs; server() reloads it with the data file, changed by edit, so each test starts afresh.
 */
object TestServer {
    val instance: ApiServer by lazy {
        val port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).port
        ApiServer.start(port, File(ApiServer.DATA_FILE).reader())
    }
}

fun server(edit: (JsonObject) -> Unit = {}): ApiServer {
    val data = JsonParser.parseString(File(ApiServer.DATA_FILE).readText()).asJsonObject
    edit(data)
    return TestServer.instance.apply { load(StringReader(data.toString())) }
}

const val USERNAME = "operator"
const val PASSWORD = "operator123"

/** Signs in through the app's ApiService and stores the login as the sign-in screen does. */
fun signIn() {
    val response = HttpManager.getInstance().service.login(LoginRequest(USERNAME, PASSWORD, "", "BOARD-1")).blockingFirst()
    check(response.code == "0000") { response.message }
    Hawk.put("login", response)
}

/** The storage and phone permissions, as a user who taps Allow grants them. */
fun grantPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
}

/** Runs the main looper until condition holds, while server calls finish on their own threads. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** The texts that a person sees on the activity, one a line: fields as "[hint: text]". */
fun screenText(activity: Activity): String {
    val lines = mutableListOf<String>()
    fun walk(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> lines.add("[${view.hint}: ${view.text}]")
            is TextView -> if (view.text.isNotBlank()) lines.add(view.text.toString())
            is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
    }
    walk(activity.window.decorView)
    return lines.joinToString("\n")
}

/**
 * Installs a package with a launcher activity and an icon, as a user-installed (non-system) app;
 * Robolectric knows the icon of no package, this app's own included, until it is given one.
 */
fun install(packageName: String, versionCode: Int) {
    val app = RuntimeEnvironment.getApplication()
    val packageManager = shadowOf(app.packageManager)
    packageManager.setApplicationIcon(app.packageName, ColorDrawable(Color.BLUE))
    packageManager.setApplicationIcon(packageName, ColorDrawable(Color.GREEN))
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        this.versionCode = versionCode
        versionName = "1.$versionCode"
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = "Local $packageName"
        }
    })
    val main = ComponentName(packageName, "$packageName.Main")
    packageManager.addActivityIfNotPresent(main)
    packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** The server's catalogue: application id to version code, the last one a forced update. */
fun catalogue(vararg apps: Pair<String, Int>, forceUpdate: String = "") = server { data ->
    data.add("apps", JsonArray().apply {
        apps.forEach { (id, code) ->
            add(JsonObject().apply {
                addProperty("application_id", id)
                addProperty("app_name", "Server $id")
                addProperty("version", "9.$code")
                addProperty("version_code", code)
                addProperty("force_update", id == forceUpdate)
                addProperty("url", "/apk/$id.apk")
            })
        }
    })
}
