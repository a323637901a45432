package com.seldezo.plugins

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * An object that provides a request to launch an activity.
 *
 * This constructor provides a request to launch an activity.
 *
 * @param viewModelClass A reference to view model class instance's class or the view model to use for the newly launched activity.
 * @param layout Optional custom layout override.
 * @param flags Optional custom bitwise combined flags.
 * @param backAction Back navigation action.
 * @param bundle Custom data.
 */
class PlugInActivityRequest(viewModelClass: Class<out PlugInViewModel>?, layout: Int = 0, flags: Int = 0, backAction: BackAction = BackAction.values()[1], bundle: Bundle? = null) : Parcelable {

    /**
     * A reference to view model class instance's class.
     */
    val viewModelClass: Class<out PlugInViewModel>?
    /**
     * Optional custom layout override.
     */
    var layout: Int
        internal set
    /**
     * Optional custom bitwise combined flags.
     */
    val flags: Int
    /**
     * Back navigation action.
     */
    var backAction: BackAction
        internal set
    /**
     * Custom data.
     */
    var bundle: Bundle? = null

    init {
        this.viewModelClass = viewModelClass
        this.layout = layout
        this.flags = flags
        this.backAction = backAction
        this.bundle = bundle
    }

    /**
     * Reads must follow the exact order of writeToParcel: class, layout, flags, back action name,
     * then bundle. A null back action string throws here.
     */
    @Suppress("UNCHECKED_CAST")
    private constructor(parcel: Parcel) : this(parcel.readSerializable() as Class<out PlugInViewModel>?, parcel.readInt(), parcel.readInt(), BackAction.valueOf(parcel.readString()!!), parcel.readBundle(PlugInActivityRequest::class.java.classLoader))

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This field order is the parcel format read back by the private constructor, so reordering
     * writes breaks unparceling.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(viewModelClass)
        parcel.writeInt(layout)
        parcel.writeInt(this.flags)
        // Stored by name and restored with valueOf, so renaming a BackAction constant makes the
        // old name unreadable.
        parcel.writeString(backAction.name)
        parcel.writeBundle(bundle)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is PlugInActivityRequest) {
            return false
        }

        if (viewModelClass != other.viewModelClass) {
            return false
        }

        if (layout != other.layout) {
            return false
        }

        if (flags != other.flags) {
            return false
        }

        if (backAction != other.backAction) {
            return false
        }

        // Bundle does not override equals, so requests whose bundles hold equal contents but are
        // different instances are unequal.
        return if (bundle != other.bundle) {
            false
        } else true

    }

    override fun hashCode(): Int {
        var hashCode = viewModelClass?.hashCode() ?: 0
        // Combines the same fields that equals compares with the usual 31 multiplier, so equal
        // requests hash alike.
        hashCode = 31 * hashCode + layout
        hashCode = 31 * hashCode + flags
        hashCode = 31 * hashCode + backAction.hashCode()
        hashCode = 31 * hashCode + if (bundle != null) bundle!!.hashCode() else 0
        return hashCode
    }

    override fun toString(): String {
        return "PlugInActivityRequest(viewModel=$viewModelClass, layout=$layout, flags=$flags, backAction=$backAction, bundle=$bundle)"
    }

    /**
     * A creator used for construction of [PlugInActivityRequest] objects from a Parcel.
     */
    class RequestCreator : Parcelable.Creator<PlugInActivityRequest?> {
        override fun createFromParcel(parcel: Parcel): PlugInActivityRequest? {
            return PlugInActivityRequest(parcel)
        }

        override fun newArray(size: Int): Array<PlugInActivityRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * A creator used for construction of [PlugInActivityRequest] objects from a Parcel.
         */
        @JvmField
        val CREATOR = RequestCreator()
    }

}
