/*
 * Binds LoginFragment's annotated view fields to views in its inflated layout and clears them
 * again on unbind. The constructor looks up each id in the source view and casts it to the field's
 * type. unbind nulls every field and the stored target, so the fragment keeps no references to
 * stale views. unbind may run only once per instance, because a second call throws.
 */
package com.dorlavio.szjc.simple.mvp.fragment;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorlavio.szjc.simple.R;

public class LoginFragment_ViewBinding<T extends LoginFragment> implements Unbinder {
  /**
   * Holds the fragment between construction and unbind; null means unbind has already run.
   */
  protected T target;

  public LoginFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or has another type, naming the quoted
    // field in its message. A layout lacking any of these twelve ids therefore fails at bind time
    // rather than at the view's first use.
    target.atv_username = Utils.findRequiredViewAsType(source, R.id.atv_username, "field 'atv_username'", AutoCompleteTextView.class);
    target.et_pwd = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'et_pwd'", EditText.class);
    target.btn_login = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'btn_login'", Button.class);
    target.check_auto = Utils.findRequiredViewAsType(source, R.id.check_auto, "field 'check_auto'", CheckBox.class);
    target.iv_showdata = Utils.findRequiredViewAsType(source, R.id.iv_showdata, "field 'iv_showdata'", ImageView.class);
    target.ll_user = Utils.findRequiredViewAsType(source, R.id.ll_user, "field 'll_user'", LinearLayout.class);
    target.visitor_login = Utils.findRequiredViewAsType(source, R.id.visitor_login, "field 'visitor_login'", TextView.class);
    target.iv_forget_pwd = Utils.findRequiredViewAsType(source, R.id.iv_forget_pwd, "field 'iv_forget_pwd'", TextView.class);
    target.iv_register = Utils.findRequiredViewAsType(source, R.id.iv_register, "field 'iv_register'", TextView.class);
    target.btn_back = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btn_back'", Button.class);
    target.tvPrivicy = Utils.findRequiredViewAsType(source, R.id.tv_privicy, "field 'tvPrivicy'", TextView.class);
    target.cbPrivicy = Utils.findRequiredViewAsType(source, R.id.cb_privicy, "field 'cbPrivicy'", CheckBox.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // This check makes a second unbind fail loudly instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields lets the views be garbage-collected while the fragment instance lives on.
    target.atv_username = null;
    target.et_pwd = null;
    target.btn_login = null;
    target.check_auto = null;
    target.iv_showdata = null;
    target.ll_user = null;
    target.visitor_login = null;
    target.iv_forget_pwd = null;
    target.iv_register = null;
    target.btn_back = null;
    target.tvPrivicy = null;
    target.cbPrivicy = null;

    this.target = null;
  }
}
