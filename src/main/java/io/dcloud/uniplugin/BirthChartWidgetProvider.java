/*
 * Home-screen widget that draws a natal chart into a bitmap and shows it under a name and a status
 * line. A refresh starts from the system update callback or from a broadcast of the chart action
 * or the standard update action. It loads the chart with fetchBirthChart on a single background
 * thread, then builds views for each widget id. ChartRenderer paints the chart in layers: rings,
 * zodiac divisions and sign icons, house cusps and numbers, aspect lines, and planet markers whose
 * icons are spread so they do not overlap, then a house-system label. The helpers share one Paint,
 * and each drawing step sets the style, colour and width it needs before it draws.
 */
package io.dcloud.uniplugin;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uni.dcloud.io.uniplugin_module.R;

public class BirthChartWidgetProvider extends AppWidgetProvider {
    /**
     * Every chart fetch and bitmap render runs on this one thread, so concurrent refreshes are
     * serialised.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent == null ? null : intent.getAction();
        // Only the chart refresh action and the standard update go on to a redraw; other actions
        // stop after super.
        if (!AstroProductConfig.CHART_WIDGET_ACTION.equals(action)
                && !AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Broadcast refreshes redraw every placed widget of this provider.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, BirthChartWidgetProvider.class));
        updateWidgets(context, appWidgetManager, ids);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        EXECUTOR.execute(() -> {
            // The fetch takes the context, unlike the phenomena fetch. It runs once per refresh,
            // and all ids then share its result.
            AstroWidgetRepository.BirthChartData data = AstroWidgetRepository.fetchBirthChart(context);
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, data));
            }
        });
    }

    private RemoteViews buildRemoteViews(Context context, AstroWidgetRepository.BirthChartData data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_birth_chart);
        views.setTextViewText(R.id.chart_widget_title, data.birthInfo.getString("name"));
        // The subtitle reads "本命星盘" when data.success is true and a loading message otherwise. The
        // chart bitmap is drawn in both cases.
        views.setTextViewText(R.id.chart_widget_subtitle, data.success ? "本命星盘" : "星盘数据加载中");
        // The bitmap is 620 by 620 pixels. All radii, icon sizes and text sizes in ChartRenderer
        // scale from this number.
        views.setImageViewBitmap(R.id.chart_widget_image, ChartRenderer.draw(context, data, 620));
        WidgetClickHelper.bindOpenWidgetSetup(context, views);
        return views;
    }

    /**
     * Static drawing helpers that turn longitudes in degrees into points on concentric circles
     * around the bitmap centre.
     */
    private static final class ChartRenderer {
        /**
         * The icons run in zodiac order. Index i is drawn at sign longitude i and tinted with
         * signColor(i + 1).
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
         * Maps exact planet names to icon resources. drawPlanets skips the icon for any name
         * missing here, but it still draws that body's connector line and dot.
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

        /**
         * At sizePx 620 the centre is 310, the outer zodiac radius 300.7, the inner zodiac radius
         * 263.5, the house ring 230.64, the planet ring 187.86 and the aspect circle 139.5. Sign
         * icons are 29.76 px across and planet icons 34.72 px.
         */
        static Bitmap draw(Context context, AstroWidgetRepository.BirthChartData data, int sizePx) {
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawColor(Color.TRANSPARENT);
            float center = sizePx / 2f;
            float outerZodiac = sizePx * 0.485f;
            float zodiacInner = sizePx * 0.425f;
            float houseRadius = sizePx * 0.372f;
            float planetRadius = sizePx * 0.303f;
            float aspectRadius = sizePx * 0.225f;
            float signIconSize = sizePx * 0.048f;
            float planetIconSize = sizePx * 0.056f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(center, center, outerZodiac, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(color(0xf8c9da));
            canvas.drawCircle(center, center, outerZodiac, paint);
            paint.setColor(color(0xe8e0ec));
            canvas.drawCircle(center, center, zodiacInner, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(0xfde7f0));
            // The pink band fill and the white house-ring fill cover part of the ring strokes
            // drawn earlier, so those borders are stroked again just after.
            canvas.drawCircle(center, center, zodiacInner, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(center, center, houseRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(color(0xf8c9da));
            canvas.drawCircle(center, center, zodiacInner, paint);
            canvas.drawCircle(center, center, houseRadius, paint);
            paint.setColor(color(0xe8e0ec));
            canvas.drawCircle(center, center, aspectRadius, paint);
            // Each later layer paints over the earlier ones: aspect lines sit above the house
            // cusps, and planet icons sit on top of everything.
            drawZodiac(context, canvas, paint, data.signLongitudes, center, outerZodiac, zodiacInner, signIconSize);
            drawHouses(canvas, paint, data.houses, center, zodiacInner, houseRadius, aspectRadius, sizePx);
            drawAspects(canvas, paint, data, center, aspectRadius);
            drawPlanets(context, canvas, paint, data.planets, center, aspectRadius, planetRadius, planetIconSize, sizePx);
            drawHouseSystemLabel(canvas, paint, sizePx);
            return bitmap;
        }

        private static void drawHouseSystemLabel(Canvas canvas, Paint paint, int sizePx) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(sizePx * 0.026f);
            paint.setColor(color(0x9a9da8));
            // The label is a fixed string that names the Placidus house system. It is
            // right-aligned 5 px from the right edge, with its baseline at 4% of the height.
            canvas.drawText("普拉西德分宫制", sizePx - 5f, sizePx * 0.04f, paint);
        }

        private static void drawZodiac(Context context, Canvas canvas, Paint paint, double[] signLongitudes, float center, float outerZodiac, float innerZodiac, float iconSize) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(color(0xe8e0ec));
            // Twelve division lines span only the zodiac band, from its inner edge to its outer
            // edge.
            for (int i = 0; i < 12; i++) {
                drawRadialLine(canvas, paint, center, innerZodiac, outerZodiac, signLongitude(signLongitudes, i));
            }
            for (int i = 0; i < SIGN_ICONS.length; i++) {
                // Each sign icon is centred midway across the band, at the sign's start longitude
                // plus 15 degrees.
                PointF point = point(center, (outerZodiac + innerZodiac) / 2f, signMidLongitude(signLongitudes, i));
                drawVector(context, canvas, SIGN_ICONS[i], signColor(i + 1), point.x, point.y, iconSize);
            }
        }

        private static void drawHouses(Canvas canvas, Paint paint, double[] houses, float center, float zodiacInner, float houseRadius, float innerLineRadius, int sizePx) {
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < 12; i++) {
                // Cusps at indices 0, 3, 6 and 9 (houses 1, 4, 7 and 10) are drawn thicker and in
                // a stronger pink.
                boolean angular = i % 3 == 0;
                paint.setStrokeWidth(angular ? 1.6f : 1f);
                paint.setColor(color(angular ? 0xf56298 : 0xf2bfd3));
                // houses is indexed directly here, so it needs at least 12 entries. Each cusp runs
                // from the aspect circle out to the inner edge of the zodiac band.
                drawRadialLine(canvas, paint, center, innerLineRadius, zodiacInner, (float) houses[i]);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(sizePx * 0.026f);
            paint.setColor(color(0xf5a623));
            for (int i = 0; i < 12; i++) {
                PointF labelPoint = point(center, (zodiacInner + houseRadius) / 2f, houseMidLongitude(i, houses));
                // drawText places text on its baseline. Moving y down by a third of the text size
                // centres the number near the midpoint of the house ring.
                canvas.drawText(String.valueOf(i + 1), labelPoint.x, labelPoint.y + paint.getTextSize() / 3f, paint);
            }
        }

        private static void drawAspects(Canvas canvas, Paint paint, AstroWidgetRepository.BirthChartData data, float center, float aspectRadius) {
            // Aspect endpoints use each planet's true longitude, not the spread icon position. If
            // two planets share a name, the later one overwrites the earlier.
            Map<String, PointF> positions = new HashMap<>();
            for (AstroWidgetRepository.ChartPlanet planet : data.planets) {
                positions.put(planet.name, point(center, aspectRadius, planet.lng));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            for (AstroWidgetRepository.ChartAspect aspect : data.aspects) {
                PointF p1 = positions.get(aspect.planet1);
                PointF p2 = positions.get(aspect.planet2);
                // An aspect that names a body not found in data.planets is skipped.
                if (p1 == null || p2 == null) {
                    continue;
                }
                // Tighter orbs are drawn more opaque. An orb of 3 or less gets alpha 191, 5 or
                // less gets 140, and anything wider gets 89.
                paint.setColor(withAlpha(aspectColor(aspect.type), aspectOpacity(aspect.degree)));
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
            }
        }

        private static void drawPlanets(Context context, Canvas canvas, Paint paint, List<AstroWidgetRepository.ChartPlanet> planets, float center, float aspectRadius, float planetRadius, float iconSize, int sizePx) {
            // Icons are kept at least 8 degrees apart on the planet ring.
            List<PlanetLayout> layouts = adjustedPlanetLayouts(planets, 8f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(color(0xe8bcd0));
            for (PlanetLayout layout : layouts) {
                PointF inner = point(center, aspectRadius, layout.planet.lng);
                // Each connector runs from the true position on the aspect circle to a point 0.52
                // of an icon size inside the planet ring, at the adjusted longitude, so it stops
                // just short of the icon's centre.
                PointF outer = point(center, planetRadius - iconSize * 0.52f, layout.adjustedLng);
                canvas.drawLine(inner.x, inner.y, outer.x, outer.y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(0xf56298));
            for (PlanetLayout layout : layouts) {
                PointF real = point(center, aspectRadius, layout.planet.lng);
                // The dot radius is 0.8% of sizePx, about 4.96 px at 620, and it marks the true
                // longitude.
                canvas.drawCircle(real.x, real.y, sizePx * 0.008f, paint);
            }
            for (PlanetLayout layout : layouts) {
                Integer icon = PLANET_ICONS.get(layout.planet.name);
                if (icon == null) {
                    continue;
                }
                PointF iconPoint = point(center, planetRadius, layout.adjustedLng);
                // The icon tint comes from the planet's constellation number through the same
                // four-colour cycle used for the signs.
                int color = signColor(layout.planet.constellation);
                drawVector(context, canvas, icon, color, iconPoint.x, iconPoint.y, iconSize);
            }
        }

        // Pushes neighbouring icons apart until each pair is at least minSpacing degrees apart (max 120 passes).
        private static List<PlanetLayout> adjustedPlanetLayouts(List<AstroWidgetRepository.ChartPlanet> planets, float minSpacing) {
            List<PlanetLayout> layouts = new ArrayList<>();
            for (AstroWidgetRepository.ChartPlanet planet : planets) {
                layouts.add(new PlanetLayout(planet, normalizeDegrees(planet.lng)));
            }
            // The list is sorted once by longitude, so index neighbours are angular neighbours. It
            // is not sorted again after pushing.
            Collections.sort(layouts, new Comparator<PlanetLayout>() {
                @Override
                public int compare(PlanetLayout a, PlanetLayout b) {
                    return Float.compare(a.adjustedLng, b.adjustedLng);
                }
            });
            // With zero or one entry there is no pair to separate. The wrap-around pairing below
            // would also match a single entry with itself.
            if (layouts.size() <= 1) {
                return layouts;
            }
            for (int pass = 0; pass < 120; pass++) {
                boolean changed = false;
                for (int i = 0; i < layouts.size(); i++) {
                    PlanetLayout first = layouts.get(i);
                    // The modulo pairs the last entry with the first, so crowding across 0 degrees
                    // is also resolved.
                    PlanetLayout second = layouts.get((i + 1) % layouts.size());
                    // Normalising keeps the gap positive across the wrap. For example, 2 minus 358
                    // gives -356, which becomes 4.
                    float delta = normalizeDegrees(second.adjustedLng - first.adjustedLng);
                    if (delta >= minSpacing) {
                        continue;
                    }
                    // Each side moves half the shortfall plus 0.001. With a gap of 4, each moves
                    // 2.001, so the gap becomes 8.002 and clears the >= test.
                    float push = (minSpacing - delta) / 2f + 0.001f;
                    first.adjustedLng = normalizeDegrees(first.adjustedLng - push);
                    // A push can squeeze the next pair, which is why passes repeat. With more than
                    // 45 entries, 8-degree gaps cannot all fit in 360, so all 120 passes run and
                    // some gaps stay short.
                    second.adjustedLng = normalizeDegrees(second.adjustedLng + push);
                    changed = true;
                }
                if (!changed) {
                    break;
                }
            }
            return layouts;
        }

        private static void drawVector(Context context, Canvas canvas, int resId, int color, float cx, float cy, float sizePx) {
            // mutate gives this drawable its own state, so setTint does not carry over to other
            // users of the same resource.
            Drawable drawable = context.getResources().getDrawable(resId, null).mutate();
            drawable.setTint(color);
            int half = Math.round(sizePx / 2f);
            // The bounds form a square of side 2 * half centred on the rounded point.
            drawable.setBounds(Math.round(cx) - half, Math.round(cy) - half, Math.round(cx) + half, Math.round(cy) + half);
            drawable.draw(canvas);
        }

        private static void drawRadialLine(Canvas canvas, Paint paint, float center, float startRadius, float endRadius, float longitude) {
            PointF start = point(center, startRadius, longitude);
            PointF end = point(center, endRadius, longitude);
            canvas.drawLine(start.x, start.y, end.x, end.y, paint);
        }

        private static PointF point(float center, float radius, double degrees) {
            // Adding 180 degrees puts longitude 0 at the left of the centre. Because y subtracts
            // the sine, angles grow counter-clockwise on screen: 0 is at the left, 90 at the
            // bottom and 180 at the right.
            float rad = (float) Math.toRadians(degrees + 180f);
            return new PointF(center + (float) Math.cos(rad) * radius, center - (float) Math.sin(rad) * radius);
        }

        private static float signLongitude(double[] signLongitudes, int index) {
            // Only an array of exactly 12 is used. Anything else, including null, falls back to
            // 30-degree steps from 0.
            if (signLongitudes != null && signLongitudes.length == 12) {
                return (float) signLongitudes[index];
            }
            return index * 30f;
        }

        private static float signMidLongitude(double[] signLongitudes, int index) {
            // The result wraps past 360, so a sign starting at 350 gets its midpoint at 5.
            return normalizeDegrees(signLongitude(signLongitudes, index) + 15f);
        }

        private static float houseMidLongitude(int index, double[] houses) {
            // Without a full set of cusps, evenly spaced 30-degree houses are assumed, so house 1
            // is centred at 15.
            if (houses == null || houses.length < 12) {
                return index * 30f + 15f;
            }
            float start = normalizeDegrees((float) houses[index]);
            float next = normalizeDegrees((float) houses[(index + 1) % 12]);
            // The midpoint is taken along the forward arc. Start 350 and next 20 give an arc of
            // 30, so the midpoint is 365, which normalises to 5.
            return normalizeDegrees(start + normalizeDegrees(next - start) / 2f);
        }

        private static int signColor(int constellation) {
            // Constellation numbers start at 1 and cycle through four colours: 1, 5 and 9 give the
            // first, and 4, 8 and 12 the last. The extra +4 and % 4 keep values below 1 in range,
            // so 0 maps to index 3.
            int index = ((constellation - 1) % 4 + 4) % 4;
            switch (index) {
                case 0:
                    return color(0xf5627a);
                case 1:
                    return color(0xf5bc49);
                case 2:
                    return color(0x3dcc91);
                default:
                    return color(0x55b7f2);
            }
        }

        private static int aspectColor(int aspectType) {
            // Aspect types 1 to 5 have their own colours. Any other type is drawn grey.
            switch (aspectType) {
                case 1:
                    return color(0xf5a623);
                case 2:
                    return color(0xc154f5);
                case 3:
                    return color(0x2dbe7e);
                case 4:
                    return color(0xff4d58);
                case 5:
                    return color(0x3c6dff);
                default:
                    return color(0x999999);
            }
        }

        private static int color(int rgb) {
            // Splits a 0xRRGGBB value into channels and returns a fully opaque colour.
            return Color.rgb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }

        private static int withAlpha(int color, int alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        private static int aspectOpacity(float degree) {
            if (degree <= 3f) {
                return 0xbf;
            }
            if (degree <= 5f) {
                return 0x8c;
            }
            return 0x59;
        }

        private static float normalizeDegrees(float degrees) {
            // Java's % keeps the sign of the dividend, so -10 stays -10 and is then shifted to
            // 350, while 725 becomes 5.
            float normalized = degrees % 360f;
            return normalized < 0f ? normalized + 360f : normalized;
        }

        /**
         * Pairs a planet with its display longitude. adjustedLng is changed by the spreading
         * passes, while planet.lng keeps the true position for the dot and the connector.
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
