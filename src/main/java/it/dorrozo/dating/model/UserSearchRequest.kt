/*
 * Bundles the search filters, a type, a limit and the IDs already returned, for JSON and for
 * parcelling. writeToParcel delegates the filters to their own writeToParcel, then writes the two
 * ints, then the ID list. createFromParcel reads everything back in exactly that order.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserSearchRequest(
        val filters: UserSearchRequestFilters,
        val type: Int,
        val limit: Int,
        @SerializedName("previous_ids")
        val previousIds: List<Long>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = UserSearchRequestCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        filters.writeToParcel(parcel,0)
        parcel.writeInt(type)
        parcel.writeInt(limit)
        // The length prefix tells the reader how many longs follow; for example, IDs [5, 9] are
        // written as 2, 5, 9.
        parcel.writeInt(previousIds.size)
        for(i: Long in previousIds)
            parcel.writeLong(i)

    }

    class UserSearchRequestCreator : Parcelable.Creator<UserSearchRequest> {
        override fun createFromParcel(parcel: Parcel): UserSearchRequest {
            // MutableList(n) runs the lambda n times in index order, each call consuming the next
            // long; an empty list was written as 0, so no longs are read.
            return UserSearchRequest(
                    filters = UserSearchRequestFilters.CREATOR.createFromParcel(parcel),
                    type = parcel.readInt(),
                    limit = parcel.readInt(),
                    previousIds = MutableList(parcel.readInt(), {index->parcel.readLong()})
                    )
        }

        override fun newArray(size: Int): Array<UserSearchRequest?> {
            return arrayOfNulls(size)
        }
    }
}
