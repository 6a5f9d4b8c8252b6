/*
 * Maps the sign-in reply, whose only field is the nested UserBean. The token, role, stage, subject
 * and journal flag are read-only here; only user_id and name have setters, so callers can change
 * just those two after parsing.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * Reply of the sign-in (accessToken.json); dataMap is the signed-in user.
 */
public class PepBean {
    private UserBean dataMap;

    public UserBean getDataMap() {
        return dataMap;
    }

    /** The signed-in user. user_role 1 = student; user_stage is the school stage key, user_subject the subject key; journal_user may read periodicals. */
    public static class UserBean {
        /**
         * The token is held as a plain string; this class does no expiry or refresh handling.
         */
        private String access_token;
        private String user_id;
        private String name;
        private String reg_name;
        private String session_name;
        /**
         * A primitive int, so an unfilled role reads as 0 rather than null.
         */
        private int user_role;
        private String user_stage;
        private String user_subject;
        /**
         * A primitive boolean, so an absent value cannot be told apart from false.
         */
        private boolean journal_user;

        public String getAccess_token() {
            return access_token;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getReg_name() {
            return reg_name;
        }

        public String getSession_name() {
            return session_name;
        }

        public int getUser_role() {
            return user_role;
        }

        public String getUser_stage() {
            return user_stage;
        }

        public String getUser_subject() {
            return user_subject;
        }

        public boolean isJournal_user() {
            return journal_user;
        }
    }
}
