/*
 * Exposes one JS-callable method, run off the UI thread, that always returns "success".
 */
package io.dcloud.uniplugin;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class WidgetStubModule extends UniModule {
    @UniJSMethod(uiThread = false)
    public String ping() {
        return "success";
    }
}
