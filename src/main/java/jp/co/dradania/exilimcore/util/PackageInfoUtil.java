/*
 * Answers questions about installed packages and resolvable activities through the context's
 * PackageManager. Each method returns false or an empty string when the context is null. The
 * package-name check turns an unknown package into false, and the two name getters turn any
 * exception into an empty string.
 */
package jp.co.dradania.exilimcore.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageInfoUtil {
	public static boolean isFoundActivity(ContextWrapper contextWrapper, Intent intent) {
		boolean ret = false;
		if (null != contextWrapper) {
			PackageManager pm = contextWrapper.getPackageManager();
			if (null != pm) {
				// Flags 0 counts any matching activity, while the Intent overload of isInstalled
				// passes MATCH_DEFAULT_ONLY and so counts only activities that accept
				// CATEGORY_DEFAULT.
				List<ResolveInfo> resolveinfos = pm.queryIntentActivities(intent, 0);
				if (0 < resolveinfos.size()) {
					ret = true;
				}
			}
		}

		return ret;
	}

	public static boolean isInstalled(ContextWrapper contextWrapper, String packageName) {
		boolean ret = false;
		if (null != contextWrapper) {
			PackageManager pm = contextWrapper.getPackageManager();
			if (null != pm) {
				try {
					ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
					if (info != null) {
						ret = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;

	}

	public static boolean isInstalled(ContextWrapper contextWrapper, Intent intent) {
		boolean ret = false;
		if ((null != contextWrapper) && (null != intent)) {
			PackageManager pm = contextWrapper.getPackageManager();
			if (null != pm) {
				List<ResolveInfo> resolveinfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (0 < resolveinfos.size()) {
					ret = true;
				}
			}
		}

		return ret;
	}

	static public String getVersionName(ContextWrapper cw) {
		try {
			if(cw != null) {
				return cw.getPackageManager().getPackageInfo(cw.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	static public String getApplicationName(ContextWrapper cw) {
		try {
			if(cw != null) {
				// loadLabel resolves the app's label resource and falls back to the package name
				// when no label is set.
				return cw.getPackageManager().getPackageInfo(cw.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(cw.getPackageManager()).toString();
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}
}
