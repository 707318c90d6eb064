/*
 * Screen listing apps from LocalApplicationViewModel and acting on the adapter's download and
 * long-press callbacks. A single Realm instance is opened in onCreate, used for whitelist
 * transactions, and closed in onDestroy. The installer whitelist flag is written as false in
 * onStart and before an uninstall, and as true in onStop. A spinner shows until the first list
 * arrives, and each later emission also stops the pull-to-refresh indicator. The view model's
 * logout callback removes the stored "login" key and finishes the screen.
 */
package com.mivovel.apps.ui.applocal

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.github.ybq.android.spinkit.SpinKitView
import com.orhanobut.hawk.Hawk
import com.mivovel.apps.R
import com.mivovel.apps.applock.model.WhitelistApplication
import com.mivovel.apps.model.AppInfo
import com.mivovel.apps.utils.Utils

import io.realm.Realm

import kotlin.properties.Delegates

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class LocalApplicationListActivity : AppCompatActivity() {

    /**
     * Delegates.notNull throws IllegalStateException if read before onCreate assigns it.
     */
    private var mRealm : Realm by Delegates.notNull()

    companion object {
        // JvmStatic lets Java callers use LocalApplicationListActivity.open(context) directly.
        @JvmStatic
        fun open(context: Context) {
            context.startActivity(Intent(context, LocalApplicationListActivity::class.java))
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_application_list)
        mRealm = Realm.getDefaultInstance()

        val tvBack = findViewById<ImageView>(R.id.tvBack)
        tvBack.setOnClickListener { onBackPressed() }

        val adapter = LocalAppAdapter()
        val rvApplications = findViewById<RecyclerView>(R.id.recyclerLocalApp)
        rvApplications.layoutManager = LinearLayoutManager(this)
        rvApplications.adapter = adapter

        // Tapping a row's download or update button opens ProcessDownloadDialog for that name and
        // url.
        adapter.onClickDownloadListener = { url, fileName ->
            ProcessDownloadDialog.newInstance(fileName, url).show(supportFragmentManager, ProcessDownloadDialog.TAG)
        }

        // Writes the same false flag as onStart in a Realm transaction, then hands packageName to
        // Utils.uninstallApplication.
        adapter.onLongClickItemUnInstaller = { packageName ->
            mRealm.executeTransaction {
                WhitelistApplication.installerWhitelist(it, false)
            }

            Utils.uninstallApplication(this, packageName)
        }


        // The factory receives the Application so the view model can be built with it.
        val factory = LocalApplicationViewModel.Factory(this.application)
        val model = ViewModelProviders.of(this, factory).get(LocalApplicationViewModel::class.java)

        val loadingView = findViewById<SpinKitView>(R.id.loadingView)
        loadingView.visibility = View.VISIBLE

        model.observableAppInfo.observe(this, Observer<List<AppInfo>?> {
            // Every emission hides the spinner and ends refreshing, even a null one; a null list
            // leaves the adapter's items unchanged.
            findViewById<SpinKitView>(R.id.loadingView).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            it?.let { list ->
                adapter.items = list
                adapter.notifyDataSetChanged()
            }
        })

        // The refresh indicator is cleared by the observer when the model next emits.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            model.pullRefresh()
        }

        model.setCallbackLogoutListener {
            Hawk.delete("login")
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs right after onCreate, so the flag is false whenever the screen is
        // visible.
        mRealm.executeTransaction {
            WhitelistApplication.installerWhitelist(it, false)
        }
    }

    override fun onStop() {
        super.onStop()
        mRealm.executeTransaction {
            // Paired with onStart: the flag goes back to true whenever the screen is stopped.
            WhitelistApplication.installerWhitelist(it, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm opened in onCreate; mRealm must not be used after this.
        mRealm.close()
    }
}
