/*
 * Lists the servers in ServerLocationSpinner.SERVERS, marking the recommended, selected and
 * under-maintenance entries named by the launching intent. Tapping an available server selects it
 * and, after a short delay, returns its code as the "selected" extra with RESULT_OK. A switch
 * reads and saves the auto region setting through SharedFileControl.
 */
package com.pelsavio.wifiprotection.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.widget.SwitchCompat
import com.pelsavio.mainui.ToolbarActivity
import com.pelsavio.uicomponent.ServerLocationSpinner
import com.pelsavio.util.SharedFileControl
import com.pelsavio.wifiprotection.us.R

class ServerListActivity : ToolbarActivity() {
    companion object {
        const val REQ_SELECT_SERVER = 1000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_normal_list)
        initToolbar(R.id.toolbar)

        val adapter = ServerLocationSpinner.LocationSpinnerAdapter(this)
        adapter.setServers(ServerLocationSpinner.SERVERS)
        adapter.setRecommendPosition(intent.getStringExtra("recommend"))
        adapter.setSelectedServerCode(intent.getStringExtra("selected"))
        // No maintained list from the launcher means no server is under maintenance. Otherwise
        // the codes are copied into a set.
        adapter.updateMaintenanceServers(
            intent.getStringArrayListExtra("maintained")?.let { maintained ->
                HashSet(maintained)
            } ?: emptySet()
        )

        val listView = findViewById<ListView>(R.id.list_view)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position)
            // Taps on servers under maintenance are ignored and leave the screen open.
            if (!item.maintained) {
                adapter.setSelectedServerCode(item.serverCode)

                // Finishing 150 ms later leaves the new selection visible briefly before the
                // screen closes.
                listView.postDelayed({
                    val data = Intent().apply {
                        putExtra("selected", item.serverCode)
                    }
                    setResult(RESULT_OK, data)
                    finish()
                }, 150L)
            }
        }

        findViewById<SwitchCompat>(R.id.sw_auto_region).let {
            it.isChecked = SharedFileControl.getAutoSwitchRegion()
            it.setOnClickListener {
                // Saves the switch state and also clears the auto region highlight flag.
                SharedFileControl.setAutoSwitchRegion((it as SwitchCompat).isChecked)
                SharedFileControl.setNeedHighlightAutoRegion(false)
            }
        }
    }
}
