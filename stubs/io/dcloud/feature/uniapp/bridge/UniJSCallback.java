// Stand-in for the uni-app SDK's UniJSCallback, which no registry serves: the JS callback that the
// runtime hands to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
