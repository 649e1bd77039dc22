/*
 * Stand-in for the AndroidVideoCache library (com.danikula.videocache), not the library's code:
 * a small caching HTTP proxy on 127.0.0.1. A request for a proxy URL is served from the cache when
 * the file is complete; otherwise the origin is streamed to the client while it is written to a
 * temp file, which is renamed into the cache on completion. The cache is then trimmed, oldest
 * first, to the size and file-count limits.
 */
package com.danikula.videocache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HttpProxyCacheServer {
    private static final String TEMP_SUFFIX = ".download";

    private final File cacheDir;
    private final long maxCacheSize;
    private final int maxCacheFilesCount;
    private final ServerSocket serverSocket;

    private HttpProxyCacheServer(Builder builder) {
        cacheDir = builder.cacheDir;
        maxCacheSize = builder.maxCacheSize;
        maxCacheFilesCount = builder.maxCacheFilesCount;
        cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("proxy server start failed", e);
        }
        startDaemon(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        startDaemon(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        });
                    } catch (IOException e) {
                        // keep accepting
                    }
                }
            }
        });
    }

    public String getProxyUrl(String url) {
        try {
            // This always returns a proxy address; AndroidVideoCache's getProxyUrl returns a file
            // URI of the cached file once the url is fully cached.
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    private File cacheFile(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            // Names here are the bare MD5 hex; AndroidVideoCache's default name generator also
            // appends the url's file extension, such as .mp4.
            return new File(cacheDir, sb.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            // Request headers, Range among them, are dropped, so every reply is the whole file
            // from byte 0; AndroidVideoCache answers Range requests with partial content.
            while (readLine(in).length() > 0) {
                // skip the request headers
            }
            String url = URLDecoder.decode(request[1].substring(1), "UTF-8");
            OutputStream out = socket.getOutputStream();
            File file = cacheFile(url);
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                writeHeaders(out, 200, String.valueOf(file.length()));
                copy(new FileInputStream(file), out, null);
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                int code = conn.getResponseCode();
                String length = conn.getHeaderField("Content-Length");
                // No length while streaming: the client reads to the close, which follows the rename.
                writeHeaders(out, code, code == 200 ? null : "0");
                if (code == 200) {
                    File temp = File.createTempFile(file.getName(), TEMP_SUFFIX, cacheDir);
                    FileOutputStream fos = new FileOutputStream(temp);
                    long written = -1;
                    try {
                        written = copy(conn.getInputStream(), out, fos);
                    } finally {
                        fos.close();
                        if (written < 0) {
                            temp.delete();
                        }
                    }
                    if ((length == null || Long.parseLong(length.trim()) == written) && temp.renameTo(file)) {
                        trim();
                    }
                    temp.delete();
                }
                conn.disconnect();
            }
            out.flush();
        } catch (Exception e) {
            // origin failed or client gone: the connection is closed
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Copies in to the client and the file; when the client goes away the file copy goes on. */
    private static long copy(InputStream in, OutputStream client, OutputStream file) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                if (file != null) {
                    file.write(buf, 0, len);
                }
                try {
                    if (client != null) {
                        client.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    if (file == null) {
                        throw e;
                    }
                    client = null;
                }
                total += len;
            }
        } finally {
            in.close();
        }
        return total;
    }

    private synchronized void trim() {
        List<File> files = new ArrayList<>();
        long size = 0;
        File[] all = cacheDir.listFiles();
        for (File f : all == null ? new File[0] : all) {
            if (f.isFile() && !f.getName().endsWith(TEMP_SUFFIX)) {
                files.add(f);
                size += f.length();
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int count = files.size();
        for (File f : files) {
            // Both limits apply together here; in AndroidVideoCache the builder keeps only one of
            // them, whichever of maxCacheSize and maxCacheFilesCount was called last.
            if (size <= maxCacheSize && count <= maxCacheFilesCount) {
                break;
            }
            long len = f.length();
            if (f.delete()) {
                size -= len;
                count--;
            }
        }
    }

    private static void writeHeaders(OutputStream out, int code, String length) throws IOException {
        String headers = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + (length != null ? "Content-Length: " + length.trim() + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        out.write(headers.getBytes("ISO-8859-1"));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "HttpProxyCacheServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static class Builder {
        private final File cacheDir;
        private long maxCacheSize = 512L * 1024 * 1024;
        private int maxCacheFilesCount = Integer.MAX_VALUE;

        public Builder(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheSize(long maxSize) {
            maxCacheSize = maxSize;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
