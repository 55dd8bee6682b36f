/*
 * Places each widget with Robolectric's ShadowAppWidgetManager against answers served through
 * TestBackend, waits on the providers' workers with WidgetWorkers.settle, and reads the drawn
 * views back. The tests cover the prompt shown before a profile exists, redraws after
 * WidgetProfileBootstrap or ShareModule save a profile, the phenomena rows, the chart bitmaps, the
 * transit chart's alarm, and the placeholders shown when the server answers 500. Each widget's
 * root is also checked to open the widgetSetup deep link.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * What the lucky-word line shows when no luck answer arrived, as the 500 test confirms.
     */
    private static final String DEFAULT_LUCKY_WORD = "白色/马甲/东北/笔记本";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * status is static and withTheBackendDownThePlaceholdersShow sets it to 500, so each test
     * first returns TestBackend to serving BackendStub.
     */
    @Before
    public void serveTheStandIn() {
        TestBackend.serveStub();
    }

    /**
     * createWidget runs the provider's update for the new id, which hands the fetch to the
     * provider's worker.
     */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(manager).createWidget(provider, layout);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private Bitmap image(int widgetId, int viewId) {
        ImageView view = shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Clicking widget_root fires its pending intent. The started activity must carry the
     * aizhanxingapp:widgetSetup data and the widgetRoute extra.
     */
    private void assertOpensWidgetSetup(int widgetId) {
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("aizhanxingapp:widgetSetup", started.getDataString());
        assertEquals("widgetSetup", started.getStringExtra("widgetRoute"));
    }

    @Test
    public void luckWidgetsRedrawWithThePresetProfile() {
        int full = place(LuckWidgetProvider.class, R.layout.widget_luck);
        int small = place(LuckSmallWidgetProvider.class, R.layout.widget_luck_small);
        int chart = place(BirthChartWidgetProvider.class, R.layout.widget_birth_chart);
        WidgetWorkers.settle(LuckWidgetProvider.class, LuckSmallWidgetProvider.class, BirthChartWidgetProvider.class);
        // Before any profile is saved, the full widget shows its prompt title.
        assertEquals("APP设置生日", text(full, R.id.widget_title));

        // The preset saves a profile and refreshes the placed widgets, so the workers are settled
        // again before reading.
        WidgetProfileBootstrap.applyPresetAndRefresh(app);
        WidgetWorkers.settle(LuckWidgetProvider.class, LuckSmallWidgetProvider.class, BirthChartWidgetProvider.class);
        // The date line is expected to show today in English as full month name, unpadded day and
        // four-digit year, not the answer's date_name.
        String today = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(new Date());
        for (int widget : new int[]{full, small}) {
            assertEquals("小明", text(widget, R.id.widget_title));
            assertEquals(today, text(widget, R.id.widget_date_name));
        }
        assertEquals("小明", text(chart, R.id.chart_widget_title));
        assertEquals("日狮 月蝎 升摩", text(full, R.id.widget_subtitle));
        String luckyWord = text(full, R.id.widget_lucky_word);
        assertEquals(4, luckyWord.split("/").length);
        // Four slash-separated parts that differ from the default show that the answer's
        // luck_items were used.
        assertNotEquals(DEFAULT_LUCKY_WORD, luckyWord);
        float density = app.getResources().getDisplayMetrics().density;
        for (int bar : new int[]{R.id.progress_love, R.id.progress_career, R.id.progress_study,
                R.id.progress_social, R.id.progress_wealth, R.id.progress_health}) {
            // Each bar image is 40 dp tall on the full widget and 36 dp tall on the small one,
            // rounded to pixels; at density 1.5 that gives 60 and 54.
            assertEquals(Math.round(40 * density), image(full, bar).getHeight());
        }
        assertEquals(Math.round(36 * density), image(small, R.id.progress_study).getHeight());
        assertOpensWidgetSetup(full);
        assertOpensWidgetSetup(small);
    }

    @Test
    public void shareModuleRedrawsAPlacedLuckWidget() {
        int full = place(LuckWidgetProvider.class, R.layout.widget_luck);
        WidgetWorkers.settle(LuckWidgetProvider.class);
        ShareModule module = new ShareModule();
        module.mUniSDKInstance = new UniSDKInstance(app);
        // Saving through ShareModule is expected to redraw the already placed widget without any
        // preset. Here sun 3 shows as 日双.
        module.shareBirthSyncFunc(JSON.parseObject("{\"name\":\"韩梅梅\",\"sun\":3}"));
        WidgetWorkers.settle(LuckWidgetProvider.class);
        assertEquals("韩梅梅", text(full, R.id.widget_title));
        // moon and asc are not in the saved record, so they come from the defaults
        assertEquals("日双 月蝎 升摩", text(full, R.id.widget_subtitle));
    }

    @Test
    public void phenomenaWidgetsListTheComingPhases() {
        int full = place(AstronomicalPhenomenaWidgetProvider.class, R.layout.widget_phenomena);
        int small = place(AstronomicalPhenomenaSmallWidgetProvider.class, R.layout.widget_phenomena_small);
        WidgetWorkers.settle(AstronomicalPhenomenaWidgetProvider.class, AstronomicalPhenomenaSmallWidgetProvider.class);
        // Today as MM-dd, in the default locale and zone.
        String monthDay = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date());
        int[] rows = {R.id.phenomena_row_1, R.id.phenomena_row_2, R.id.phenomena_row_3, R.id.phenomena_row_4, R.id.phenomena_row_5};
        for (int widget : new int[]{full, small}) {
            assertEquals(monthDay, text(widget, R.id.phenomena_date));
            assertTrue(text(widget, R.id.phenomena_title).endsWith("月"));
            // Full rows are checked up to four and small rows up to three. Each must read a
            // bullet, an HH:mm time, two spaces and one of the four principal phase names.
            for (int row = 0; row < (widget == full ? 4 : 3); row++) {
                assertTrue(text(widget, rows[row]).matches("• \\d\\d:\\d\\d  (新月|上弦月|满月|下弦月)"));
            }
        }
        // the stand-in lists four phases, so the full widget's fifth row is gone
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(full).findViewById(rows[3]).getVisibility());
        assertEquals(View.GONE, shadowOf(manager).getViewFor(full).findViewById(rows[4]).getVisibility());
    }

    @Test
    public void natalChartWidgetDrawsTheChart() {
        int chart = place(BirthChartWidgetProvider.class, R.layout.widget_birth_chart);
        WidgetWorkers.settle(BirthChartWidgetProvider.class);
        assertEquals("APP设置生日", text(chart, R.id.chart_widget_title));
        assertEquals("本命星盘", text(chart, R.id.chart_widget_subtitle));
        // The chart is drawn as a bitmap 620 pixels wide.
        assertEquals(620, image(chart, R.id.chart_widget_image).getWidth());
        assertOpensWidgetSetup(chart);
    }

    @Test
    public void transitChartWidgetRefreshesAtTheNextEvenHour() {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        // Worked: at 13:40 the time truncates to 13:00, drops one hour to 12:00 and adds two,
        // giving 14:00; at 14:10 it gives 16:00. The time is computed in the system zone, before
        // the widget is placed.
        long nextEvenHour = now.minusHours(now.getHour() % 2).plusHours(2).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        int chart = place(TransitChartWidgetProvider.class, R.layout.widget_birth_chart);
        WidgetWorkers.settle(TransitChartWidgetProvider.class);
        assertEquals("行运盘", text(chart, R.id.chart_widget_subtitle));
        assertEquals(620, image(chart, R.id.chart_widget_image).getHeight());
        assertOpensWidgetSetup(chart);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exactly one RTC_WAKEUP alarm is expected, set for that time.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(nextEvenHour, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);

        // Disabling the transit widget is expected to cancel the alarm. settle with no providers
        // only runs the main looper, which lets the broadcast reach the provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, TransitChartWidgetProvider.class)));
        WidgetWorkers.settle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void withTheBackendDownThePlaceholdersShow() {
        // With status 500 and no body, TestBackend answers with an empty 500 response, so each
        // widget keeps its placeholder texts.
        TestBackend.status = 500;
        int luck = place(LuckWidgetProvider.class, R.layout.widget_luck);
        int natal = place(BirthChartWidgetProvider.class, R.layout.widget_birth_chart);
        int transit = place(TransitChartWidgetProvider.class, R.layout.widget_birth_chart);
        WidgetWorkers.settle(LuckWidgetProvider.class, BirthChartWidgetProvider.class, TransitChartWidgetProvider.class);
        assertEquals(DEFAULT_LUCKY_WORD, text(luck, R.id.widget_lucky_word));
        assertEquals("APP设置生日", text(luck, R.id.widget_title));
        assertEquals("星盘数据加载中", text(natal, R.id.chart_widget_subtitle));
        assertEquals("行运数据加载中", text(transit, R.id.chart_widget_subtitle));
    }
}
