/*
 * Lists every launcher activity except this app's own, sorted by label in the default locale, and
 * shows each with its icon and a lock or unlock image read from the saved locked-app settings.
 * updateData rebuilds the list from the package manager. It runs in the constructor and again
 * inside every notifyDataSetChanged, so after toggleLockState changes the saved setting, the
 * refresh re-queries the installed apps as well. release must be the last call, because the other
 * methods use the fields it sets to null.
 */
package com.pritato.appslocker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritato.common.skins.SkinSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppsLockerAdapter extends BaseAdapter {
     /**
      * Each entry pairs the label loaded at refresh time with its ResolveInfo, and the label is
      * the sort key.
      */
     List<Pair<String, ResolveInfo>> mApps = new ArrayList<Pair<String, ResolveInfo>>();
     Context  mContext;
     LayoutInflater mInflater;
     /**
      * Set on each updateData call, and getView uses it to load icons.
      */
     PackageManager mPm;
     
     public AppsLockerAdapter(Context context) {
     	mContext = context;
     	mInflater = LayoutInflater.from(context);
     	updateData();
     }
     
     public void updateData() {
    	 String selfPkgName = mContext.getPackageName();
    	 mApps.clear();
    	 // A MAIN intent with the LAUNCHER category matches app-list activities. A package with
    	 // several such activities appears once per activity.
    	 Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    	 mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	 mPm = mContext.getPackageManager();
    	 List<ResolveInfo> ril = mPm.queryIntentActivities(mainIntent, 0);
    	 for( ResolveInfo ri : ril) {
    		String appName = ri.loadLabel(mPm).toString();
    		// Entries whose package name is null or equals this app's package are skipped, so the
    		// locker never lists itself.
    		if (ri.activityInfo.packageName != null && !ri.activityInfo.packageName.equals(selfPkgName)) {
    			mApps.add(new Pair<String, ResolveInfo>(appName, ri));
    		}
    	 }
    	 Collections.sort(mApps, new LocalStringComparer());
     }

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return (position >= 0 && position < mApps.size())?mApps.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the sorted list, so an id changes whenever the list is reloaded and
		// reordered.
		return position;
	}
	
	class ViewHolder {
		public  ImageView mIcon;
		public  TextView mName;
		public  ImageView mCheckBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// For an out-of-range position no view is built and null is returned.
		if (position >= 0 && position < mApps.size()) {
			 Pair<String, ResolveInfo> data = mApps.get(position);
			 ViewHolder entry;
			 if (convertView == null) {
				 entry = new ViewHolder();
				 
				 // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when
				 // a row is first inflated.
				 convertView = mInflater.inflate(R.layout.apps_locker_list_item, null);
				 entry.mIcon = (ImageView)convertView.findViewById(R.id.app_icon);
				 entry.mName = (TextView)convertView.findViewById(R.id.app_name);
				 entry.mCheckBox = (ImageView)convertView.findViewById(R.id.lock_check_box);
				 
				 convertView.setTag(entry);
			 } else {
				 entry = (ViewHolder)convertView.getTag();
			 }
			 String appName = data.first;
			 Drawable icon = data.second.loadIcon(mPm);
			 String pkgName = data.second.activityInfo.applicationInfo.packageName;
			 entry.mName.setText(appName);
			 entry.mName.setTextColor(SkinSettings.getListTextColor(mContext, 1));
			 entry.mIcon.setImageDrawable(icon);
			 
			 // The lock state is read from settings on every bind, so the image follows the stored
			 // value and not a cached flag.
			 if (AppsLockerSettings.isAppLocked(mContext, pkgName)) {
			    entry.mCheckBox.setImageResource(R.drawable.check_box_lock);
			 } else {
			    entry.mCheckBox.setImageResource(R.drawable.check_box_unlock);
			 }
			 view = convertView;
		}
		return view;
	}
	
	public void toggleLockState(int pos) {
		// pos is not range-checked here, so callers must pass a valid position.
		ResolveInfo ri = mApps.get(pos).second;
		String pkgName = ri.activityInfo.applicationInfo.packageName;
		if (AppsLockerSettings.isAppLocked(mContext, pkgName)) {
			AppsLockerSettings.removeAppForLock(mContext, pkgName);
		} else {
			AppsLockerSettings.addAppForLock(mContext, pkgName);
		}
		// Goes through the override below, which reloads the app list before observers redraw.
		notifyDataSetChanged();
	}
	
	public void release() {
		mContext = null;
		mPm = null;
		mInflater = null;
		mApps.clear();
	}
	
	private class LocalStringComparer implements Comparator<Pair<String, ResolveInfo>> {

		@Override
		public int compare(Pair<String, ResolveInfo> s1,
				Pair<String, ResolveInfo> s2) {
			int result = 0;
			// If either label is null the pair counts as equal. Otherwise a Collator for the
			// default locale orders the labels, with a plain String comparison as the fallback.
			if (s1.first != null && s2.first != null) {
				Collator collator = Collator.getInstance(Locale.getDefault());
				if (collator != null) {
					result = collator.compare(s1.first, s2.first);
				} else {
					result = s1.first.compareTo(s2.first);
				}
			}
			return result;
		}
		
	}

	@Override
    public void notifyDataSetChanged() {
        updateData();
        super.notifyDataSetChanged();
    }
}
