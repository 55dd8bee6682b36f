/*
 * Keeps one birth record in private preferences and turns it into requests for daily luck, sky
 * events, a natal chart and a transit chart. Each fetch method builds a JSON payload, posts it
 * synchronously through one shared OkHttp client, and copies the response into a holder object.
 * Every holder starts filled with default values and a false success flag. Only a complete,
 * well-formed response sets that flag to true, so callers can always render something. Chart
 * responses go through shared parsers that filter planets, normalise longitudes into 0 to 360 and
 * fall back to 30-degree default divisions.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class AstroWidgetRepository {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single client serves every request, so its connection pool and dispatcher are reused
     * across widget updates.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private AstroWidgetRepository() {
    }

    /**
     * A null record is stored as "{}". getBirthInfo later parses that to an empty object and fills
     * every field from the defaults. apply() writes in the background, so the call returns before
     * the data reaches disk.
     */
    static void saveBirthInfo(Context context, JSONObject birthInfo) {
        getPrefs(context).edit()
                .putString(AstroProductConfig.WIDGET_BIRTH_KEY, birthInfo == null ? "{}" : birthInfo.toJSONString())
                .apply();
    }

    /**
     * Falls back to the full default record when the key is absent or empty, when parsing throws,
     * or when parsing yields null. Otherwise the stored keys are laid over the defaults. For
     * example, a stored {"date":"1990-05-05"} comes back with that date and default values for
     * time, location, zone, sex and the rest.
     */
    static JSONObject getBirthInfo(Context context) {
        String stored = getPrefs(context).getString(AstroProductConfig.WIDGET_BIRTH_KEY, "");
        if (TextUtils.isEmpty(stored)) {
            return defaultBirthInfo();
        }
        try {
            JSONObject parsed = JSON.parseObject(stored);
            return parsed == null ? defaultBirthInfo() : mergeBirthDefaults(parsed);
        } catch (Exception ignored) {
            return defaultBirthInfo();
        }
    }

    static String getBirthInfoString(Context context) {
        return getBirthInfo(context).toJSONString();
    }

    /**
     * Sends the stored birth data together with the device's current date, time and zone as the
     * transit moment. Any missing index or text field keeps its LuckData default.
     */
    static LuckData fetchLuck(Context context) {
        JSONObject birthInfo = getBirthInfo(context);
        JSONObject input = new JSONObject();
        input.put("date", birthInfo.getString("date"));
        input.put("time", birthInfo.getString("time"));
        input.put("summer", birthInfo.getInteger("summer"));
        input.put("lat", birthInfo.getFloatValue("lat"));
        input.put("lng", birthInfo.getFloatValue("lng"));
        input.put("birth_zone", birthInfo.getFloatValue("birthZone"));
        // The transit zone comes from the device clock, not from the stored birthZone.
        input.put("transit_zone", getZoneInt());
        input.put("transit_lat", birthInfo.getFloatValue("latCurrent"));
        input.put("transit_lng", birthInfo.getFloatValue("lngCurrent"));
        input.put("sex", birthInfo.getInteger("sex"));
        input.put("transit_date", formatNow("yyyy-MM-dd"));
        input.put("transit_time", formatNow("HH:mm"));

        LuckData result = new LuckData();
        // Set before the request, so even a failed result reports which birth record was used.
        result.birthInfo = birthInfo;

        try {
            JSONObject response = postJson(
                    AstroProductConfig.API_BASE_URL + "/backend/UserEnd/Astro/DayLuck",
                    input
            );
            // postJson returns null for a non-2xx status or a missing body. Both that case and a
            // non-zero "code" return the defaults with success still false.
            if (response == null || response.getIntValue("code") != 0) {
                return result;
            }

            JSONObject data = response.getJSONObject("data");
            if (data == null) {
                return result;
            }

            result.dateName = data.getString("date_name");
            JSONObject infoIndexes = data.getJSONObject("info_indexes");
            // When info_indexes is present but lacks a key, getIntValue gives 0 rather than
            // keeping the default index.
            if (infoIndexes != null) {
                result.love = infoIndexes.getIntValue("love");
                result.career = infoIndexes.getIntValue("career");
                result.study = infoIndexes.getIntValue("study");
                result.socialization = infoIndexes.getIntValue("socialization");
                result.wealth = infoIndexes.getIntValue("wealth");
                result.health = infoIndexes.getIntValue("health");
            }

            JSONObject luckItems = data.getJSONObject("luck_items");
            if (luckItems != null) {
                // valueOrDefault keeps the default text when the server sends an empty or missing
                // string.
                result.direction = valueOrDefault(luckItems.getString("direction"), result.direction);
                result.item = valueOrDefault(luckItems.getString("item"), result.item);
                JSONObject color = luckItems.getJSONObject("color_new");
                if (color != null) {
                    result.color = valueOrDefault(color.getString("name"), result.color);
                }
                JSONObject clothes = luckItems.getJSONObject("clothes");
                if (clothes != null) {
                    result.clothes = valueOrDefault(clothes.getString("name"), result.clothes);
                }
            }

            // Reached only after all parsing finishes. An exception partway through can leave some
            // fields already overwritten while success stays false.
            result.success = true;
        } catch (Exception ignored) {
            // Keep the default values when the request fails.
        }

        return result;
    }

    /**
     * Needs no birth record; the request carries only today's date and the device's zone.
     */
    static PhenomenaData fetchPhenomena() {
        PhenomenaData result = new PhenomenaData();
        JSONObject input = new JSONObject();
        input.put("date", formatNow("yyyy-MM-dd"));
        input.put("zone_int", getZoneInt());

        try {
            JSONObject response = postJson(
                    AstroProductConfig.API_BASE_URL + "/backend/UserEnd/Calendar/Phenomena",
                    input
            );
            if (response == null || response.getIntValue("code") != 0) {
                return result;
            }

            JSONObject data = response.getJSONObject("data");
            if (data == null) {
                return result;
            }

            result.date = valueOrDefault(data.getString("date"), result.date);
            result.title = valueOrDefault(data.getString("title"), result.title);
            JSONArray list = data.getJSONArray("list");
            if (list != null) {
                // The counter advances on null entries too, so at most the first five positions
                // are examined. A list of seven with index 2 null yields four items.
                for (int i = 0; i < list.size() && i < 5; i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    // Missing fields become empty strings, so item text is never null.
                    result.items.add(new PhenomenaItem(
                            valueOrDefault(item.getString("datetime"), ""),
                            valueOrDefault(item.getString("description"), "")
                    ));
                }
            }
            result.success = true;
        } catch (Exception ignored) {
            // Keep the default values when the request fails.
        }
        return result;
    }

    static BirthChartData fetchBirthChart(Context context) {
        JSONObject birthInfo = getBirthInfo(context);
        BirthChartData result = new BirthChartData();
        result.birthInfo = birthInfo;

        try {
            // The chart name is passed in the query string; the body is the full natal payload
            // built from the stored record.
            JSONObject response = postJson(
                    AstroProductConfig.API_BASE_URL + "/backend/UserEnd/Astro/ChartData?chartName=natal",
                    buildBirthChartPayload(birthInfo)
            );
            if (response == null || response.getIntValue("code") != 0) {
                return result;
            }

            JSONObject data = response.getJSONObject("data");
            // The chart must sit under data.single_chart; without it the defaults are returned.
            JSONObject chart = data == null ? null : data.getJSONObject("single_chart");
            if (chart == null) {
                return result;
            }

            result.planets = parseChartPlanets(chart.getJSONArray("planets"));
            result.houses = parseChartHouses(chart.get("houses"));
            result.signLongitudes = parseChartConstellations(chart.get("constellations"));
            result.aspects = parseChartAspects(chart.getJSONArray("aspects"));
            // Success depends only on at least one visible planet being parsed. Houses and sign
            // longitudes may still be the 30-degree defaults.
            result.success = !result.planets.isEmpty();
        } catch (Exception ignored) {
            // Keep the default values when the request fails.
        }
        return result;
    }

    static TransitChartData fetchTransitChart(Context context) {
        JSONObject birthInfo = getBirthInfo(context);
        TransitChartData result = new TransitChartData();
        result.birthInfo = birthInfo;

        // Rounding to the two-hour slot means every refresh within one slot sends the same transit
        // moment. For example, 15:47 becomes 14:00.
        Date slotDate = transitChartSlotDate(new Date());
        // Set before the request so the label is available even when the fetch fails.
        result.slotLabel = formatDate(slotDate, "yyyy-MM-dd HH:mm");

        try {
            JSONObject response = postJson(
                    AstroProductConfig.API_BASE_URL + "/backend/UserEnd/Astro/ChartData?chartName=transit",
                    buildTransitChartPayload(birthInfo, slotDate)
            );
            if (response == null || response.getIntValue("code") != 0) {
                return result;
            }

            JSONObject data = response.getJSONObject("data");
            // The double chart carries natal planets in planets1 and transit planets in planets2,
            // with one shared set of houses and aspects.
            JSONObject chart = data == null ? null : data.getJSONObject("double_chart");
            if (chart == null) {
                return result;
            }

            result.natalPlanets = parseChartPlanets(chart.getJSONArray("planets1"));
            result.transitPlanets = parseChartPlanets(chart.getJSONArray("planets2"));
            result.houses = parseChartHouses(chart.get("houses"));
            result.signLongitudes = parseChartConstellations(chart.get("constellations"));
            result.aspects = parseChartAspects(chart.getJSONArray("aspects"));
            // Both planet lists must be non-empty for the result to count as a success.
            result.success = !result.natalPlanets.isEmpty() && !result.transitPlanets.isEmpty();
        } catch (Exception ignored) {
            // Keep the default values when the request fails.
        }
        return result;
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every read and write goes through this one private preferences file, so saveBirthInfo
        // and getBirthInfo work on the same record.
        return context.getSharedPreferences(AstroProductConfig.WIDGET_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new object on each call, so the callers that merge into it or hold it cannot change
     * later defaults.
     */
    private static JSONObject defaultBirthInfo() {
        JSONObject birthInfo = new JSONObject();
        birthInfo.put("name", "APP设置生日");
        birthInfo.put("date", "2000-01-01");
        birthInfo.put("time", "08:30");
        birthInfo.put("summer", 0);
        birthInfo.put("lat", 39.93f);
        birthInfo.put("lng", 116.41f);
        birthInfo.put("birthZone", -8.0f);
        birthInfo.put("latCurrent", 39.93f);
        birthInfo.put("lngCurrent", 116.41f);
        birthInfo.put("sex", 2);
        birthInfo.put("sun", 10);
        birthInfo.put("moon", 8);
        birthInfo.put("asc", 10);
        return birthInfo;
    }

    /**
     * putAll overwrites, so any key present in the stored record wins over the default with the
     * same name.
     */
    private static JSONObject mergeBirthDefaults(JSONObject source) {
        JSONObject merged = defaultBirthInfo();
        merged.putAll(source);
        return merged;
    }

    /**
     * From birthInfo come only the location, birth date and time, the daylight flag, the zone and
     * the current location. transit_date and transit_time are the device's present moment. All
     * other fields are fixed calculation settings sent unchanged on every natal and transit
     * request.
     */
    private static JSONObject buildBirthChartPayload(JSONObject birthInfo) {
        JSONObject input = new JSONObject();
        input.put("chart_type", 1);
        input.put("lat", birthInfo.getFloatValue("lat"));
        input.put("lng", birthInfo.getFloatValue("lng"));
        input.put("date", birthInfo.getString("date"));
        input.put("time", birthInfo.getString("time"));
        input.put("summer", birthInfo.getInteger("summer"));
        input.put("birth_zone", birthInfo.getFloatValue("birthZone"));
        input.put("transit_lat", birthInfo.getFloatValue("latCurrent"));
        input.put("transit_lng", birthInfo.getFloatValue("lngCurrent"));
        input.put("transit_date", formatNow("yyyy-MM-dd"));
        input.put("transit_time", formatNow("HH:mm"));
        input.put("transit_zone", getZoneInt());
        input.put("arabic_customs", new JSONArray());
        input.put("return_chart_in", 1);
        input.put("return_address_type", 0);
        input.put("node_true", false);
        input.put("lilith_true", false);
        input.put("day_num_per_year", 365.25);
        input.put("day_num_per_month", 27.321661);
        input.put("to_house_int", 0);
        input.put("to_planet_house", "");
        input.put("to_house_mc_type", 1);
        input.put("fixed_star_orb", 1.0);
        input.put("fixed_star_planets", jsonArray("Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Asc", "Mc", "NorthNode", "Fortune"));
        input.put("points_aspect", new JSONArray());
        input.put("customs_aspect", new JSONArray());
        input.put("has_fixed_star", false);
        input.put("fixed_star_aspect_more", true);
        input.put("use_sidereal_for_return_chart", false);
        input.put("flag", 0);
        input.put("hsys", "P");
        input.put("use_ayanamsa", true);
        input.put("sid_mode", 0);
        input.put("aspect_calc_type", 1);
        // Ten orb values, the same count as aspect_num below.
        input.put("orbs", jsonArray(7, 6, 6, 6, 6, 3, 3, 3, 3, 3));
        input.put("orbs_light", defaultOrbsLight());
        input.put("aspect_num", 10);
        input.put("has_ziqi", true);
        input.put("has_syzygy", true);
        input.put("has_addition", true);
        input.put("has_hamburg", true);
        input.put("has_arabic", true);
        return input;
    }

    private static JSONObject buildTransitChartPayload(JSONObject birthInfo, Date transitDate) {
        // Starts from the natal payload and replaces the transit moment with the slot time. It
        // also swaps in the smaller orbs list, so transit aspects are matched more tightly than
        // natal ones.
        JSONObject input = buildBirthChartPayload(birthInfo);
        input.put("transit_date", formatDate(transitDate, "yyyy-MM-dd"));
        input.put("transit_time", formatDate(transitDate, "HH:mm"));
        input.put("transit_zone", getZoneInt());
        input.put("transit_lat", birthInfo.getFloatValue("latCurrent"));
        input.put("transit_lng", birthInfo.getFloatValue("lngCurrent"));
        input.put("orbs", jsonArray(2, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        return input;
    }

    /**
     * Copies the varargs into a JSONArray in the same order.
     */
    private static JSONArray jsonArray(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.add(value);
        }
        return array;
    }

    private static JSONObject defaultOrbsLight() {
        JSONObject orbs = new JSONObject();
        orbs.put("Sun", 15);
        orbs.put("Moon", 12);
        orbs.put("Mercury", 7);
        orbs.put("Venus", 7);
        orbs.put("Mars", 8);
        orbs.put("Jupiter", 9);
        orbs.put("Saturn", 9);
        orbs.put("Uranus", 5);
        orbs.put("Neptune", 5);
        orbs.put("Pluto", 5);
        orbs.put("NorthNode", 5);
        orbs.put("Asc", 5);
        orbs.put("Mc", 5);
        orbs.put("Other", 5);
        return orbs;
    }

    /**
     * Blocks the calling thread until the response arrives. Network errors and malformed JSON
     * propagate as exceptions to the fetch methods, whose catch blocks keep the defaults.
     * try-with-resources closes the response after the body is read.
     */
    private static JSONObject postJson(String url, JSONObject body) throws IOException {
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString());
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "Application/json")
                .build();

        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return JSON.parseObject(response.body().string());
        }
    }

    // Whole-hour zone offset with inverted sign (east of UTC is negative).
    private static int getZoneInt() {
        // The offset includes daylight saving at the current instant. Integer division truncates,
        // so UTC+8 (28,800,000 ms) gives -8, and UTC+5:30 (19,800,000 ms) gives -5.
        return -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    private static String formatNow(String pattern) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    private static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    // Rounds down to the start of the current two-hour slot.
    private static Date transitChartSlotDate(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Integer division drops odd hours: 15 gives 14, 0 stays 0, and 23 gives 22.
        int alignedHour = (calendar.get(Calendar.HOUR_OF_DAY) / 2) * 2;
        calendar.set(Calendar.HOUR_OF_DAY, alignedHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String valueOrDefault(String value, String fallback) {
        // Both null and "" fall back.
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Skips null entries and any name outside the visible set. Longitude comes from "lng" when
     * that key exists, otherwise from "lng_origin". A constellation of 0, which is also what a
     * missing value gives, is turned into 1.
     */
    private static List<ChartPlanet> parseChartPlanets(JSONArray planets) {
        List<ChartPlanet> result = new ArrayList<>();
        if (planets == null) {
            return result;
        }
        for (int i = 0; i < planets.size(); i++) {
            JSONObject planet = planets.getJSONObject(i);
            if (planet == null) {
                continue;
            }
            String name = planet.getString("name");
            if (!isVisibleChartPlanet(name)) {
                continue;
            }
            float lng = planet.containsKey("lng") ? planet.getFloatValue("lng") : planet.getFloatValue("lng_origin");
            int constellation = planet.getIntValue("constellation");
            if (constellation == 0) {
                constellation = 1;
            }
            result.add(new ChartPlanet(name, normalizeDegrees(lng), constellation));
        }
        return result;
    }

    /**
     * Accepts either an object keyed "1" to "12" or an array of up to twelve entries. Any absent
     * cusp keeps its default; if the object lacks "7", index 6 stays 180.
     */
    private static double[] parseChartHouses(Object housesValue) {
        double[] result = defaultHouses();
        if (housesValue instanceof JSONObject) {
            JSONObject houses = (JSONObject) housesValue;
            for (int i = 1; i <= 12; i++) {
                JSONObject house = houses.getJSONObject(String.valueOf(i));
                if (house != null) {
                    result[i - 1] = normalizeDegrees(house.getFloatValue("lng"));
                }
            }
        } else if (housesValue instanceof JSONArray) {
            JSONArray houses = (JSONArray) housesValue;
            for (int i = 0; i < 12 && i < houses.size(); i++) {
                JSONObject house = houses.getJSONObject(i);
                if (house != null) {
                    result[i] = normalizeDegrees(house.getFloatValue("lng"));
                }
            }
        }
        return result;
    }

    /**
     * Takes the same two shapes as the house parser, but the entries are plain numbers rather than
     * objects with "lng". Any other type leaves all twelve 30-degree defaults.
     */
    private static double[] parseChartConstellations(Object constellationValue) {
        double[] result = defaultHouses();
        if (constellationValue instanceof JSONObject) {
            JSONObject constellations = (JSONObject) constellationValue;
            for (int i = 1; i <= 12; i++) {
                String key = String.valueOf(i);
                if (constellations.containsKey(key)) {
                    result[i - 1] = normalizeDegrees(constellations.getFloatValue(key));
                }
            }
        } else if (constellationValue instanceof JSONArray) {
            JSONArray constellations = (JSONArray) constellationValue;
            for (int i = 0; i < 12 && i < constellations.size(); i++) {
                result[i] = normalizeDegrees(constellations.getFloatValue(i));
            }
        }
        return result;
    }

    /**
     * Keeps only aspects that name both planets and have a type from 1 to 5. A missing degree
     * becomes 0.
     */
    private static List<ChartAspect> parseChartAspects(JSONArray aspects) {
        List<ChartAspect> result = new ArrayList<>();
        if (aspects == null) {
            return result;
        }
        for (int i = 0; i < aspects.size(); i++) {
            JSONObject aspect = aspects.getJSONObject(i);
            if (aspect == null) {
                continue;
            }
            String planet1 = aspect.getString("planet1");
            String planet2 = aspect.getString("planet2");
            int type = aspect.getIntValue("type");
            if (planet1 == null || planet2 == null || type < 1 || type > 5) {
                continue;
            }
            result.add(new ChartAspect(
                    planet1,
                    planet2,
                    type,
                    aspect.getFloatValue("degree")
            ));
        }
        return result;
    }

    /**
     * A null name matches none of the fourteen names, so entries without a name are dropped.
     */
    private static boolean isVisibleChartPlanet(String name) {
        return "Sun".equals(name)
                || "Moon".equals(name)
                || "Mercury".equals(name)
                || "Venus".equals(name)
                || "Mars".equals(name)
                || "Jupiter".equals(name)
                || "Saturn".equals(name)
                || "Uranus".equals(name)
                || "Neptune".equals(name)
                || "Pluto".equals(name)
                || "NorthNode".equals(name)
                || "Asc".equals(name)
                || "Mc".equals(name)
                || "Fortune".equals(name);
    }

    /**
     * Evenly spaced starting longitudes 0, 30, … 330. They serve as fallback house cusps and sign
     * starts.
     */
    private static double[] defaultHouses() {
        double[] result = new double[12];
        for (int i = 0; i < result.length; i++) {
            result[i] = i * 30;
        }
        return result;
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives need the extra step: -30 becomes 330,
     * and 725 becomes 5.
     */
    private static float normalizeDegrees(float degrees) {
        float value = degrees % 360;
        if (value < 0) {
            value += 360;
        }
        return value;
    }

    /**
     * Its initial values are what the widget shows when the request fails; success tells the
     * caller whether the server supplied them.
     */
    static final class LuckData {
        JSONObject birthInfo = defaultBirthInfo();
        String dateName = "逐浪之日";
        String color = "白色";
        String clothes = "马甲";
        String direction = "东北";
        String item = "笔记本";
        int love = 58;
        int career = 79;
        int study = 85;
        int socialization = 57;
        int wealth = 76;
        int health = 47;
        boolean success = false;

        /**
         * Joins the four lucky items with slashes in a fixed order.
         */
        String luckyWord() {
            return color + "/" + clothes + "/" + direction + "/" + item;
        }
    }

    static final class PhenomenaData {
        /**
         * Captures today's date when the object is created; fetchPhenomena replaces it only with a
         * non-empty server date.
         */
        String date = formatNow("yyyy-MM-dd");
        String title = "";
        List<PhenomenaItem> items = new ArrayList<>();
        boolean success = false;
    }

    static final class PhenomenaItem {
        final String datetime;
        final String description;

        PhenomenaItem(String datetime, String description) {
            this.datetime = datetime;
            this.description = description;
        }
    }

    static final class ChartPlanet {
        final String name;
        /**
         * Always in the range 0 to 360, because the parser normalises it.
         */
        final float lng;
        final int constellation;

        ChartPlanet(String name, float lng, int constellation) {
            this.name = name;
            this.lng = lng;
            this.constellation = constellation;
        }
    }

    static final class ChartAspect {
        final String planet1;
        final String planet2;
        /**
         * Always 1 to 5; parseChartAspects drops any other value.
         */
        final int type;
        final float degree;

        ChartAspect(String planet1, String planet2, int type, float degree) {
            this.planet1 = planet1;
            this.planet2 = planet2;
            this.type = type;
            this.degree = degree;
        }
    }

    /**
     * Until a successful fetch, planets and aspects are empty and both arrays hold the 30-degree
     * defaults.
     */
    static final class BirthChartData {
        JSONObject birthInfo = defaultBirthInfo();
        List<ChartPlanet> planets = new ArrayList<>();
        double[] houses = defaultHouses();
        double[] signLongitudes = defaultHouses();
        List<ChartAspect> aspects = new ArrayList<>();
        boolean success = false;
    }

    static final class TransitChartData {
        JSONObject birthInfo = defaultBirthInfo();
        List<ChartPlanet> natalPlanets = new ArrayList<>();
        List<ChartPlanet> transitPlanets = new ArrayList<>();
        double[] houses = defaultHouses();
        double[] signLongitudes = defaultHouses();
        List<ChartAspect> aspects = new ArrayList<>();
        /**
         * fetchTransitChart overwrites this right away with the rounded slot time.
         */
        String slotLabel = formatNow("yyyy-MM-dd HH:mm");
        boolean success = false;
    }
}
