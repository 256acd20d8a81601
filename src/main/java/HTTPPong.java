/*
 * Sends one HTTP request to a URL and ignores the response body, logging each step. run opens the
 * connection, then opens and closes an input stream so the request goes out. It reads the status
 * code, and on a 301–303 or 307 redirect it calls itself again against the Location header before
 * closing. Any failure is logged and swallowed rather than thrown.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HTTPPong implements Runnable {
    private String url;

    HTTPPong(String url) {
        this.url = url;
    }

    public void run() {
        try {
            Utils.log("httpping", "Creating HTTP ping connection");
            HttpConnection connection =
                (HttpConnection) Connector.open(url, Connector.READ_WRITE, false);
            Utils.log("httpping", "Creating HTTP ping input stream");
            DataInputStream is = connection.openDataInputStream();
            Utils.log("httpping", "HTTP ping closing 1");
            is.close();
            Utils.log("httpping", "HTTP ping closing 2");
            int responseCode = connection.getResponseCode();
            Utils.log("httpping", "Response code: " + responseCode);
            if ((responseCode >= 301 && responseCode <= 303)
                || (responseCode == 307)) {
                // Follow the redirect by running again with the new location
                url = connection.getHeaderField("Location");
                Utils.log("httpping", "Redirect: " + url);
                // The nested run opens the redirect target's connection while this connection
                // stays open until that call returns.
                run();
            }
            connection.close();
            Utils.log("httpping", "HTTP ping done");
        } catch (Throwable t) {
            Utils.log(t, "HTTPPong.run");
        }
    }
}
