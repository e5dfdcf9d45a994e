package com.quavidor.spring;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored accounts and the active one, in a SharedPreferences file: "ids" lists the account
 * ids in the order they were added, "active" is the active id, and each account keeps its name
 * and token pair under keys ending in its id.
 */
public class AccoutPersist {
	private static final String PREFS = "accounts";
	private Context mContext; // the application context of the last call, for getUserCount

	public class Accout {
		public long id;
		public String name;
		public String accessKey;
		public String accessSecret;
	}

	private SharedPreferences prefs(Context context) {
		mContext = context.getApplicationContext();
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static List<Long> ids(SharedPreferences sp) {
		List<Long> ids = new ArrayList<Long>();
		for (String s : sp.getString("ids", "").split(",")) {
			if (s.length() > 0) {
				ids.add(Long.valueOf(s));
			}
		}
		return ids;
	}

	private static String join(List<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		}
		return sb.toString();
	}

	private static void fill(SharedPreferences sp, long id, Accout accout) {
		accout.id = id;
		accout.name = sp.getString("name_" + id, null);
		accout.accessKey = sp.getString("key_" + id, null);
		accout.accessSecret = sp.getString("secret_" + id, null);
	}

	/** The id of the active account, 0 when there is none. */
	public long getActiveUser(Context context) {
		return prefs(context).getLong("active", 0);
	}

	/** Fills accout with the active account; false (accout untouched) when there is none. */
	public boolean getActiveAccout(Context context, Accout accout) {
		SharedPreferences sp = prefs(context);
		long id = sp.getLong("active", 0);
		if (!ids(sp).contains(id)) {
			return false;
		}
		fill(sp, id, accout);
		return true;
	}

	public List<Accout> getAllUser(Context context) {
		SharedPreferences sp = prefs(context);
		List<Accout> list = new ArrayList<Accout>();
		for (Long id : ids(sp)) {
			Accout accout = new Accout();
			fill(sp, id, accout);
			list.add(accout);
		}
		return list;
	}

	/** The number of stored accounts (read through the context of the last call; 0 before any). */
	public int getUserCount() {
		return mContext == null ? 0 : ids(prefs(mContext)).size();
	}

	/** Stores the account (a known id is updated) and makes it the active one. */
	public void saveAccout(Context context, Accout accout) {
		SharedPreferences sp = prefs(context);
		List<Long> ids = ids(sp);
		if (!ids.contains(accout.id)) {
			ids.add(accout.id);
		}
		sp.edit().putString("ids", join(ids)).putLong("active", accout.id)
				.putString("name_" + accout.id, accout.name).putString("key_" + accout.id, accout.accessKey)
				.putString("secret_" + accout.id, accout.accessSecret).commit();
	}

	/** Removes the account; when it was the active one, the first remaining becomes active (or none). */
	public void removeAccout(Context context, long id) {
		SharedPreferences sp = prefs(context);
		List<Long> ids = ids(sp);
		ids.remove(Long.valueOf(id));
		SharedPreferences.Editor editor = sp.edit().putString("ids", join(ids))
				.remove("name_" + id).remove("key_" + id).remove("secret_" + id);
		if (sp.getLong("active", 0) == id) {
			editor.putLong("active", ids.isEmpty() ? 0 : ids.get(0));
		}
		editor.commit();
	}
}
