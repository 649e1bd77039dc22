/*
 * Stand-in for the Aliyun HttpDNS SDK (com.alibaba.sdk.android.httpdns), not the vendor's code:
 * the resolver service interface the app calls.
 */
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;

public interface HttpDnsService {
    void setPreResolveHosts(ArrayList<String> hosts);

    void setExpiredIPEnabled(boolean enabled);

    /** The cached IP of host, or null; a missing or expired entry is resolved in the background. */
    String getIpByHostAsync(String host);
}
