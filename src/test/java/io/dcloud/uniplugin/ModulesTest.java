/*
 * Checks the plug-in's smaller JS modules: ShareModule saving a birth record as JSON under birth0
 * in the group.com.astroGroup preferences and reading it back, WidgetStubModule's ping, the
 * timezone helper, and WidgetProfileBootstrap's preset. Each shareModule() call builds a fresh
 * module, yet within a test they all see the same preferences.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import uts.sdk.modules.aizhanxingSystemTimezone.IndexKt;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("group.com.astroGroup", Context.MODE_PRIVATE);
    }

    private ShareModule shareModule() {
        ShareModule module = new ShareModule();
        module.mUniSDKInstance = new UniSDKInstance(context);
        return module;
    }

    @Test
    public void shareSavesBirthDataAndReadsItBack() {
        JSONObject birth = JSON.parseObject("{\"name\":\"李雷\",\"date\":\"1990-05-01\",\"sun\":2}");
        assertEquals("success reload", shareModule().shareBirthSyncFunc(birth));
        assertEquals(birth, JSON.parseObject(prefs().getString("birth0", null)));
        // checkBirthSyncFunc prefixes the stored string with success, and checkBirthSync2Func is
        // expected to give the same answer.
        assertEquals("success" + prefs().getString("birth0", null), shareModule().checkBirthSyncFunc());
        assertEquals(shareModule().checkBirthSyncFunc(), shareModule().checkBirthSync2Func());

        List<Object> answers = new ArrayList<>();
        // A null record is still stored, as {}, and the async form hands the same answer to its
        // callback.
        shareModule().shareBirthAsyncFunc(null, answers::add);
        assertEquals("success reload", answers.get(0));
        assertEquals("success{}", shareModule().checkBirthSyncFunc());
    }

    @Test
    public void withoutAnInstanceNothingIsStored() {
        ShareModule module = new ShareModule();
        // Without mUniSDKInstance both save forms refuse with fail no context, while reading still
        // succeeds and reports an empty record.
        assertEquals("fail no context", module.shareBirthSyncFunc(JSON.parseObject("{\"name\":\"A\"}")));
        List<Object> answers = new ArrayList<>();
        module.shareBirthAsyncFunc(new JSONObject(), answers::add);
        assertEquals("fail no context", answers.get(0));
        assertEquals("success{}", module.checkBirthSyncFunc());
        assertFalse(prefs().contains("birth0"));
        assertEquals("success{}", shareModule().checkBirthSyncFunc());
    }

    @Test
    public void pingAnswersSuccess() {
        assertEquals("success", new WidgetStubModule().ping());
    }

    @Test
    public void timezoneFollowsTheDefaultZone() {
        // The default zone is JVM-wide, so the finally block restores it for the tests that
        // follow.
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
            assertEquals("America/Sao_Paulo", IndexKt.getGetSystemTimezone().invoke());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("Asia/Kolkata", IndexKt.getSystemTimezoneByJs());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void presetProfileIsStored() {
        // A null context stores nothing; with a context, the preset profile is written under
        // birth0.
        WidgetProfileBootstrap.applyPresetAndRefresh(null);
        assertNull(prefs().getString("birth0", null));

        WidgetProfileBootstrap.applyPresetAndRefresh(context);
        JSONObject stored = JSON.parseObject(prefs().getString("birth0", null));
        assertEquals("小明", stored.getString("name"));
        assertEquals("1998-08-08", stored.getString("date"));
        assertEquals(-8.0f, stored.getFloatValue("birthZone"), 0f);
        assertTrue(shareModule().checkBirthSyncFunc().contains("小明"));
    }
}
