/*
 * Constants shared by the plugin's widget code: the product key, the backend base address, the
 * preferences file and key holding the birth record, and the broadcast actions that ask each
 * widget to update.
 */
package io.dcloud.uniplugin;

/**
 * Holds static helpers only; the private constructor keeps it from being created.
 */
final class AstroProductConfig {
    static final String PRODUCT_KEY = "aizhanxing";
    /**
     * The JVM system property "astro.api.base" overrides the backend address when set; otherwise
     * the literal default is used.
     */
    static final String API_BASE_URL = System.getProperty("astro.api.base", "https://www.widget-backend.example");
    static final String WIDGET_PREFS_NAME = "group.com.astroGroup";
    static final String WIDGET_BIRTH_KEY = "birth0";

    static final String LUCK_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_LUCK_WIDGET";
    static final String TRANSIT_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_TRANSIT_WIDGET";
    static final String PHENOMENA_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_PHENOMENA_WIDGET";
    static final String CHART_WIDGET_ACTION = "io.dcloud.uniplugin.action.UPDATE_CHART_WIDGET";

    private AstroProductConfig() {
    }
}
