/*
 * Hosts the top-level notification settings list and hands each selection off to a detail screen.
 * The view model factory receives a callback that builds an intent carrying the chosen title and
 * config entry under two extra keys, which the detail activity reads back. Analytics registration
 * follows the resume and pause pair.
 */
package com.seldezo.ui.settings.notifications

import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.trackScreen
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.databinding.ActivitySettingsNotificationsBinding
import com.seldezo.client.core.Analytics
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.SeldezoActivity

/**
 * These are intent extra keys shared with the detail activity, which reads the same keys in its
 * onCreate.
 */
const val SETTING_TITLE_KEY = "com.seldezo.settings.notifications.SETTING_TITLE"
const val CONFIG_ENTRY_KEY = "com.seldezo.settings.notifications.CONFIG_ENTRY"

/**
 * Shows the top-level list of notification settings. Picking one of them
 * opens [SettingsNotificationsDetailActivity] for that setting.
 */
class SettingsNotificationsActivity : SeldezoActivity() {
    private lateinit var viewModel: NotificationSettingsViewModel
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = NotificationsViewModelFactory { title, entry ->
            // When a request arrives for display of one of the item
            // edit sections, launch it (in a separate activity.)
            val context = AppGlobals.getAppContext()
            val intent = Intent(context, SettingsNotificationsDetailActivity::class.java)
            intent.putExtra(SETTING_TITLE_KEY, title)
            intent.putExtra(CONFIG_ENTRY_KEY, entry)
            // The intent is started from the application context rather than from an activity, so
            // it needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        val provider: ViewModelProvider = ViewModelProvider(this, factory)
        viewModel = provider.get(NotificationSettingsViewModel::class.java)

        val binding: ActivitySettingsNotificationsBinding = DataBindingUtil.setContentView(this,R.layout.activity_settings_notifications)
        binding.model = viewModel
        // Keeps the action bar title in step with the view model's title.
        viewModel.title.observe(this, Observer { title ->
            run { setTitle(title) }
        })
        recyclerView = findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = NotificationSettingsAdapter(this, viewModel)
    }

    /**
     * Unregistering here balances the registration in onResume, so each visible period registers
     * once.
     */
    override fun onPause() {
        super.onPause()
        viewModel.unregisterAnalytics()
    }

    override fun onResume() {
        super.onResume()
        viewModel.registerAnalytics()
        val analytics = Analytics.getAnalytics()
        analytics.trackScreen("/Settings/Alerts")
    }

    /**
     * Up navigation simply finishes, returning to whatever screen is beneath.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
