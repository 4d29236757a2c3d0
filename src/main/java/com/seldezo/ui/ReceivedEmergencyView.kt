/*
 * Shows one received emergency as a row. bind() stores the entry, inflates the row layout only
 * when there is no child yet, fills in the sender name and location summary, and points clicks on
 * both the row and the pin at onClick. The history message found for the emergency is kept in the
 * tag of each clickable view, so onClick reads it back from whichever view was tapped and does not
 * search again. onDetachedFromWindow removes both listeners, and the next bind() sets them again.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.lanrinex.pocid.R
import com.seldezo.client.core.emergency.EmergencyEntry
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils
import app.history.VideoMessage

class ReceivedEmergencyView : LinearLayout, View.OnClickListener {
    /**
     * Set on each bind(). onClick reads emergency for its contact, while the name text uses the
     * bind() parameters and not these index and count fields.
     */
    var emergency: EmergencyEntry? = null
    var index = 0
    var count = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * 绑定紧急消息数据到视图
     * @param emergency 紧急消息实体
     * @param index 当前消息索引
     * @param count 总消息数量
     */
    fun bind(emergency: EmergencyEntry, index: Int, count: Int) {
        this.emergency = emergency
        this.index = index
        this.count = count
        // 避免重复创建视图：如果已有子视图，直接复用
        val childAt = getChildAt(0)
        // 加载布局文件（仅创建一次）
        val itemView = childAt ?: LayoutInflater.from(context)
            .inflate(R.layout.received_emergency, this, false)
        // 获取视图组件
        val nameText = itemView.findViewById<View>(R.id.nameText) as? TextViewEx ?: return
        val locationText = itemView.findViewById<View>(R.id.locationText) as? TextViewEx ?: return
        val locationPin = itemView.findViewById<View>(R.id.locationPin) as? ImageButtonEx ?: return
        // 1. 设置发起人名称（处理空值）
        val senderName = emergency.channelUser?.name ?: ""
        // With count 1 the bare sender name is shown. Otherwise the template's placeholders are
        // filled: for sender A, index 2 and count 3, %name% becomes A, %value% becomes 2 and
        // %total% becomes 3. A missing template gives an empty name.
        val displayName = if (count == 1) { // 单条消息：直接显示发起人名称
            senderName
        } else { // 多条消息：用模板格式化（%name%=发起人，%value%=当前索引，%total%=总数量）
            AppGlobals.getStrings().getString("emergency_multiple_suffix").orEmpty()
                .replace("%name%", senderName, ignoreCase = false)
                .replace("%value%", index.toString())
                .replace("%total%", count.toString())
        }
        nameText.text = displayName
        // 2. 获取定位信息并设置到locationText
        SeldezoBaseApplication.getInstance()
        val client = SeldezoClientHelper.getClient()
        // Looks up the emergency in history by its id with the fixed argument 512. A result that
        // is not a VideoMessage, or a missing history manager, leaves historyMessage null.
        val historyMessage = client.historyManager?.findEmergencyItem(
            512,
            emergency.emergencyId
        ) as? VideoMessage
        // 直接使用historyMessage的locationText，为null时显示空字符串
        locationText.text = historyMessage?.summary ?: ""
        // 3. 绑定定位点击事件（tag存储VideoMessage，供onClick使用）
        locationPin.tag = historyMessage
        locationPin.setOnClickListener(this)
        // 4. 绑定整个视图的点击事件（同样存储VideoMessage）
        itemView.tag = historyMessage
        itemView.setOnClickListener(this)
        // 5. 调整定位图标样式（白色填充）
        IconHelper.setIcon(
            locationPin,
            "ic_user_list_location",
            IconStyle.WHITE,
            0
        )
        locationPin.contentDescription = AppGlobals.getStrings().getString("details_location")
        // 6. 控制locationText和locationPin的显示状态
        val isLocationEmpty = ImageUtils.isEmpty(locationText.text)
        // 条件1：locationText需隐藏（当前可见且无内容）
        if (locationText.visibility != GONE && isLocationEmpty) {
            locationText.visibility = GONE
        } 
        // 条件2：locationText需显示（当前隐藏且有内容）
        else if (locationText.visibility != VISIBLE && !isLocationEmpty) {
            locationText.visibility = VISIBLE
        }
        // 根据locationText最终状态设置locationPin
        locationPin.visibility = locationText.visibility
        
        // 7. 添加视图到容器（仅新创建时）
        if (childAt == null) {
            // Only a freshly inflated row is added here; a reused child keeps its existing layout
            // params.
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            addView(itemView, params)
        }
    }

    // 点击事件处理
    override fun onClick(v: View?) {
        // 1. 从点击的视图tag中获取VideoMessage，为null则无法跳转
        val historyMessage = v?.tag as? VideoMessage ?: return
        // 2. 获取当前Activity，用于启动定位页面
        val activity = ListViews.getActivity(v) ?: return
        // 3. 跳转到定位详情页面
        MainActivity.openLocationForHistory(
            activity,
            historyMessage,
            emergency?.contact ?: null
        )
    }

    // 视图分离时清理资源
    override fun onDetachedFromWindow() {
        // Clears the listeners on the reused child and its pin; bind() sets them again.
        super.onDetachedFromWindow()
        // 清理点击事件
        val container = getChildAt(0)
        container?.setOnClickListener(null)
        container?.findViewById<View>(R.id.locationPin)?.setOnClickListener(null)
    }
}
