/*
 * An addition's entry points for auth and cancelAuth, each given string parameters.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IAuthSupport {
    void auth(Map<String, String> params);
    void cancelAuth(Map<String, String> params);
}
