package com.torbenia.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class UIUtils {

	/**
	 * Text holding both '<' and '>' is parsed as HTML and its links become tappable through
	 * LinkMovementMethod. Null or empty text clears the view, and anything else is shown as plain
	 * text.
	 */
	public static void setTextMaybeHtml(TextView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setText("");
		} else if (text.contains("<") && text.contains(">")) {
			view.setText(Html.fromHtml(text));
			view.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			view.setText(text);
		}
	}
	
	/**
	 * This uses the same HTML test as setTextMaybeHtml but does not set a movement method, so
	 * tapping a link does not open it.
	 */
	public static void setTextMaybeHtmlNoFollow(TextView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setText("");
		} else if (text.contains("<") && text.contains(">")) {
			view.setText(Html.fromHtml(text));
		} else {
			view.setText(text);
		}
	}

	/**
	 * The name is lower-cased under the assets "images/" folder, so "Logo.PNG" opens
	 * "images/logo.png". A missing asset throws IOException.
	 */
	public static void setImageBitmapFromAsset(Context context, ImageView view, String source) throws IOException {		
		BufferedInputStream is = new BufferedInputStream(context.getAssets().open("images/" + source.toLowerCase(Locale.ROOT)), 8192);
		view.setImageBitmap(BitmapFactory.decodeStream(is));
		if (is != null) {
            is.close();
        }
	}
	
	/**
	 * This reads the same lower-cased "images/" asset path as setImageBitmapFromAsset.
	 */
	public static void setImageBitmapFromWebOrCache (Context context, ImageView view, String source) throws IOException {		
		BufferedInputStream is = new BufferedInputStream(context.getAssets().open("images/" + source.toLowerCase(Locale.ROOT)), 8192);
		view.setImageBitmap(BitmapFactory.decodeStream(is));
		if (is != null) {
            is.close();
        }
	}
	
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@SuppressLint("NewApi")
	public static boolean isTablet(Context context) {
		// smallestScreenWidthDp exists from HONEYCOMB_MR2 on, and this guard is what the NewApi
		// suppression relies on. From that level, 600 dp or more counts as a tablet. Older devices
		// fall back to the screen-size bucket, xlarge and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		} else {
			return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
	}
	
	public static boolean isHoneycombTablet(Context context) {
		return isHoneycomb() && isTablet(context);
	}
	
	public static long getCurrentTime(Context context) {
		return System.currentTimeMillis();
	}
	
	/**
	 * Only MEDIA_MOUNTED gives true. Read-only and every other state give false.
	 */
	public static boolean canWriteCache() {
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read from and write to the media
			return true;
		} else if (android.os.Environment.MEDIA_MOUNTED.equals(state)
				|| android.os.Environment.MEDIA_MOUNTED_READ_ONLY
						.equals(state)) {
			// We can only read the media
			return false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
		}
		return false;
	}

	public static Drawable getIconForIntent(Context context, Intent data) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(data,
				PackageManager.MATCH_DEFAULT_ONLY);
		// Returns null when no activity matches, otherwise the icon of the first match.
		// MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT.
		return resolveInfos.size() > 0 ? resolveInfos.get(0).loadIcon(pm) : null;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed here,
	 * so that is left to the caller. A read or write error reaches the caller, whose output is
	 * then incomplete.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        while(true)
        {
          int count=is.read(bytes, 0, buffer_size);
          if(count==-1)
              break;
          // Only count bytes are written, because the final read usually fills the buffer only
          // in part.
          os.write(bytes, 0, count);
        }
    }
}
