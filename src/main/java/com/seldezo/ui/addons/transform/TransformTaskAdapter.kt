/*
 * Shows the task list in a RecyclerView and redraws every row whenever the LiveData list is
 * replaced. Each row is bound through TransformTaskViewHolder.
 */
package com.seldezo.ui.addons.transform

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView

internal class TransformTaskAdapter(private val items: LiveData<List<TransformTask>>, private val lifecycle: LifecycleOwner): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        items.observe(lifecycle) {
            // Fires only when the list itself is set, not when a task's own LiveData changes.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return items.value?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TransformTaskViewHolder).bind(items.value?.getOrNull(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // viewType is ignored; every row uses this one holder type, which the cast in
        // onBindViewHolder relies on.
        return TransformTaskViewHolder(lifecycle, parent, inflater)
    }
}
