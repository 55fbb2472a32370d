/*
 * One request parameter held as two final strings; either may be null, and a null name makes the
 * request code skip the pair.
 */
package com.velvodex.androidutils.network;

/**
 * 请求参数(名称-值)
 */
public class NameValuePair {

	private final String name;
	private final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
