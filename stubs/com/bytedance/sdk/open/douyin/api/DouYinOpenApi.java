// Stand-in for the DouYin Open SDK, which no registry serves. There is no DouYin app here, so the
// stand-in answers as that app would: it approves each authorization and completes each share, and
// starts the caller's entry activity (callerLocalEntry, in the caller's package) with the answer in
// the intent's extras; handleIntent reads such an intent back into a Response.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.model.OpenRecord;

import java.util.UUID;

/**
 * Answers travel as one explicit intent whose EXTRA_TYPE int picks the Response class in
 * handleIntent; a null intent or unknown type goes to onErrorIntent, and no sender puts an error
 * code, so each answer reads as errorCode 0.
 */
public class DouYinOpenApi {
    public static final String EXTRA_TYPE = "douyin.type";
    public static final String EXTRA_ERROR_CODE = "douyin.error_code";
    public static final String EXTRA_ERROR_MSG = "douyin.error_msg";
    public static final String EXTRA_STATE = "douyin.state";
    public static final String EXTRA_AUTH_CODE = "douyin.auth_code";
    public static final String EXTRA_GRANTED = "douyin.granted_permissions";

    private final Activity activity;
    private final DouYinOpenConfig config;

    public DouYinOpenApi(Activity activity, DouYinOpenConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public void authorize(Authorization.Request request) {
        Intent answer = answerFor(request, Authorization.Response.TYPE);
        // The stub makes the code itself from the client key and a random UUID, unlike the real
        // SDK, which gets it back from DouYin.
        answer.putExtra(EXTRA_AUTH_CODE, config.clientKey + "-" + UUID.randomUUID());
        answer.putExtra(EXTRA_GRANTED, request.scope);
        answer.putExtra(EXTRA_STATE, request.state);
        activity.startActivity(answer);
    }

    public void openRecordPage(OpenRecord.Request request) {
        Intent answer = answerFor(request, OpenRecord.Response.TYPE);
        answer.putExtra(EXTRA_STATE, request.mState);
        activity.startActivity(answer);
    }

    public void handleIntent(Intent intent, IApiEventHandler handler) {
        int type = intent == null ? 0 : intent.getIntExtra(EXTRA_TYPE, 0);
        BaseResp resp;
        if (type == Authorization.Response.TYPE) {
            Authorization.Response auth = new Authorization.Response();
            auth.authCode = intent.getStringExtra(EXTRA_AUTH_CODE);
            auth.grantedPermissions = intent.getStringExtra(EXTRA_GRANTED);
            auth.state = intent.getStringExtra(EXTRA_STATE);
            resp = auth;
        } else if (type == OpenRecord.Response.TYPE) {
            OpenRecord.Response record = new OpenRecord.Response();
            record.state = intent.getStringExtra(EXTRA_STATE);
            resp = record;
        } else {
            handler.onErrorIntent(intent);
            return;
        }
        resp.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        resp.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        handler.onResp(resp);
    }

    private Intent answerFor(BaseReq request, int type) {
        Intent answer = new Intent();
        answer.setClassName(activity.getPackageName(), request.callerLocalEntry);
        answer.putExtra(EXTRA_TYPE, type);
        return answer;
    }
}
