/*
 * Turns chat message rows from a Cursor into list items of five kinds: system notices, and own or
 * other-party bubbles drawn in either speak or think style. getItemViewType and newView classify a
 * row the same way from its contenttype, isown and bubbletype columns, and newView stores a view
 * holder in the view's tag that caches column indices and child views. bindView repeats that
 * classification to cast the tag back and fill text or image content. getItem, the view-type
 * lookup and previousItemDate all move the shared cursor and then put it back, so the row
 * CursorAdapter is binding stays current.
 */
package com.evbevik.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evbevik.R
import com.evbevik.entities.Message
import com.evbevik.entities.SystemMessages
import com.evbevik.ui.XmppActivity
import com.evbevik.utils.MediaUtils
import com.evbevik.utils.TextUtils
import com.evbevik.utils.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatCursorAdapter(
    private val activity: XmppActivity,
    context: Context?,
    cursor: Cursor?,
    flags: Int
) : CursorAdapter(context, cursor, flags) {
    /**
     * Stays null until setCustomTypeface is called; bindText applies it only when non-null, so a
     * recycled text view keeps whatever typeface it already had.
     */
    private var customTypeface: Typeface? = null
    /**
     * Read once at construction; its density converts the 288 dp image cap into pixels in
     * bindImage.
     */
    private var displayMetrics: DisplayMetrics = activity.displayMetrics
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    fun setCustomTypeface(tf: Typeface?) {
        customTypeface = tf
    }

    /**
     * Builds a Message from the row at position and then restores the cursor's earlier position;
     * an unreachable position restores it too and returns null.
     */
    public override fun getItem(position: Int): Message? {
        val cursor = cursor
        val originalPos = cursor.position
        return if (cursor.moveToPosition(position)) {
            Message.fromCursor(cursor).also {
                cursor.moveToPosition(originalPos)
            }
        } else {
            cursor.moveToPosition(originalPos)
            null
        }
    }

    /**
     * Maps each row to one of the five types counted by getViewTypeCount: 0 system, 1 own speak, 2
     * other speak, 3 own think, 4 other think; a row the cursor cannot reach falls back to 0.
     */
    override fun getItemViewType(position: Int): Int  {
        val types = systemOwnAndSpeak(position)
        if (types != null) {
            val (system, own, speak) = types
            return if (system) 0 else if (speak && own) 1 else if (speak) 2 else if (!speak && own) 3 else 4
        }
        return 0
    }

    /**
     * Return properties of bubble cursor at position
     */
    private fun systemOwnAndSpeak(position: Int): Triple<Boolean, Boolean, Boolean>? {
        val cursor = cursor
        val originalPos = cursor.position
        return if (cursor.moveToPosition(position)) {
            val msgType = cursor.getInt(cursor.getColumnIndex("contenttype"))
            // Content types in Message's system range (100 to 199) are system messages; newView
            // and bindView test the same range.
            val system = msgType >= Message.TYPE_SYSTEM_START_RANGE && msgType <= Message.TYPE_SYSTEM_END_RANGE
            val own = cursor.getInt(cursor.getColumnIndex("isown")) == 1
            val speak = cursor.getInt(cursor.getColumnIndex("bubbletype")) == Message.BUBBLE_TYPE_SPEAK
            // Put the cursor back before returning so that a later bind still reads the row
            // CursorAdapter positioned it on.
            cursor.moveToPosition(originalPos)

            Triple(system, own, speak)
        } else {
            cursor.moveToPosition(originalPos)
            null
        }
    }

    override fun getViewTypeCount(): Int = 5

    override fun newView(context: Context?, cursor: Cursor, parent: ViewGroup?): View {
        val own = cursor.getInt(cursor.getColumnIndex("isown")) == 1
        val speak = cursor.getInt(cursor.getColumnIndex("bubbletype")) == Message.BUBBLE_TYPE_SPEAK
        val msgType = cursor.getInt(cursor.getColumnIndex("contenttype"))
        // Same range test as systemOwnAndSpeak, so the inflated layout agrees with the view type
        // the list uses when it recycles views.
        val system = msgType in Message.TYPE_SYSTEM_START_RANGE..Message.TYPE_SYSTEM_END_RANGE

        val view: View
        if (system) {
            view = inflater.inflate(R.layout.listitem_of_chat_layout_system_message, parent, false)
            // Each holder looks up its column indices once per inflated view;
            // getColumnIndexOrThrow throws if the cursor lacks a required column.
            view.tag = SystemMessageViewHolder(view, cursor)
        }
        else {
            if (own) {
                view = inflater.inflate(if (speak)
                    R.layout.listitem_of_chat_layout_own
                else
                    R.layout.listitem_of_chat_layout_own_think,
                    parent, false)
                view.tag = OwnBubbleViewHolder(view, cursor)
            } else {
                view = inflater.inflate(if (speak)
                    R.layout.listitem_of_chat_layout_third
                else
                    R.layout.listitem_of_chat_layout_third_think,
                    parent, false)
                view.tag = ThirdBubbleViewHolder(view, cursor)
            }
        }
        return view
    }

    /**
     * Relies on a recycled view having the same view type as this row, so the tag cast matches;
     * non-system rows whose type is neither text nor image bind nothing and keep what an earlier
     * row left in the view.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val type = cursor.getInt(cursor.getColumnIndex("contenttype"))
        val own = cursor.getInt(cursor.getColumnIndex("isown")) == 1
        if (type >= Message.TYPE_SYSTEM_START_RANGE && type <= Message.TYPE_SYSTEM_END_RANGE) {
            val systemHolder = view.tag as SystemMessageViewHolder
            bindSystemMessage(systemHolder, context, cursor)
        }
        else if (own) {
            val ownHolder = view.tag as OwnBubbleViewHolder
            if (type == Message.TYPE_TEXT)
                bindTextOwn(ownHolder, context, cursor)
            else if (type == Message.TYPE_IMAGE)
                bindImageOwn(ownHolder, context, cursor)
        }
        else {
            val thirdHolder = view.tag as ThirdBubbleViewHolder
            if (type == Message.TYPE_TEXT)
                bindTextThird(thirdHolder, context, cursor)
            else if (type == Message.TYPE_IMAGE)
                bindImageThird(thirdHolder, context, cursor)
        }
    }

    private fun bindSystemMessage(holder: SystemMessageViewHolder, context: Context, cursor: Cursor) {
        val timeSent = cursor.getLong(holder.timestampIndex)
        val type = cursor.getInt(holder.typeIndex)
        holder.body.text = SystemMessages.textForType(type, context.resources)
        // The system row's date uses the LONG date style of the default locale, with no time of
        // day.
        holder.date.text = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault()).format(timeSent)
    }

    private fun bindText(holder: BubbleViewHolder, context: Context, cursor: Cursor) {
        val itemDate = previousItemDate(cursor)
        val body = cursor.getString(holder.bodyIndex)
        val timeSent = cursor.getLong(holder.timestampIndex)

        // A day header appears on the first row or when the previous row falls on another day;
        // e.g. a previous message at 23:50 and this one at 00:10 the next day shows the header.
        if (itemDate == null || !TimeUtils.isSameDay(timeSent, itemDate)) {
            holder.date.visibility = View.VISIBLE
            holder.date.text = TimeUtils.getReadableDay(context, timeSent)
        }
        else {
            holder.date.visibility = View.GONE
        }

        // The pattern has no locale argument, so the clock text follows the default locale and
        // time zone.
        @SuppressLint("SimpleDateFormat")
        val simpleDateFormat = SimpleDateFormat("HH:mm")
        val msgTime = simpleDateFormat.format(Date(timeSent))

        setTextSizeDependingOnEmoticon(holder.body, body)
        if (customTypeface != null)
            holder.body.typeface = customTypeface
        holder.body.text = body

        // Both wrappers get an explicit visibility, and the image is cleared, because a recycled
        // view may last have shown an image message.
        holder.textWrapper.visibility = View.VISIBLE
        holder.timeText.text = msgTime

        holder.imageWrapper.visibility = View.GONE
        holder.image.setImageBitmap(null)
    }

    /**
     * Text bubbles pass 0 to setCheck to pick the drawables meant for the text layout.
     */
    private fun bindTextOwn(holder: OwnBubbleViewHolder, context: Context, cursor: Cursor) {
        bindText(holder, context, cursor)

        val status = cursor.getInt(holder.statusIndex)
        setCheck(holder.checkText, status, 0)
    }

    private fun bindTextThird(holder: ThirdBubbleViewHolder, context: Context, cursor: Cursor) {
        bindText(holder, context, cursor)
    }

    private fun bindImage(holder: BubbleViewHolder, context: Context, cursor: Cursor) {
        val itemDate = previousItemDate(cursor)
        // Unlike bindText, the whole row is read into a Message because MediaUtils.loadBitmap
        // takes the message itself.
        val message = Message.fromCursor(cursor)

        val showDate = itemDate == null || !TimeUtils.isSameDay(message.timeStamp, itemDate)
        if (showDate) {
            holder.date.visibility = View.VISIBLE
            holder.date.text = TimeUtils.getReadableDay(context, message.timeStamp)
        }
        else {
            holder.date.visibility = View.GONE
        }

        @SuppressLint("SimpleDateFormat")
        val simpleDateFormat = SimpleDateFormat("HH:mm")
        val msgTime = simpleDateFormat.format(Date(message.timeStamp))
        holder.timeImage.text = msgTime

        // Hides and clears the text part so a recycled text bubble does not show through behind
        // the image.
        holder.textWrapper.visibility = View.GONE
        holder.body.text = null

        holder.imageWrapper.visibility = View.VISIBLE
        // The dimensions come from Message.getDim as "width,height"; a non-integer part throws
        // NumberFormatException, and a string with no second part throws an index exception at
        // dim2[1].
        val dim = Message.getDim(message.body).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var imageW = dim[0].toInt().toFloat()
        val dim2 = Message.getDim(message.body).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var imageH = dim2[1].toInt().toFloat()
        val maxImage = imageW.coerceAtLeast(imageH)
        val MAX_SIZE_DP = 288
        // The longer side is capped at 288 dp and the other side is scaled by the same ratio; e.g.
        // density 2 gives a 576 px cap, so 1200x800 becomes 576x384. Smaller images keep their own
        // pixel size.
        if (maxImage > (MAX_SIZE_DP * displayMetrics.density)) {
            val ratio: Float
            if (imageW >= imageH) {
                ratio = (MAX_SIZE_DP * displayMetrics.density) / imageW
                imageW = MAX_SIZE_DP * displayMetrics.density
                imageH *= ratio
            } else {
                ratio = (MAX_SIZE_DP * displayMetrics.density) / imageH
                imageW *= ratio
                imageH = MAX_SIZE_DP * displayMetrics.density
            }
        }
        // The computed size is set as the view's minimum size before the bitmap load is started.
        holder.image.minimumHeight = imageH.toInt()
        holder.image.minimumWidth = imageW.toInt()

        // Speak bubbles use the shorter loadBitmap overload; think bubbles pass two more numbers
        // and a transparent colour.
        if (message.bubbleType == Message.BUBBLE_TYPE_SPEAK)
            MediaUtils.loadBitmap(activity, message, holder.image, holder.image.drawable,7)
        else
            MediaUtils.loadBitmap(activity, message, holder.image, holder.image.drawable, 7, 22, Color.TRANSPARENT)
    }

    private fun bindImageOwn(holder: OwnBubbleViewHolder, context: Context, cursor: Cursor) {
        bindImage(holder, context, cursor)
        val status = cursor.getInt(holder.statusIndex)
        // Image bubbles pass 1 so that setCheck picks the drawables meant for the image layout.
        setCheck(holder.checkImage, status, 1)
    }

    private fun bindImageThird(holder: ThirdBubbleViewHolder, context: Context, cursor: Cursor) {
        bindImage(holder, context, cursor)
    }

    /**
     * Expects the cursor to sit on the row being bound; it steps back one row to read the
     * timestamp and then steps forward again. Returns null at position 0, where there is no
     * earlier row.
     */
    private fun previousItemDate(cursor: Cursor): Long? {
        var prevItemDate: Long? = null

        if (cursor.position != 0) {
            cursor.move(-1)
            prevItemDate = cursor.getLong(cursor.getColumnIndex("timestamp"))
            cursor.move(1)
        }

        return prevItemDate
    }

    private fun setTextSizeDependingOnEmoticon(tv: TextView, msg: String) {
        // Short messages with an emoticon get large text; length counts UTF-16 units, so "hi 😀" (5
        // units) qualifies if TextUtils finds an emoticon.
        if (msg.length < 18 && TextUtils.containsEmoticon(msg)) {
            tv.textSize = 32f
        }
        else {
            tv.textSize = 16f
        }
    }

    /**
     * checkViewType 0 selects the text-bubble icons and any other value the image-bubble icons;
     * received and displayed share one icon, unsent and waiting share another, and an unknown
     * status shows the failure icon.
     */
    private fun setCheck(checkView: ImageView, status: Int, checkViewType: Int) {
        when (status) {
            Message.STATUS_SEND -> {
                if (checkViewType == 0)
                    checkView.setImageResource(R.drawable.tick)
                else
                    checkView.setImageResource(R.drawable.ic_done_white_18dp)
            }

            Message.STATUS_SEND_RECEIVED, Message.STATUS_SEND_DISPLAYED -> {
                if (checkViewType == 0)
                    checkView.setImageResource(R.drawable.double_tick)
                else
                    checkView.setImageResource(R.drawable.ic_done_all_white_18dp)
            }

            Message.STATUS_SEND_FAILED -> {
                if (checkViewType == 0)
                    checkView.setImageResource(R.drawable.failed_to_send)
                else
                    checkView.setImageResource(R.drawable.ic_error_white_18dp)
            }

            Message.STATUS_UNSEND -> {
                if (checkViewType == 0)
                    checkView.setImageResource(R.drawable.unsent)
                else
                    checkView.setImageResource(R.drawable.ic_access_time_white_18dp)
            }

            Message.STATUS_WAITING -> {
                if (checkViewType == 0)
                    checkView.setImageResource(R.drawable.unsent)
                else
                    checkView.setImageResource(R.drawable.ic_access_time_white_18dp)
            }

            else -> {
                if (checkViewType == 0)
                    checkView.setImageResource(R.drawable.failed_to_send)
                else
                    checkView.setImageResource(R.drawable.ic_error_white_18dp)
            }
        }
    }

    /**
     * Returns null when the position cannot be reached; each call builds a whole Message through
     * getItem just to read one field.
     */
    fun getItemUuid(position: Int): String? {
        val message = getItem(position)
        return message?.uuid
    }

    /**
     * Same lookup as getItemUuid, returning the message time or null for an unreachable position.
     */
    fun getItemTimestamp(position: Int): Long? {
        val message = getItem(position)
        return message?.timeStamp
    }

    /**
     * CursorAdapter takes item ids from the cursor's _id column, so ids stay tied to rows across
     * cursor changes.
     */
    override fun hasStableIds(): Boolean = true

    companion object {
        const val TAG = "ChatCursorAdapter1"

        /**
         * Shared shape of both bubble holders, so bindText and bindImage can fill own and
         * other-party views with the same code.
         */
        interface BubbleViewHolder {
            val bodyIndex: Int
            val bubbleTypeIndex: Int
            val typeIndex: Int
            val timestampIndex: Int

            var body: TextView
            var image: ImageView
            var textWrapper: ViewGroup
            var imageWrapper: ViewGroup
            var date: TextView
            var timeText: TextView
            var timeImage: TextView
            var wrapper: LinearLayout
        }

        /**
         * System rows need only the content type, for the notice text, and the timestamp, for the
         * date line.
         */
        class SystemMessageViewHolder(root: View, cursor: Cursor) {
            val typeIndex: Int = cursor.getColumnIndexOrThrow("contenttype")
            val timestampIndex: Int = cursor.getColumnIndexOrThrow("timestamp")
            var body: TextView = root.findViewById(R.id.message)
            var date: TextView = root.findViewById(R.id.date)
        }

        /**
         * Holds the same columns as OwnBubbleViewHolder but looks up the other-party layout's view
         * ids, and has no status column or check icons.
         */
        class ThirdBubbleViewHolder(root: View, cursor: Cursor): BubbleViewHolder {
            override val bodyIndex: Int = cursor.getColumnIndexOrThrow("body")
            override val bubbleTypeIndex: Int = cursor.getColumnIndexOrThrow("bubbletype")
            override val typeIndex: Int = cursor.getColumnIndexOrThrow("contenttype")
            override val timestampIndex: Int = cursor.getColumnIndexOrThrow("timestamp")

            override var body: TextView = root.findViewById(R.id.message_third)
            override var image: ImageView = root.findViewById(R.id.image_third)
            override var textWrapper: ViewGroup = root.findViewById(R.id.wrapper_for_text_third)
            override var imageWrapper: ViewGroup = root.findViewById(R.id.wrapper_for_image_third)
            override var date: TextView = root.findViewById(R.id.date_third)
            override var timeText: TextView = root.findViewById(R.id.time_text_third)
            override var timeImage: TextView = root.findViewById(R.id.time_image_third)
            override var wrapper: LinearLayout = root.findViewById(R.id.wrapper_for_chat_third)
        }

        class OwnBubbleViewHolder(root: View, cursor: Cursor): BubbleViewHolder {
            override val bodyIndex: Int = cursor.getColumnIndexOrThrow("body")
            override val bubbleTypeIndex: Int = cursor.getColumnIndexOrThrow("bubbletype")
            override val typeIndex: Int = cursor.getColumnIndexOrThrow("contenttype")
            override val timestampIndex: Int = cursor.getColumnIndexOrThrow("timestamp")
            /**
             * Only own messages read a delivery status, which bindTextOwn and bindImageOwn turn
             * into a check icon.
             */
            val statusIndex: Int = cursor.getColumnIndexOrThrow("status")

            override var body: TextView = root.findViewById(R.id.message)
            override var image: ImageView = root.findViewById(R.id.image)
            override var textWrapper: ViewGroup = root.findViewById(R.id.wrapper_for_text)
            override var imageWrapper: ViewGroup = root.findViewById(R.id.wrapper_for_image)
            /**
             * Text and image layouts each hold their own status icon; setCheck receives the one
             * that matches the bound content.
             */
            var checkText: ImageView = root.findViewById(R.id.check_text)
            var checkImage: ImageView = root.findViewById(R.id.check_image)
            override var date: TextView = root.findViewById(R.id.date)
            override var timeText: TextView = root.findViewById(R.id.time_text)
            override var timeImage: TextView = root.findViewById(R.id.time_image)
            override var wrapper: LinearLayout = root.findViewById(R.id.wrapper_for_chat)
        }
    }
}
