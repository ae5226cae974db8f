/*
 * URL-encodes text with URLEncoder, using the platform default charset.
 */
package com.ralbefen.ASE.agent.util;

import java.net.URLEncoder;

public class Encoding {
    public Encoding() {}

    public String Encode(String text) {
        return URLEncoder.encode(text);
    }

}
