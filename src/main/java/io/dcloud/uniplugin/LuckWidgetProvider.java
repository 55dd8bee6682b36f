/*
 * Draws the large luck home-screen widget: a name, a line of three sign characters, today's date,
 * a lucky word and six vertical bars for love, career, study, social, wealth and health. The
 * system's onUpdate and broadcasts with the luck widget action or the standard update action both
 * go through updateWidgets. That method runs the data fetch and the drawing on one shared
 * background thread and applies the result to every placed widget id. Bars are bitmaps whose
 * filled part rises from the bottom in proportion to a value clamped to 0 to 100.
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

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uni.dcloud.io.uniplugin_module.R;

public class LuckWidgetProvider extends AppWidgetProvider {

    /**
     * Static single-thread executor: refreshes of this provider queue up and run one after
     * another, off the broadcast thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Broadcasts with any other action go only to the base class and cause no redraw here.
        String action = intent == null ? null : intent.getAction();
        if (!AstroProductConfig.LUCK_WIDGET_ACTION.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Ids come from the manager for this class, not from the intent extras, so all its placed
        // widgets are redrawn.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, LuckWidgetProvider.class));
        updateWidgets(context, manager, ids);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Null or empty id lists return before any work is queued.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        EXECUTOR.execute(() -> {
            // One fetch serves every widget id in this run.
            AstroWidgetRepository.LuckData data = AstroWidgetRepository.fetchLuck(context);
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, data));
            }
        });
    }

    private RemoteViews buildRemoteViews(Context context, AstroWidgetRepository.LuckData data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_luck);
        views.setTextViewText(R.id.widget_title, data.birthInfo.getString("name"));
        views.setTextViewText(R.id.widget_subtitle, signLine(data.birthInfo));
        views.setTextViewText(R.id.widget_date_name, new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(new Date()));
        // The text is whatever luckyWord on the data object returns; nothing is formatted here.
        views.setTextViewText(R.id.widget_lucky_word, data.luckyWord());

        bindBar(context, views, R.id.progress_love, data.love, "#E6A9C9", "#F3E3EC");
        bindBar(context, views, R.id.progress_career, data.career, "#AFC0F0", "#E8ECF9");
        bindBar(context, views, R.id.progress_study, data.study, "#EACF97", "#F6EEDC");
        bindBar(context, views, R.id.progress_social, data.socialization, "#D4A8F0", "#F1E6F8");
        bindBar(context, views, R.id.progress_wealth, data.wealth, "#F0C7B4", "#F8EDE7");
        bindBar(context, views, R.id.progress_health, data.health, "#6FD2AD", "#E2F6EE");
        WidgetClickHelper.bindOpenWidgetSetup(context, views);
        return views;
    }

    private void bindBar(Context context, RemoteViews views, int viewId, int value, String activeColor, String inactiveColor) {
        // Bars in this layout are 40 dp tall, against 36 in the small widget, and values outside
        // 0..100 are clamped before drawing.
        views.setImageViewBitmap(viewId, createBarBitmap(context, Math.max(0, Math.min(100, value)), Color.parseColor(activeColor), Color.parseColor(inactiveColor), 40));
    }

    private Bitmap createBarBitmap(Context context, int value, int activeColor, int inactiveColor, int heightDp) {
        int widthPx = dpToPx(context, 8);
        int heightPx = dpToPx(context, heightDp);
        float radiusPx = widthPx / 2.0F;
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(inactiveColor);
        // The inactive colour fills the whole track first, and the active part is painted over its
        // lower portion.
        canvas.drawRoundRect(new RectF(0, 0, widthPx, heightPx), radiusPx, radiusPx, paint);
        if (value > 0) {
            // At density 3.0 the track is 24 by 120 px; a value of 25 gives 120 × 25 / 100 = 30 px
            // filled, and small values never drop below 1 px.
            float activeHeight = Math.max(1.0F, heightPx * value / 100.0F);
            paint.setColor(activeColor);
            canvas.drawRoundRect(new RectF(0, heightPx - activeHeight, widthPx, heightPx), radiusPx, radiusPx, paint);
        }
        return bitmap;
    }

    private int dpToPx(Context context, int dp) {
        // Scales by screen density and rounds, so 40 dp at density 2.75 gives 110 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private String signLine(JSONObject birthInfo) {
        // Reads the birth info keys sun, moon and asc, each part led by its own character and the
        // three joined by single spaces.
        return "日" + signShort(birthInfo.getInteger("sun")) + " "
                + "月" + signShort(birthInfo.getInteger("moon")) + " "
                + "升" + signShort(birthInfo.getInteger("asc"));
    }

    private String signShort(Integer signNum) {
        // A missing number and any value outside 2..12, such as 0 or 13, give the same character
        // as 1.
        if (signNum == null) return "羊";
        switch (signNum) {
            case 2: return "牛";
            case 3: return "双";
            case 4: return "蟹";
            case 5: return "狮";
            case 6: return "处";
            case 7: return "秤";
            case 8: return "蝎";
            case 9: return "射";
            case 10: return "摩";
            case 11: return "瓶";
            case 12: return "鱼";
            case 1: default: return "羊";
        }
    }
}
