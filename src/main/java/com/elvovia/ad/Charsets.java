/*
 * Shared UTF-8 Charset instance, looked up by name once at class load.
 */
package com.elvovia.ad;

import java.nio.charset.Charset;

final class Charsets {
  public static final Charset UTF8 = Charset.forName("UTF-8");
}
