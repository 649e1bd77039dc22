/*
 * Stand-in for the Aliyun HttpDNS SDK (com.alibaba.sdk.android.httpdns), not the vendor's code:
 * a small resolver that looks hosts up with InetAddress on one background daemon thread and
 * caches each IP for 60 seconds.
 */
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class HttpDnsServiceImpl implements HttpDnsService {
    /**
     * Entries live a fixed 60 seconds in this stub; the HttpDNS SDK keeps each IP for the TTL its
     * server returns.
     */
    private static final long TTL_MILLIS = 60 * 1000L;

    private final Map<String, String> ips = new ConcurrentHashMap<>();
    private final Map<String, Long> expires = new ConcurrentHashMap<>();
    private final Set<String> resolving = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile boolean expiredIpEnabled;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpDns");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolve(host);
        }
    }

    @Override
    public void setExpiredIPEnabled(boolean enabled) {
        expiredIpEnabled = enabled;
    }

    @Override
    public String getIpByHostAsync(String host) {
        String ip = ips.get(host);
        Long expire = expires.get(host);
        boolean expired = expire == null || expire < System.currentTimeMillis();
        if (ip == null || expired) {
            resolve(host);
        }
        if (ip != null && (!expired || expiredIpEnabled)) {
            return ip;
        }
        return null;
    }

    private void resolve(final String host) {
        if (!resolving.add(host)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This stub asks the system resolver, while the HttpDNS SDK queries its own
                    // servers over HTTP.
                    String ip = InetAddress.getByName(host).getHostAddress();
                    ips.put(host, ip);
                    expires.put(host, System.currentTimeMillis() + TTL_MILLIS);
                } catch (Exception e) {
                    // unresolved: callers fall back to the system DNS
                } finally {
                    resolving.remove(host);
                }
            }
        });
    }
}
