/*
 * Applies the fixed skin-1 colour resources to views the caller names by id; the skin argument is
 * accepted, but every method uses the same colours. Views that are missing, or that are not
 * TextViews when a text colour is set, are skipped instead of failing, so callers can pass ids
 * that a layout lacks.
 */
package com.pritato.common.skins;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pritato.appslocker.R;

// Only skin 1 exists: its colours are in res/values/colors.xml.
public class SkinSettings {

	public static void setTitleAndBg(Activity activity, int titleId, int parentId, int skin) {
		View title = activity.findViewById(titleId);
		if (title != null) {
			title.setBackgroundColor(color(activity, R.color.skin1_title_bg));
			// The title's own app_name child also gets the title text colour.
			setTextColor(title.findViewById(R.id.app_name), color(activity, R.color.skin1_title_text));
		}
		View parent = activity.findViewById(parentId);
		if (parent != null) {
			parent.setBackgroundColor(color(activity, R.color.skin1_page_bg));
		}
	}

	public static void setTitleTextColor(Activity activity, int viewId, int skin) {
		setTextColor(activity.findViewById(viewId), color(activity, R.color.skin1_title_text));
	}

	public static void setNormalTextColor(Activity activity, int viewId, int skin) {
		setTextColor(activity.findViewById(viewId), color(activity, R.color.skin1_normal_text));
	}

	public static void setSeparator(Activity activity, int viewId, int skin) {
		View view = activity.findViewById(viewId);
		if (view != null) {
			view.setBackgroundColor(color(activity, R.color.skin1_separator));
		}
	}

	public static int getListTextColor(Context context, int skin) {
		return color(context, R.color.skin1_list_text);
	}

	private static void setTextColor(View view, int color) {
		// instanceof is false for null, so a view that findViewById did not find is simply
		// ignored.
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		}
	}

	private static int color(Context context, int id) {
		return context.getResources().getColor(id);
	}
}
