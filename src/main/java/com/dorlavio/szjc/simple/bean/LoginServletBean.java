/*
 * Reply of the login request: a state string, plus a nested result with code, ticket and user id.
 * Neither class has a constructor or setters, so its fields can only be read through the getters.
 */
package com.dorlavio.szjc.simple.bean;

/**
 * LoginServlet 的应答：state "0" 成功，"2" 认证中心失败，其他为密码错误
 */
public class LoginServletBean {
    private String state;
    private ResultBean result;

    public String getState() {
        return state;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String code;
        private String ticket;
        private String userid;

        public String getCode() {
            return code;
        }

        public String getTicket() {
            return ticket;
        }

        public String getUserid() {
            return userid;
        }
    }
}
