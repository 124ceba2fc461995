/*
 * Schedules a daily local notification from Lua and shows it when the alarm fires. Lua calls
 * scheduleNotification through the wrapper that getNamedClass returns. That method builds the
 * notification, packs it into a broadcast intent aimed back at this receiver, and hands the intent
 * to AlarmManager as a repeating daily alarm. When the alarm fires, onReceive unpacks the
 * notification, posts it, and records an analytics event through Analytics. On API 26+,
 * createNotificationChannel must have run before any notification can be shown.
 */
package plugin.firebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Calendar;
import java.util.GregorianCalendar;

import plugin.facebook.R;

public class AlarmReceiver extends BroadcastReceiver {

    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";
    /**
     * Holds the alarm intent from the latest scheduleNotification call, so the next call can
     * cancel that alarm. It is static, so every instance of this class shares it.
     */
    public static PendingIntent prevPendingIntent;

    public static AlarmReceiver alarmReceiver;

    /**
     * Creates one shared instance on the first call and returns that same instance on later calls.
     */
    public static AlarmReceiver getInstance() {
        if(alarmReceiver == null) {
            alarmReceiver = new AlarmReceiver();
        }
        return alarmReceiver;
    }

    public NamedJavaFunction getNamedClass() {
        return new ScheduleNotificationWrapper();
    }

    /**
     * The channel id "BingoDice" must match the id given to NotificationCompat.Builder in
     * scheduleNotification. On API 26+ a notification whose channel does not exist is not shown.
     */
    public static void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("BingoDice", "BingoDiceAPP", importance);
            channel.setDescription("For local notification");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = CoronaEnvironment.getCoronaActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the extras that scheduleNotification stored under NOTIFICATION and
        // NOTIFICATION_ID. A missing id falls back to 0.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        if(notificationManager != null) {
            try {
                // Id 100 is the id scheduleNotification stores, so an earlier copy that is still
                // visible is removed before the new one is posted.
                notificationManager.cancel(100);
                notificationManager.notify(notificationId, notification);
            }
            catch (Exception e) {}
        }
        Log.d("ALARAM_RECEIVER", "This is on call notification");
        // Analytics.INSTANCE queues this event if Analytics.init has not run yet, and init sends
        // it later when it drains the queue.
        Analytics.INSTANCE.logEvent("local_notification_clicked", null);
    }

    /**
     * Lua arguments are message, title, hour and minute. checkString and checkInteger raise a Lua
     * error when an argument has the wrong type.
     */
    public int scheduleNotification(LuaState L) {
        String message = L.checkString(1);
        String title = L.checkString(2);
        int hour = L.checkInteger(3);
        int min = L.checkInteger(4);
        System.out.println("scheduling for hour ");
        System.out.println(hour);
        System.out.println(min);
        Context context = CoronaEnvironment.getApplicationContext();
        int notificationId = 100;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"BingoDice")
           .setContentTitle(title)
           .setContentText(message)
           .setAutoCancel(true)
           .setSmallIcon(R.drawable.corona)
           .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Tapping the notification reopens the Corona activity.
        Intent i = new Intent(context, CoronaActivity.class);
        // Finish building the notification
        builder.setContentIntent(
            PendingIntent.getActivity(context, 100, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification notification = builder.build();

        // The broadcast targets this same class, so the alarm ends in onReceive. Request code 100
        // with FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent, so only the latest
        // title and message are delivered.
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.putExtra(NOTIFICATION_ID, notificationId);
        myIntent.putExtra(NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
                myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Stops the previous repeating alarm before the new one is set, so only one daily alarm
        // stays active.
        if (prevPendingIntent != null && alarmManager != null) {
            alarmManager.cancel(prevPendingIntent);
            prevPendingIntent = null;
        }

        // Keeps today's date and replaces only the time of day, with seconds and milliseconds set
        // to zero. Calendar is lenient by default, so an hour of 25 rolls over to 01:00 the next
        // day.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        prevPendingIntent = pendingIntent;

        // Example: a call at 21:30 with hour 20 and min 0 finds that today's 20:00 has passed. A
        // day is added, so the first alarm fires tomorrow at 20:00 and then every INTERVAL_DAY.
        if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        }


        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent);
        }


        return 1;
    }

    /**
     * Exposes scheduleNotification to Lua under that name. As an inner class, it calls the method
     * on the enclosing instance.
     */
    class ScheduleNotificationWrapper implements NamedJavaFunction {

        public ScheduleNotificationWrapper() {
        }

        @Override
        public int invoke( LuaState L ) {
            return scheduleNotification(L);
        }

        @Override
        public String getName() {
            return "scheduleNotification";
        }
    }
}
