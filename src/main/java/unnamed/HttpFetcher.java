/*
 * Downloads one HTTP resource on its own thread, optionally POSTing a body, and reports the
 * outcome through fields that callers poll. Callers construct it, optionally call setHeader, call
 * startFetch, then poll getStatus and read getResult. run makes up to three attempts. Each attempt
 * opens the URL directly or through a fixed proxy host, sends the optional header and body, and
 * reads a 200 response into memory. A 302 either stores its Location in a shared static field or
 * ends the fetch. cancel raises the attempt counter to the limit and closes the shared connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends Thread {

    /**
     * Polled from other threads: 0 while attempts continue, then 1 if a result was stored or 2 if
     * every attempt ended without one.
     */
    private byte status = STATUS_RUNNING;

    /**
     * Any non-null value ends the retry loop: the whole body, or a one-byte placeholder when a
     * redirect is not followed.
     */
    private byte[] result = null;

    private byte[] postData = null;

    private String url = null;

    /**
     * 0 routes through the proxy host; any other value opens the URL directly. The constructor
     * caps values above 1 at 1.
     */
    private byte gatewayMode;
    /**
     * cancel writes this from another thread, hence volatile and the synchronized updates.
     */
    private volatile byte attempts;
    /**
     * Each char is compared with one body byte, so the match works byte for byte on single-byte
     * characters.
     */
    private String marker = "<wml>";
    private String headerName;
    private String headerValue;

    private HttpConnection connection = null;

    private static final byte STATUS_RUNNING = 0;
    private static final byte STATUS_SUCCESS = 1;
    private static final byte STATUS_FAILED = 2;
    private static final String PROXY_HUB = "10.0.0.172";
    /**
     * Static, so it holds the Location of the latest 302 seen by any fetcher and is overwritten by
     * the next one.
     */
    private static String redirectLocation;
    /**
     * Shared by all fetchers: when false, a 302 ends the fetch as a success instead of retrying at
     * the new location.
     */
    public static boolean followRedirects = true;

    /**
     * Always uses "<wml>" as the rejection marker.
     */
    public HttpFetcher(String url, byte[] postData, byte gatewayMode) {
        this(url, postData, gatewayMode, "<wml>");
    }

    private HttpFetcher(String url, byte[] postData, byte gatewayMode, String marker) {
        status = STATUS_RUNNING;
        this.url = url;
        this.gatewayMode = gatewayMode;
        if (this.gatewayMode > 1) {
            this.gatewayMode = 1;
        }
        this.postData = postData;
        this.marker = marker;
    }

    public final byte getStatus() {
        return status;
    }

    public final byte[] getResult() {
        return result;
    }

    public final void setHeader(String headerName, String headerValue) {
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    public final void startFetch() {
        start();
    }

    public final void run() {
        // A redirect hop, a rejected body, a non-200 code and an exception each use up one of the
        // three attempts.
        while (attempts < 3 && result == null) {
            try {
                synchronized (this) {
                    attempts++;
                }
                // The copy is taken per attempt, so a redirect that rewrites this.url takes effect
                // on the next pass.
                String url = this.url;
                byte gatewayMode = this.gatewayMode;
                InputStream in = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    String host;
                    if (gatewayMode == 0) {
                        // Route the request through the gateway proxy, passing the real host in a header
                        sb.append("http://");
                        sb.append(PROXY_HUB);
                        String rest = url.substring(7);
                        host = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
                        if (rest.indexOf('/') >= 0) {
                            rest = rest.substring(rest.indexOf('/'));
                        }
                        sb.append(rest);
                        connection = (HttpConnection) Connector.open(sb.toString());
                        connection.setRequestProperty("X-Online-Host", host);
                    } else {
                        connection = (HttpConnection) Connector.open(url);
                    }
                    if (this.headerName != null) {
                        connection.setRequestProperty(this.headerName, this.headerValue);
                    }
                    if (postData != null) {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        connection.setRequestProperty("Content-Length", new StringBuffer().append(postData.length).toString());
                        OutputStream out;
                        out = connection.openOutputStream();
                        try {
                            out.write(postData);
                        } finally {
                            out.close();
                        }
                    }
                    int responseCode;
                    if ((responseCode = connection.getResponseCode()) == 200) {
                        in = connection.openInputStream();
                        int len;
                        byte[] data;
                        // A length of -1 means the server declared none, so the body is read byte
                        // by byte until end of stream.
                        if ((len = (int) connection.getLength()) == -1) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            int ch;
                            while ((ch = in.read()) != -1) {
                                stream.write(ch);
                            }
                            data = stream.toByteArray();
                            stream.close();
                        } else {
                            data = new byte[len];
                            for (int i = 0; i < len; i++) {
                                int ch = in.read();
                                // A body that ends before its declared length fails this attempt
                                if (ch == -1) {
                                    throw new EOFException();
                                }
                                data[i] = (byte) ch;
                            }
                        }
                        // A response containing the marker is rejected and the request retried
                        boolean containsMarker = false;
                        if (marker != null) {
                            len = data.length;
                            for (int i = 0; i < len; i++) {
                                int j;
                                // Counts how many marker chars match from offset i; for body
                                // "a<wml>", all five match at i = 1.
                                for (j = 0; j < marker.length() && j + i < len && data[j + i] == marker.charAt(j); j++) {
                                }
                                if (j == marker.length()) {
                                    containsMarker = true;
                                }
                            }
                        }
                        if (!containsMarker) {
                            result = data;
                        }
                    } else if (responseCode == 302) {
                        // The Location is saved whether or not it is followed; codes other than
                        // 200 and 302 store nothing and only cost an attempt.
                        redirectLocation = connection.getHeaderField("Location");
                        if (!followRedirects) {
                            result = new byte[1];
                        } else {
                            this.url = redirectLocation;
                        }
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    // Closed after every attempt, whatever its outcome, and possibly also by
                    // cancel from another thread.
                    if (connection != null) {
                        connection.close();
                    }
                }
            } catch (Exception e) {
                // Any failure, including EOFException from a short body, is printed and the loop
                // tries again.
                e.printStackTrace();
            }
        }
        // Set only after the loop, so status stays 0 through every retry.
        if (result == null) {
            status = STATUS_FAILED;
        } else {
            status = STATUS_SUCCESS;
        }
    }

    /**
     * Stops further attempts and closes the current connection so a blocked read or write ends;
     * any exception here is printed, not thrown.
     */
    public final void cancel() {
        try {
            synchronized (this) {
                attempts = 3;
            }
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
