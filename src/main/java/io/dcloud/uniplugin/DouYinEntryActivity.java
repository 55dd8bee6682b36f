/*
 * Receives the result the Douyin SDK sends back to the app and forwards it to the JavaScript side
 * through DouYinModule.onResult. onCreate hands the launching intent to the SDK, which then calls
 * back onResp for a parsed response or onErrorIntent when the intent can't be handled. Every path
 * that reports a result then finishes the activity, so it stays open only for one callback.
 * Results carry code 0 for success, -1 for an SDK failure and -2 for an unhandled intent.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.OpenRecord;

public class DouYinEntryActivity extends Activity implements IApiEventHandler {

    DouYinOpenApi douYinOpenApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created from this activity before handleIntent, which parses the intent that started the
        // activity and calls back into this object.
        douYinOpenApi = DouYinOpenApiFactory.create(this);
        douYinOpenApi.handleIntent(this.getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("DouYinEntryActivity", "onResp----" + resp);
        // 授权回调
        if (resp.getType() == 2) {
            // The cast relies on a response of type 2 being an Authorization.Response, and
            // authCode, grantedPermissions and state are copied as the SDK gives them.
            Authorization.Response authResp = (Authorization.Response) resp;
            JSONObject result = new JSONObject();
            if (resp.isSuccess()) {
                //授权成功，处理 authResp.authCode 授权码
                result.put("code", 0);
                result.put("authCode", authResp.authCode);
                result.put("grantedPermissions", authResp.grantedPermissions);
                result.put("state", authResp.state);
                DouYinModule.onResult(result);
                this.finish();
            } else {
                result.put("code", -1);
                result.put("errorCode", authResp.errorCode);
                result.put("errorString", authResp.errorMsg);
                DouYinModule.onResult(result);
                this.finish();
            }
        }
        // Matched by class rather than by type number; success reports only the state, failure the
        // SDK's error code and message, both to the same shared callback.
        if (resp instanceof OpenRecord.Response) {
            OpenRecord.Response openRecord = (OpenRecord.Response) resp;
            JSONObject result = new JSONObject();
            if (resp.isSuccess()) {
                result.put("code", 0);
                result.put("state", openRecord.state);
                DouYinModule.onResult(result);
                this.finish();
            } else {
                result.put("code", -1);
                result.put("errorCode", openRecord.errorCode);
                result.put("errorString", openRecord.errorMsg);
                DouYinModule.onResult(result);
                this.finish();
            }
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        // Unlike the other failure paths, errorCode is fixed at -1 here because there is no SDK
        // response to read one from.
        JSONObject result = new JSONObject();
        result.put("code", -2);
        result.put("errorCode", -1);
        result.put("errorString", "插件Intent失败");
        DouYinModule.onResult(result);
        this.finish();
    }
}
