/*
 * An addition's entry point for a purchase described by string parameters.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IPurchaseSupport {
    void purchase(Map<String, String> params);
}
