// Stand-in for the DouYin Open SDK, which no registry serves: a request, answered to the activity
// that callerLocalEntry names.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
    public String callerLocalEntry;
}
