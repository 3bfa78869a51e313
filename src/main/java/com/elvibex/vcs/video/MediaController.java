/*
 * Turns one input file into a compressed MP4 in a single call. convertVideo opens the source with
 * MediaExtractor and finds the first video and audio tracks with findTrack. It wires the decoder's
 * output onto the encoder's input surface and drives all three stages in one polling loop. When
 * the encoder reports end of stream, copyTrack rewinds the same extractor and writes the audio
 * samples into the muxer unchanged. The finally block releases every codec, surface, extractor and
 * muxer, and deletes the output file whenever the run did not reach success.
 */
package com.elvibex.vcs.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.elvibex.vcs.utils.VideoUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Compresses a video with MediaCodec: the video track is decoded straight onto the input surface
 * of an H.264 encoder running at a lower bit rate (same frame size), the audio track is copied as
 * it is. The result goes to a new file from VideoUtils.makeCompressedFile, whose path is then in
 * VideoUtils.compressedFilepath.
 */
public class MediaController {

    private static final String TAG = "MediaController";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Fixed target of 1,000,000 bits per second for the re-encoded video, applied whatever the
     * source's own bit rate is.
     */
    private static final int BIT_RATE = 1000000;
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 2;
    /**
     * Each dequeue call waits at most 10,000 microseconds (10 ms), so a stage with nothing ready
     * delays the loop briefly instead of blocking it.
     */
    private static final long TIMEOUT_US = 10000;

    private static MediaController instance;

    /**
     * Created lazily under the class lock; the object has no fields, so calls share nothing
     * through it.
     */
    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    public boolean convertVideo(String path) {
        // The output name comes from the current time down to milliseconds, so two calls in the
        // same millisecond get the same id.
        String uniqueId = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        File outFile = VideoUtils.makeCompressedFile(uniqueId, true);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        Surface surface = null;
        MediaMuxer muxer = null;
        // Tracks whether stop() is still owed; it is reset after the normal stop so the finally
        // block does not stop the muxer a second time.
        boolean muxerStarted = false;
        boolean success = false;
        try {
            extractor.setDataSource(path);
            int videoTrack = findTrack(extractor, "video/");
            int audioTrack = findTrack(extractor, "audio/");
            // A file without a video track gives false; the finally block still releases the
            // extractor and deletes the output file.
            if (videoTrack < 0) {
                return false;
            }
            MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
            MediaFormat outputFormat = MediaFormat.createVideoFormat(MIME_TYPE,
                    inputFormat.getInteger(MediaFormat.KEY_WIDTH), inputFormat.getInteger(MediaFormat.KEY_HEIGHT));
            // COLOR_FormatSurface tells the encoder that its input comes from a Surface rather
            // than from byte buffers, which is what lets createInputSurface be called.
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            // The encoder must be configured before createInputSurface, and that surface must
            // exist before the decoder is configured with it, so these steps cannot be reordered.
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = encoder.createInputSurface();
            encoder.start();
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, surface, null, 0);
            decoder.start();

            muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // When the source carries a rotation, it is passed on as an orientation hint so the
            // output plays at the same angle.
            if (inputFormat.containsKey("rotation-degrees")) {
                muxer.setOrientationHint(inputFormat.getInteger("rotation-degrees"));
            }
            // The audio track is added here, before the loop, because MediaMuxer accepts addTrack
            // only before start(), and start() happens inside the loop once the video format is
            // known.
            int muxerAudioTrack = audioTrack >= 0 ? muxer.addTrack(extractor.getTrackFormat(audioTrack)) : -1;
            int muxerVideoTrack = -1;

            // Only the video track is selected during the loop, so readSampleData returns video
            // samples only; audio is read afterwards in copyTrack.
            extractor.selectTrack(videoTrack);
            MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            // Each pass feeds one compressed sample to the decoder, moves one decoded frame to the
            // encoder surface and drains one encoded buffer. End of stream travels in order:
            // extractor empty, then decoder EOS, then signalEndOfInputStream, then encoder EOS,
            // which ends the loop.
            while (!encoderDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size means the extractor has no samples left; an empty buffer
                        // flagged END_OF_STREAM tells the decoder to flush.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US);
                    if (index >= 0) {
                        // Rendering puts the frame on the encoder's input surface.
                        decoder.releaseOutputBuffer(index, decoderInfo.size > 0);
                        // The EOS buffer is released first, and only then is the encoder told that
                        // its surface input has ended.
                        if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US);
                // The encoder reports its real output format once, before its first encoded frame;
                // only then can the video track be added and the muxer started.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    // Codec config data already travels in the format given to addTrack, so its
                    // size is zeroed to keep it out of the sample stream.
                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoderInfo.size = 0;
                    }
                    // Buffers that arrive before the muxer has started are dropped, but they are
                    // still released below.
                    if (encoderInfo.size > 0 && muxerStarted) {
                        muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(index), encoderInfo);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderDone = true;
                    }
                }
            }
            // If the encoder never reported a format, nothing was written and the run counts as
            // failed.
            if (!muxerStarted) {
                return false;
            }
            if (muxerAudioTrack >= 0) {
                copyTrack(extractor, videoTrack, audioTrack, muxer, muxerAudioTrack);
            }
            // Audio is copied while the muxer is still started; stop then finalizes the MP4.
            muxer.stop();
            muxerStarted = false;
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "convertVideo failed: " + path, e);
        } finally {
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (surface != null) {
                surface.release();
            }
            if (muxer != null) {
                try {
                    // The muxer is stopped only when the normal path did not already stop it; a
                    // throw from stop or release is caught so that the delete below still runs.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception e) {
                    Log.e(TAG, "muxer release failed", e);
                }
            }
            if (!success) {
                outFile.delete();
            }
        }
        return success;
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, e.g.
     * "audio/mp4a-latm" matches "audio/", or -1 when no track does.
     */
    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Switches the extractor from the video track to the audio track and rewinds it to the start;
     * readSampleData returns -1 at the end, which ends the loop.
     */
    private static void copyTrack(MediaExtractor extractor, int videoTrack, int audioTrack,
                                  MediaMuxer muxer, int muxerTrack) {
        extractor.unselectTrack(videoTrack);
        extractor.selectTrack(audioTrack);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        MediaFormat format = extractor.getTrackFormat(audioTrack);
        // The buffer must hold the largest sample. KEY_MAX_INPUT_SIZE gives that size when
        // present; otherwise 262,144 bytes (256 KiB) are used.
        int bufferSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            // Extractor sync samples become muxer key frames; no other sample flag is passed on.
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, extractor.getSampleTime(), flags);
            muxer.writeSampleData(muxerTrack, buffer, info);
            extractor.advance();
        }
    }
}
