/*
 * Makes a tap on a widget's root view open the app with a fixed setup URI and a widgetRoute extra.
 */
package io.dcloud.uniplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import uni.dcloud.io.uniplugin_module.R;

final class WidgetClickHelper {
    private static final int REQUEST_WIDGET_SETUP = 4310;
    private static final String WIDGET_SETUP_URI = "aizhanxingapp:widgetSetup";

    private WidgetClickHelper() {
    }

    static void bindOpenWidgetSetup(Context context, RemoteViews views) {
        // Prefers the app's own launch intent. When there is none, a bare VIEW intent resolved by
        // the URI is used.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
        }
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(WIDGET_SETUP_URI));
        intent.putExtra("widgetRoute", "widgetSetup");
        // NEW_TASK is required to start an activity from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT gives every widget using this helper one
        // shared PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_WIDGET_SETUP,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
    }
}
