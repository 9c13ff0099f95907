/*
 * Loads a catalog of smiley images from the smileyadd asset folder, as described by smileyadd.xml,
 * on a background thread started by the constructor. load reads width, height and one entry per
 * image element into a shared list of SmileyAdd items. Each SmileyAdd opens its own asset on
 * demand, decoding it first as an animated GIF and then as a plain bitmap, and caches the first
 * Drawable it builds. Lookups may run while loading is still in progress and then see a partial
 * list.
 */
package com.branoro.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.BitmapUtils;
import com.lannonix.unicorn.tools.RyFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.droidsonroids.gif.GifDrawable;

public class SmileyAddPackage {

	private Context context;

	private static final String SMILEY_ADD_PATH = "smileyadd";

	private static final String SMILEY_ADD_XML = "smileyadd.xml";

	private boolean mIsReady = false;

	/**
	 * Copy-on-write, so the loader thread can add entries while other threads read or iterate
	 * without locking; each add copies the array.
	 */
	private List<SmileyAdd> smileyAddList = new CopyOnWriteArrayList<SmileyAdd>();

	private int width;

	private int height;

	public SmileyAddPackage(Context context) {
		this.context = context;

		// Parsing runs off the calling thread, so right after construction the list may be empty
		// and width and height may still be 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}).start();

	}

	void load() {

		mIsReady = false;

		// Clearing first means a repeat call rebuilds the list instead of appending duplicates.
		smileyAddList.clear();

		InputStream in = null;
		try {
			in = context.getAssets().open(SMILEY_ADD_PATH + File.separator + SMILEY_ADD_XML);
		} catch (IOException e) {
			RyLog.w("load smiley add failed");
			return;
		}

		XmlPullParser pullParser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			pullParser = factory.newPullParser();
			pullParser.setInput(in, "UTF-8");
		} catch (XmlPullParserException e) {
			// The stream is closed here because the later finally block is not reached on this
			// path.
			RyFileUtils.closeQuietly(in);
			return;
		}

		try {
			int eventCode = pullParser.getEventType();

			// These keep the most recent file and explain values and are not reset between image
			// elements, so an image element lacking one of those tags reuses the previous value.
			String image_explain = "";
			String image_filename = "";
			int image_index = 0;
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				String tagName = pullParser.getName();
				switch (eventCode) {
				case XmlPullParser.START_TAG:

					if ("width".equals(tagName)) {
						this.width = parseInt(pullParser.nextText(), 0);
					} else if ("height".equals(tagName)) {
						this.height = parseInt(pullParser.nextText(), 0);
					} else if (tagName.startsWith("image")) {
						// The digits after "image" become the index, so tag image12 gives 12; a
						// tag named just image, or with non-digits after it, gives 0.
						image_index = parseInt(tagName.replace("image", ""), 0);
					} else if ("file".equals(tagName)) {
						image_filename = pullParser.nextText();
					} else if ("explain".equals(tagName)) {
						image_explain = pullParser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// Each closing image tag commits one entry from the values gathered inside it,
					// so file and explain must appear before that closing tag.
					if (tagName.startsWith("image")) {
						smileyAddList.add(new SmileyAdd(image_explain,
								image_filename, image_index));
					}
					break;
				default:
					break;
				}
				eventCode = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error ends the loop, but the entries added so far stay, and execution still
			// reaches the line that sets mIsReady to true.
			e.printStackTrace();
		} catch (IOException e) {
			RyLog.w("load smiley add failed");
			// Returns early with mIsReady left false; the finally block still closes the stream.
			return;
		} finally {
			RyFileUtils.closeQuietly(in);
		}

		mIsReady = true;
	}

	/**
	 * Returns defaultValue for null, empty or non-numeric text, so parseInt("abc", 0) gives 0.
	 */
	private int parseInt(String s, int defaultValue) {
		int ret = defaultValue;
		try {
			ret = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return ret;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public SmileyAdd getSmileyAdd(String fileName) {
		SmileyAdd ret = null;
		for (SmileyAdd smileyAdd : smileyAddList) {
			// Matches case-insensitively, with or without a .gif suffix, so "Smile" finds an entry
			// whose file is "smile.gif". Returns null when nothing matches.
			if (smileyAdd.getFileName().equalsIgnoreCase(fileName)
					|| smileyAdd.getFileName().equalsIgnoreCase(
							fileName + ".gif")) {
				ret = smileyAdd;
				break;
			}
		}
		return ret;
	}

	public SmileyAdd getSmileyAdd(int index) {
		// Indexes by list position, not by the parsed image number, and throws
		// IndexOutOfBoundsException for a position at or past the current count.
		return smileyAddList.get(index);
	}

	public Collection<SmileyAdd> getSmileyAdds() {
		// A read-only view over the live list, so entries the loader adds later appear in it.
		return Collections.unmodifiableList(this.smileyAddList);
	}

	public int getCount() {
		return smileyAddList.size();
	}

	/**
	 * Inner class, so each entry uses the enclosing package's Context to open its asset.
	 */
	public class SmileyAdd {

		public SmileyAdd(String explain, String fileName, int index) {
			this.explain = explain;
			this.fileName = fileName;
			this.index = index;
		}

		private String explain;

		private String fileName;

		private int index;

		private Drawable drawable;

		public String getExplain() {
			return explain;
		}

		public String getFileName() {
			return fileName;
		}

		public int getIndex() {
			return index;
		}

		public InputStream getInputStream() throws IOException {
			return context.getAssets().open(SMILEY_ADD_PATH + File.separator + fileName);
		}

		public Drawable getDrawable() {
			// Caches only a non-null result; if newDrawable returns null, the next call tries
			// decoding again.
			if (drawable == null) {
				drawable = newDrawable();
			}
			return drawable;
		}

		/**
		 * Decodes afresh on every call, unlike getDrawable, and returns null when neither GIF nor
		 * bitmap decoding succeeds.
		 */
		public Drawable newDrawable() {
			Drawable d = null;
			InputStream is = null;
			try {
				is = context.getAssets().open(SMILEY_ADD_PATH + File.separator + fileName);
				d = new GifDrawable(is);
			} catch (IOException e) {
				RyLog.w("smiley add %s decode error!", fileName);
				e.printStackTrace();
			}
			// fall back to a static bitmap when the asset is not a decodable gif
			if (d == null && is != null) {
				// is is non-null only when the asset opened, so a missing file skips the bitmap
				// attempt. The bitmap is read from a second stream that getInputStream opens, not
				// from is.
				Bitmap bitmap = null;
				try {
					bitmap = BitmapUtils.loadBitmap(getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					d = new BitmapDrawable(context.getResources(), bitmap);
				}
			}
			return d;
		}
	}
}
