/*
 * Holds the UTF-8 JSON media type used for posted request bodies.
 */
package com.syletia.jhbfh.activity;

import okhttp3.MediaType;

public class ServerConstant {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
