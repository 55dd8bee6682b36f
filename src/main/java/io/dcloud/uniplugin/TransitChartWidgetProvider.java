/*
 * Keeps a home-screen widget showing a transit chart: current planet positions on an outer icon
 * ring and natal positions on an inner one, around a shared house wheel. System update broadcasts
 * and the provider's own alarm both re-query every placed widget id and queue work on one
 * background thread. That thread fetches the chart data once, renders one bitmap per widget and
 * pushes it. After each pass it arms one alarm for the start of the next two-hour slot, whose
 * broadcast returns through onReceive and repeats the cycle. Removing the last widget cancels that
 * alarm.
 */
package io.dcloud.uniplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uni.dcloud.io.uniplugin_module.R;

public class TransitChartWidgetProvider extends AppWidgetProvider {
    /**
     * The schedule and cancel paths use this same value, which is what lets cancelNextSlotRefresh
     * find the alarm that scheduleNextSlotRefresh set.
     */
    private static final int REFRESH_REQUEST_CODE = 3120;
    /**
     * One worker thread serves every instance, so fetch-and-render jobs run one at a time in
     * submission order, off the thread that delivers broadcasts.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so AppWidgetProvider still dispatches the standard lifecycle broadcasts to
        // onUpdate and onDisabled.
        super.onReceive(context, intent);
        String action = intent == null ? null : intent.getAction();
        // The ids come from AppWidgetManager rather than from intent extras, so the alarm
        // broadcast, which carries none, still refreshes every placed widget.
        if (AstroProductConfig.TRANSIT_WIDGET_ACTION.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, TransitChartWidgetProvider.class));
            updateWidgets(context, manager, appWidgetIds);
        }
    }

    private void updateWidgets(final Context context, final AppWidgetManager manager, final int[] appWidgetIds) {
        // With nothing placed there is no fetch, no render and no new alarm.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        EXECUTOR.execute(() -> {
            // Fetched once per job and shared by all ids, so every instance in one pass shows the
            // same data.
            AstroWidgetRepository.TransitChartData data = AstroWidgetRepository.fetchTransitChart(context);
            for (int appWidgetId : appWidgetIds) {
                manager.updateAppWidget(appWidgetId, buildRemoteViews(context, data));
            }
            // Rescheduling happens only after a job has actually run and pushed its views.
            scheduleNextSlotRefresh(context, manager);
        });
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last instance is removed, so the pending refresh alarm is dropped.
        cancelNextSlotRefresh(context);
    }

    private RemoteViews buildRemoteViews(Context context, AstroWidgetRepository.TransitChartData data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_birth_chart);
        // The title is the name field of the stored profile.
        views.setTextViewText(R.id.chart_widget_title, data.birthInfo.getString("name"));
        views.setTextViewText(R.id.chart_widget_subtitle,
                data.success ? "行运盘" : "行运数据加载中");
        // 620 is the bitmap edge in pixels, and every radius and text size in the renderer is a
        // fraction of it.
        views.setImageViewBitmap(R.id.chart_widget_image, TransitChartRenderer.draw(context, data, 620));
        WidgetClickHelper.bindOpenWidgetSetup(context, views);
        return views;
    }

    private void scheduleNextSlotRefresh(Context context, AppWidgetManager manager) {
        // Re-reads the placed ids instead of reusing the job's list, since widgets may have been
        // removed while the job ran.
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, TransitChartWidgetProvider.class));
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            cancelNextSlotRefresh(context);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // FLAG_UPDATE_CURRENT with the fixed request code yields the same PendingIntent each time,
        // and AlarmManager replaces an earlier alarm for the same PendingIntent, so at most one
        // refresh alarm is pending.
        PendingIntent pi = transitRefreshIntent(context, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP takes wall-clock time and may wake the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTransitSlotMillis(), pi);
    }

    private void cancelNextSlotRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, meaning no alarm is
        // pending and there is nothing to cancel.
        PendingIntent pi = transitRefreshIntent(context, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            alarmManager.cancel(pi);
        }
    }

    private PendingIntent transitRefreshIntent(Context context, int flags) {
        Intent intent = new Intent(AstroProductConfig.TRANSIT_WIDGET_ACTION);
        // The explicit component delivers the broadcast only to this provider; action, component
        // and request code together must match between scheduling and cancelling.
        intent.setComponent(new ComponentName(context, TransitChartWidgetProvider.class));
        return PendingIntent.getBroadcast(context, REFRESH_REQUEST_CODE, intent, flags);
    }

    // Start of the next two-hour slot.
    private long nextTransitSlotMillis() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Integer division floors the hour to an even slot. At 13:47 the hour 13 becomes 12, the
        // clock is set to 12:00:00.000, and adding two hours gives 14:00. At exactly 14:00 the
        // result is 16:00, so the time is always in the future.
        int slotStart = (hour / 2) * 2;
        calendar.set(Calendar.HOUR_OF_DAY, slotStart);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar.add carries into the next day. From 23:10 the slot start is 22:00, and two
        // hours later is 00:00 of the following day.
        calendar.add(Calendar.HOUR_OF_DAY, 2);
        return calendar.getTimeInMillis();
    }

    /**
     * Holds only static drawing helpers; the shared state is limited to the two icon tables filled
     * at class load.
     */
    private static final class TransitChartRenderer {
        /**
         * Indexes 0 to 11 follow zodiac order from Aries, matching the twelve boundaries drawn in
         * drawZodiac. Index i is tinted with signColor(i + 1).
         */
        private static final int[] SIGN_ICONS = new int[]{
                R.drawable.chart_sign_aries,
                R.drawable.chart_sign_taurus,
                R.drawable.chart_sign_gemini,
                R.drawable.chart_sign_cancer,
                R.drawable.chart_sign_leo,
                R.drawable.chart_sign_virgo,
                R.drawable.chart_sign_libra,
                R.drawable.chart_sign_scorpio,
                R.drawable.chart_sign_sagittarius,
                R.drawable.chart_sign_capricorn,
                R.drawable.chart_sign_aquarius,
                R.drawable.chart_sign_pisces
        };

        /**
         * Maps a ChartPlanet name to its icon. A name missing here still gets a guide line and
         * dot, but no icon.
         */
        private static final Map<String, Integer> PLANET_ICONS = new HashMap<>();

        static {
            PLANET_ICONS.put("Sun", R.drawable.chart_planet_sun);
            PLANET_ICONS.put("Moon", R.drawable.chart_planet_moon);
            PLANET_ICONS.put("Mercury", R.drawable.chart_planet_mercury);
            PLANET_ICONS.put("Venus", R.drawable.chart_planet_venus);
            PLANET_ICONS.put("Mars", R.drawable.chart_planet_mars);
            PLANET_ICONS.put("Jupiter", R.drawable.chart_planet_jupiter);
            PLANET_ICONS.put("Saturn", R.drawable.chart_planet_saturn);
            PLANET_ICONS.put("Uranus", R.drawable.chart_planet_uranus);
            PLANET_ICONS.put("Neptune", R.drawable.chart_planet_neptune);
            PLANET_ICONS.put("Pluto", R.drawable.chart_planet_pluto);
            PLANET_ICONS.put("NorthNode", R.drawable.chart_planet_north_node);
            PLANET_ICONS.put("SouthNode", R.drawable.chart_planet_south_node);
            PLANET_ICONS.put("Asc", R.drawable.chart_point_asc);
            PLANET_ICONS.put("Mc", R.drawable.chart_point_mc);
            PLANET_ICONS.put("Ic", R.drawable.chart_point_ic);
            PLANET_ICONS.put("Des", R.drawable.chart_point_des);
            PLANET_ICONS.put("Fortune", R.drawable.chart_point_fortune);
            PLANET_ICONS.put("Lilith", R.drawable.chart_point_lilith);
            PLANET_ICONS.put("Juno", R.drawable.chart_planet_juno);
            PLANET_ICONS.put("Chiron", R.drawable.chart_planet_chiron);
            PLANET_ICONS.put("Ceres", R.drawable.chart_planet_ceres);
            PLANET_ICONS.put("Pallas", R.drawable.chart_planet_pallas);
            PLANET_ICONS.put("Vesta", R.drawable.chart_planet_vesta);
            PLANET_ICONS.put("Vertex", R.drawable.chart_point_vertex);
            PLANET_ICONS.put("EP", R.drawable.chart_point_ep);
        }

        static Bitmap draw(Context context, AstroWidgetRepository.TransitChartData data, int size) {
            // ARGB_8888 cleared to transparent keeps the corners outside the white disc
            // see-through.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawColor(Color.TRANSPARENT);

            float cx = size / 2f;
            float cy = size / 2f;
            // At size 620 the radii are: outer 300.7, sign inner 263.5, house numbers 226.3,
            // transit icons 198.4, natal icons 161.2, chart circle 117.8. Icons are about 28.5 and
            // 27.3 pixels.
            float outerRadius = size * 0.485f;
            float signInnerRadius = size * 0.425f;
            // The house-number band is as wide as the sign band and sits just inside it: 263.5 -
            // (300.7 - 263.5) = 226.3 at size 620.
            float houseNumberRadius = signInnerRadius - (outerRadius - signInnerRadius);
            float chartRadius = size * 0.19f;
            float transitPlanetRadius = size * 0.32f;
            float natalPlanetRadius = size * 0.26f;
            float signIconSize = size * 0.046f;
            float planetIconSize = size * 0.044f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, outerRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(color(0xF8C9DA));
            canvas.drawCircle(cx, cy, outerRadius, paint);
            paint.setColor(color(0xE8E0EC));
            canvas.drawCircle(cx, cy, signInnerRadius, paint);
            // This tinted fill covers the grey stroke just drawn. The white fill at
            // houseNumberRadius then leaves the tint only on the band between the two rings, and
            // both outlines are redrawn on top.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(0xFDE7F0));
            canvas.drawCircle(cx, cy, signInnerRadius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, houseNumberRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(color(0xF8C9DA));
            canvas.drawCircle(cx, cy, signInnerRadius, paint);
            canvas.drawCircle(cx, cy, houseNumberRadius, paint);
            paint.setColor(color(0xE8E0EC));
            canvas.drawCircle(cx, cy, chartRadius, paint);

            // Layers go sign ring, house cusps and numbers, aspect lines, guides and dots, then
            // icons, so icons sit above every line. Natal icons come last and overlap transit ones
            // where they meet.
            drawZodiac(context, canvas, paint, data.signLongitudes, cx, cy, outerRadius, signInnerRadius, signIconSize);
            drawHouses(canvas, paint, data.houses, cx, cy, signInnerRadius, houseNumberRadius, chartRadius, size);
            drawAspects(canvas, paint, data, cx, cy, chartRadius);
            // Transit planets use blue tones and the outer icon ring; natal planets use pink tones
            // and the inner ring.
            drawPlanetGuides(canvas, paint, data.transitPlanets, cx, cy, chartRadius, transitPlanetRadius, planetIconSize,
                    color(0xB8D8F8), color(0x55B7F2), size);
            drawPlanetGuides(canvas, paint, data.natalPlanets, cx, cy, chartRadius, natalPlanetRadius, planetIconSize,
                    color(0xE8BCD0), color(0xF56298), size);
            // Transit icons are fully opaque, natal icons use alpha 0xD2.
            drawPlanetIcons(context, canvas, data.transitPlanets, cx, cy, transitPlanetRadius, planetIconSize, 0xFF);
            drawPlanetIcons(context, canvas, data.natalPlanets, cx, cy, natalPlanetRadius, planetIconSize, 0xD2);
            drawInfoLabel(canvas, paint, data.slotLabel, size, outerRadius);
            return bitmap;
        }

        private static void drawInfoLabel(Canvas canvas, Paint paint, String slotLabel, int size, float outerRadius) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(size * 0.025f);
            paint.setColor(color(0x9A9DA8));
            // Right-aligned 5 pixels from the right edge, with the first baseline one text height
            // below the top of the outer ring. At 620 the text size is 15.5, the ring top is 9.3
            // and the baseline 24.8; the second line sits 18.6 lower.
            float x = size - 5f;
            float y = size / 2f - outerRadius + paint.getTextSize();
            canvas.drawText(slotLabel, x, y, paint);
            // The second line is a fixed label naming the Placidus house system.
            canvas.drawText("普拉西德分宫制", x, y + paint.getTextSize() * 1.2f, paint);
        }

        private static void drawZodiac(Context context,
                                       Canvas canvas,
                                       Paint paint,
                                       double[] signLongitudes,
                                       float cx,
                                       float cy,
                                       float outerRadius,
                                       float innerRadius,
                                       float iconSize) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(color(0xE8E0EC));
            // Boundaries come from signLongitudes when it holds exactly 12 values; otherwise they
            // fall every 30 degrees from 0.
            for (int index = 0; index < 12; index++) {
                float angle = signLongitude(signLongitudes, index);
                drawRadialLine(canvas, paint, cx, cy, innerRadius, outerRadius, angle);
            }
            for (int index = 0; index < SIGN_ICONS.length; index++) {
                float angle = signMidLongitude(signLongitudes, index);
                // Each icon sits midway across the sign band, 15 degrees past its boundary.
                float radius = (outerRadius + innerRadius) / 2f;
                PointF point = point(cx, cy, radius, angle);
                drawVector(context, canvas, SIGN_ICONS[index], signColor(index + 1), point.x, point.y, iconSize);
            }
        }

        private static void drawHouses(Canvas canvas,
                                       Paint paint,
                                       double[] houses,
                                       float cx,
                                       float cy,
                                       float signInnerRadius,
                                       float houseNumberRadius,
                                       float chartRadius,
                                       int size) {
            paint.setStyle(Paint.Style.STROKE);
            // Reads houses[0] to houses[11] directly, so houses must be non-null with at least 12
            // cusp longitudes.
            for (int index = 0; index < 12; index++) {
                // Cusps of houses 1, 4, 7 and 10 (index 0, 3, 6, 9) are thicker and a stronger
                // pink.
                paint.setStrokeWidth(index % 3 == 0 ? 1.5f : 1f);
                paint.setColor(color(index % 3 == 0 ? 0xF56298 : 0xF2BFD3));
                drawRadialLine(canvas, paint, cx, cy, chartRadius, signInnerRadius, (float) houses[index]);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.024f);
            paint.setColor(color(0xF5A623));
            for (int index = 0; index < 12; index++) {
                float angle = houseMidLongitude(index, houses);
                float radius = (signInnerRadius + houseNumberRadius) / 2f;
                PointF point = point(cx, cy, radius, angle);
                // drawText places text by its baseline, so shifting down a third of the text size
                // roughly centres the digit on the point.
                canvas.drawText(String.valueOf(index + 1), point.x, point.y + paint.getTextSize() / 3f, paint);
            }
        }

        private static void drawAspects(Canvas canvas,
                                        Paint paint,
                                        AstroWidgetRepository.TransitChartData data,
                                        float cx,
                                        float cy,
                                        float chartRadius) {
            // Endpoints lie on chartRadius at true longitudes, not at the spread icon positions.
            // If a name repeats, the last planet's point wins.
            Map<String, PointF> natalPoints = new HashMap<>();
            Map<String, PointF> transitPoints = new HashMap<>();
            for (AstroWidgetRepository.ChartPlanet planet : data.natalPlanets) {
                natalPoints.put(planet.name, point(cx, cy, chartRadius, planet.lng));
            }
            for (AstroWidgetRepository.ChartPlanet planet : data.transitPlanets) {
                transitPoints.put(planet.name, point(cx, cy, chartRadius, planet.lng));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.9f);
            for (AstroWidgetRepository.ChartAspect aspect : data.aspects) {
                // planet1 is looked up among natal planets and planet2 among transit planets. An
                // aspect naming a planet missing on either side is skipped.
                PointF start = natalPoints.get(aspect.planet1);
                PointF end = transitPoints.get(aspect.planet2);
                if (start == null || end == null) {
                    continue;
                }
                // Colour comes from the aspect type and alpha from aspect.degree, both set per
                // line on the shared paint.
                paint.setColor(withAlpha(aspectColor(aspect.type), transitAspectOpacity(aspect.degree)));
                canvas.drawLine(start.x, start.y, end.x, end.y, paint);
            }
        }

        private static void drawPlanetGuides(Canvas canvas,
                                             Paint paint,
                                             List<AstroWidgetRepository.ChartPlanet> planets,
                                             float cx,
                                             float cy,
                                             float chartRadius,
                                             float planetRadius,
                                             float iconSize,
                                             int lineColor,
                                             int dotColor,
                                             int size) {
            // The same 7-degree spreading that drawPlanetIcons applies to the same list, so each
            // line ends at its icon.
            List<PlanetLayout> layouts = adjustedPlanetLayouts(planets, 7f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.9f);
            paint.setColor(lineColor);
            for (PlanetLayout layout : layouts) {
                PointF start = point(cx, cy, chartRadius, layout.planet.lng);
                // The line stops 0.52 icon sizes short of the icon centre, just past half the
                // icon, so it meets the icon's edge without crossing it. For transit at 620 that
                // is 198.4 - 14.2 = 184.2 pixels.
                PointF end = point(cx, cy, planetRadius - iconSize * 0.52f, layout.adjustedLng);
                canvas.drawLine(start.x, start.y, end.x, end.y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dotColor);
            for (PlanetLayout layout : layouts) {
                PointF point = point(cx, cy, chartRadius, layout.planet.lng);
                // Dots mark true positions on the chart circle and are drawn after all lines, so
                // they stay on top; the radius is about 3.8 pixels at 620.
                canvas.drawCircle(point.x, point.y, size * 0.0062f, paint);
            }
        }

        private static void drawPlanetIcons(Context context,
                                            Canvas canvas,
                                            List<AstroWidgetRepository.ChartPlanet> planets,
                                            float cx,
                                            float cy,
                                            float radius,
                                            float iconSize,
                                            int alpha) {
            List<PlanetLayout> layouts = adjustedPlanetLayouts(planets, 7f);
            for (PlanetLayout layout : layouts) {
                // Names without an icon are skipped here, yet they took part in the spreading, so
                // they still push their neighbours aside.
                Integer iconResId = PLANET_ICONS.get(layout.planet.name);
                if (iconResId == null) {
                    continue;
                }
                PointF point = point(cx, cy, radius, layout.adjustedLng);
                // The tint comes from the planet's constellation id through signColor, with the
                // caller's alpha applied.
                drawVector(context, canvas, iconResId, withAlpha(signColor(layout.planet.constellation), alpha), point.x, point.y, iconSize);
            }
        }

        // Spreads neighbouring planets apart until each pair is at least minSeparationDegrees apart.
        private static List<PlanetLayout> adjustedPlanetLayouts(List<AstroWidgetRepository.ChartPlanet> planets,
                                                                float minSeparationDegrees) {
            // Positions are normalised to [0, 360), sorted ascending, then checked in pairs around
            // the circle, last paired with first. For 10 and 13 degrees with a 7-degree minimum,
            // the gap is 3 and the push 2.001, giving 7.999 and 15.001. For 358 and 2 the wrap gap
            // is normalise(2 - 358) = 4.
            List<PlanetLayout> layouts = new ArrayList<>();
            for (AstroWidgetRepository.ChartPlanet planet : planets) {
                layouts.add(new PlanetLayout(planet, normalizeDegrees(planet.lng)));
            }
            Collections.sort(layouts, new Comparator<PlanetLayout>() {
                @Override
                public int compare(PlanetLayout left, PlanetLayout right) {
                    return Float.compare(left.adjustedLng, right.adjustedLng);
                }
            });
            // With a single entry the pair check would compare the planet with itself.
            if (layouts.size() <= 1) {
                return layouts;
            }
            // Runs at most 120 passes and stops early once a pass moves nothing. If the cap is
            // reached, some gaps can remain below the minimum.
            for (int pass = 0; pass < 120; pass++) {
                boolean changed = false;
                for (int index = 0; index < layouts.size(); index++) {
                    PlanetLayout current = layouts.get(index);
                    PlanetLayout next = layouts.get((index + 1) % layouts.size());
                    float gap = normalizeDegrees(next.adjustedLng - current.adjustedLng);
                    if (gap < minSeparationDegrees) {
                        // Each side moves half the shortfall plus 0.001, so the pair ends just
                        // above the minimum rather than exactly on it.
                        float push = (minSeparationDegrees - gap) / 2f + 0.001f;
                        current.adjustedLng = normalizeDegrees(current.adjustedLng - push);
                        next.adjustedLng = normalizeDegrees(next.adjustedLng + push);
                        changed = true;
                    }
                }
                if (!changed) {
                    break;
                }
            }
            return layouts;
        }

        private static void drawVector(Context context,
                                       Canvas canvas,
                                       int drawableResId,
                                       int tintColor,
                                       float cx,
                                       float cy,
                                       float sizePx) {
            // mutate gives this drawable its own state, so setTint does not change other drawables
            // loaded from the same resource.
            Drawable drawable = context.getResources().getDrawable(drawableResId, null).mutate();
            drawable.setTint(tintColor);
            // Bounds form a square centred on the rounded point. A size of 27.28 gives a half of
            // 14 and a 28-pixel box.
            int halfSize = Math.round(sizePx / 2f);
            int left = Math.round(cx) - halfSize;
            int top = Math.round(cy) - halfSize;
            int right = Math.round(cx) + halfSize;
            int bottom = Math.round(cy) + halfSize;
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }

        private static void drawRadialLine(Canvas canvas,
                                           Paint paint,
                                           float cx,
                                           float cy,
                                           float startRadius,
                                           float endRadius,
                                           float longitude) {
            PointF start = point(cx, cy, startRadius, longitude);
            PointF end = point(cx, cy, endRadius, longitude);
            canvas.drawLine(start.x, start.y, end.x, end.y, paint);
        }

        private static PointF point(float cx, float cy, float radius, double longitude) {
            // Adding 180 degrees puts longitude 0 at the left. Because canvas y grows downward,
            // the sine is subtracted, so longitude increases counter-clockwise on screen: 90 lands
            // at the bottom, 180 at the right and 270 at the top.
            float angle = (float) Math.toRadians(longitude + 180d);
            return new PointF(
                    cx + (float) Math.cos(angle) * radius,
                    cy - (float) Math.sin(angle) * radius
            );
        }

        private static float signLongitude(double[] signLongitudes, int index) {
            // A null array, or one not exactly 12 long, falls back to equal 30-degree signs
            // starting at 0.
            if (signLongitudes != null && signLongitudes.length == 12) {
                return (float) signLongitudes[index];
            }
            return index * 30f;
        }

        private static float signMidLongitude(double[] signLongitudes, int index) {
            return normalizeDegrees(signLongitude(signLongitudes, index) + 15f);
        }

        private static float houseMidLongitude(int index, double[] houses) {
            // Without 12 cusps the midpoints fall back to 15, 45, 75 and so on.
            if (houses == null || houses.length < 12) {
                return index * 30f + 15f;
            }
            float current = normalizeDegrees((float) houses[index]);
            float next = normalizeDegrees((float) houses[(index + 1) % 12]);
            // Measures forward from this cusp to the next, wrapping past 360. Cusps 350 and 20
            // give a forward span of 30, a midpoint of 365, normalised to 5.
            return normalizeDegrees(current + normalizeDegrees(next - current) / 2f);
        }

        private static int signColor(int signId) {
            // signId is 1-based and colours repeat every four: 1 red, 2 yellow, 3 green, 4 blue, 5
            // red again. The +4 keeps zero or negative ids in range: 0 gives -1, then 3, blue.
            int colorGroup = (signId - 1) % 4;
            switch ((colorGroup + 4) % 4) {
                case 0:
                    return color(0xF5627A);
                case 1:
                    return color(0xF5BC49);
                case 2:
                    return color(0x3DCC91);
                default:
                    return color(0x55B7F2);
            }
        }

        private static int aspectColor(int aspectType) {
            // Types 1 to 5 each have a colour; any other value draws grey.
            switch (aspectType) {
                case 1:
                    return color(0xF5A623);
                case 2:
                    return color(0xC154F5);
                case 3:
                    return color(0x2DBE7E);
                case 4:
                    return color(0xFF4D58);
                case 5:
                    return color(0x3C6DFF);
                default:
                    return color(0x999999);
            }
        }

        private static int color(int rgb) {
            // Takes 0xRRGGBB and returns a fully opaque colour: 0xF56298 becomes red 0xF5, green
            // 0x62, blue 0x98.
            return Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        }

        private static int withAlpha(int color, int alpha) {
            // Keeps the RGB channels and replaces whatever alpha the colour had.
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        private static float normalizeDegrees(float degrees) {
            // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which is shifted to
            // 330. 725 becomes 5.
            float value = degrees % 360f;
            return value < 0 ? value + 360f : value;
        }

        private static int transitAspectOpacity(float degree) {
            // A degree up to 1 gives alpha 0xB8, up to 2 gives 0x85, and anything larger 0x52.
            if (degree <= 1f) {
                return 0xB8;
            }
            if (degree <= 2f) {
                return 0x85;
            }
            return 0x52;
        }

        /**
         * Pairs a planet with its display longitude. planet stays fixed while adjustedLng moves
         * during spreading.
         */
        private static final class PlanetLayout {
            final AstroWidgetRepository.ChartPlanet planet;
            float adjustedLng;

            PlanetLayout(AstroWidgetRepository.ChartPlanet planet, float adjustedLng) {
                this.planet = planet;
                this.adjustedLng = adjustedLng;
            }
        }
    }
}
