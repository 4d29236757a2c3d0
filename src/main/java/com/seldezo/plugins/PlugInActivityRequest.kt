package com.seldezo.plugins

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/** Details for starting a plug in activity  */
data class PlugInActivityRequest(
    /** The view model for this screen  */
    val viewModel: Class<out PlugInViewModel>,
    
    /** The layout ID for this screen  */
    var layout: Int = 0,
    
    /** Optional flags  */
    val flags: Int = 0,
    
    /** What happens when the user hits the Back button  */
    var backAction: PlugInBackAction = PlugInBackAction.goBack,
    
    /** Optional bundle  */
    var bundle: Bundle? = null
) : Parcelable {
    
    /** @suppress
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order must match the read order in createFromParcel, field for field.
        dest.writeSerializable(viewModel)
        dest.writeInt(layout)
        // this.flags is the request's flags; the plain name would be the parcelling flags
        // parameter.
        dest.writeInt(this.flags)
        // Stored by constant name, so renaming a PlugInBackAction constant makes valueOf throw
        // when reading.
        dest.writeString(backAction.name)
        dest.writeBundle(bundle)
    }

    /** @suppress
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /** @suppress
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PlugInActivityRequest> = object : Parcelable.Creator<PlugInActivityRequest> {
            override fun createFromParcel(source: Parcel): PlugInActivityRequest {
                // The cast is unchecked; the stored value is the Class written by
                // writeSerializable.
                val viewModel = source.readSerializable() as Class<PlugInViewModel>
                val layout = source.readInt()
                val flags = source.readInt()
                // Non-null because writeToParcel always writes backAction.name.
                val backAction = PlugInBackAction.valueOf(source.readString()!!)
                val bundle = source.readBundle()
                return PlugInActivityRequest(viewModel, layout, flags, backAction, bundle)
            }

            override fun newArray(size: Int): Array<PlugInActivityRequest?> = arrayOfNulls(size)
        }
    }
}
