/*
 * Starts BackendStub on a free port and points astro.api.base at it, then places six widgets
 * through ShadowAppWidgetManager. It drives ShareModule, WidgetStubModule, the timezone helper and
 * both DouYinModule calls, and after that waits on the widget workers. It then walks each widget's
 * view tree to print the visible texts and saves both chart bitmaps as PNG files under target. The
 * birth record is saved before settle, so the widgets' final drawing reflects it.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import backend.BackendStub;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import uni.dcloud.io.uniplugin_module.R;
import uts.sdk.modules.aizhanxingSystemTimezone.IndexKt;

/**
 * Plays the uni-app runtime that loads the plug-in, with Robolectric playing Android and the
 * backend stand-in serving in-process. It places one of each widget, calls each JS module as the
 * runtime would, and prints what comes back. It asserts nothing and is not a test. Run it with
 * mvn -q test -Dtest=UniAppHostExample -Dbirth='{"name":"李雷","date":"1995-03-21","time":"07:15"}'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UniAppHostExample {
    /**
     * Used when no birth system property is given.
     */
    private static final String SAMPLE_BIRTH = "{\"name\":\"李雷\",\"date\":\"1995-03-21\",\"time\":\"07:15\",\"summer\":0,"
            + "\"lat\":31.23,\"lng\":121.47,\"birthZone\":-8,\"latCurrent\":39.93,\"lngCurrent\":116.41,\"sex\":1,\"sun\":1,\"moon\":4,\"asc\":2}";

    @Test
    public void run() throws IOException {
        // Port 0 lets the system pick a free port. The real port is read back so that
        // astro.api.base is set before any widget is placed and fetches.
        HttpServer backend = BackendStub.start(0);
        System.setProperty("astro.api.base", "http://127.0.0.1:" + backend.getAddress().getPort());
        // This activity gives the modules their UniSDKInstance, and its shadow records the intents
        // DouYinModule starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow manager creates widgets by id and later returns each widget's current view.
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(activity));
        int luck = launcher.createWidget(LuckWidgetProvider.class, R.layout.widget_luck);
        int luckSmall = launcher.createWidget(LuckSmallWidgetProvider.class, R.layout.widget_luck_small);
        int phenomena = launcher.createWidget(AstronomicalPhenomenaWidgetProvider.class, R.layout.widget_phenomena);
        int phenomenaSmall = launcher.createWidget(AstronomicalPhenomenaSmallWidgetProvider.class, R.layout.widget_phenomena_small);
        int natal = launcher.createWidget(BirthChartWidgetProvider.class, R.layout.widget_birth_chart);
        int transit = launcher.createWidget(TransitChartWidgetProvider.class, R.layout.widget_birth_chart);

        ShareModule share = new ShareModule();
        share.mUniSDKInstance = new UniSDKInstance(activity);
        // A -Dbirth value replaces the sample and must parse as a JSON object.
        System.out.println("shareBirthSyncFunc: " + share.shareBirthSyncFunc(JSON.parseObject(System.getProperty("birth", SAMPLE_BIRTH))));
        System.out.println("checkBirthSyncFunc: " + share.checkBirthSyncFunc());
        WidgetStubModule stub = new WidgetStubModule();
        stub.mUniSDKInstance = share.mUniSDKInstance;
        System.out.println("ping: " + stub.ping());
        System.out.println("getSystemTimezoneByJs: " + IndexKt.getSystemTimezoneByJs());

        DouYinModule douYin = new DouYinModule();
        douYin.mUniSDKInstance = share.mUniSDKInstance;
        douYin.authorize(JSON.parseObject("{\"clientkey\":\"aw-sample\",\"state\":\"sample-state\"}"),
                result -> System.out.println("authorize callback: " + result));
        // Each DouYin call starts an activity, and only delivering that intent to
        // DouYinEntryActivity makes its callback print. The intent is taken right after each call,
        // because getNextStartedActivity removes it from the queue.
        Robolectric.buildActivity(DouYinEntryActivity.class, shadowOf(activity).getNextStartedActivity()).create();
        douYin.shareVideo(JSON.parseObject("{\"clientkey\":\"aw-sample\",\"title\":\"今日运势\",\"desc\":\"sample\",\"appid\":\"tt-sample\","
                        + "\"start_page\":\"pages/index/index\",\"task_id\":1001,\"agent_client_key\":2002,\"share_id\":\"share-sample\"}"),
                result -> System.out.println("shareVideo callback: " + result));
        Robolectric.buildActivity(DouYinEntryActivity.class, shadowOf(activity).getNextStartedActivity()).create();

        // Broadcasts are delivered and every listed provider's worker has finished before any view
        // is read, so the printed texts are the redrawn ones.
        WidgetWorkers.settle(LuckWidgetProvider.class, LuckSmallWidgetProvider.class, AstronomicalPhenomenaWidgetProvider.class,
                AstronomicalPhenomenaSmallWidgetProvider.class, BirthChartWidgetProvider.class, TransitChartWidgetProvider.class);
        printTexts("luck", launcher.getViewFor(luck));
        printTexts("luck small", launcher.getViewFor(luckSmall));
        printTexts("phenomena", launcher.getViewFor(phenomena));
        printTexts("phenomena small", launcher.getViewFor(phenomenaSmall));
        printTexts("natal chart", launcher.getViewFor(natal));
        printTexts("transit chart", launcher.getViewFor(transit));
        writeChart(launcher.getViewFor(natal), "target/natal-chart.png");
        writeChart(launcher.getViewFor(transit), "target/transit-chart.png");
        backend.stop(0);
    }

    private static void printTexts(String widget, View root) {
        StringBuilder line = new StringBuilder(widget + ":");
        appendTexts(root, line);
        System.out.println(line);
    }

    /**
     * Walks the tree depth-first. A TextView's text is appended only when its own visibility is
     * VISIBLE, so rows set to GONE are left out; a parent's visibility is not consulted.
     */
    private static void appendTexts(View view, StringBuilder line) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            line.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    private static void writeChart(View root, String path) throws IOException {
        // The chart is expected as a BitmapDrawable in chart_widget_image. The quality argument of
        // 100 has no effect, since PNG is lossless.
        ImageView image = root.findViewById(R.id.chart_widget_image);
        try (OutputStream out = new FileOutputStream(path)) {
            ((BitmapDrawable) image.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
