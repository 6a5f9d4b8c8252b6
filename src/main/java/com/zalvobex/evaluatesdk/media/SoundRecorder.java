/*
 * Captures microphone audio on a new thread for each recording. Each block goes both to an MP3
 * writer thread and to an optional raw-byte listener, and progress is posted to registered
 * listeners on the main looper. startRecording and stopRecording share the object lock; the
 * volatile recording flag is the only signal from stop to the capture loop. The output path is
 * read once at start, so setmFileURL must come before startRecording, and a later change affects
 * only the next recording. Only one recording runs at a time.
 */
package com.zalvobex.evaluatesdk.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.BufferListener;
import com.gumi.spokenenglish.media.MP3Encoder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Records the microphone (SoundConfig: 8000 Hz mono, 16 bit) on its own thread. Each block read goes
 * to the BufferListener as little-endian PCM bytes and to a PcmBufferRunnable that writes it as MP3
 * (MP3Encoder) to the file set with setmFileURL. Listener calls are made on the main thread.
 * stopRecording returns when the capture has ended and the MP3 file is complete.
 */
public class SoundRecorder {

	private static final SoundRecorder INSTANCE = new SoundRecorder();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write sets let listeners be added or removed while a main-thread loop iterates over
	 * them; adding the same listener twice has no effect.
	 */
	private final CopyOnWriteArraySet<SoundRecordListener> recordListeners = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<SoundRecordErrorListerner> errorListeners = new CopyOnWriteArraySet<>();
	private AudioManager audioManager;
	/**
	 * volatile because the capture thread reads it for every block while other threads may replace
	 * it.
	 */
	private volatile BufferListener bufferListener;
	private String fileUrl;
	/**
	 * Cleared by stopRecording, or by the capture thread on error; the loop in record checks it
	 * before every read.
	 */
	private volatile boolean recording;
	private Thread recordThread;

	public interface SoundRecordListener {
		void onRecordStart();

		void onRecordStop(String url);

		/** volume 0..100 of the last block, time in milliseconds since the start */
		void onVolumeAndTime(int volume, int time);
	}

	public interface SoundRecordErrorListerner {
		void onRecordError(ErrorEvent event);
	}

	public static SoundRecorder getInstance() {
		return INSTANCE;
	}

	public void setAudioManager(Context context) {
		audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public void setRecordListener(BufferListener listener) {
		bufferListener = listener;
	}

	public void setmFileURL(String url) {
		fileUrl = url;
	}

	public void registerSoundRecordListener(SoundRecordListener listener) {
		recordListeners.add(listener);
	}

	public void unRegisterSoundRecordListener(SoundRecordListener listener) {
		recordListeners.remove(listener);
	}

	public void registerSoundRecordErrorListerner(SoundRecordErrorListerner listener) {
		errorListeners.add(listener);
	}

	public void unRegisterSoundRecordErrorListerner(SoundRecordErrorListerner listener) {
		errorListeners.remove(listener);
	}

	/** errorCode is the code an ErrorEvent of this recording carries. */
	public synchronized void startRecording(Context context, final int errorCode) {
		// A start while recording does nothing, and the first recording keeps its path and
		// errorCode.
		if (recording) {
			return;
		}
		// Copied so the thread keeps this path even if setmFileURL is called again during the
		// recording.
		final String path = fileUrl;
		recording = true;
		if (audioManager != null) {
			// Transient focus is requested with no listener; stopRecording gives it back.
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record(path, errorCode);
			}
		}, "SoundRecorder");
		recordThread.start();
	}

	public synchronized void stopRecording() {
		// With no thread there is nothing to stop, so repeated calls return at once. After a
		// failed recording this field is still set, so a stop then joins at once and still
		// abandons focus.
		if (recordThread == null) {
			return;
		}
		recording = false;
		try {
			// Blocks the caller until record has finished the last read, flushed the encoder and
			// closed the file.
			recordThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the field is cleared and focus abandoned either way.
			Thread.currentThread().interrupt();
		}
		recordThread = null;
		if (audioManager != null) {
			audioManager.abandonAudioFocus(null);
		}
	}

	private void record(final String path, int errorCode) {
		int minSize = AudioRecord.getMinBufferSize(SoundConfig.SAMPLE_RATE, SoundConfig.CHANNEL_IN, AudioFormat.ENCODING_PCM_16BIT);
		// 100 ms blocks, so volume and time are reported ten times a second
		int block = SoundConfig.SAMPLE_RATE / 10;
		AudioRecord audioRecord = null;
		FileOutputStream out = null;
		PcmBufferRunnable writer = null;
		try {
			// The buffer is at least the platform minimum and at least one block of 2-byte
			// samples; at 8000 Hz a block is 800 samples, so at least 1600 bytes.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SoundConfig.SAMPLE_RATE, SoundConfig.CHANNEL_IN,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, block * 2));
			// A failed AudioRecord shows up as a state rather than an exception, so it is turned
			// into one to reach the error path.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IOException("microphone not available");
			}
			File file = new File(path);
			// The mkdirs result is ignored; if the directory can't be made, the FileOutputStream
			// below throws and the error listeners are told.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			final DataOutputStream mp3 = new DataOutputStream(out);
			MP3Encoder encoder = new MP3Encoder(SoundConfig.SAMPLE_RATE, SoundConfig.NUM_CHANNEL, 32);
			writer = new PcmBufferRunnable(mp3, null, encoder, out);
			Thread writerThread = new Thread(writer, "SoundRecorder-mp3");
			// The writer thread is started before capture begins, so it is running by the time the
			// first block is added.
			writerThread.start();
			audioRecord.startRecording();
			post(new Runnable() {
				@Override
				public void run() {
					for (SoundRecordListener l : recordListeners) l.onRecordStart();
				}
			});
			long samples = 0;
			short[] buffer = new short[block];
			while (recording) {
				int n = audioRecord.read(buffer, 0, block);
				// A negative read result is an AudioRecord error code and ends the recording
				// through the error path.
				if (n < 0) {
					throw new IOException("microphone read failed: " + n);
				}
				// A zero-length read is retried while recording stays set, and it never reaches
				// the writer or volume.
				if (n == 0) {
					continue;
				}
				// Copied because buffer is overwritten by the next read, while the array given to
				// writer.add must keep this block's samples.
				short[] pcm = new short[n];
				System.arraycopy(buffer, 0, pcm, 0, n);
				writer.add(pcm);
				// Read once into a local so that a concurrent setRecordListener can't make the
				// null check and the call see different listeners.
				BufferListener listener = bufferListener;
				if (listener != null) {
					byte[] bytes = new byte[n * 2];
					for (int i = 0; i < n; i++) {
						// Little-endian, low byte first: sample 0x1234 gives 0x34 then 0x12, and
						// -1 gives 0xFF, 0xFF.
						bytes[2 * i] = (byte) pcm[i];
						bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
					}
					listener.onBufferReceived(bytes, bytes.length);
				}
				samples += n;
				final int volume = volume(pcm);
				// Time comes from the samples counted, not the wall clock: 5 blocks of 800 samples
				// at 8000 Hz give 4000 * 1000 / 8000 = 500 ms. samples is a long so that samples *
				// 1000 can't overflow, which an int would after about 268 s.
				final int time = (int) (samples * 1000 / SoundConfig.SAMPLE_RATE);
				post(new Runnable() {
					@Override
					public void run() {
						for (SoundRecordListener l : recordListeners) l.onVolumeAndTime(volume, time);
					}
				});
			}
			// The order matters: stop the capture, tell the writer no more blocks are coming, wait
			// for it, then flush the encoder's remaining frames. That way the tail lands after
			// every encoded block.
			audioRecord.stop();
			writer.disableWriting();
			writerThread.join();
			byte[] tail = new byte[7200];
			int n = encoder.flush(tail);
			if (n > 0) {
				mp3.write(tail, 0, n);
			}
			// Closing the DataOutputStream also closes the underlying file stream.
			mp3.close();
			// Posted only after the file is closed, so a listener given this path sees a complete
			// MP3.
			post(new Runnable() {
				@Override
				public void run() {
					for (SoundRecordListener l : recordListeners) l.onRecordStop(path);
				}
			});
		} catch (final Exception e) {
			// Clearing the flag lets startRecording accept a new recording after a failure.
			recording = false;
			if (writer != null) {
				// Stops the writer; on this path its thread is not joined.
				writer.disableWriting();
			}
			closeQuietly(out);
			// String.valueOf keeps a null exception message as the text null.
			final ErrorEvent event = new ErrorEvent(errorCode, String.valueOf(e.getMessage()));
			post(new Runnable() {
				@Override
				public void run() {
					for (SoundRecordErrorListerner l : errorListeners) l.onRecordError(event);
				}
			});
		} finally {
			if (audioRecord != null) {
				// Runs on success and failure alike, so the microphone is always released.
				audioRecord.release();
			}
		}
	}

	/** The block's loudness in dB over 1, scaled so full scale (about 90 dB) gives 100. */
	private static int volume(short[] pcm) {
		double sum = 0;
		for (short s : pcm) sum += (double) s * s;
		// pcm is never empty here, because record skips zero-length reads, so the division is
		// never by zero.
		double rms = Math.sqrt(sum / pcm.length);
		// Example: rms 1000 gives 20 * log10(1000) = 60 dB, and 60 * 100 / 90 = 66. rms 32767
		// gives about 90.3 dB, capped at 100. An rms below 1 gives 0, which avoids a negative log.
		return rms < 1 ? 0 : (int) Math.min(100, 20 * Math.log10(rms) * 100 / 90);
	}

	private void post(Runnable r) {
		// Every listener call goes through the main looper, so listeners run on the UI thread in
		// the order they were posted.
		mainHandler.post(r);
	}

	/**
	 * Close failures are ignored because this runs while another error is already being reported.
	 */
	private static void closeQuietly(FileOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
		}
	}
}
