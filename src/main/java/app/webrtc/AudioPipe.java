/*
 * Acts as an AudioRecorder whose samples come from a producer calling write instead of from a
 * microphone. write copies bytes into a ring buffer while running is set and wakes a waiting
 * reader. read blocks until a full request is buffered, then copies it into the caller's buffer.
 * startRecording and stop toggle running, and stop wakes any blocked reader so it returns 0.
 */
package app.webrtc;

import android.media.AudioRecord;

import app.media.ByteRingBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioPipe implements AudioRecorder, ByteSink {

	/**
	 * Capacity in bytes of the ring that write fills and read drains.
	 */
	private static final int BUFFER_SIZE = 88200;
	private final ByteRingBuffer ringBuffer;
	private byte[] pcmCache;
	private volatile boolean running = false;
	private final Lock lock = new ReentrantLock();

	AudioPipe() {
		ringBuffer = new ByteRingBuffer(BUFFER_SIZE);
	}

	@Override
	public int getState() {
		// Reports a fixed state and format (44100 Hz, two channels) whatever the producer actually
		// supplies.
		return AudioRecord.STATE_INITIALIZED;
	}

	@Override
	public int getRecordingState() {
		return running ? AudioRecord.RECORDSTATE_RECORDING : AudioRecord.RECORDSTATE_STOPPED;
	}

	@Override
	public int getSampleRate() {
		return 44100;
	}

	@Override
	public int getChannelCount() {
		return 2;
	}

	@Override
	public int getFrameCount() {
		return 1;
	}

	@Override
	public int getBufferSize() {
		return 0;
	}

	@Override
	public void startRecording() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void release() {
	}

	@Override
	public int read(ByteBuffer buffer, int sizeInBytes) {
		// The scratch array is reallocated only when the requested size changes, so repeated reads
		// of one size reuse it.
		if (null == pcmCache || pcmCache.length != sizeInBytes) {
			pcmCache = new byte[sizeInBytes];
		}
		try {
			// Blocks until a full request is buffered; an interrupt or a stop returns 0 bytes.
			synchronized (lock) {
				while (running && ringBuffer.getAvailable() < sizeInBytes) {
					lock.wait();
				}
				if (ringBuffer.getAvailable() < sizeInBytes) {
					return 0;
				}
			}
			lock.lock();
			try {
				ringBuffer.read(pcmCache);
				((Buffer) buffer).position(0);
				// The destination is rewritten from position 0 and must have room for sizeInBytes
				// bytes.
				buffer.put(pcmCache);
			} finally {
				lock.unlock();
			}
		} catch (InterruptedException ex) {
			return 0;
		}
		return sizeInBytes;
	}

	@Override
	public void write(byte[] data, int sizeInBytes) {
		lock.lock();
		try {
			if (!running) {
				return;
			}
			// Copies at most data.length bytes: sizeInBytes 4096 with a 2048-byte array writes
			// 2048. Data arriving while stopped was already dropped above.
			ringBuffer.write(data, 0, Math.min(sizeInBytes, data.length));
			synchronized (lock) {
				lock.notify();
			}
		} finally {
			lock.unlock();
		}
	}
}
