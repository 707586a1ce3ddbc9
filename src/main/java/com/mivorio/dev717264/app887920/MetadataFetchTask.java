package com.mivorio.dev717264.app887920;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its server's SHOUTcast status page, the stream URL
 * followed by /7.html. That page's body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {
    /** The server answered with an error status. */
    static final int ERROR_HTTP_STATUS = -1;
    /** The page could not be read (network failure); a later request may succeed. */
    static final int ERROR_IO = -2;
    /** The page is not a status line. */
    static final int ERROR_BAD_HTML = -3;

    /**
     * Called on the main thread. On failure onError comes first, with the stream URI and the
     * code, then onLoaded with TrackInfo2.emptyStreamInfo().
     */
    public interface LoadCallback {
        void onLoaded(TrackInfo2 trackInfo);

        void onError(String uri, int code);
    }

    private final LoadCallback callback;
    private String uri;
    private int errorCode;

    public MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        uri = uris[0];
        String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers send the stream itself, not the page, to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                page.write(buffer, 0, n);
            }
            in.close();
            TrackInfo2 info = parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_BAD_HTML;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The status line of a 7.html page, or null when the page holds none. */
    static TrackInfo2 parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        if (trackInfo == null) {
            callback.onError(uri, errorCode);
            trackInfo = TrackInfo2.emptyStreamInfo();
        }
        callback.onLoaded(trackInfo);
    }
}
