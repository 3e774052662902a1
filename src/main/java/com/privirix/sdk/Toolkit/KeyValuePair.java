package com.privirix.sdk.Toolkit;

import org.apache.http.message.BasicNameValuePair;

/**
 * A form field posted to a web service.
 */
public class KeyValuePair extends BasicNameValuePair {
	/**
	 * The value is sent as given; the request builder encodes it, so "1 2" is posted as 1+2.
	 */
	public KeyValuePair(String name, String value) {
		super(name, value);
	}
}
