/*
 * Fills each row of a call-history list with an icon, a call-type label, a readable date and a
 * length or outcome text for one CocoCall. getView reuses recycled rows by keeping the row's four
 * child views in a CallHolder stored in the row's tag, so findViewById runs only when a row is
 * first inflated. The icon and label depend on the call type together with whether the media is
 * audio. The length text comes from outcome checks made in a fixed order.
 */
package com.evbevik.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.evbevik.R
import com.evbevik.entities.CocoCall
import com.evbevik.utils.TimeUtils

/**
 * Rows are inflated with the activity's inflater, while the base adapter gets the application
 * context; data is the same list handed to the base adapter.
 */
class CallInfoItemAdapter(private val mActivity: Activity,
                          private val layoutResourceId: Int,
                          val data: ArrayList<CocoCall>)
    : ArrayAdapter<CocoCall>(mActivity.applicationContext, layoutResourceId, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: CallHolder

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once and cached in the tag.
        if (view == null) {
            val inflater = mActivity.layoutInflater
            view = inflater.inflate(layoutResourceId, parent, false)

            holder = CallHolder()
            holder.imgIcon = view!!.findViewById<View>(R.id.callinfoitem_type_img) as ImageView
            holder.txtType = view.findViewById<View>(R.id.callinfoitem_type) as TextView
            holder.txtInfo = view.findViewById<View>(R.id.callinfoitem_info) as TextView
            holder.txtLength = view.findViewById<View>(R.id.callinfoitem_length) as TextView

            view.tag = holder
        } else {
            holder = view.tag as CallHolder
        }

        val call = data[position]

        // Any media value other than AUDIO selects the video wording.
        val isAudio = (call.media == CocoCall.Media.AUDIO)
        when (call.type) {
            CocoCall.Type.INCOMING -> {
                holder.imgIcon!!.setImageResource(R.drawable.ic_incoming_call)
                holder.txtType!!.text = mActivity.resources
                        .getString(if (isAudio) R.string.incoming_call else R.string.incoming_video_call)
            }
            // All four outgoing outcomes share one icon and label; canceled and declined are told
            // apart only in the length text below.
            CocoCall.Type.OUTGOING, CocoCall.Type.OUTGOING_CANCELED, CocoCall.Type.OUTGOING_DECLINED, CocoCall.Type.OUTGOING_FAILED -> {
                holder.imgIcon!!.setImageResource(R.drawable.ic_outgoing_call)
                holder.txtType!!.text = mActivity.resources
                        .getString(if (isAudio) R.string.outgoing_call else R.string.outgoing_video_call)
            }
            // A declined incoming call gets the same icon and text as a missed one.
            CocoCall.Type.MISSED, CocoCall.Type.INCOMING_DECLINED -> {
                holder.imgIcon!!.setImageResource(R.drawable.ic_missed_call)
                holder.txtType!!.text = mActivity.resources
                        .getString(if (isAudio) R.string.missed_call else R.string.missed_video_call)
            }
            else -> {
            }
        }

        holder.txtInfo!!.text = TimeUtils.getExactReadableDate(mActivity.applicationContext, call.timestamp)

        // The outcome checks run before the length check, so a canceled or declined call shows its
        // outcome whatever its length. A length is shown only above 1000 ms: 1000 exactly gives
        // empty text, 1001 is formatted.
        if (call.type == CocoCall.Type.OUTGOING_CANCELED) {
            holder.txtLength!!.text = mActivity.resources.getString(R.string.call_canceled)
        } else if (call.type == CocoCall.Type.OUTGOING_DECLINED) {
            holder.txtLength!!.text = mActivity.resources.getString(R.string.call_declined)
        } else if (call.getLength() > 1000) {
            holder.txtLength!!.text = TimeUtils.milliSecsToReadableLength(call.getLength())
        } else {
            // Clearing matters because a recycled row may still hold an earlier call's length.
            holder.txtLength!!.text = ""
        }

        return view
    }

    /**
     * Holds one row's child views; the fields are set once at inflation and read on every later
     * bind.
     */
    private class CallHolder {
        internal var imgIcon: ImageView? = null
        internal var txtType: TextView? = null
        internal var txtInfo: TextView? = null
        internal var txtLength: TextView? = null
    }
}
