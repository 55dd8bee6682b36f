// Stand-in for the uni-app SDK's page instance, which no registry serves: the runtime makes one
// over the hosting Context and gives it to each module it creates.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
