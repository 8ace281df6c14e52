package media.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.logging.LoggerFacade;

/**
 * Base class for media codecs that encapsulates common codec management and buffer processing.
 * Provides fundamental operations for media encoding/decoding including input queuing,
 * output draining, and codec lifecycle management.
 *
 * <p>This class implements the template method pattern where subclasses provide the
 * specific codec creation and configuration through {@link #createCodec()},
 * while common buffer draining and resource management behavior is implemented here.
 */
public abstract class CodecBase
{
    public static final String TAG = "CodecBase";

    /**
     * The wrapped media codec
     */
    protected MediaCodec codec;

    /**
     * Callback for codec output events
     */
    protected final CodecCallback callback;

    /**
     * Tracks whether end-of-stream has been received
     */
    protected boolean endOfStream = false;

    /**
     * Tracks whether codec has been started
     */
    private boolean started = false;

    /**
     * Callback interface for codec output events
     */
    public interface CodecCallback
    {
        /**
         * Called when codec produces output data
         *
         * @param data     Output ByteBuffer (may be null for surface-based decoding)
         * @param bufferInfo Buffer metadata including size and flags
         */
        void onOutputBuffer(ByteBuffer data, MediaCodec.BufferInfo bufferInfo);

        /**
         * Called when codec output format changes
         *
         * @param format New MediaFormat describing the output
         */
        void onFormatChanged(MediaFormat format);

        /**
         * Called when end of stream is reached
         */
        void onEndOfStream();
    }

    /**
     * Buffer info for tracking codec output metadata
     */
    protected MediaCodec.BufferInfo bufferInfo;

    /**
     * Creates codec instance for this codec wrapper.
     *
     * @return Configured but not started MediaCodec instance
     * @throws IOException If codec creation or configuration fails
     */
    protected abstract MediaCodec createCodec() throws IOException;

    /**
     * Initializes and configures the codec
     *
     * @throws IOException If codec initialization fails
     */
    protected void initCodec() throws IOException
    {
        // Subclasses call this from their own constructor after their fields are set, so codec
        // stays null until then and start() rejects it.
        codec = createCodec();
    }

    /**
     * Constructs codec with specified callback for output handling
     *
     * @param callback Callback interface to receive codec output events
     */
    public CodecBase(CodecCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Queues raw data to codec input buffer
     *
     * @param data Raw data to queue
     * @param size Number of bytes to queue from data array
     * @param pts Presentation timestamp in microseconds
     * @param timeoutUs Maximum time to wait for input buffer in microseconds
     * @return true if data was successfully queued, false if no buffer available
     */
    public boolean queueInput(byte[] data, int size, long pts, long timeoutUs)
    {
        if (endOfStream)
        {
            return false;
        }

        // A negative index means no input buffer freed up within timeoutUs; the data is not queued
        // and the caller must retry.
        final int index = codec.dequeueInputBuffer(timeoutUs);
        if (index < 0)
        {
            return false;
        }

        final ByteBuffer inputBuffer = codec.getInputBuffer(index);
        if (inputBuffer == null)
        {
            return false;
        }

        // put() advances the position, so it is restored to keep the buffer as the codec handed it
        // out before queueing.
        final int oldPos = inputBuffer.position();
        // Only the first size bytes of the array are copied and queued.
        inputBuffer.put(data, 0, size);
        inputBuffer.position(oldPos);

        // Flags are always 0, so this path never signals end of stream to the codec.
        codec.queueInputBuffer(index, 0, size, pts, 0);
        return true;
    }

    /**
     * Feeds data from MediaExtractor directly to codec
     *
     * @param extractor Source MediaExtractor
     * @param presentationTimeUs Presentation timestamp to associate with extracted sample
     * @param timeoutUs Maximum time to wait for input buffer in microseconds
     */
    public void feedFromExtractor(MediaExtractor extractor, long presentationTimeUs, long timeoutUs)
    {
        if (endOfStream)
        {
            return;
        }

        final int idx = codec.dequeueInputBuffer(timeoutUs);
        if (idx < 0)
        {
            return; // no buffer available
        }
        final ByteBuffer buf = codec.getInputBuffer(idx);
        if (buf == null)
        {
            return;
        }

        // readSampleData returns -1 when the extractor has no more samples; the buffer then goes
        // back empty, and the caller loops or stops the file itself.
        final int size = extractor.readSampleData(buf, 0);
        if (size < 0)
        {
            codec.queueInputBuffer(idx, 0, 0, presentationTimeUs, 0);
            return;
        }

        // The timestamp comes from the caller, not from the extractor's sample time.
        codec.queueInputBuffer(idx, 0, size, presentationTimeUs, 0);
    }

    /**
     * Initializes codec resources and starts processing.
     */
    public void start()
    {
        LoggerFacade.debugFormat(TAG, "Starting codec: %s", getClass().getSimpleName());

        if (codec == null)
        {
            throw new RuntimeException("Encoder is not initialized");
        }

        // bufferInfo is created only here, so drainOutput must not run before start().
        bufferInfo = new MediaCodec.BufferInfo();
        codec.start();
        started = true;
    }

    /**
     * Stops the codec
     */
    public void stop()
    {
        LoggerFacade.debugFormat(TAG, "Stopping codec: %s", getClass().getSimpleName());
        // The flag is cleared before codec.stop() so isStarted() reads false even if stop throws.
        started = false;
        codec.stop();
        codec.release();
    }

    /**
     * Processes one available output buffer of the codec without waiting
     *
     * @return True if draining should continue, false if no output is currently available
     */
    public boolean drainOutput()
    {
        boolean allFinished = true;
        // A timeout of 0 makes this poll without blocking; INFO_TRY_AGAIN_LATER and other negative
        // codes end up in the final else.
        int index = codec.dequeueOutputBuffer(bufferInfo, 0);

        // A format change returns true, so drain() loops again to fetch the buffer that follows
        // it.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            final MediaFormat newFormat = codec.getOutputFormat();
            callback.onFormatChanged(newFormat);
        }
        else if (index >= 0)
        {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                // After end of stream, queueInput and feedFromExtractor refuse further input. The
                // return value stays true, so drain() calls dequeue once more.
                endOfStream = true;
                callback.onEndOfStream();
            }
            else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            {
                // codec-specific data - skip it
                bufferInfo.size = 0;
                allFinished = false;
            }
            else if (bufferInfo.size > 0)
            {
                final ByteBuffer buf = codec.getOutputBuffer(index);
                if (buf != null)
                {
                    buf.position(bufferInfo.offset);
                    buf.limit(bufferInfo.offset + bufferInfo.size);

                    // copy decoded data if needed before releasing
                    callback.onOutputBuffer(buf, bufferInfo);

                    // Reset after delivery so stale timestamps are not seen by later reads of the
                    // shared bufferInfo.
                    bufferInfo.presentationTimeUs = 0;
                }
                else
                {
                    allFinished = false;
                }
            }
            else
            {
                allFinished = false;
            }
            // Every dequeued index is released on all branches, otherwise the codec runs out of
            // output buffers.
            codec.releaseOutputBuffer(index, false);
        }
        else
        {
            allFinished = false;
        }
        return allFinished;
    }

    /**
     * Continuously drains codec output until no more output is available
     */
    public void drain()
    {
        while (drainOutput());
    }

    /**
     * @return True if the codec is started, false otherwise
     */
    public boolean isStarted() {
        return started;
    }
}
