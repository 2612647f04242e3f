package com.bmob.utils;

/**
 * RequestCommand encodes request bodies and decodes replies with CHARSET.
 */
public final class Constants {

	/** The charset of every text the library turns into bytes. */
	public static final String CHARSET = "UTF-8";
}
