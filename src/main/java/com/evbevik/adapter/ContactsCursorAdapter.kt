/*
 * Binds rows of a contacts list from a cursor, showing a name, a deactivated status and an avatar
 * for each row. newView inflates a row and stores in a ViewHolder its three child views plus the
 * cursor indexes of _id and lnum. bindView reads those back and looks up the contact in Cache by
 * _id to get its name, falling back to a hyphenated form of lnum when the name is empty. The
 * isactive and hasavatar columns, where 1 means true, pick the avatar source, its alpha, the
 * status text and the name color. getListItemBundle packs a position's lnum and _id for the
 * caller.
 */
package com.evbevik.adapter

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.cursoradapter.widget.CursorAdapter

import com.evbevik.R
import com.evbevik.entities.Number
import com.evbevik.persistence.Cache
import com.evbevik.ui.MainActivity
import com.evbevik.utils.CoconutUtils
import com.evbevik.utils.MediaUtils

import java.util.HashMap

/**
 * activity supplies display metrics, resources and the context passed to the bitmap loader; the
 * cursor may start as null.
 */
class ContactsCursorAdapter(internal var activity: MainActivity, context: Context, cursor: Cursor?, flags: Int) : CursorAdapter(context, cursor, flags) {
    private val inflater: LayoutInflater

    init {
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Column indexes are cached when the row is made, so every cursor later bound to this row must
     * keep the same column layout.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val rowView = inflater.inflate(R.layout.item_of_contactslist, parent, false)

        val viewHolder = ViewHolder()
        viewHolder.hmViews["contact_name"] = rowView.findViewById<View>(R.id.contact_name)
        viewHolder.hmViews["contact_status"] = rowView.findViewById<View>(R.id.contact_status)
        viewHolder.hmViews["contact_image"] = rowView.findViewById<View>(R.id.contact_image)

        // getColumnIndexOrThrow throws here if the cursor lacks _id or lnum, so a wrong cursor
        // fails as soon as the first row is created.
        viewHolder.hmColumnIndex["contact_id"] = cursor.getColumnIndexOrThrow("_id")
        viewHolder.hmColumnIndex["contact_evbevik"] = cursor.getColumnIndexOrThrow("lnum")

        rowView.tag = viewHolder

        return rowView
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Any value other than 1 counts as false for both flags.
        val isactive_integer = cursor.getInt(cursor.getColumnIndex("isactive"))
        val isactive_boolean = isactive_integer == 1
        val hasavatar_integer = cursor.getInt(cursor.getColumnIndex("hasavatar"))
        val hasavatar_boolean = hasavatar_integer == 1

        val vh = view.tag as ViewHolder
        val textViewName = vh.hmViews["contact_name"] as TextView
        val textViewStatus = vh.hmViews["contact_status"] as TextView
        val imageView = vh.hmViews["contact_image"] as ImageView
        val contact_evbevik_index = vh.hmColumnIndex["contact_evbevik"]!!
        val lnum = cursor.getLong(contact_evbevik_index)
        val contact_id_index = vh.hmColumnIndex["contact_id"]!!
        val contact_id = cursor.getInt(contact_id_index)


        // The !! here and on the name mean a contact id with no Cache entry, or a null full name,
        // throws instead of producing a row.
        val contact = Cache.getContact(contact_id)!!
        val known_name = contact.fullName
        // An empty name falls back to the number: lnum is passed through lnum_to_snum and then
        // hyphenStyle.
        if (known_name!!.isEmpty()) {
            val hyphen_number= Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum))
            textViewName.text=hyphen_number
        } else {

            textViewName.text=known_name
        }

        if (hasavatar_boolean) {
            // 48dp image plus the icon padding on both sides
            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, activity.displayMetrics).toInt() + imageView.paddingLeft * 2
            // Width and height use the same value, keeping the image area square; for example at a
            // density of 2 with 3 px left padding, 48 dp becomes 96 px and size is 96 + 6 = 102.
            imageView.minimumHeight = size
            imageView.minimumWidth = size

            // The contact id, as text, is passed to MediaUtils along with the default account
            // drawable.
            MediaUtils.loadBitmap(activity, contact_id.toString(), imageView,
                    ContextCompat.getDrawable(activity.applicationContext, R.drawable.ic_account_circle_main_theme_48dp), 3)

            // Inactive contacts keep their avatar but at alpha 100 of 255, so it appears dimmed.
            if (isactive_boolean) {
                imageView.imageAlpha = 255
            } else {
                imageView.imageAlpha = 100
            }
        } else {
            // Alpha is reset because a recycled row may still carry the dimmed value; inactive
            // contacts here get a separate deactivated picture instead.
            imageView.imageAlpha = 255
            imageView.tag = contact_id
            if (isactive_boolean) {
                imageView.setImageResource(R.drawable.profile_pic)
            } else {
                imageView.setImageResource(R.drawable.profile_pic_deactivated)
            }
        }

        // Status text and name color are set in both branches so a recycled row never keeps the
        // previous contact's state.
        if (isactive_boolean) {
            textViewStatus.text = ""
            textViewName.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.text_main))
        } else {
            textViewStatus.text = activity.resources.getString(R.string.deactivated)
            textViewName.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.text_grey_secondary))
        }
    }

    /**
     * getItem returns the cursor moved to that position, from which lnum and _id are read under
     * the keys lnum and lnum_id.
     */
    fun getListItemBundle(position: Int): Bundle {
        val cursor = getItem(position) as Cursor
        val mBundle = Bundle()
        mBundle.putLong("lnum",  cursor.getLong(cursor.getColumnIndex("lnum")))
        mBundle.putInt("lnum_id", cursor.getInt(cursor.getColumnIndex("_id")))
        return mBundle
    }

    /**
     * Views and column indexes are stored under string keys; bindView reads them back with the
     * same names.
     */
    private class ViewHolder {
        var hmViews = HashMap<String, View>()
        var hmColumnIndex = HashMap<String, Int>()
    }
}
