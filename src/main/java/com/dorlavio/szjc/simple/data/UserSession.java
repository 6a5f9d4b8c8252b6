/*
 * Process-wide session that keeps the logged-in user's info in memory and the username and
 * password in preferences. getInstance creates the object lazily behind a double-checked lock.
 * userInfo lasts only as long as the process, while the saved strings survive restarts.
 */
package com.dorlavio.szjc.simple.data;

import android.content.Context;

import com.dorlavio.szjc.simple.App;
import com.dorlavio.szjc.simple.bean.LoginBean;

public class UserSession {

  private static UserSession instance = null;
  private LoginBean.UserInfoBean userInfo;
  private final String usernameKey = "username";
  private final String passwordKey = "password";
  private String token = "";

  public UserSession() {}

  public static UserSession getInstance() {
    if (instance == null) {
      synchronized (UserSession.class) {
        if (instance == null) {
          instance = new UserSession();
        }
      }
    }
    return instance;
  }

  public LoginBean.UserInfoBean getUserInfo() {
    return userInfo;
  }

  public void setUserInfo(LoginBean.UserInfoBean userInfoBean) {
    userInfo = userInfoBean;
  }

  public String getSavedUsername() {
    return PrefUtils.getString2(App.getAppContext(), usernameKey, "");
  }

  public void saveUsername(String username) {
    PrefUtils.putString2(App.getAppContext(), usernameKey, username);
  }

  public void savePassword(String password) {
    PrefUtils.putString2(App.getAppContext(), passwordKey, password);
  }

  /**
   * Reads the "username" key through the given context and compares it with one fixed name; a
   * missing key gives "" and so false.
   */
  public boolean isTestUser(Context context) {
    String sp = PrefUtils.getString2(context, "username", "");
    if ("DtmTestUser".equals(sp)) {
      return true;
    }
    return false;
  }

  /**
   * Writing null removes both preference keys, so getSavedUsername afterwards returns "".
   */
  public void clearSession(Context context) {
    setUserInfo(null);
    savePassword(null);
    saveUsername(null);
  }

}
