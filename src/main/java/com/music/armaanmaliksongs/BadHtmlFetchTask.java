package com.music.armaanmaliksongs;

import java.io.IOException;

/**
 * The stream lookup: like ShoutcastFetchTask, but a server that answers with a page that is not
 * a status page gives null, so the screen remembers the uri and does not ask it again. A server
 * that cannot be reached gives TrackMetadata.empty() and is asked again next time.
 */
public class BadHtmlFetchTask extends ShoutcastFetchTask {

    public BadHtmlFetchTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            // Only an IOException becomes TrackMetadata.empty(); any other result, null included,
            // reaches the callback unchanged.
            return fetchStatusPage(urls[0]);
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }
}
