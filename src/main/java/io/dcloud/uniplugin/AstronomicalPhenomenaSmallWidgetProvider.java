/*
 * Home-screen widget that shows a short date, a title and up to three phenomena rows. The system
 * update callback and a broadcast of the phenomena action or the standard update action both lead
 * to updateWidgets. updateWidgets fetches the data once on a background thread and pushes views
 * built from it to each widget id. buildRemoteViews shortens the date, and bindRows fills the rows
 * in order and hides any row without an item.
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

public class AstronomicalPhenomenaSmallWidgetProvider extends AppWidgetProvider {
    /**
     * A single-thread executor shared by every instance of this provider, so fetches run off the
     * calling thread, one at a time, in the order they were submitted.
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
        // Any other action stops after super.onReceive, and super.onReceive still handles the
        // standard callbacks.
        if (!AstroProductConfig.PHENOMENA_WIDGET_ACTION.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // On this path the ids come from the manager, which returns every placed widget of this
        // provider, not from the intent extras.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AstronomicalPhenomenaSmallWidgetProvider.class));
        updateWidgets(context, appWidgetManager, ids);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        EXECUTOR.execute(() -> {
            AstroWidgetRepository.PhenomenaData data = AstroWidgetRepository.fetchPhenomena();
            for (int appWidgetId : appWidgetIds) {
                // A fresh RemoteViews is built for each id, all from the same fetched data.
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, data));
            }
        });
    }

    private RemoteViews buildRemoteViews(Context context, AstroWidgetRepository.PhenomenaData data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_phenomena_small);
        // A value of five or more characters keeps only its last five, so a ten-character value
        // loses its first five; a shorter value is shown unchanged.
        String shortDate = data.date.length() >= 5 ? data.date.substring(data.date.length() - 5) : data.date;
        views.setTextViewText(R.id.phenomena_date, shortDate);
        views.setTextViewText(R.id.phenomena_title, data.title);
        int[] rows = new int[]{R.id.phenomena_row_1, R.id.phenomena_row_2, R.id.phenomena_row_3};
        bindRows(views, data.items, rows);
        return views;
    }

    private void bindRows(RemoteViews views, List<AstroWidgetRepository.PhenomenaItem> items, int[] rows) {
        for (int i = 0; i < rows.length; i++) {
            if (i < items.size()) {
                AstroWidgetRepository.PhenomenaItem item = items.get(i);
                // Keeps the five characters that sit before the last three, so a value ending in
                // "HH:MM:SS" shows "HH:MM". A value of five to seven characters starts at index 0
                // and keeps all but its last three characters. A value under five characters is
                // shown whole.
                String time = item.datetime.length() >= 5 ? item.datetime.substring(Math.max(item.datetime.length() - 8, 0), Math.max(item.datetime.length() - 3, 0)) : item.datetime;
                views.setTextViewText(rows[i], "• " + time + "  " + item.description);
                views.setViewVisibility(rows[i], View.VISIBLE);
            } else {
                views.setTextViewText(rows[i], "");
                // GONE rather than INVISIBLE, so the layout closes the gap when there are fewer
                // than three items.
                views.setViewVisibility(rows[i], View.GONE);
            }
        }
    }
}
