/*
 * Update check result: an integer result code plus one UpdatepackBean of public fields describing
 * a package, including version, history version, package URL, is_coerce and who created or changed
 * it and when. Timestamps are kept as strings in two forms, such as s_create_time and
 * s_create_timeString; nothing here parses or checks them.
 */
package com.dorlavio.szjc.simple.bean;

public class VerSionBean {

    public UpdatepackBean updatepack;
    public int _APP_RESULT_OPT_CODE;

    public static class UpdatepackBean {
        public String id;
        public int s_state;
        public String client_type;
        public String s_modify_time;
        public String s_create_time;
        public String s_creator;
            public String s_modifier;
            public String description;

            public String package_url;
        public int is_coerce;
        public String version;
        public String history_version;
        public String s_create_timeString;
        public String s_modify_timeString;
        public String s_creator_name;
        public String s_modifier_name;

    }
}
