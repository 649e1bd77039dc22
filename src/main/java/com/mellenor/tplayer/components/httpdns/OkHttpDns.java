/*
 * OkHttp resolver that takes a host's IP from the HttpDns service and falls back to the system
 * resolver when none is ready; one shared instance wraps the first service given.
 */
package com.mellenor.tplayer.components.httpdns;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.mellenor.tplayer.utils.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class OkHttpDns implements Dns {
    private HttpDnsService httpdns;
    private static OkHttpDns instance;

    private OkHttpDns(HttpDnsService httpdns) {
        this.httpdns = httpdns;
    }

    /**
     * Only the first call's service is stored; later calls return that instance and ignore their
     * argument.
     */
    public static OkHttpDns getInstance(HttpDnsService httpdns){
        if(instance==null){
            instance = new OkHttpDns(httpdns);
        }
        return instance;
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        // 通过异步解析接口获取 IP
        String ip = httpdns.getIpByHostAsync(hostname);
        if (ip != null) {
            // Given an IP literal, getAllByName parses it without a network query, so the list
            // holds one address.
            List<InetAddress> inetAddresses = Arrays.asList(InetAddress.getAllByName(ip));
            LogUtil.info("OkHttpDns", "inetAddresses:" + inetAddresses);

            return inetAddresses;
        }
        // 当 ip==null 时，走 localDNS 解析
        return Dns.SYSTEM.lookup(hostname);
    }
}
