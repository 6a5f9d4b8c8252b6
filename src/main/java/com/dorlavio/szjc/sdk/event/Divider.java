/*
 * Has no fields or methods, so an instance carries nothing beyond its type.
 */
package com.dorlavio.szjc.sdk.event;

public class Divider {
}
