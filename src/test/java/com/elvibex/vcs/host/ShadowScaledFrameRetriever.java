package com.elvibex.vcs.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Host part: Robolectric's retriever answers scaled frames set with addScaledFrame only through the
 * four-argument getScaledFrameAtTime; ThumbnailUtils.createVideoThumbnail calls the one with BitmapParams.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowScaledFrameRetriever extends ShadowMediaMetadataRetriever {
    @Implementation(minSdk = 30)
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                          MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }
}
