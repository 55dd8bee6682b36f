/*
 * Drives DouYinModule's authorize and shareVideo through Robolectric: each call is expected to
 * start an activity, the test hands that intent to DouYinEntryActivity, and the entry activity
 * answers the JS callback and finishes. Answers are collected in a list, and onlyResult insists
 * that exactly one came back.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class DouYinTest {
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private DouYinModule module;

    @Before
    public void giveTheModuleAnActivity() {
        // callback is static and would carry an earlier test's listener into this one, so it is
        // cleared before each test.
        DouYinModule.callback = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new DouYinModule();
        // The started intent is read back from this activity's shadow, so the module must be given
        // this activity.
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /** Delivers an intent to DouYinEntryActivity as Android would, and returns the activity. */
    private Activity deliver(Intent intent) {
        return Robolectric.buildActivity(DouYinEntryActivity.class, intent).create().get();
    }

    private JSONObject onlyResult() {
        assertEquals(1, results.size());
        return (JSONObject) results.get(0);
    }

    @Test
    public void authorizeAnswersWithAnAuthCode() {
        module.authorize(JSON.parseObject("{\"clientkey\":\"aw123\",\"state\":\"s-42\"}"), results::add);
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DouYinEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(deliver(answer).isFinishing());

        JSONObject result = onlyResult();
        assertEquals(0, result.getIntValue("code"));
        // The authorization code is expected to begin with the client key and a dash, while state
        // echoes the request.
        assertTrue(result.getString("authCode").startsWith("aw123-"));
        assertEquals("user_info", result.getString("grantedPermissions"));
        assertEquals("s-42", result.getString("state"));
    }

    @Test
    public void shareVideoAnswersWithTheShareId() {
        module.shareVideo(JSON.parseObject("{\"clientkey\":\"aw123\",\"title\":\"t\",\"desc\":\"d\",\"appid\":\"tt1\","
                + "\"start_page\":\"pages/index\",\"task_id\":77,\"agent_client_key\":88,\"share_id\":\"share-9\"}"), results::add);
        deliver(shadowOf(activity).getNextStartedActivity());

        JSONObject result = onlyResult();
        assertEquals(0, result.getIntValue("code"));
        // For a share, state carries back the request's share_id.
        assertEquals("share-9", result.getString("state"));
    }

    @Test
    public void shareVideoWithoutTaskIdReportsAFailure() {
        module.shareVideo(JSON.parseObject("{\"clientkey\":\"aw123\",\"agent_client_key\":88,\"share_id\":\"x\"}"), results::add);
        // Without task_id nothing is started, and the callback answers at once with code -1.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, onlyResult().getIntValue("code"));
    }

    @Test
    public void refusalsAndUnreadableIntentsReachTheCallback() {
        // No module call precedes these intents, so the static callback is set directly to catch
        // what the entry activity reports.
        DouYinModule.callback = results::add;
        deliver(new Intent()
                .putExtra(DouYinOpenApi.EXTRA_TYPE, Authorization.Response.TYPE)
                .putExtra(DouYinOpenApi.EXTRA_ERROR_CODE, -4)
                .putExtra(DouYinOpenApi.EXTRA_ERROR_MSG, "refused"));
        JSONObject refused = onlyResult();
        // A refusal maps to code -1, with the SDK's error code and message passed through.
        assertEquals(-1, refused.getIntValue("code"));
        assertEquals(-4, refused.getIntValue("errorCode"));
        assertEquals("refused", refused.getString("errorString"));

        results.clear();
        // An intent with no extras still finishes the activity and answers with code -2.
        assertTrue(deliver(new Intent()).isFinishing());
        assertEquals(-2, onlyResult().getIntValue("code"));
    }
}
