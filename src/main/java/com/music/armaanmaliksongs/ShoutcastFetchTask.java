package com.music.armaanmaliksongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTCAST status page (/7.html) of the server a track's url points at. Its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title";
 * the song title may itself hold commas. Anything else gives TrackMetadata.empty().
 */
public class ShoutcastFetchTask extends MetadataTask<String> {

    public ShoutcastFetchTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        TrackMetadata trackMetadata;
        try {
            // Only the first url is used.
            trackMetadata = fetchStatusPage(urls[0]);
        } catch (IOException e) {
            trackMetadata = null;
        }
        return trackMetadata != null ? trackMetadata : TrackMetadata.empty();
    }

    /**
     * Null when the server answers with something that is not a status page; IOException when it
     * cannot be reached.
     */
    static TrackMetadata fetchStatusPage(String url) throws IOException {
        URL streamUrl = new URL(url);
        URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // SHOUTCAST servers send the stream itself instead of pages to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // 15 s to connect and 15 s for each read, so a silent server makes the task fail instead
        // of hang.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Redirects and error codes are treated as "not a status page": null, not an
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return parseStatusPage(out.toString("UTF-8"));
        } finally {
            // Runs after both the null return and the parsed one.
            connection.disconnect();
        }
    }

    /**
     * Null when the html has no body of seven comma-separated fields with six numbers first.
     */
    static TrackMetadata parseStatusPage(String html) {
        // Tags are matched case-insensitively; Locale.US keeps lowercasing from depending on the
        // device's language.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start keeps a "</body>" that comes before "<body>" from counting.
        int end = lower.indexOf("</body>", start);
        if (start == -1 || end == -1) {
            return null;
        }
        // The limit of 7 keeps commas inside the title, e.g. "5,1,10,100,8,128,Artist, Song" gives
        // the title "Artist, Song".
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // The title is taken before the numbers are checked; one bad number discards the whole
        // result.
        TrackMetadata trackMetadata = new TrackMetadata(fields[6].trim());
        try {
            trackMetadata.currentListeners = Integer.parseInt(fields[0].trim());
            trackMetadata.status = Integer.parseInt(fields[1].trim());
            trackMetadata.peakListeners = Integer.parseInt(fields[2].trim());
            trackMetadata.maxListeners = Integer.parseInt(fields[3].trim());
            trackMetadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackMetadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return trackMetadata;
    }
}
