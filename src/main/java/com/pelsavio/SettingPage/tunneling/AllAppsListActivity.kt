/*
 * Shows installed apps that hold the INTERNET permission, split into launchable apps and a
 * collapsed group of apps without a launch intent, each marked by whether its package is in the
 * saved excluded set. onCreate reads that set into selectedApps, then a coroutine builds the list
 * on the IO dispatcher behind a progress dialog and hands it to initAdapter. Tapping an item adds
 * its package to selectedApps, which onPause writes back.
 */
package com.pelsavio.SettingPage.tunneling

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import android.content.pm.PackageManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.SettingPage.tunneling.item.AppItem
import com.pelsavio.SettingPage.tunneling.item.HeaderItem
import com.pelsavio.mainui.ToolbarActivity
import com.pelsavio.uicomponent.PWPToolbar
import com.pelsavio.util.ProgressDialogUtil
import com.pelsavio.vpn.utils.PreferenceUtils
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.Group
import com.xwray.groupie.GroupieAdapter
import com.xwray.groupie.Section
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AllAppsListActivity : ToolbarActivity() {
    private val groupAdapter = GroupieAdapter()
    private lateinit var appListView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Filled before loadApps runs, because createGroups reads it to mark each item.
     */
    private lateinit var selectedApps: MutableSet<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_normal_recycler_view)
        initToolbar(R.id.toolbar)
        findViewById<PWPToolbar>(R.id.toolbar).setTitle(R.string.title_all_apps)

        appListView = findViewById(R.id.recycler_view)
        selectedApps = getExcludedApps()
        // The layout manager is assigned after this call, but it is read only from the system
        // header's click handler, which exists once the adapter has been filled.
        loadApps()
        linearLayoutManager = LinearLayoutManager(this)
        appListView.adapter = groupAdapter
        appListView.layoutManager = linearLayoutManager
    }

    override fun onPause() {
        super.onPause()
        PreferenceUtils.setExcludedApps(this, selectedApps)
    }

    override fun onDestroy() {
        // A load still running is cancelled with this screen, so its dialog is closed here.
        ProgressDialogUtil.dismissProgressDlg()
        super.onDestroy()
    }

    private fun loadApps() {
        lifecycleScope.launch {
            ProgressDialogUtil.showProgressDlg(this@AllAppsListActivity)
            // Package queries run off the main thread, and the dialog stays up until the grouped
            // result is applied.
            val apps = withContext(Dispatchers.IO) {
                getAllApps()
            }

            withContext(Dispatchers.Main) {
                initAdapter(apps)
                ProgressDialogUtil.dismissProgressDlg()
            }
        }
    }

    fun initAdapter(map: Map<Boolean, List<AppInfo>>) {
        val groupList: List<Group> = createGroups(map)
        groupAdapter.update(groupList)
    }

    private fun createGroups(appsInfoList: Map<Boolean, List<AppInfo>>): List<Group> {
        val groupList: MutableList<Group> = ArrayList()
        // Every item shares this handler, and it only adds the tapped package.
        val onItemClick = { _: Int, data: AppInfo ->
            selectedApps.add(data.packageName)
            Unit
        }

        // Your apps.
        val yourAppItems = appsInfoList[false]?.map {
            AppItem(
                it,
                selectedApps.contains(it.packageName), onItemClick
            )
        } ?: emptyList()

        // System apps.
        val systemAppItems = appsInfoList[true]?.map {
            AppItem(
                it,
                selectedApps.contains(it.packageName), onItemClick
            )
        }?: emptyList()

        // Launchable apps sit in an always-open section whose header click does nothing.
        val yourAppsHeader = HeaderItem(R.string.your_apps, false) { }
        groupList.add(Section(yourAppsHeader, yourAppItems))

        // Apps with no launch intent go into a group that starts collapsed, as set by the false
        // argument.
        groupList.add(
            ExpandableGroup(
                HeaderItem(R.string.system_apps, true) {
                    // Item 0 of an ExpandableGroup is its header, so this scrolls the header's row
                    // to the top; at position 0 there is nothing above to scroll past.
                    val position: Int = groupAdapter.getAdapterPosition(it.getItem(0))
                    if (position > 0) {
                        linearLayoutManager.scrollToPositionWithOffset(position, 0)
                    }
                }, false
            ).apply { addAll(systemAppItems) }
        )
        return groupList
    }

    private fun getExcludedApps(): MutableSet<String> {
        // Saved names whose package is no longer installed throw NameNotFoundException and are
        // dropped, so they are not written back on pause.
        return PreferenceUtils.getExcludedApps(this).filter {
            try {
                packageManager.getPackageInfo(it, 0) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }.toHashSet()
    }

    fun getAllApps(): Map<Boolean, List<AppInfo>> {
        // Runs on the IO dispatcher. The result maps true to apps without a launch intent and
        // false to launchable ones, and a key is absent when no app falls in that group.
        return packageManager.getInstalledApplications(0).map { appInfo ->
            AppInfo(
                name = appInfo.loadLabel(packageManager).toString(),
                packageName = appInfo.packageName,
                iconDrawable = if (appInfo.icon > 0) appInfo.loadIcon(packageManager) else packageManager.defaultActivityIcon,
                isSystemApp = packageManager.getLaunchIntentForPackage(appInfo.packageName) == null
            )
        }.filter { appInfo ->
            // Keep apps that hold the INTERNET permission, except this app.
            !TextUtils.equals(appInfo.packageName, packageName) &&
                packageManager.checkPermission(
                    Manifest.permission.INTERNET,
                    appInfo.packageName
                ) == PackageManager.PERMISSION_GRANTED
        }.sortedWith { a, b ->
            val collator = Collator.getInstance(Locale.getDefault())
            // Names compare by the default locale's collation, and groupBy keeps this order within
            // each list.
            collator.compare(
                a.name,
                b.name
            )
        }.groupBy { it.isSystemApp }
    }
}
