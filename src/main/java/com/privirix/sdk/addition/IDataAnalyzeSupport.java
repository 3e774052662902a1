/*
 * An addition's entry point for recording an event given as string parameters.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IDataAnalyzeSupport {
    void recordEvent(Map<String, String> params);
}
