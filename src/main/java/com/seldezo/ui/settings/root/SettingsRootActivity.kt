/*
 * Shows the root settings screen as a RecyclerView list backed by SettingsRootViewModel. onCreate
 * gets the model through SettingsRootViewModelFactory and binds it to the layout. It then wires
 * TitleObserver and ItemsObserver, so title changes reach the window title and item lists reach
 * the adapter. The adapter is created before the items observer is attached, so the first list
 * finds it. Analytics registration spans resume to pause.
 */
package com.seldezo.ui.settings.root

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics.trackScreen
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.lanrinex.pocid.shared.databinding.ActivitySettingsRootBinding
import com.seldezo.client.core.Analytics
import com.seldezo.ui.ListViews
import com.seldezo.ui.RecyclerViewEx
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.divider.DividerItemDecoration

class SettingsRootActivity : SeldezoActivity() {
    private lateinit var viewModel: SettingsRootViewModel
    private var adapter: SettingsRootAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this, SettingsRootViewModelFactory())
            .get(SettingsRootViewModel::class.java)
        val binding = DataBindingUtil.setContentView<ActivitySettingsRootBinding>(this, R.layout.activity_settings_root)
        binding.model = viewModel
        this.viewModel = viewModel
        viewModel.title.observe(this, TitleObserver(this))
        val dividerDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        dividerDecoration.setDrawable(
            ListViews.getThemeDrawable(this, R.attr.listViewDialogDivider)
        )
        val recyclerView = ViewIds.recyclerView
        findViewById<RecyclerViewEx>(recyclerView).addItemDecoration(dividerDecoration)
        findViewById<RecyclerViewEx>(recyclerView).layoutManager =
            LinearLayoutManager(findViewById<RecyclerViewEx>(recyclerView).context)
        val adapter = SettingsRootAdapter()
        this.adapter = adapter
        findViewById<RecyclerViewEx>(recyclerView).adapter = adapter
        // Attached last because the view model already holds a list, which this observer delivers
        // once the activity starts and which needs the adapter set above.
        viewModel.items.observe(this, ItemsObserver(this))
    }

    override fun usesThemeListener(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // With the adapter gone, ItemsObserver skips any later emission aimed at this destroyed
        // activity.
        this.adapter = null
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerAnalytics in onResume, so registration only covers the visible
        // period.
        this.viewModel.unregisterAnalytics()
    }

    override fun onResume() {
        super.onResume()
        this.viewModel.registerAnalytics()
        Analytics.getAnalytics().trackScreen("/Settings")
    }

    companion object {
        /**
         * Gives ItemsObserver access to the private adapter, which is null before onCreate sets it
         * and after onDestroy.
         */
        internal fun getAdapter(activity: SettingsRootActivity): SettingsRootAdapter? {
            return activity.adapter
        }
    }
}
