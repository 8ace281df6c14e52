/*
 * Carries one incoming connect request across Android Parcel boundaries, writing and reading its
 * six fields in the same fixed order.
 */
package app.notification

import android.os.Parcel
import android.os.Parcelable

data class ConnectAsDeviceRequest(val deviceId: String, val deviceName: String, val deviceType: String, val apiVersion: Int, val isShared: Boolean, val channelId: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(deviceId)
        out.writeString(deviceName)
        out.writeString(deviceType)
        out.writeInt(apiVersion)
        // The flag travels as an int, 1 or 0, and is read back as true for any nonzero value.
        out.writeInt(if (isShared) 1 else 0)
        out.writeString(channelId)
    }

    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<ConnectAsDeviceRequest> = object : Parcelable.Creator<ConnectAsDeviceRequest> {
            override fun createFromParcel(parcel: Parcel): ConnectAsDeviceRequest {
                // Reads must follow the order of writeToParcel exactly; a null string from the
                // parcel fails the non-null assertion.
                return ConnectAsDeviceRequest(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readInt() != 0, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<ConnectAsDeviceRequest?> {
                return arrayOfNulls(size)
            }
        }
    }}
