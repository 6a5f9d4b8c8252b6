/*
 * UserBean serves only as the outer scope of DeviceBean, which describes one file host. DeviceBean
 * is read-only and each getter returns its field unchanged. port stays a string. service_type is a
 * plain int, so a value never set reads as 0 and, under the rule below, as an http host.
 */
package com.dorlavio.szjc.simple.bean;

public class UserBean {

    /**
     * 文件主机：service_type 2 为对象存储（bucket/endPoint/bucketAcl），其他为 http 主机
     */
    public static class DeviceBean {
        private String id;
        private String host;
        private String port;
        private String root_url;
        private int service_type;
        private String bucket;
        private String bucketAcl;
        private String endPoint;

        public String getId() {
            return id;
        }

        public String getHost() {
            return host;
        }

        public String getPort() {
            return port;
        }

        public String getRoot_url() {
            return root_url;
        }

        public int getService_type() {
            return service_type;
        }

        public String getBucket() {
            return bucket;
        }

        public String getBucketAcl() {
            return bucketAcl;
        }

        public String getEndPoint() {
            return endPoint;
        }
    }
}
