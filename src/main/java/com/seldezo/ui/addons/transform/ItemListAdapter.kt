/*
 * Adapts a LiveData list of feature items to a RecyclerView. Each emission while lifecycleOwner is
 * active causes a full notifyDataSetChanged, and each row is a TransformInterestViewHolder bound
 * to the item at its position.
 */
package com.seldezo.ui.addons.transform

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder

internal class ItemListAdapter(private val lifecycleOwner: LifecycleOwner, private val items: LiveData<List<TransformFeatureItem>>) : Adapter<ViewHolder>() {
   init {
      items.observe(lifecycleOwner, Observer { notifyDataSetChanged() })
   }

   public override fun getItemCount(): Int {
      val value = items.getValue()
      // The list shows zero rows until the LiveData has a value.
      return if (value == null) 0 else value.size
   }

   public override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      (holder as TransformInterestViewHolder).bind(items.getValue()?.getOrNull(position))
   }

   public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      // Every view type gets the same holder kind, which also receives lifecycleOwner.
      return TransformInterestViewHolder(lifecycleOwner, LayoutInflater.from(parent.getContext()), parent)
   }
}
