/*
 * Larger home-screen widget that lists up to five phenomena rows under a trimmed date and a title.
 * It reacts to the system update callback and to broadcasts of the phenomena action or the
 * standard update action. Each refresh runs fetchPhenomena on a background thread, then
 * buildRemoteViews and bindRows turn the result into views for each widget id. It uses its own
 * layout and its own executor.
 */
package io.dcloud.uniplugin;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uni.dcloud.io.uniplugin_module.R;

public class AstronomicalPhenomenaWidgetProvider extends AppWidgetProvider {
    /**
     * This executor is separate from the small widget's, so the two providers refresh
     * independently. Within this provider, requests queue on one thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent == null ? null : intent.getAction();
        // Both sizes react to the same phenomena action, so a single broadcast of it is enough to
        // trigger each provider.
        if (!AstroProductConfig.PHENOMENA_WIDGET_ACTION.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds is asked for this provider's component only, so widgets of the small
        // variant are left alone.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AstronomicalPhenomenaWidgetProvider.class));
        updateWidgets(context, appWidgetManager, ids);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When there is nothing to update, no fetch is queued.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        EXECUTOR.execute(() -> {
            AstroWidgetRepository.PhenomenaData data = AstroWidgetRepository.fetchPhenomena();
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, data));
            }
        });
    }

    private RemoteViews buildRemoteViews(Context context, AstroWidgetRepository.PhenomenaData data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_phenomena);
        // Shows the last five characters of the date when it has at least five. A shorter date is
        // shown as it is.
        String shortDate = data.date.length() >= 5 ? data.date.substring(data.date.length() - 5) : data.date;
        views.setTextViewText(R.id.phenomena_date, shortDate);
        views.setTextViewText(R.id.phenomena_title, data.title);
        // The row count comes from this array. Items beyond the fifth are never shown.
        int[] rows = new int[]{R.id.phenomena_row_1, R.id.phenomena_row_2, R.id.phenomena_row_3, R.id.phenomena_row_4, R.id.phenomena_row_5};
        bindRows(views, data.items, rows);
        return views;
    }

    private void bindRows(RemoteViews views, List<AstroWidgetRepository.PhenomenaItem> items, int[] rows) {
        for (int i = 0; i < rows.length; i++) {
            if (i < items.size()) {
                AstroWidgetRepository.PhenomenaItem item = items.get(i);
                // The slice runs from length-8 to length-3. For a 19-character value that is
                // indices 11 to 16, which is five characters. Values under five characters pass
                // through untouched.
                String time = item.datetime.length() >= 5 ? item.datetime.substring(Math.max(item.datetime.length() - 8, 0), Math.max(item.datetime.length() - 3, 0)) : item.datetime;
                views.setTextViewText(rows[i], "• " + time + "  " + item.description);
                views.setViewVisibility(rows[i], View.VISIBLE);
            } else {
                views.setTextViewText(rows[i], "");
                // Empty rows are cleared as well as hidden, so no text from an earlier update is
                // left behind.
                views.setViewVisibility(rows[i], View.GONE);
            }
        }
    }
}
