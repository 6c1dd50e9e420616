/*
 * Carries one episode entry so Android can pass it between components in a Parcel. writeToParcel
 * stores the seven fields in declaration order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that order, so the two must change together.
 */
package dev.fenvanix.client.items

import android.os.Parcel
import android.os.Parcelable

 data class ChildEpisodeItem(var episode: String,
                            var rating: String,
                            var episodeId: String,
                            var episodeURL: String,
                            var comments: String,
                            var watched: Boolean,
                            var released: Boolean) : Parcelable {
     /**
      * Reads must follow the write order exactly; a null string fails the non-null assertion.
      */
     constructor(parcel: Parcel) : this(
             parcel.readString()!!,
             parcel.readString()!!,
             parcel.readString()!!,
             parcel.readString()!!,
             parcel.readString()!!,
             parcel.readByte() != 0.toByte(),
             parcel.readByte() != 0.toByte()) {
     }

     override fun writeToParcel(parcel: Parcel, flags: Int) {
         parcel.writeString(episode)
         parcel.writeString(rating)
         parcel.writeString(episodeId)
         parcel.writeString(episodeURL)
         parcel.writeString(comments)
         // Each boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads
         // back as true.
         parcel.writeByte(if (watched) 1 else 0)
         parcel.writeByte(if (released) 1 else 0)
     }

     override fun describeContents(): Int {
         return 0
     }

     companion object CREATOR : Parcelable.Creator<ChildEpisodeItem> {
         override fun createFromParcel(parcel: Parcel): ChildEpisodeItem {
             return ChildEpisodeItem(parcel)
         }

         override fun newArray(size: Int): Array<ChildEpisodeItem?> {
             return arrayOfNulls(size)
         }
     }
 }
