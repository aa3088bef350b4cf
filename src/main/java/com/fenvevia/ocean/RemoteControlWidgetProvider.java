/*
 * Home-screen widget with four buttons that forward a remote command to MainActivity. onUpdate
 * wires each button to a broadcast back to this provider that carries its own action. onReceive
 * maps that action to a short command name, and sendRemoteAction opens MainActivity with that name
 * in the "widget_remote_action" extra.
 */
package com.fenvevia.ocean;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class RemoteControlWidgetProvider extends AppWidgetProvider {

    /**
     * The caller in this class passes a receiver context, not an Activity, so NEW_TASK is needed
     * to start an activity from it. SINGLE_TOP lets a MainActivity already at the top of its task
     * receive the intent through onNewIntent instead of stacking a new instance.
     */
    public static void sendRemoteAction(Context context, String remoteAction) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("widget_remote_action", remoteAction);
        context.startActivity(intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every widget instance gets identical PendingIntents, because request codes 1 to 4 and
        // the intents do not depend on appWidgetId. A button press therefore carries no
        // information about which instance sent it.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_remote_control);

            Intent intent = new Intent(context, RemoteControlWidgetProvider.class);
            intent.setAction("com.fenvevia.ocean.ACTION_UNLOCK");
            // The distinct actions already make the four intents differ for PendingIntent
            // matching. FLAG_UPDATE_CURRENT refreshes an existing match, and FLAG_IMMUTABLE stops
            // the holder from changing the intent.
            remoteViews.setOnClickPendingIntent(R.id.widget_btn_unlock,
                PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            Intent intent2 = new Intent(context, RemoteControlWidgetProvider.class);
            intent2.setAction("com.fenvevia.ocean.ACTION_LOCK");
            remoteViews.setOnClickPendingIntent(R.id.widget_btn_lock,
                PendingIntent.getBroadcast(context, 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            Intent intent3 = new Intent(context, RemoteControlWidgetProvider.class);
            intent3.setAction("com.fenvevia.ocean.ACTION_TRUNK");
            remoteViews.setOnClickPendingIntent(R.id.widget_btn_trunk,
                PendingIntent.getBroadcast(context, 3, intent3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            Intent intent4 = new Intent(context, RemoteControlWidgetProvider.class);
            intent4.setAction("com.fenvevia.ocean.ACTION_AC");
            remoteViews.setOnClickPendingIntent(R.id.widget_btn_ac,
                PendingIntent.getBroadcast(context, 4, intent4, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so standard widget broadcasts such as APPWIDGET_UPDATE still
        // reach onUpdate. Those actions then reach the default branch below and return without
        // launching anything.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action != null) {
            String remoteAction;
            switch (action) {
                case "com.fenvevia.ocean.ACTION_AC":
                    remoteAction = "ac";
                    break;
                case "com.fenvevia.ocean.ACTION_LOCK":
                    remoteAction = "lock";
                    break;
                case "com.fenvevia.ocean.ACTION_TRUNK":
                    remoteAction = "trunk";
                    break;
                case "com.fenvevia.ocean.ACTION_UNLOCK":
                    remoteAction = "unlock";
                    break;
                default:
                    return;
            }
            sendRemoteAction(context, remoteAction);
        }
    }
}
