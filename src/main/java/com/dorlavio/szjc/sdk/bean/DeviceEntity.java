/*
 * Describes one storage host, either by host, port and root_url or by bucket, endpoint and access
 * setting, and answers whether its files need signing.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * A storage host from getDevice.json. service_type 0: http://host:port + root_url; 2 and 6: a bucket
 * (BUCKET.EndPoint) whose bucketAcl is private (signed URLs), public or readonly; 5: always signed.
 */
public class DeviceEntity {
    private String id;
    private String host;
    private String port;
    private String root_url;
    private int service_type;
    private String BUCKET;
    private String EndPoint;
    private String bucketAcl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getBUCKET() {
        return BUCKET;
    }

    public String getEndPoint() {
        return EndPoint;
    }

    public String getBucketAcl() {
        return bucketAcl;
    }

    /** Files of a non-private bucket can be fetched without a signature. */
    public boolean isPublic() {
        // Case-sensitive and null-tolerant: only the exact string "private" counts as private, so
        // a null bucketAcl, "readonly" or "Private" all give true. service_type is not consulted,
        // so type 5's always-signed rule is not applied here.
        return !"private".equals(bucketAcl);
    }
}
