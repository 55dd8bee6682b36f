/*
 * Lets the uni-app JavaScript layer save birth data for the home-screen widgets and read it back.
 * Saving writes the params as a JSON string under one key in a private SharedPreferences file,
 * then sends each widget group's update action as an explicit broadcast to every provider class in
 * that group that has widgets placed. The async and sync save methods share saveBirthAndRefresh
 * and differ only in how the status string is returned; both check methods return the stored JSON
 * prefixed with success.
 */
package io.dcloud.uniplugin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ShareModule extends UniModule {

    /**
     * Each action is sent only to the providers in the matching list below.
     */
    private static final String LUCK_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_LUCK_WIDGET";
    private static final String PHENOMENA_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_PHENOMENA_WIDGET";
    private static final String CHART_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_CHART_WIDGET";
    private static final String TRANSIT_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_TRANSIT_WIDGET";
    private static final String WIDGET_PREFS_NAME = "group.com.astroGroup";
    private static final String WIDGET_BIRTH_KEY = "birth0";
    /**
     * Provider classes are named as strings and resolved against the app's package in
     * refreshWidgets.
     */
    private static final String[] LUCK_WIDGET_PROVIDERS = {
            "io.dcloud.uniplugin.LuckWidgetProvider",
            "io.dcloud.uniplugin.LuckSmallWidgetProvider"
    };
    private static final String[] PHENOMENA_WIDGET_PROVIDERS = {
            "io.dcloud.uniplugin.AstronomicalPhenomenaWidgetProvider",
            "io.dcloud.uniplugin.AstronomicalPhenomenaSmallWidgetProvider"
    };
    private static final String[] CHART_WIDGET_PROVIDERS = {
            "io.dcloud.uniplugin.BirthChartWidgetProvider"
    };
    private static final String[] TRANSIT_WIDGET_PROVIDERS = {
            "io.dcloud.uniplugin.TransitChartWidgetProvider"
    };

    @UniJSMethod(uiThread = true)
    public void shareBirthAsyncFunc(final JSONObject params, final UniJSCallback callback) {
        // The save runs on the UI thread, and the callback gets its status string, either success
        // reload or fail no context.
        String result = saveBirthAndRefresh(params);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public String shareBirthSyncFunc(JSONObject params) {
        return saveBirthAndRefresh(params);
    }

    @UniJSMethod(uiThread = false)
    public String checkBirthSyncFunc() {
        // Without a context the stored data can't be read, and the call still reports success with
        // an empty object.
        Context context = getContextSafely();
        if (context == null) {
            return "success{}";
        }
        SharedPreferences prefs = getPrefs(context);
        // The stored JSON is appended straight after success with no separator, e.g. a saved
        // {"name":"x"} returns success{"name":"x"} and nothing saved returns success{}.
        return "success" + prefs.getString(WIDGET_BIRTH_KEY, "{}");
    }

    @UniJSMethod(uiThread = false)
    public String checkBirthSync2Func() {
        // Returns exactly what checkBirthSyncFunc returns.
        return checkBirthSyncFunc();
    }

    private String saveBirthAndRefresh(JSONObject params) {
        Context context = getContextSafely();
        if (context == null) {
            return "fail no context";
        }
        // A null params object is stored as {} so a later check still returns valid JSON after the
        // prefix.
        JSONObject data = params == null ? new JSONObject() : params;
        // apply writes to disk asynchronously, so the broadcasts below can go out before the write
        // finishes; the in-memory SharedPreferences of this process already holds the new value.
        getPrefs(context).edit().putString(WIDGET_BIRTH_KEY, JSON.toJSONString(data)).apply();
        refreshWidgets(context, LUCK_WIDGET_ACTION, LUCK_WIDGET_PROVIDERS);
        refreshWidgets(context, PHENOMENA_WIDGET_ACTION, PHENOMENA_WIDGET_PROVIDERS);
        refreshWidgets(context, CHART_WIDGET_ACTION, CHART_WIDGET_PROVIDERS);
        refreshWidgets(context, TRANSIT_WIDGET_ACTION, TRANSIT_WIDGET_PROVIDERS);
        return "success reload";
    }

    private void refreshWidgets(Context context, String action, String[] providerClassNames) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (String providerClassName : providerClassNames) {
            ComponentName component = new ComponentName(context.getPackageName(), providerClassName);
            int[] ids = manager.getAppWidgetIds(component);
            // Providers with no placed widgets get no broadcast.
            if (ids == null || ids.length == 0) {
                continue;
            }
            Intent intent = new Intent(action);
            // Setting the component makes the broadcast explicit, so only that provider class
            // receives it, and the ids extra carries its current widget ids.
            intent.setComponent(component);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Context getContextSafely() {
        // Returns null when the module has no SDK instance; callers turn that into fail no context
        // or an empty success.
        if (mUniSDKInstance == null) {
            return null;
        }
        return mUniSDKInstance.getContext();
    }
}
