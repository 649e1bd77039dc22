/*
 * Starts PolicyActivity twice to check that its fetched policy article appears in R.id.txtPolicy
 * as plain text with no markup, and that a failed fetch shows the retry text instead.
 */
package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.R;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public class PolicyActivityTest extends AppTestBase {

    @Test
    public void policyArticleShowsAsTextAndAFailedRequestShowsTheRetryText() {
        TextView text = start(PolicyActivity.class, null).findViewById(R.id.txtPolicy);
        until("policy text", () -> text.getText().toString().startsWith("隐私政策"), 10000);
        String shown = text.getText().toString();
        assertTrue(shown.contains("不会提供给任何第三方"));
        // No "<" in the shown text means the HTML tags were turned into plain text.
        assertFalse(shown.contains("<"));

        // The API host reached only through a proxy that refuses connections: the request fails.
        ProxySelector normal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "www.player-service.example".equals(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
                        : normal.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // The finally puts the saved selector back even if the wait fails, so later tests can
        // reach the host.
        try {
            TextView failed = start(PolicyActivity.class, null).findViewById(R.id.txtPolicy);
            until("failure text", () -> "读取内容失败,请检查网络后再试".equals(failed.getText().toString()), 10000);
        } finally {
            ProxySelector.setDefault(normal);
        }
    }
}
