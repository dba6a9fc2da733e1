/*
 * Posts status-bar notifications through one shared instance that holds a context and two icon
 * resources. create builds that instance once and ignores later calls, and shared returns it, or
 * null before create. Plain notifications take rising ids starting at 2, so each one stays on
 * screen separately. Progress notifications reuse id 1, so each call replaces the previous one,
 * and cancel removes it. isNotificationEnabled reads the post-notification app op through
 * reflection.
 */
package jp.co.dradania.exilimcore.util;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationUtil {

	private static final int NOTIFICATION_ID_WITH_PROGRESS = 1;

	private int mNotificationId = NOTIFICATION_ID_WITH_PROGRESS + 1;

	@SuppressWarnings("deprecation")
	private static class NotificationManagerCompatKitKat {

		private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
		private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

		/**
		 * Looks up the checkOpNoThrow(int, int, String) method and the OP_POST_NOTIFICATION field
		 * of AppOpsManager by reflection and calls the method with this app's uid and package; the
		 * result is true only when it is MODE_ALLOWED.
		 */
		static boolean areNotificationsEnabled(Context context){
			AppOpsManager mAppOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid; 

			Class<?> appOpsClass = null; 
			try {
				appOpsClass = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
				Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

				// The field is static, so the argument passed to get is ignored.
				int value = (Integer)opPostNotificationValue.get(Integer.class);
				return ((Integer)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
			} catch (ClassNotFoundException e) {
			} catch (NoSuchMethodException e) {
			} catch (NoSuchFieldException e) {
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			} catch (RuntimeException e) {
			}
			// Reached only after a reflection failure, so an unknown answer is treated as enabled.
			return true;
		}

	}

	private final Context mContext;

	private final int mLargeIconResID, mSmallIconResID;

	private NotificationUtil(Context context, int largeIconResID, int smallIconResId) {
		mContext = context;
		mLargeIconResID = largeIconResID;
		mSmallIconResID = smallIconResId;
	}

	private static NotificationUtil sInstance = null;

	public static void create(Context context, int largeIconResID, int smallIconResId) {
		// Later calls with other icons or another context are ignored; the first ones are kept.
		if (sInstance == null) {
			sInstance = new NotificationUtil(context, largeIconResID, smallIconResId);
		}
	}

	public static NotificationUtil shared() {
		return sInstance;
	}

	public static boolean isNotificationEnabled(Context context){
		return NotificationManagerCompatKitKat.areNotificationsEnabled(context);
	}

	public void postNotification(String ticker, String text) {
		Notification.Builder builder = new Notification.Builder(mContext)
		.setWhen(System.currentTimeMillis()).setTicker(ticker).setSmallIcon(mSmallIconResID)
		.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeIconResID)).setContentTitle(ticker)
		.setContentText(text);
		// Post-increment: the first call uses id 2, the next one 3.
		post(mContext, builder, mNotificationId++);
	}

	/**
	 * Shows a determinate bar plus a percentage in integer math: max 200 and progress 50 give
	 * "25%", and max 0 gives "0%" instead of dividing by zero.
	 */
	public void postNotificationWithProgress(String ticker, String text, int max, int progress) {
		Notification.Builder builder = new Notification.Builder(mContext)
		.setWhen(System.currentTimeMillis()).setTicker(ticker).setSmallIcon(mSmallIconResID)
		.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeIconResID)).setContentTitle(ticker)
		.setContentText(text).setProgress(max, progress, false).setContentInfo((max == 0 ? 0 : progress * 100/max) + "%");

		post(mContext, builder, NOTIFICATION_ID_WITH_PROGRESS);
	}

	public void cancel() {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID_WITH_PROGRESS);
	}

	@SuppressWarnings("deprecation")
	private static void post(Context context, Notification.Builder builder, int notificationID) {

		Notification notification = null;
		// build() exists from API 16; older releases only have getNotification().
		if (Build.VERSION.SDK_INT >= 16) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationID, notification);
	}
}
