/*
 * String keys shared across the app, each value being its field name in lower case. They are
 * compile-time constants, so Java copies the values into every class that reads them, and a
 * changed value takes effect only once those classes are recompiled.
 */
package com.dorlavio.szjc.simple.bean;

public class ConstData {
    public static final String LOAD_URL = "load_url";
    //登陆
    public static final String LOAD_LOGIN = "load_login";
    //登出
    public static final String LOAD_LOGINOUT = "load_loginout";
    //注册
    public static final String LOAD_REGISTER = "load_register";
    /**
     * Some field names, such as LOAD_Bind, MY_NO_BOOk and LOAD_DEFAUlT, mix upper and lower case,
     * but their values stay all lower case, e.g. "load_bind".
     */
    public static final String LOAD_Bind = "load_bind";
    public static final String INDEX = "index";
    //忘记密码
    public static final String FORGET_PWD = "forget_pwd";
    //查找密码
    public static final String FIND_PWD = "find_pwd";
    //我的消息
    public static final String MY_NOTICE = "my_notice";
    public static final String LOAD_HOME = "load_home";
    public static final String LOAD_JCZX = "load_jczx";
    public static final String LOAD_GXJC = "load_gxjc";
    //资源中心
    public static final String LOAD_ZYZX = "load_zyzx";
    //用户信息
    public static final String USER_INFO = "user_info";
    //意见反馈
    public static final String ADVICE_FEEDBACK = "advice_feedback";
    //我的号码
    public static final String MY_PHONE = "my_phone";
    public static final String MY_GROUP = "my_group";
    public static final String MY_SUB = "my_sub";
    //我的好友
    public static final String MY_FRIEND = "my_friend";
    public static final String MY_RES = "my_res";
    public static final String MY_NO_BOOk = "my_no_book";
    public static final String MY_BOOK = "my_book";
    public static final String LOAD_LARG_INFO = "load_larg_info";
    public static final String LOAD_LARG_POST = "load_larg_post";
    public static final String LOAD_SMALL_INFO = "load_small_info";
    public static final String LOAD_ACTIVE = "load_active";
    public static final String LOAD_DEFAUlT = "load_default";
    //个人信息
    public static final String PERSONAL_INFORMATION = "personal_information";
}
