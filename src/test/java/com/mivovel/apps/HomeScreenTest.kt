/*
 * Checks the home grid of MainLauncherActivity. setUp installs three packages, loads a four-app
 * catalogue with b forced, grants permissions and signs in. loadedHome waits until the adapter has
 * items and the loading view is gone, and tap binds a fresh item holder at a grid position and
 * clicks it. Position 0 is a header, so app positions start at 1 and follow the server order c, a,
 * b. The tests cover what is listed and whitelisted, the drawer profile, launching with update
 * toasts, pull to refresh and the offline snackbar.
 */
package com.mivovel.apps

import android.content.Context
import android.net.ConnectivityManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mivovel.apps.applock.model.WhitelistApplication
import com.mivovel.apps.ui.launcher.LauncherAdapter
import com.mivovel.apps.ui.launcher.MainLauncherActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        install("com.example.a", 3)
        install("com.example.b", 1)
        install("com.example.c", 5)
        // c is newer on the server, a the same, b newer and forced; d is not installed
        catalogue("com.example.c" to 7, "com.example.a" to 3, "com.example.b" to 2, "com.example.d" to 1,
                forceUpdate = "com.example.b")
        grantPermissions()
        signIn()
    }

    private fun MainLauncherActivity.adapter() =
            findViewById<RecyclerView>(R.id.recyclerGridView).adapter as LauncherAdapter

    private fun loadedHome(): MainLauncherActivity {
        val activity = Robolectric.buildActivity(MainLauncherActivity::class.java).setup().get()
        // the screen loads twice at start (the model's init, then the network's CONNECTED): wait for both
        waitUntil { activity.adapter().items.isNotEmpty() && activity.findViewById<View>(R.id.loadingView).visibility == View.GONE }
        return activity
    }

    @Test
    fun showsTheInstalledCatalogueAppsInServerOrderThreeARowAndWhitelistsThem() {
        val activity = loadedHome()
        val items = activity.adapter().items
        // d is in the catalogue but not installed, so it is left out. newVersion is true for c (5
        // < 7) and b (1 < 2) and false for a (3 = 3).
        assertEquals(listOf("com.example.c", "com.example.a", "com.example.b"), items.map { it.packageName })
        assertEquals(listOf(true, false, true), items.map { it.newVersion })
        assertEquals(listOf(false, false, true), items.map { it.forceUpdate })
        assertEquals("Local com.example.c", items[0].name)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)

        // The header spans all three columns and each app spans one, which puts three apps in a
        // row.
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerGridView)
        val layoutManager = grid.layoutManager as GridLayoutManager
        assertEquals(LauncherAdapter.ITEM_VIEW_TYPE_HEADER, activity.adapter().getItemViewType(0))
        assertEquals(listOf(3, 1, 1), (0..2).map { layoutManager.spanSizeLookup.getSpanSize(it) })

        // Every listed app is whitelisted and none of them is locked.
        val whitelist = Realm.getDefaultInstance().where(WhitelistApplication::class.java).findAll()
        assertEquals(setOf("com.example.c", "com.example.a", "com.example.b"), whitelist.map { it.packageName }.toSet())
        assertTrue(whitelist.none { it.isLockApp })
    }

    @Test
    fun theDrawerShowsTheProfile() {
        val activity = loadedHome()
        // The profile texts come from the server after load, so the test waits for the hospital
        // name before checking the rest; the logo may arrive later still.
        waitUntil { activity.findViewById<TextView>(R.id.tvHospitalName).text == "City Hospital" }
        assertEquals("Outpatient desk", activity.findViewById<TextView>(R.id.tvStationName).text)
        assertEquals("Kiosk operator", activity.findViewById<TextView>(R.id.tvUserName).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvResetPassword).visibility)
        waitUntil { activity.findViewById<ImageView>(R.id.ivLogo).drawable != null }
    }

    /**
     * Binds a holder for the given position (0 is the header) and clicks it, without depending on
     * the grid having been laid out.
     */
    private fun MainLauncherActivity.tap(position: Int) {
        val grid = findViewById<RecyclerView>(R.id.recyclerGridView)
        val holder = adapter().onCreateViewHolder(grid, LauncherAdapter.ITEM_VIEW_TYPE_ITEM)
        adapter().onBindViewHolder(holder, position)
        holder.itemView.performClick()
    }

    @Test
    fun tappingAnAppOpensItAndLogsTheLaunchUnlessAForcedUpdateIsDue() {
        val activity = loadedHome()
        // Drops the activities started during setup, so nextStartedActivity sees only the one the
        // tap starts.
        shadowOf(app).clearNextStartedActivities()
        activity.tap(2)
        assertEquals("com.example.a", shadowOf(activity).nextStartedActivity.component!!.packageName)
        // The launch of a is logged on the server under its Application_id; a is up to date, so no
        // toast shows.
        waitUntil { TestServer.instance.logs().any { it["Application_id"].asString == "com.example.a" } }
        assertNull(ShadowToast.getLatestToast())

        // c has a newer server version, so it still opens, with the new-version toast.
        activity.tap(1)
        assertEquals("com.example.c", shadowOf(activity).nextStartedActivity.component!!.packageName)
        assertEquals(app.getString(R.string.toast_text_new_version_app), ShadowToast.getTextOfLatestToast())

        // b has a forced update, so nothing opens and the forced-update toast shows.
        activity.tap(3)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(app.getString(R.string.toast_text_new_version_app_fore_update), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullToRefreshLoadsTheCatalogueAgain() {
        val activity = loadedHome()
        // Installs d at code 0 after the first load; because d is in the catalogue, a refresh must
        // now list it.
        install("com.example.d", 0)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // SwipeRefreshLayout keeps its listener in the private field mListener, read here by
        // reflection to fire a refresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { activity.adapter().items.map { it.packageName }.contains("com.example.d") }
    }

    @Test
    fun aSnackbarShowsWhileTheNetworkIsDown() {
        // With no active network, the disconnected text must appear somewhere in the visible view
        // tree.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainLauncherActivity::class.java).setup().get()
        waitUntil { screenText(activity).contains(app.getString(R.string.text_internet_disconnected)) }
    }
}
