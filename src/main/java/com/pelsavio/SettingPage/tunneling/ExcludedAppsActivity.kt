/*
 * Shows the apps excluded from split tunneling, lets the user switch split tunneling on or off,
 * and lets them remove apps from the list in an edit mode. On every resume the stored package
 * names are read on the IO dispatcher, cut down to installed packages and turned into a sorted
 * AppInfo list, which fills one Groupie Section. In edit mode, item callbacks record checked
 * package names in deleteItemSet and the matching items in deleteGroup. Deleting drops those apps
 * from excludedApps, saves the remaining set and removes the items from the section. The switch
 * state is written only in onPause.
 */
package com.pelsavio.SettingPage.tunneling

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.SettingPage.tunneling.item.ExcludedAppItem
import com.pelsavio.mainui.ToolbarActivity
import com.pelsavio.util.EventHelper
import com.pelsavio.vpn.utils.PreferenceUtils
import com.pelsavio.wifiprotection.us.R
import com.xwray.groupie.GroupieAdapter
import com.xwray.groupie.Section

import java.text.Collator
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExcludedAppsActivity : ToolbarActivity() {
    private lateinit var switchTunneling: SwitchCompat
    private lateinit var deleteButton: Button
    private lateinit var textEdit: TextView
    private lateinit var tunnelSwitchGroup: Group
    private lateinit var labelNoItem: TextView
    /**
     * Assigned only when the loadApps coroutine finishes; the switch listener and onEditClick read
     * it, so they rely on a load having completed.
     */
    private lateinit var excludedApps: MutableList<AppInfo>
    private lateinit var appListView: RecyclerView

    private val groupAdapter = GroupieAdapter()
    /**
     * Package names checked for deletion; deleteGroup holds the matching item objects so they can
     * be removed from appSection, and both are kept in step by the item callback and by
     * createGroups.
     */
    private val deleteItemSet = mutableSetOf<String>()
    private val deleteGroup = mutableListOf<com.xwray.groupie.Group>()
    /**
     * A single Section reused across rebuilds; createGroups clears and refills it each time.
     */
    private val appSection = Section()

    private var editMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_excluded_apps)
        initToolbar(R.id.toolbar)

        deleteButton = findViewById(R.id.delete_btn)
        // The same button opens the app picker outside edit mode and deletes the selection inside
        // it.
        deleteButton.setOnClickListener {
            if (editMode) {
                deleteSelectedApps()
            } else {
                startActivity(Intent(it.context, AllAppsListActivity::class.java))
            }
        }
        textEdit = findViewById(R.id.edit)
        textEdit.setOnClickListener { onEditClick() }
        tunnelSwitchGroup = findViewById(R.id.group_switch)
        labelNoItem = findViewById(R.id.label_no_item)

        switchTunneling = findViewById(R.id.switch_tunneling)
        switchTunneling.isChecked = PreferenceUtils.isSplitTunnelingEnabled(this)
        // Re-notifying the section re-binds every item, since each ExcludedAppItem is built with a
        // reference to this switch.
        switchTunneling.setOnCheckedChangeListener { _, isChecked ->
            appSection.notifyChanged()
            EventHelper.getInstanse().sendEvent("EV_Split_Tunneling", Bundle().apply {
                putBoolean("enable", isChecked)
                putInt("count", excludedApps.size)
            })
        }

        appListView = findViewById(R.id.recycler_view)
        appListView.adapter = groupAdapter
    }

    override fun onResume() {
        super.onResume()

        loadApps()
    }

    override fun onPause() {
        super.onPause()
        // The toggle is only persisted here, so a change is not saved until the screen is paused.
        PreferenceUtils.setSplitTunnelingState(this, switchTunneling.isChecked)
    }

    private fun deleteSelectedApps() {
        // With nothing selected, no preference write or list change happens.
        if (deleteItemSet.size > 0) {
            excludedApps.removeAll { deleteItemSet.contains(it.packageName) }
            // The stored set is rebuilt from the loaded list, so packages that getExcludedApps
            // dropped as uninstalled are also dropped from storage.
            PreferenceUtils.setExcludedApps(this, excludedApps.map { it.packageName }.toSet())
            appSection.removeAll(deleteGroup)
            deleteGroup.clear()
            deleteItemSet.clear()
        }
    }

    private fun onEditClick() {
        editMode = !editMode

        if (editMode) {
            // Entering edit mode starts with an empty selection; leaving keeps the set, which
            // createGroups uses to rebuild deleteGroup.
            deleteItemSet.clear()
            textEdit.setText(R.string.create_account_done_btn)
            deleteButton.setText(R.string.delete_selected)
            tunnelSwitchGroup.visibility = View.GONE
        } else {
            textEdit.setText(R.string.edit_item)
            deleteButton.setText(R.string.add_more_apps)
            tunnelSwitchGroup.visibility = View.VISIBLE
        }
        // Rebuilding is needed so every item is recreated with the new editMode value.
        groupAdapter.clear()
        initAdapter(excludedApps)
    }

    private fun loadApps() {
        // Runs on every resume, so returning from AllAppsListActivity shows newly added apps.
        lifecycleScope.launch {
            excludedApps = withContext(Dispatchers.IO) {
                getExcludedApps()
            }
            withContext(Dispatchers.Main) {
                initAdapter(excludedApps)
            }
        }
    }

    fun initAdapter(apps: List<AppInfo>) {
        val groups = createGroups(apps)
        groupAdapter.update(groups)
        labelNoItem.visibility = if (apps.size > 0) View.GONE else View.VISIBLE
        // In edit mode the Done link stays visible even when the list is empty, so the user can
        // still leave edit mode after deleting every app.
        textEdit.visibility = if (apps.size > 0 || editMode) View.VISIBLE else View.GONE
    }

    private fun createGroups(apps: List<AppInfo>): List<com.xwray.groupie.Group> {
        val groups = mutableListOf<com.xwray.groupie.Group>()

        val items = apps.map {
            ExcludedAppItem(it, editMode, switchTunneling, deleteItemSet) { appItem, checking, item ->
                if (checking) {
                    deleteItemSet.add(appItem.packageName)
                    deleteGroup.add(item)
                } else {
                    deleteItemSet.remove(appItem.packageName)
                    deleteGroup.remove(item)
                }
            }
        }
        deleteGroup.clear()
        // The items are new objects, so deleteGroup is refilled by package name; index i matches
        // because items is mapped from apps in order. For example, if "a.b" was checked before a
        // rebuild, the new item for "a.b" goes back into deleteGroup.
        deleteGroup.addAll(items.filterIndexed { i, _ -> deleteItemSet.contains(apps[i].packageName) })
        appSection.apply {
            clear()
            addAll(items)
        }
        groups.add(appSection)

        return groups
    }

    /**
     * Stored names whose package lookup throws NameNotFoundException are skipped, and the rest are
     * sorted by name with a Collator for the default locale.
     */
    fun getExcludedApps(): MutableList<AppInfo> {
        return PreferenceUtils.getExcludedApps(this).filter {
            try {
                packageManager.getPackageInfo(it, 0) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }.map {
            val app = packageManager.getApplicationInfo(it, 0)
            AppInfo(
                    app.loadLabel(packageManager).toString(),
                    app.packageName,
                    if (app.icon > 0) {
                        // A nonzero icon resource means the app has its own icon; otherwise the
                        // default activity icon is used.
                        app.loadIcon(packageManager)
                    } else {
                        packageManager.defaultActivityIcon
                    },
                    app.flags and ApplicationInfo.FLAG_SYSTEM != 0
            )
        }.sortedWith(
                Comparator { a, b ->
                    Collator.getInstance(Locale.getDefault()).compare(a.name, b.name)
                }
        ).toMutableList()
    }
}
