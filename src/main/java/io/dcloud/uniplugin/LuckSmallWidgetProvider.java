/*
 * Draws the small luck home-screen widget: a title, today's date and three vertical bars for love,
 * career and study. Updates come from the system's onUpdate or from a broadcast with the luck
 * widget action or the standard update action, and both paths go through updateWidgets. That
 * method moves the data fetch and the drawing onto one shared background thread, then pushes the
 * same data to every widget id. Each bar is a rounded bitmap whose filled part rises from the
 * bottom in proportion to a value from 0 to 100.
 */
package io.dcloud.uniplugin;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uni.dcloud.io.uniplugin_module.R;

public class LuckSmallWidgetProvider extends AppWidgetProvider {

    /**
     * Static, so it outlives each short-lived provider instance; its single thread runs this
     * class's refreshes one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // A null intent gives a null action, which fails both checks and returns early.
        String action = intent == null ? null : intent.getAction();
        if (!AstroProductConfig.LUCK_WIDGET_ACTION.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Ids are looked up from the manager rather than read from the intent, so every placed
        // instance of this provider is redrawn.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, LuckSmallWidgetProvider.class));
        updateWidgets(context, manager, ids);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With no placed widgets there is nothing to draw, so no fetch is queued.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        EXECUTOR.execute(() -> {
            // Fetched once per run and shared by all ids, while a new RemoteViews is still built
            // for each id.
            AstroWidgetRepository.LuckData data = AstroWidgetRepository.fetchLuck(context);
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, data));
            }
        });
    }

    private RemoteViews buildRemoteViews(Context context, AstroWidgetRepository.LuckData data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_luck_small);
        views.setTextViewText(R.id.widget_title, data.birthInfo.getString("name"));
        // Full English month name, day and four-digit year, whatever the device locale.
        views.setTextViewText(R.id.widget_date_name, new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(new Date()));
        bindBar(context, views, R.id.progress_love, data.love, "#E6A9C9", "#F3E3EC");
        bindBar(context, views, R.id.progress_career, data.career, "#AFC0F0", "#E8ECF9");
        bindBar(context, views, R.id.progress_study, data.study, "#EACF97", "#F6EEDC");
        WidgetClickHelper.bindOpenWidgetSetup(context, views);
        return views;
    }

    private void bindBar(Context context, RemoteViews views, int viewId, int value, String activeColor, String inactiveColor) {
        // The value is clamped to 0..100 first, so -5 draws an empty bar and 130 a full one; bars
        // in this layout are 36 dp tall.
        views.setImageViewBitmap(viewId, createBarBitmap(context, Math.max(0, Math.min(100, value)), Color.parseColor(activeColor), Color.parseColor(inactiveColor), 36));
    }

    private Bitmap createBarBitmap(Context context, int value, int activeColor, int inactiveColor, int heightDp) {
        int widthPx = dpToPx(context, 8);
        int heightPx = dpToPx(context, heightDp);
        // Half the width as corner radius gives fully rounded ends.
        float radiusPx = widthPx / 2.0F;
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(inactiveColor);
        canvas.drawRoundRect(new RectF(0, 0, widthPx, heightPx), radiusPx, radiusPx, paint);
        if (value > 0) {
            // At density 2.0 the track is 16 by 72 px; a value of 50 fills 36 px from the bottom,
            // and a value of 1 gives 0.72, raised to the 1 px minimum so it stays visible.
            float activeHeight = Math.max(1.0F, heightPx * value / 100.0F);
            paint.setColor(activeColor);
            canvas.drawRoundRect(new RectF(0, heightPx - activeHeight, widthPx, heightPx), radiusPx, radiusPx, paint);
        }
        return bitmap;
    }

    private int dpToPx(Context context, int dp) {
        // Scales by screen density and rounds to the nearest pixel, so 8 dp at density 1.5 becomes
        // 12 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
