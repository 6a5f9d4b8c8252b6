/*
 * One-method interface: an implementer maps an int type code to a Bitmap.
 */
package com.velvalix.frame.reader.icon;

import android.graphics.Bitmap;

/**
 * Gives the reader the icon drawn for a resource annotation of a type code.
 */
public interface IconProvider {
    Bitmap getDefaultTypeIcon(int typeCode);
}
