/*
 * Empty interface that declares no methods, so implementing it requires nothing.
 */
package com.velvalix.frame.baseui.fragment.helper;

public interface FragmentHelper {
}
