/*
 * Builds the HttpDns service for a context, asks it to resolve two fixed hosts in advance, and
 * lets lookups return expired cached IPs instead of nothing.
 */
package com.mellenor.tplayer.components.httpdns;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * httpdns 阿里云构造对象
 */
public class AliyunHttpDns {

    public static HttpDnsService createHttpDnsService(Context context) {
        HttpDnsService httpdns = HttpDns.getService(context, "YOUR_HTTPDNS_ACCOUNT_ID");
        ArrayList<String> hosts = new ArrayList<String>(Arrays.asList("www.player.example", "cdn.player.example"));
        httpdns.setPreResolveHosts(hosts);
        httpdns.setExpiredIPEnabled(true); // 设置允许使用过期的 IP 解析
        return httpdns;
    }
}
