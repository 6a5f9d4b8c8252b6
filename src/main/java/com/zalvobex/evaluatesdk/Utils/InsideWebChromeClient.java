/*
 * An empty class with no members; it adds no behavior.
 */
package com.zalvobex.evaluatesdk.Utils;

public class InsideWebChromeClient {
}
