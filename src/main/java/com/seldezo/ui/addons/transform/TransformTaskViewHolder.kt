/*
 * Serves as the RecyclerView holder for one transform task row. Because holders are reused, bind()
 * first removes the observers of the previously bound task and then observes the new task's title,
 * description, checked and selected LiveData. The checkbox and row clicks write back into the
 * task. Changes to the selected state go through setControlsEnabled, which enables or disables the
 * controls and redraws the icon in the task's color.
 */
package com.seldezo.ui.addons.transform

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.ListViews

internal class TransformTaskViewHolder(
        private val lifecycle: LifecycleOwner,
        parent: ViewGroup,
        inflater: LayoutInflater
) : RecyclerView.ViewHolder(
    inflater.inflate(R.layout.transform_task_detail, parent, false)
) {
    private val titleView: TextView = itemView.findViewById(R.id.text)
    private val descriptionView: TextView = itemView.findViewById(R.id.description)
    private val iconView: ImageView = itemView.findViewById(R.id.icon)
    private val selectionView: CompoundButton = itemView.findViewById(R.id.selection)

    /**
     * Remembers which task's LiveData this holder observes, so those observers can be removed on
     * the next bind.
     */
    private var currentTask: TransformTask? = null

    fun bind(task: TransformTask?) {
        // Убираем текущие обсерверы
        val current = currentTask
        // removeObservers(lifecycle) removes every observer registered with this owner on that
        // LiveData, including any added by other holders that share the owner and the task.
        current?.title?.removeObservers(lifecycle)
        current?.description?.removeObservers(lifecycle)
        current?.checkedLive?.removeObservers(lifecycle)
        current?.selectedLive?.removeObservers(lifecycle)

        // Текущий обрабатываемый таск
        currentTask = task

        val checkbox = selectionView
        // The checkbox is shown only for tasks with direct == true, so a null task hides it.
        // Visibility is assigned only when it actually changes.
        val selectionViewIsVisible = (task?.direct == true)
        if (checkbox.visibility != View.GONE && !selectionViewIsVisible) {
            checkbox.visibility = View.GONE
        } else if (checkbox.visibility != View.VISIBLE && selectionViewIsVisible) {
            checkbox.visibility = View.VISIBLE
        }

        task?.title?.observe(lifecycle, Observer { titleView.text = it })
        task?.description?.observe(lifecycle, Observer { descriptionView.text = it })
        // Clearing the listener first keeps the checkedLive observer's isChecked updates from
        // calling setChecked on the task; the listener is attached again further down.
        selectionView.setOnCheckedChangeListener(null)
        task?.checkedLive?.observe(lifecycle, Observer { selectionView.isChecked = it })

        // The icon style is taken from selectedLive's value at bind time: primary when it is true,
        // secondary when it is false or null.
        val iconCompleted = task?.selectedLive?.value
        IconHelper.setIcon(iconView, task?.iconName, if (iconCompleted == true)
            IconStyle.DEFAULT_PRIMARY else IconStyle.DEFAULT_SECONDARY,
                ListViews.getDimensionPixelSize(R.dimen.transform_admin_task_icon_height))

        // With a null task, both the row click and the checkbox change do nothing.
        itemView.setOnClickListener{ task?.toggle() }
        selectionView.setOnCheckedChangeListener { _, isChecked ->
            task?.setChecked(isChecked)
        }
        // Observed last, so when selectedLive already holds a value and the owner is started,
        // setControlsEnabled runs at once and replaces the icon set above.
        task?.selectedLive?.observe(lifecycle, Observer { setControlsEnabled(it) })
    }

    private fun setControlsEnabled(isEnabled: Boolean) {
        selectionView.isEnabled = isEnabled
        // This icon uses IconStyle.DEFAULT, the feature icon height and the task color, falling
        // back to transparent when the task or its color is null.
        iconView.setImageDrawable(IconHelper.getIcon(
                currentTask?.iconName,
                IconStyle.DEFAULT,
                ListViews.getDimensionPixelSize(R.dimen.transform_feature_icon_height),
                currentTask?.color ?: Color.TRANSPARENT
        ))
        titleView.isEnabled = isEnabled
        descriptionView.isEnabled = isEnabled
    }

}
