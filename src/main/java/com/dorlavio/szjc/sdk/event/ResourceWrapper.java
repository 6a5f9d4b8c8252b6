/*
 * Holds a ResourceBean fixed at construction and returned by getResource; there is no setter.
 */
package com.dorlavio.szjc.sdk.event;

import com.dorlavio.szjc.sdk.bean.ResourceBean;

public class ResourceWrapper {

    public ResourceWrapper(ResourceBean bean) {
        resource = bean;
    }

    public ResourceBean getResource() {
        return resource;
    }

    private ResourceBean resource;
}
