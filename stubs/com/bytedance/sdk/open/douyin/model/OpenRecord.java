// Stand-in for the DouYin Open SDK, which no registry serves: a share to DouYin's record page.
package com.bytedance.sdk.open.douyin.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class OpenRecord {
    public static class Request extends BaseReq {
        public MicroAppInfo mMicroAppInfo;
        public Bundle extras;
        public String mState;
    }

    public static class Response extends BaseResp {
        public static final int TYPE = 3;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
