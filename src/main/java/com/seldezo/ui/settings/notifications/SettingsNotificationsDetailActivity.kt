package com.seldezo.ui.settings.notifications

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrinex.pocid.R
import com.seldezo.ui.SeldezoActivity

/**
 * The activity on the handset that shows notification settings when one of
 * the top-level notification items has been clicked on.
 *
 * On an individual list item, the user can see choices for their sound
 * sources.
 */
class SettingsNotificationsDetailActivity : SeldezoActivity() {
    lateinit var viewModel: SoundListViewModel
    lateinit var recyclerView: RecyclerView

    override fun onStorageGranted() {
        // Reload the sound list once storage access is granted.
        viewModel.reloadSounds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_notifications_detail)
        // Either extra is null if the launching intent left it out, and the factory receives that
        // null as it is.
        val title = intent.getStringExtra(SETTING_TITLE_KEY)
        val configKey = intent.getStringExtra(CONFIG_ENTRY_KEY)
        val factory = SoundViewModelFactory(title, configKey)
        val provider = ViewModelProvider(this, factory)
        viewModel = provider.get(SoundListViewModel::class.java)
        recyclerView = findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = NotificationsAdapter(this, viewModel)
        recyclerView.adapter = adapter
        // This shows the current description at once. The observer below keeps the title in step
        // with later changes.
        setTitle(viewModel.description.value)
        // Kind 0 sets the title, and kind 1 shows the error text as a toast.
        viewModel.description.observe(this, DetailObserver(0, this))
        viewModel.errorText.observe(this, DetailObserver(1, this))
    }

    override fun onPause() {
        super.onPause()
        // This is paired with registerAnalytics in onResume.
        viewModel.unregisterAnalytics()
    }

    override fun onResume() {
        super.onResume()
        viewModel.registerAnalytics()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
