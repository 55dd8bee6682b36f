/*
 * Sends hand-written JSON bodies through TestBackend to each fetch method and checks what the
 * parsed result keeps, wraps, drops or defaults. Assigning TestBackend.body first touches
 * TestBackend, which starts its loopback server and sets astro.api.base, so the assignment must
 * come before the fetch. The @After hook clears body and status again, because both are static and
 * would otherwise keep answering later requests.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AstroWidgetRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void serveTheStandIn() {
        TestBackend.serveStub();
    }

    @Test
    public void natalChartKeepsVisiblePlanetsAndKnownAspects() {
        // Traced: Sun at 370 should come back at 10, with constellation 0 raised to 1. Chiron and
        // the null entry are dropped. The Moon's lng_origin of -10 wraps to 350. Only the first
        // aspect survives, since the second has type 6 and the third has no planet2.
        TestBackend.body = "{code:0,data:{single_chart:{"
                + "planets:[{name:'Sun',lng:370,constellation:0},{name:'Chiron',lng:5},null,{name:'Moon',lng_origin:-10,constellation:12}],"
                + "houses:{'1':{lng:-30},'2':{lng:45}},constellations:[10,40],"
                + "aspects:[{planet1:'Sun',planet2:'Moon',type:5,degree:2.5},{planet1:'Sun',planet2:'Moon',type:6},{planet1:'Sun',type:1}]}}}";
        AstroWidgetRepository.BirthChartData chart = AstroWidgetRepository.fetchBirthChart(context);
        assertTrue(chart.success);
        assertEquals(2, chart.planets.size());
        assertEquals("Sun", chart.planets.get(0).name);
        assertEquals(10f, chart.planets.get(0).lng, 1e-3f);
        assertEquals(1, chart.planets.get(0).constellation);
        assertEquals(350f, chart.planets.get(1).lng, 1e-3f);
        // House '1' wraps from -30 to 330 at index 0. Each index not given keeps 30 times its
        // index, from 60 at index 2 up to 330 at index 11.
        assertArrayEquals(new double[]{330, 45, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330}, chart.houses, 1e-3);
        assertArrayEquals(new double[]{10, 40, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330}, chart.signLongitudes, 1e-3);
        assertEquals(1, chart.aspects.size());
        assertEquals(5, chart.aspects.get(0).type);
        assertEquals(2.5f, chart.aspects.get(0).degree, 1e-3f);
    }

    @Test
    public void transitChartReadsArraysAndNeedsBothPlanetLists() {
        TestBackend.body = "{code:0,data:{double_chart:{planets1:[{name:'Mars',lng:1}],planets2:[{name:'Vesta',lng:2}],"
                + "houses:[{lng:15},null,{lng:720}],constellations:{'3':65}}}}";
        AstroWidgetRepository.TransitChartData chart = AstroWidgetRepository.fetchTransitChart(context);
        // Vesta is dropped, which leaves transitPlanets empty, and that alone fails the chart
        // although Mars was kept.
        assertFalse(chart.success);
        assertEquals(1, chart.natalPlanets.size());
        assertTrue(chart.transitPlanets.isEmpty());
        assertEquals(15, chart.houses[0], 1e-3);
        // The null hole keeps its default 30 and 720 wraps to 0. Below, object key '3' lands at
        // index 2, so keys count from one.
        assertEquals(30, chart.houses[1], 1e-3);
        assertEquals(0, chart.houses[2], 1e-3);
        assertEquals(65, chart.signLongitudes[2], 1e-3);
        assertEquals(0, chart.signLongitudes[0], 1e-3);
    }

    @Test
    public void aNonzeroCodeKeepsTheDefaults() {
        // A nonzero code keeps every default despite the data, and the same body also fails the
        // birth chart fetch.
        TestBackend.body = "{code:1,data:{date_name:'x',info_indexes:{love:1},single_chart:{planets:[{name:'Sun',lng:1}]}}}";
        AstroWidgetRepository.LuckData luck = AstroWidgetRepository.fetchLuck(context);
        assertFalse(luck.success);
        assertEquals("逐浪之日", luck.dateName);
        assertEquals(58, luck.love);
        assertFalse(AstroWidgetRepository.fetchBirthChart(context).success);
    }

    @Test
    public void luckKeepsPlaceholdersForEmptyItems() {
        // The empty direction and the absent clothes keep their placeholders 东北 and 马甲. luckyWord
        // joins colour, clothes, direction and item, and an absent career index reads 0 here
        // rather than a default.
        TestBackend.body = "{code:0,data:{date_name:'晴',info_indexes:{love:130,health:-5},luck_items:{direction:'',item:'伞',color_new:{name:'蓝色'}}}}";
        AstroWidgetRepository.LuckData luck = AstroWidgetRepository.fetchLuck(context);
        assertTrue(luck.success);
        assertEquals("晴", luck.dateName);
        assertEquals("蓝色/马甲/东北/伞", luck.luckyWord());
        assertEquals(0, luck.career);
    }

    @Test
    public void phenomenaKeepFiveEntriesAndTodayWithoutADate() {
        // Only the first five list entries are read. The null among them is dropped, giving four,
        // and an empty object yields an item with an empty datetime.
        TestBackend.body = "{code:0,data:{title:'T',list:[{datetime:'2026-01-01 01:02:03',description:'a'},null,{},{},{},{},{}]}}";
        AstroWidgetRepository.PhenomenaData phenomena = AstroWidgetRepository.fetchPhenomena();
        assertTrue(phenomena.success);
        assertEquals(4, phenomena.items.size());
        assertEquals("a", phenomena.items.get(0).description);
        assertEquals("", phenomena.items.get(1).datetime);
        assertEquals(new AstroWidgetRepository.PhenomenaData().date, phenomena.date);
    }
}
