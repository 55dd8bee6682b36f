// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the four POST calls of AstroWidgetRepository with {"code":0,"data":...} in the shapes it
// parses, every value computed from the request. The luck rules are a plain stand-in for the app's
// own, and the chart positions come from mean longitudes (no package served here computes an
// ephemeris). Start it with `java backend.BackendStub PORT`, or in-process with start(port).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class BackendStub implements HttpHandler {
    private static final double J2000 = 2451545.0;
    private static final double SYNODIC_MONTH = 29.530588853;
    // A new Moon: 2000-01-06 18:14 UTC.
    private static final double NEW_MOON = 2451550.09765;
    private static final String[] MOON_PHASES = {"新月", "蛾眉月", "上弦月", "盈凸月", "满月", "亏凸月", "下弦月", "残月"};
    private static final String[] PLANETS = {"Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto"};
    // Heliocentric mean longitude at J2000 and per Julian century (degrees), and orbit radius (AU).
    private static final double[][] ORBITS = {
            {252.25032350, 149472.67411175, 0.38709927},
            {181.97909950, 58517.81538729, 0.72333566},
            {-4.55343205, 19140.30268499, 1.52371034},
            {34.39644051, 3034.74612775, 5.20288700},
            {49.95424423, 1222.49362201, 9.53667594},
            {313.23810451, 428.48202785, 19.18916464},
            {-55.12002969, 218.45945325, 30.06992276},
            {238.92903833, 145.20780515, 39.48211675}
    };
    // Aspect types 1 to 5: conjunction, opposition, trine, square, sextile.
    private static final double[] ASPECT_ANGLES = {0, 180, 120, 90, 60};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new BackendStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String call = exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query);
        JSONObject data = null;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject in = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (call.equals("/backend/UserEnd/Astro/DayLuck")) {
                    data = dayLuck(in);
                } else if (call.equals("/backend/UserEnd/Calendar/Phenomena")) {
                    data = phenomena(in);
                } else if (call.equals("/backend/UserEnd/Astro/ChartData?chartName=natal")) {
                    data = natalChart(in);
                } else if (call.equals("/backend/UserEnd/Astro/ChartData?chartName=transit")) {
                    data = transitChart(in);
                }
            }
        } catch (RuntimeException badRequest) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("data", data);
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The same person on the same day always draws the same values. */
    private static JSONObject dayLuck(JSONObject in) {
        String person = in.getString("date") + in.getString("time") + in.getString("summer") + in.getString("lat")
                + in.getString("lng") + in.getString("birth_zone") + in.getString("sex");
        Random random = new Random((person + in.getString("transit_date")).hashCode());
        JSONObject indexes = new JSONObject();
        for (String key : new String[]{"love", "career", "study", "socialization", "wealth", "health"}) {
            indexes.put(key, random.nextInt(101));
        }
        JSONObject items = new JSONObject();
        items.put("direction", pick(random, "东", "南", "西", "北", "东北", "东南", "西南", "西北"));
        items.put("item", pick(random, "钥匙扣", "围巾", "耳机", "书签", "手表", "雨伞"));
        items.put("color_new", named(pick(random, "红色", "橙色", "黄色", "绿色", "蓝色", "紫色")));
        items.put("clothes", named(pick(random, "衬衫", "卫衣", "风衣", "毛衣", "外套", "长裙")));
        JSONObject data = new JSONObject();
        data.put("date_name", pick(random, "启程之日", "沉静之日", "丰收之日", "相逢之日", "破晓之日"));
        data.put("info_indexes", indexes);
        data.put("luck_items", items);
        return data;
    }

    /** The Moon's phase on the date, and its next four principal phases, in the request's zone. */
    private static JSONObject phenomena(JSONObject in) {
        String date = in.getString("date");
        double offsetHours = -in.getDoubleValue("zone_int");
        double midnight = julianDay(date, "00:00", offsetHours);
        double age = mod(midnight - NEW_MOON, SYNODIC_MONTH);
        double quarter = SYNODIC_MONTH / 4;
        JSONArray list = new JSONArray();
        for (int next = (int) Math.floor(age / quarter) + 1, i = 0; i < 4; next++, i++) {
            JSONObject item = new JSONObject();
            item.put("datetime", format(midnight - age + next * quarter, offsetHours));
            item.put("description", MOON_PHASES[(next % 4) * 2]);
            list.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("date", date);
        data.put("title", MOON_PHASES[(int) Math.floor(age / SYNODIC_MONTH * 8 + 0.5) % 8]);
        data.put("list", list);
        return data;
    }

    private static JSONObject natalChart(JSONObject in) {
        Map<String, Double> natal = natalPositions(in);
        JSONObject chart = chartFrame(natal);
        chart.put("planets", planets(natal));
        chart.put("aspects", aspects(natal, natal, in.getJSONArray("orbs")));
        JSONObject data = new JSONObject();
        data.put("single_chart", chart);
        return data;
    }

    private static JSONObject transitChart(JSONObject in) {
        Map<String, Double> natal = natalPositions(in);
        Map<String, Double> transit = positions(
                julianDay(in.getString("transit_date"), in.getString("transit_time"), -in.getDoubleValue("transit_zone")),
                in.getDoubleValue("transit_lat"), in.getDoubleValue("transit_lng"));
        JSONObject chart = chartFrame(natal);
        chart.put("planets1", planets(natal));
        chart.put("planets2", planets(transit));
        chart.put("aspects", aspects(natal, transit, in.getJSONArray("orbs")));
        JSONObject data = new JSONObject();
        data.put("double_chart", chart);
        return data;
    }

    /** birth_zone has the inverted sign (-8 is UTC+8); summer time puts the clock an hour ahead. */
    private static Map<String, Double> natalPositions(JSONObject in) {
        double offsetHours = -in.getDoubleValue("birth_zone") + in.getIntValue("summer");
        return positions(julianDay(in.getString("date"), in.getString("time"), offsetHours),
                in.getDoubleValue("lat"), in.getDoubleValue("lng"));
    }

    /** Equal houses from the Asc, and the signs at every 30 degrees. */
    private static JSONObject chartFrame(Map<String, Double> natal) {
        JSONObject houses = new JSONObject();
        JSONObject constellations = new JSONObject();
        for (int i = 1; i <= 12; i++) {
            JSONObject cusp = new JSONObject();
            cusp.put("lng", mod(natal.get("Asc") + (i - 1) * 30, 360));
            houses.put(String.valueOf(i), cusp);
            constellations.put(String.valueOf(i), (i - 1) * 30);
        }
        JSONObject chart = new JSONObject();
        chart.put("houses", houses);
        chart.put("constellations", constellations);
        return chart;
    }

    /** Geocentric longitudes from mean longitudes on circular orbits; Asc and Mc from sidereal time. */
    private static Map<String, Double> positions(double julianDay, double lat, double lng) {
        double days = julianDay - J2000;
        double centuries = days / 36525;
        double earth = Math.toRadians(100.46457166 + 35999.37244981 * centuries);
        Map<String, Double> at = new LinkedHashMap<>();
        at.put("Sun", mod(Math.toDegrees(earth) + 180, 360));
        at.put("Moon", mod(218.3164477 + 481267.88123421 * centuries, 360));
        for (int i = 0; i < PLANETS.length; i++) {
            double l = Math.toRadians(ORBITS[i][0] + ORBITS[i][1] * centuries);
            double x = ORBITS[i][2] * Math.cos(l) - Math.cos(earth);
            double y = ORBITS[i][2] * Math.sin(l) - Math.sin(earth);
            at.put(PLANETS[i], mod(Math.toDegrees(Math.atan2(y, x)), 360));
        }
        at.put("NorthNode", mod(125.04452 - 1934.136261 * centuries, 360));
        double sidereal = Math.toRadians(280.46061837 + 360.98564736629 * days + lng);
        double obliquity = Math.toRadians(23.4393);
        double asc = Math.atan2(Math.cos(sidereal),
                -(Math.sin(sidereal) * Math.cos(obliquity) + Math.tan(Math.toRadians(lat)) * Math.sin(obliquity)));
        at.put("Asc", mod(Math.toDegrees(asc), 360));
        at.put("Mc", mod(Math.toDegrees(Math.atan2(Math.sin(sidereal), Math.cos(sidereal) * Math.cos(obliquity))), 360));
        at.put("Fortune", mod(at.get("Asc") + at.get("Moon") - at.get("Sun"), 360));
        return at;
    }

    private static JSONArray planets(Map<String, Double> positions) {
        JSONArray planets = new JSONArray();
        for (Map.Entry<String, Double> position : positions.entrySet()) {
            JSONObject planet = new JSONObject();
            planet.put("name", position.getKey());
            planet.put("lng", position.getValue());
            planet.put("constellation", (int) (position.getValue() / 30) + 1);
            planets.add(planet);
        }
        return planets;
    }

    /**
     * Each pair within the orb of an aspect type, orbs[type - 1]; degree is the orb. Within one
     * chart each pair counts once.
     */
    private static JSONArray aspects(Map<String, Double> first, Map<String, Double> second, JSONArray orbs) {
        List<String> names1 = new ArrayList<>(first.keySet());
        List<String> names2 = new ArrayList<>(second.keySet());
        JSONArray aspects = new JSONArray();
        for (int i = 0; i < names1.size(); i++) {
            for (int j = first == second ? i + 1 : 0; j < names2.size(); j++) {
                double separation = Math.abs(first.get(names1.get(i)) - second.get(names2.get(j)));
                separation = Math.min(separation, 360 - separation);
                for (int type = 1; type <= ASPECT_ANGLES.length; type++) {
                    double orb = Math.abs(separation - ASPECT_ANGLES[type - 1]);
                    if (orb <= orbs.getDoubleValue(type - 1)) {
                        JSONObject aspect = new JSONObject();
                        aspect.put("planet1", names1.get(i));
                        aspect.put("planet2", names2.get(j));
                        aspect.put("type", type);
                        aspect.put("degree", orb);
                        aspects.add(aspect);
                        break;
                    }
                }
            }
        }
        return aspects;
    }

    private static double julianDay(String date, String time, double offsetHours) {
        long utcSeconds = LocalDateTime.parse(date + "T" + time).toEpochSecond(ZoneOffset.UTC) - Math.round(offsetHours * 3600);
        return utcSeconds / 86400.0 + 2440587.5;
    }

    private static String format(double julianDay, double offsetHours) {
        Instant instant = Instant.ofEpochSecond(Math.round((julianDay - 2440587.5) * 86400));
        return instant.atOffset(ZoneOffset.ofTotalSeconds((int) Math.round(offsetHours * 3600)))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static double mod(double value, double modulus) {
        double result = value % modulus;
        return result < 0 ? result + modulus : result;
    }

    private static String pick(Random random, String... choices) {
        return choices[random.nextInt(choices.length)];
    }

    private static JSONObject named(String name) {
        JSONObject value = new JSONObject();
        value.put("name", name);
        return value;
    }
}
