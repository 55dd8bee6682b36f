/*
 * Stores a hard-coded sample birth profile, then sends a refresh broadcast to each of five widget
 * providers that has placed instances. The profile is saved before any broadcast is sent. A null
 * context does nothing.
 */
package io.dcloud.uniplugin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

public final class WidgetProfileBootstrap {
    private WidgetProfileBootstrap() {
    }

    public static void applyPresetAndRefresh(Context context) {
        if (context == null) {
            return;
        }
        JSONObject birthInfo = new JSONObject();
        birthInfo.put("name", "小明");
        birthInfo.put("date", "1998-08-08");
        birthInfo.put("time", "09:30");
        birthInfo.put("summer", 0);
        birthInfo.put("lat", 31.23f);
        birthInfo.put("lng", 121.47f);
        birthInfo.put("birthZone", -8.0f);
        birthInfo.put("latCurrent", 31.23f);
        birthInfo.put("lngCurrent", 121.47f);
        birthInfo.put("sex", 1);
        birthInfo.put("sun", 5);
        birthInfo.put("moon", 8);
        birthInfo.put("asc", 10);

        AstroWidgetRepository.saveBirthInfo(context, birthInfo);
        refreshWidget(context, LuckWidgetProvider.class, AstroProductConfig.LUCK_WIDGET_ACTION);
        refreshWidget(context, LuckSmallWidgetProvider.class, AstroProductConfig.LUCK_WIDGET_ACTION);
        refreshWidget(context, AstronomicalPhenomenaWidgetProvider.class, AstroProductConfig.PHENOMENA_WIDGET_ACTION);
        refreshWidget(context, AstronomicalPhenomenaSmallWidgetProvider.class, AstroProductConfig.PHENOMENA_WIDGET_ACTION);
        refreshWidget(context, BirthChartWidgetProvider.class, AstroProductConfig.CHART_WIDGET_ACTION);
    }

    private static void refreshWidget(Context context, Class<?> providerClass, String action) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Providers with no placed widgets get no broadcast.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));
        if (ids == null || ids.length == 0) {
            return;
        }
        // An explicit intent delivers the provider's own action and its current ids only to that
        // provider class; how it reacts is up to its onReceive.
        Intent intent = new Intent(context, providerClass);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
