package com.music.armaanmaliksongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's own title tag. A file without one, or that cannot be read, gives
 * TrackMetadata.empty(). The descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String title = null;
        try {
            // The retriever throws a RuntimeException for data it cannot parse; that leaves title
            // null and gives the empty result.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // not a media file the retriever understands
        } finally {
            // The retriever is released before the descriptor is closed. An IOException on close
            // is dropped because the title has already been read.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        // An empty title tag counts as no tag.
        return title != null && title.length() > 0 ? new TrackMetadata(title) : TrackMetadata.empty();
    }
}
