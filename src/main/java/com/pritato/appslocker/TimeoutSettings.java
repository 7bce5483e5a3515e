/*
 * Keeps a map from string keys to long values in its own SharedPreferences file, named after this
 * class. addTimeoutApp writes or overwrites one entry, getTimeoutApps returns all entries as
 * pairs, and clearAll removes them. Every method goes through getSP, which opens the file once and
 * then reuses it.
 */
package com.pritato.appslocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TimeoutSettings {
    private static SharedPreferences mSp;

    static SharedPreferences getSP(Context context) {
        // The first caller's context opens the preferences; later calls return the cached instance
        // whatever context they pass.
        if (mSp == null) {
            mSp = context.getSharedPreferences(TimeoutSettings.class.getName(), Context.MODE_PRIVATE);
        }
        return mSp;
    }

    public static List<Pair<String, Long>> getTimeoutApps(Context context) {
        SharedPreferences sp = getSP(context);
        Set<String> keys = sp.getAll().keySet();
        // The list follows the key set's order; an empty file yields an empty list.
        List<Pair<String, Long>> ret = new ArrayList<Pair<String, Long>>();
        Iterator<String> keyIter = keys.iterator();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            // Values here are written only as longs by addTimeoutApp, which getLong relies on;
            // since the key comes from the file, the default 0 is not used for it.
            long time = sp.getLong(key, 0);
            Pair<String, Long> pair = new Pair<String, Long>(key, Long.valueOf(time));
            ret.add(pair);
        }
        return ret;
    }

    public static void clearAll(Context context) {
        SharedPreferences sp = getSP(context);
        Set<String> keys = sp.getAll().keySet();
        Iterator<String> keyIter = keys.iterator();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            // Each removal is committed on its own and synchronously, so the file is empty once
            // the loop ends.
            sp.edit().remove(key).commit();
            _MyLog.d("Remove key:" + key);
        }
    }

    public static void addTimeoutApp(Context context, String key, long time) {
        SharedPreferences sp = getSP(context);
        // Writing an existing key replaces its earlier value.
        sp.edit().putLong(key, time).commit();
    }
}
