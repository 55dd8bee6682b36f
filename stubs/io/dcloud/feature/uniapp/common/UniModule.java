// Stand-in for the uni-app SDK's UniModule, which no registry serves: the base of every JS module.
// The runtime sets mUniSDKInstance before it calls a module method.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
