/*
 * Holds the Options type, which declares no fields, as the settings object for image loads.
 */
package com.velvalix.frame.netutil.image;

/** Image loading; Options are the settings a load is made with. */
public class ImageLoader {
    public static class Options {
    }
}
