/*
 * Login reply holder whose nested UserInfoBean carries only the user_id field.
 */
package com.dorlavio.szjc.simple.bean;

public class LoginBean {

    public static class UserInfoBean {
        private String user_id;

        public String getUser_id() {
            return user_id;
        }
    }
}
