/*
 * Exposes a ResourceBean through a public field that the constructor sets and callers may
 * reassign.
 */
package com.dorlavio.szjc.sdk.event;

import com.dorlavio.szjc.sdk.bean.ResourceBean;

public class ResourceHolder {
    public ResourceHolder(ResourceBean resourceBean) {
        resource = resourceBean;
    }

    public ResourceBean resource;
}
