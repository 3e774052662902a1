/*
 * Contract for ad-related actions that each receive a string extras map.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IADSupport {
    void clickAd(Map<String, String> extra);
    void queryAdInfo(Map<String, String> extra);
}
