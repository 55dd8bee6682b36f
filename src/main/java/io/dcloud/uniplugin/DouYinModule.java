/*
 * Exposes Douyin authorization and opening the record page to the uni-app JavaScript layer. Each
 * JS method initialises the SDK with the client key from its options, stores the JS callback in
 * the static field, and starts an SDK request whose callerLocalEntry is DouYinEntryActivity, which
 * later reports the outcome through onResult. Because the callback is one static field, the last
 * request that passed a non-null callback receives every later result, including one still pending
 * from an earlier call.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.OpenRecord;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class DouYinModule extends UniModule {

    private static final String TAG = "DouYinModule";

    /**
     * Shared between this module and DouYinEntryActivity; it is only overwritten, never cleared,
     * so it keeps the last callback that was set.
     */
    public static UniJSCallback callback;

    /**
     * Called from DouYinEntryActivity and from the share error path; the result is always logged
     * but dropped when no callback has been stored yet.
     */
    public static void onResult(JSONObject result) {
        Log.d(TAG, result.toString());
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void authorize(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, options.toString());
        // The key is read from the lower-case option clientkey, and init runs on every call, so
        // each request uses the key passed with it.
        String clientKey = options.getString("clientkey");
        DouYinOpenConfig config = new DouYinOpenConfig(clientKey);
        DouYinOpenApiFactory.init(config);
        // Without an SDK instance or an Activity context nothing is started and the callback is
        // never invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // A null callback leaves the previously stored one in place, so results would go to
            // the earlier caller.
            if (callback != null) {
                DouYinModule.callback = callback;
            }
            DouYinOpenApi api = DouYinOpenApiFactory.create((Activity) mUniSDKInstance.getContext());
            Authorization.Request request = new Authorization.Request();
            request.scope = "user_info";
            // DouYinEntryActivity puts the response's state into the success result, so the caller
            // can match it to this request.
            request.state = options.getString("state");
            request.callerLocalEntry = "io.dcloud.uniplugin.DouYinEntryActivity";
            api.authorize(request);
        }
    }

    @UniJSMethod(uiThread = true)
    public void shareVideo(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, options.toString());
        String clientKey = options.getString("clientkey");
        DouYinOpenConfig config = new DouYinOpenConfig(clientKey);
        DouYinOpenApiFactory.init(config);
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (callback != null) {
                DouYinModule.callback = callback;
            }
            DouYinOpenApi api = DouYinOpenApiFactory.create((Activity) mUniSDKInstance.getContext());
            OpenRecord.Request request = new OpenRecord.Request();
            // Any exception while building or sending the request is logged and reported to the JS
            // callback with code -1.
            try {
                MicroAppInfo microAppInfo = new MicroAppInfo();
                microAppInfo.setAppTitle(options.getString("title"));
                microAppInfo.setDescription(options.getString("desc"));
                microAppInfo.setAppId(options.getString("appid"));
                microAppInfo.setAppUrl(options.getString("start_page"));
                // The mini app's title, description, id and start page come from the title, desc,
                // appid and start_page options.
                request.mMicroAppInfo = microAppInfo;
                Bundle bundle = new Bundle();
                // fastjson's getLong returns a Long. A missing task_id gives null, and the
                // unboxing in putLong throws into the catch below, which reports the failure.
                bundle.putLong("micro_app_task_id", options.getLong("task_id"));
                bundle.putString("agent_client_key", options.getString("clientkey"));
                bundle.putLong("agent_id", options.getLong("agent_client_key"));
                request.extras = bundle;
                Log.d(TAG, bundle.toString());
                request.callerLocalEntry = "io.dcloud.uniplugin.DouYinEntryActivity";
                // The share_id option becomes the request state, which DouYinEntryActivity returns
                // as state on success.
                request.mState = options.getString("share_id");
                api.openRecordPage(request);
            } catch (Exception e) {
                Log.e(TAG, "报错了");
                Log.e(TAG, Log.getStackTraceString(e));
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("errorString", e.toString());
                // This reaches the JS callback at once, since the callback was stored before the
                // try block.
                onResult(result);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base class; SDK results arrive through DouYinEntryActivity
        // instead.
        super.onActivityResult(requestCode, resultCode, data);
    }


}
