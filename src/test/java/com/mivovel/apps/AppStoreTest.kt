/*
 * Checks the local-app store screen against a catalogue on the test server. setUp installs two
 * packages in the Robolectric package manager, loads a three-app catalogue into the server and
 * grants permissions. Each test then builds LocalApplicationListActivity and reads its rows
 * through row(), which binds holders by hand once the adapter holds all three entries. Every test
 * but the last signs in first, because without a stored login the screen finishes at once.
 */
package com.mivovel.apps

import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import apiserver.ApiServer
import com.mivovel.apps.applock.model.WhitelistApplication
import com.mivovel.apps.helper.AutoUpdateManager
import com.mivovel.apps.ui.applocal.LocalAppAdapter
import com.mivovel.apps.ui.applocal.LocalApplicationListActivity
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {

    @Before
    fun setUp() {
        // The device has a at code 3 and c at code 5, while the catalogue below has c at 7
        // (newer), a at 3 (the same) and d at 1 (not installed), which gives one update row, one
        // up-to-date row and one download row.
        install("com.example.a", 3)
        install("com.example.c", 5)
        catalogue("com.example.c" to 7, "com.example.a" to 3, "com.example.d" to 1)
        grantPermissions()
    }

    /**
     * Creates and binds a holder directly instead of relying on layout. The wait lets the
     * catalogue load finish, and the count of 3 matches the setUp data, so a change to the
     * catalogue must change it here too.
     */
    private fun LocalApplicationListActivity.row(position: Int): LocalAppAdapter.ViewHolder {
        val list = findViewById<RecyclerView>(R.id.recyclerLocalApp)
        val adapter = list.adapter as LocalAppAdapter
        waitUntil { adapter.itemCount == 3 }
        return adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, position) }
    }

    /**
     * Reads the whitelist row of the system package installer from the default Realm; the !! fails
     * the test if the screen never wrote that row.
     */
    private fun installerLocked() = Realm.getDefaultInstance().where(WhitelistApplication::class.java)
            .equalTo("packageName", "com.android.packageinstaller").findFirst()!!.isLockApp

    @Test
    fun listsTheCatalogueWithDownloadOrUpdateWhereTheServerIsNewer() {
        signIn()
        val screen = Robolectric.buildActivity(LocalApplicationListActivity::class.java).setup()
        val activity = screen.get()
        val rows = (0..2).map { activity.row(it) }
        // Rows follow the server order (c, a, d), not the install order. Installed apps show their
        // local label and version name (1.5, 1.3), while the missing d shows the server's name and
        // version 9.1.
        assertEquals(listOf("Local com.example.c", "Local com.example.a", "Server com.example.d"), rows.map { it.name.text })
        assertEquals(listOf("v.1.5", "v.1.3", "v.9.1"), rows.map { it.appVersion.text })
        // Only a, whose local code 3 equals the server's 3, hides its button, and it uses
        // INVISIBLE rather than GONE.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.VISIBLE), rows.map { it.download.visibility })
        assertEquals(activity.getString(R.string.text_update_application), rows[0].download.text)
        assertEquals(activity.getString(R.string.text_download_application), rows[2].download.text)

        // The installer is unlocked while this screen is in front and is locked again once the
        // screen stops.
        assertTrue(!installerLocked())
        screen.pause().stop()
        assertTrue(installerLocked())
    }

    @Test
    fun downloadShowsProgressThenInstalls() {
        signIn()
        val screen = Robolectric.buildActivity(LocalApplicationListActivity::class.java).setup()
        // Row 2 is com.example.d, the app that is not installed, so the click starts a download.
        screen.get().row(2).download.performClick()
        // A local function so it can run again after recreate, when the fragment manager belongs
        // to a new activity.
        fun dialog() = (screen.get().supportFragmentManager.findFragmentByTag("ProcessDownloadDialog") as DialogFragment?)?.dialog
        waitUntil { dialog() != null }
        val progress = dialog()!!.findViewById<TextView>(R.id.tvProcessDownload)
        val seen = mutableListOf<String>()
        // Records every text the progress view shows until it reaches 100%; the texts before that
        // carry a [n%] part.
        waitUntil { seen.add(progress.text.toString()); progress.text == "100%" }
        val percents = seen.mapNotNull { Regex("\\[(\\d+)%]").find(it)?.groupValues?.get(1)?.toInt() }
        // The percents taken from those texts must never go down: [10%], [55%] passes, but [55%],
        // [10%] fails.
        assertEquals(percents.sorted(), percents)

        // the device turns: the dialog comes back and downloads again
        screen.recreate()
        // After recreate, the dialog found under the same tag must reach 100% again.
        val activity = screen.get()
        val dialog = dialog()!!
        waitUntil { dialog.findViewById<TextView>(R.id.tvProcessDownload).text == "100%" }

        val file = File(AutoUpdateManager.downloadFolder(), "com.example.d.apk")
        // Compares byte for byte with what the server serves at d's catalogue url.
        assertArrayEquals(ApiServer.apkBytes("/apk/com.example.d.apk"), file.readBytes())
        val install = dialog.findViewById<TextView>(R.id.btnProcessDownload)
        assertEquals("Install App", install.text)
        install.performClick()
        // Install must open the APK through a content URI and grant read permission on it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun longPressUninstallsAndBackCloses() {
        signIn()
        val activity = Robolectric.buildActivity(LocalApplicationListActivity::class.java).setup().get()
        // Row 0 is com.example.c; a long press asks the system to delete that package.
        activity.row(0).itemView.performLongClick()
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.c", uninstall.dataString)
        activity.findViewById<View>(R.id.tvBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAStoredLoginTheScreenCloses() {
        // No signIn here, so Hawk holds no login and the screen finishes during setup.
        val activity = Robolectric.buildActivity(LocalApplicationListActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
