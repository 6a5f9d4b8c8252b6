/*
 * A login-state event carrying one action string, set at construction and read-only afterwards.
 */
package com.dorlavio.szjc.simple.bean;

/**
 * 登录状态变化的事件；action 为 "false" 表示未登录就关闭了登录页
 */
public class LoginEvent {
    private String action;

    public LoginEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
