/*
 * An addition's entry point for sharing, described by string parameters.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IShareSupport {
    void share(Map<String, String> params);
}
