/*
 * Declares no members, inheriting all of its behaviour from BaseFragment.
 */
package com.velvalix.frame.baseui.mvp.View;

import com.velvalix.frame.baseui.mvp.Presenter;

public abstract class BaseTabFragment<P extends Presenter> extends BaseFragment<P> {
}
