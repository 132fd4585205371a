/*
 * Pages through the files in a chat's directory in a ViewPager, oldest first, showing each in a
 * zoomable TouchImageView. Views removed from the pager go on a stack that instantiateItem reuses.
 * Each page gets a random UUID tag that mImagesHM maps to its list position, and getItemPosition
 * answers from that map. deleteItem renumbers the map, so after notifyDataSetChanged the pager
 * keeps the shifted pages and drops the removed one. The start position is the index of the file
 * whose name equals the uuid passed in.
 */
package com.evbevik.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.evbevik.R;
import com.evbevik.entities.Message;
import com.evbevik.gui.TouchImageView;
import com.evbevik.persistence.Cache;
import com.evbevik.ui.XmppActivity;
import com.evbevik.utils.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

public class ImageViewerAdapter extends PagerAdapter {
	private static final String TAG = "ImageViewerAdapter";

	// image files of the chat, oldest at the beginning of the list
	private ArrayList<File> imageList = null;

	// current activity
	private XmppActivity activity;

	// context
	private Context context;

	// position which pic should be shown at startup
	private int startPosition = 0;

	// file name of start pic
	private String startPic;

	// associated chat
	private int chat_id;

	// handle positions of images
	private LinkedHashMap<String, Integer> mImagesHM = new LinkedHashMap<>();

	// handle reuseable views
	private Stack<View> mRecycledViewsList = new Stack<>();

	// handle onClickListener for regular clicks
	private View.OnClickListener onClickListener;

	// handle date format
	private static SimpleDateFormat imageDateFormat = new SimpleDateFormat("yyyy.MM.dd  HH:mm", Locale.US);

	// constructor of adapter
	public ImageViewerAdapter(XmppActivity activity, int chat_id, String uuid) {
		this.activity = activity;
		this.context = this.activity.getApplicationContext();
		this.chat_id = chat_id;
		this.startPic = uuid;

		// read out pics of associated directory
        File[] files = activity.fileBackend.getChatDir(String.valueOf(this.chat_id)).listFiles();
        // listFiles returns null when the directory is missing or unreadable; imageList then stays
        // null and getCount gives 0. Sorting is skipped for fewer than two files.
        if (files != null && files.length > 1) {
            // sort files by date (oldest first)
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Compares explicitly instead of subtracting, because the difference of two
                    // long timestamps cast to int could overflow and invert the order.
                    return f1.lastModified() == f2.lastModified() ? 0 : f1.lastModified() < f2.lastModified() ? -1 : 1;
                }
            });
        }

		if (files != null) {
			this.imageList = new ArrayList<>(Arrays.asList(files));
		}

		// read out startposition
		if (files != null) {
			int counter = 0;
			for (File file : files) {
				// Compares the full file name, extension included. If nothing matches,
				// startPosition stays 0.
				if (this.startPic.equals(file.getName())) {
					this.startPosition = counter;
				}
				counter++;
			}
		}
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public int getStartPosition() {
		return this.startPosition;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);

		// Frees the removed page's bitmap and keeps the view for reuse. If the drawable is absent
		// or not a BitmapDrawable, the exception is dropped and the view is not kept.
		try {
			ImageView iv = (ImageView) object;
			Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
			if (b != null && !b.isRecycled()) {
				b.recycle();
				iv.setImageBitmap(null);
			}
			mRecycledViewsList.push(iv);
		} catch (Exception ignored) {}
	}

	// deletes the item at position
	public void deleteItem(ViewGroup container, int position, Object object) {
		// Removes the file, then shifts mapped positions above it down by one and forgets the tag
		// at it. For example, tags at 2, 3 and 4 with position 3 deleted become 2 and 3, and the
		// deleted page then reports POSITION_NONE. Keys are copied first so the map can change
		// during the loop.
		this.imageList.remove(position);

        // recalculate list of mImagesHM
        ArrayList<String> keys = new ArrayList<>(mImagesHM.keySet());
        for (String key : keys) {
            if (mImagesHM.get(key) > position) {
                int val = mImagesHM.get(key);
                mImagesHM.remove(key);
                mImagesHM.put(key, val-1);
            } else if (mImagesHM.get(key) == position) {
                mImagesHM.remove(key);
            }
        }
		container.removeView((ImageView) object);
		// Makes the pager call getItemPosition again for each of its pages.
		this.notifyDataSetChanged();
	}

	// the page view instantiated for position, or null; pages are added at child index 0, so a
	// child's index says nothing of its position
	public View getPageView(ViewGroup container, int position) {
		for (int i = 0; i < container.getChildCount(); i++) {
			if (getItemPosition(container.getChildAt(i)) == position) {
				return container.getChildAt(i);
			}
		}
		return null;
	}

	public String getImageId(int position) {
	    if (this.imageList != null) {
            // The image id is the file name up to its first dot, so "abc.jpg" gives "abc".
            return this.imageList.get(position).getName().split(Pattern.quote("."))[0];
        }
		return "";
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView touchImage;
		// reuse old views
		if(mRecycledViewsList.isEmpty()){
			// Create new ImageView
			touchImage = new TouchImageView(context);
			touchImage.setMaxZoom(4);
		} else{
			touchImage = (TouchImageView) mRecycledViewsList.pop();
			// Resets zoom so a reused view does not open at the previous page's scale.
			touchImage.setScaleBack();
		}

		// read out uuid and chatId
        Message message = new Message();

        if (this.imageList != null) {
            String fileName = this.imageList.get(position).getName();
            message.setUuid(fileName.split(Pattern.quote("."))[0]);
        } else {
            message.setUuid("random");
        }
        message.setLNumOwn(Cache.getChat(this.chat_id).getLNumOwn());
        message.setLNumThird(Cache.getChat(this.chat_id).getLNumOwn());
        message.setChatId(this.chat_id);

        // add onclicklistener
		if (this.onClickListener != null) {
			touchImage.setOnClickListener(this.onClickListener);
		}

		// set drawable
        Drawable d = touchImage.getDrawable();
        if (touchImage.getDrawable() == null) {
            d = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_broken_image_white_24dp);
        }

		MediaUtils.loadBitmap(activity, message, touchImage, d, 8);
		container.addView(touchImage, 0);

		// generate tag for correct position estimation on rearrangement of entries
		String tag = UUID.randomUUID().toString();
		touchImage.setTag(tag);
		this.mImagesHM.put(tag, position);

		return touchImage;
	}

	@Override
	public int getCount() {
		if (this.imageList != null) {
			return this.imageList.size();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}

	@Override
	public int getItemPosition(Object object) {
		// A view whose tag is unknown to the map, such as the page removed by deleteItem, reports
		// POSITION_NONE so the pager drops it.
		String tag = (String) ((View) object).getTag();
        if (this.mImagesHM.get(tag) == null)
            return POSITION_NONE;
		return this.mImagesHM.get(tag);

	}

	public String getItemDescription(int position) {
		try {
			// One-based counter: position 2 of 10 images gives "3/10". With no image list, the
			// exception is caught and an empty string is returned.
			return (position + 1) + "/" + imageList.size();
		} catch (Exception exeption) {
			return "";
		}
	}

	public String getItemDate(int position) {
		try {
			// The format is year.month.day, two spaces, then the 24-hour time. A bad position or a
			// missing list yields an empty string.
			return imageDateFormat.format(new Date(imageList.get(position).lastModified()));
		} catch (Exception exeption) {
			return "";
		}
	}

	public String getItemName(int position) {
		try {
			return imageList.get(position).getName();
		} catch (Exception exeption) {
			return "";
		}
	}
}
