/*
 * Runs the launcher home screen: a grid of app entries supplied by LauncherViewModel, plus a side
 * drawer with profile details, password reset, a local app list and sign-out. onCreate must assign
 * viewModel before anything reads it, because the LiveData observers, the click handlers and the
 * network subscription all reach it later. onCreate also requests usage-access and overlay
 * permissions, starts WannaCryService when usage access is already granted, and registers a screen
 * on/off receiver. The receiver and the connectivity subscription are stored in fields and
 * released in onDestroy. Every logout path goes through logout(), which sends the user to
 * AuthenticationActivity.
 */
package com.mivovel.apps.ui.launcher

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.github.ybq.android.spinkit.SpinKitView
import com.orhanobut.hawk.Hawk
import com.mivovel.apps.R
import com.mivovel.apps.applock.service.ScreenBroadcastReceiver
import com.mivovel.apps.applock.service.WannaCryService
import com.mivovel.apps.helper.AES256.Authentication
import com.mivovel.apps.helper.AutoUpdateManager
import com.mivovel.apps.model.LoginResponse
import com.mivovel.apps.ui.applocal.LocalApplicationListActivity
import com.mivovel.apps.ui.auth.AuthenticationActivity
import com.mivovel.apps.ui.auth.LoginState
import com.mivovel.apps.ui.auth.reset.ResetPasswordActivity
import com.mivovel.apps.utils.isServiceRunning
import com.mivovel.apps.utils.hasUsageStatsPermission
import com.mivovel.apps.utils.requestDrawOverlaysPermission
import com.mivovel.apps.utils.requestUsageStatsPermission
import com.mivovel.apps.widgets.grid.RecyclerGridAutoFit
import com.mivovel.apps.widgets.grid.WrapContentGridLayoutManager

import es.dmoral.toasty.Toasty

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlin.properties.Delegates

import timber.log.Timber

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class MainLauncherActivity : AppCompatActivity() {

    /**
     * Holds the connectivity subscription from observableNetwork; disposing it in onDestroy stops
     * snackbar and refresh callbacks from reaching a destroyed activity.
     */
    private var disposable: Disposable? = null
    /**
     * Nullable so onDestroy can skip unregistering when registration never happened.
     */
    private var screenBroadcastReceiver: ScreenBroadcastReceiver? = null

    /**
     * Lazy so findViewById first runs when the grid is configured, after setContentView; an eager
     * lookup would return null.
     */
    private val mGridRecyclerView by lazy { findViewById<RecyclerGridAutoFit>(R.id.recyclerGridView) }
    private val mFactory by lazy { LauncherViewModel.Factory(application) }
    /**
     * Delegates.notNull throws IllegalStateException if read before the assignment in onCreate.
     */
    var viewModel: LauncherViewModel by Delegates.notNull()
        private set
    /**
     * Not cancelable, so the user cannot dismiss it while logout runs; it is dismissed only when
     * observerLoginState reports Logout.
     */
    internal val mDialogProcess by lazy {
        ProgressDialog(this).apply {
            setMessage("Progress...")
            setCancelable(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        screenBroadcastReceiver?.let { unregisterReceiver(it) }
    }

    @SuppressLint("MissingPermission", "HardwareIds", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_launcher_activity)

        viewModel = ViewModelProviders.of(this, mFactory).get(LauncherViewModel::class.java)

        findViewById<TextView>(R.id.tvVersion).text = "version 1.0.0.2"
        findViewById<TextView>(R.id.tvSetting).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawarLayout).openDrawer(GravityCompat.END)
        }
        findViewById<TextView>(R.id.tvResetPassword).setOnClickListener {
            startActivity(Intent(this, ResetPasswordActivity::class.java))
            findViewById<DrawerLayout>(R.id.drawarLayout).closeDrawers()
        }
        findViewById<Button>(R.id.btnSignOut).setOnClickListener {
            // The positive "close" button has a null listener and only dismisses the dialog; the
            // negative button starts logout, whose result arrives through observerLoginState.
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_sign_out_application)
                    .setPositiveButton(R.string.text_close, null)
                    .setNegativeButton(R.string.text_sign_out) { _, _ ->
                        mDialogProcess.show()
                        viewModel.logout()
                    }
                    .show()
        }
        findViewById<TextView>(R.id.tvQueueAppStore).setOnClickListener {
            LocalApplicationListActivity.open(this)
            findViewById<DrawerLayout>(R.id.drawarLayout).closeDrawers()
        }

        screenBroadcastReceiver = ScreenBroadcastReceiver()
        // One filter carries both actions, so the single receiver gets screen-on and screen-off
        // broadcasts.
        registerReceiver(screenBroadcastReceiver, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })

        //request permission
        requestUsageStatsPermission(this, 21)
        // Codes 21 and 22 are matched in onActivityResult to re-prompt when the user cancels.
        requestDrawOverlaysPermission(this, 22)

        // The service is started only if usage access is already granted and the service is not
        // already running; within this activity the check runs only here in onCreate.
        if (hasUsageStatsPermission(this) && !isServiceRunning(this, WannaCryService::class.java)) {
            // Start the service
            WannaCryService.startWannaCryService(baseContext)
        }

        val lm = WrapContentGridLayoutManager(this, 3)
        val adapter = LauncherAdapter()
        mGridRecyclerView.layoutManager = lm
        // A header takes all 3 columns and every other item takes 1, so a header at position 0
        // fills a row and the next three items share the following row.
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when {
                    adapter.isHeader(position) -> lm.spanCount
                    else -> 1
                }
            }
        }
        mGridRecyclerView.adapter = adapter

        // A null list means loading and shows the spinner; a non-null list hides it. An empty list
        // keeps the adapter's previous items. The pull-to-refresh indicator is cleared on every
        // emission.
        viewModel.observableAppInfo.observe(this, Observer {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            when {
                it != null -> {
                    findViewById<SpinKitView>(R.id.loadingView).visibility = View.GONE
                    if (it.isNotEmpty()) {
                        adapter.items = it.toMutableList()
                        adapter.notifyDataSetChanged()
                    }
                }
                else -> findViewById<SpinKitView>(R.id.loadingView).visibility = View.VISIBLE
            }

        })
        // Only the Logout state is handled; downloaded update files are cleared before the session
        // ends.
        viewModel.observerLoginState.observe(this, Observer {
            if (it != null && it is LoginState.Logout) {
                mDialogProcess.dismiss()
                AutoUpdateManager.clearFileDownload()
                logout()
            }
        })
        // An entry without forceUpdate opens its launch intent if the package has one, logs the
        // launch and warns if newVersion is set. Every other case falls through: forceUpdate with
        // newVersion shows an error, and forceUpdate without newVersion does nothing.
        adapter.setOnClickItemListener {
            Timber.d("app info [$it]")
            if (it.forceUpdate.not()) {
                val intent = packageManager.getLaunchIntentForPackage(it.packageName)
                if (intent != null) {
                    startActivity(intent)
                    viewModel.setLoggerApplication(it)
                    if (it.newVersion) {
                        Toasty.warning(this, R.string.toast_text_new_version_app, Toast.LENGTH_SHORT, true).show()
                    }
                    return@setOnClickItemListener
                }
            }
            if (it.forceUpdate && it.newVersion) {
                Toasty.error(this, R.string.toast_text_new_version_app_fore_update, Toast.LENGTH_SHORT, true).show()
            }
        }
        adapter.onLongClickItemUnInstaller = {
        }
        // Fills the drawer header, with the sample logo as placeholder and error image. The
        // reset-password item is shown when isChangePassword is true and is never hidden again
        // here.
        viewModel.observableProfile.observe(this, Observer {
            if (it != null) {
                findViewById<TextView>(R.id.tvHospitalName).text = it.companyName
                findViewById<TextView>(R.id.tvStationName).text = it.branchName
                findViewById<TextView>(R.id.tvUserName).text = it.roleName
                Glide.with(this).applyDefaultRequestOptions(RequestOptions().error(R.drawable.sample_logo_hospital).placeholder(R.drawable.sample_logo_hospital)).load(it.imageUrl).into(findViewById<ImageView>(R.id.ivLogo))
                if (it.isChangePassword) {
                    findViewById<TextView>(R.id.tvResetPassword).visibility = View.VISIBLE
                }
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { viewModel.pullRefresh() }
        observableNetwork()

    }

    /**
     * Runs on every return to the activity. A missing stored login logs out, and isChangePassword
     * reopens the reset screen on each resume for as long as the stored flag stays set.
     */
    override fun onResume() {
        super.onResume()
        val auth = Hawk.get<LoginResponse>("login")
        if (auth == null) {
            logout()
        } else if (auth.isChangePassword) {
            startActivity(Intent(this, ResetPasswordActivity::class.java))
        }

    }

    /**
     * The snackbar lasts until dismissed. CONNECTED refreshes the list and hides it, DISCONNECTED
     * shows it, and all other states leave it as it is.
     */
    private fun observableNetwork() {
        val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.rootViewContent), R.string.text_internet_disconnected, Snackbar.LENGTH_INDEFINITE)
        disposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Connectivity> {
                    if (it.state() == NetworkInfo.State.CONNECTED) {
                        viewModel.pullRefresh()
                        snackbar.dismiss()
                    } else if (it.state() == NetworkInfo.State.DISCONNECTED) {
                        snackbar.show()
                    }
                })
    }

    /**
     * The dialog cannot be cancelled, and its only button reruns the permission request passed in
     * as init.
     */
    private fun createDialogRequestPermission(init: () -> Unit) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("Application Launcher")
        builder.setMessage("Request Permission!")
        builder.setPositiveButton("Setting") { _, _ ->
            init.invoke()
        }
        builder.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("result: request=$requestCode , result=$resultCode")
        // Request codes 22 (overlay) and 21 (usage access) match the requests above; on cancel the
        // user is asked again.
        if (requestCode == 22 && resultCode == 0) {//canceled
            createDialogRequestPermission { requestDrawOverlaysPermission(this, 22) }
        }
        // resultCode 0 is Activity.RESULT_CANCELED; any other result, including RESULT_OK (-1),
        // gets no follow-up.
        if (requestCode == 21 && resultCode == 0) {//canceled
            createDialogRequestPermission { requestUsageStatsPermission(this, 21) }
        }
    }

    /**
     * Clears authentication first, then opens the login screen, then finishes so Back cannot
     * return to the launcher.
     */
    private fun logout() {
        Authentication.logout()
        AuthenticationActivity.open(this)
        finish()
    }

    /**
     * Wrapping the base context here, before any view is inflated, lets Calligraphy apply its
     * fonts to this activity's layouts.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))

    }
}
