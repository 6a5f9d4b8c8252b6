/*
 * Wraps a native speech recognition library behind an instance that holds one integer engine
 * handle. Callers first load the library with isLibraryLoaded, then call start to create the
 * handle. After that, the recognition, audio, option, grammar and result methods pass the handle
 * to static native functions and turn their zero-means-success codes into booleans. Every method
 * other than start checks the handle first and returns false, -1, 0 or null when no engine exists.
 * getResults decodes the engine's detail buffer into WordResult records through ByteArrayReader,
 * and release tears the engine down and clears the handle.
 */
package com.fennolor;

import android.text.TextUtils;
import android.util.Log;

public class AsrEngine
{
	private static final String TAG = AsrEngine.class.getSimpleName();

	private int engineHandle;
	private int status;

	/**
	 * One recognized word, with its times scaled from integer engine units by 0.0001.
	 */
	public static class WordResult
	{
		public String text;
		public float startTime;
		public float endTime;
		public int wordId;
		public int flags;
		public boolean valid;
	}

	public static boolean isLibraryLoaded()
	{
		// libraryState is -1 before any attempt, 0 after a failed load and 1 after a successful
		// one, so loadLibrary runs at most once.
		if (libraryState >= 0)
			return libraryState != 0;
		try
		{
			System.loadLibrary("hhrecReader");
			libraryState = 1;
		}
		catch (UnsatisfiedLinkError e)
		{
			// The failure is cached, so later calls return false without retrying the load.
			libraryState = 0;
			Log.d(TAG, "error:" + e.getMessage());
		}

		return libraryState != 0;
	}

	public boolean start(String modelPath, String grammarRules)
	{
		// Returns false unless isLibraryLoaded has already succeeded, before any native call. If an
		// engine handle already exists, start returns true without creating a second engine.
		if (libraryState <= 0)
			return false;

		// the result of initEngine is not used
		initEngine(grammarRules);

		// initEngine has already run at this point, so repeated start calls re-run it even when
		// the handle exists.
		if (engineHandle != 0)
			return true;

		String model = "Build_CreativeKnowledgeCorp_ASR_Engine_20161115";
		engineHandle = createEngine(model, modelPath);
		return engineHandle != 0;
	}

	public boolean release()
	{
		if (engineHandle == 0)
			return false;

		// Command 0 of doEngine shuts the engine down; on a nonzero result the handle is kept and
		// the other methods still use it.
		if (doEngine(engineHandle, 0) != 0)
			return false;

		engineHandle = 0;
		status = 0xffff;

		return true;
	}

	public boolean beginRecognition()
	{
		if (engineHandle == 0)
			return false;

		// Command 1 of doEngine; true only when the native call returns 0.
		return doEngine(engineHandle, 1) == 0;
	}

	public boolean endRecognition()
	{
		if (engineHandle == 0)
			return false;

		// Command 2 of doEngine; true only when the native call returns 0.
		return doEngine(engineHandle, 2) == 0;
	}

	public boolean feedAudio(short[] p)
	{
		// Null or empty audio is rejected before any native call.
		if (engineHandle == 0 || p == null || p.length <= 0)
			return false;

		return processData(engineHandle, p) == 0;
	}

	public boolean setIntOption(int type, int opt)
	{
		if (engineHandle == 0)
			return false;

		// The option type goes in the high 16 bits with 2 in the low bits, so type 3 gives key
		// 0x30002.
		return setOption(engineHandle, (type << 16) + 2, opt, null) == 0;
	}

	/**
	 * To get recognition score
	 */
	public float getScore()
	{
		if (engineHandle == 0)
			return -1.0f;

		int n = getIntResult(engineHandle, 1);
		// A native value of 8500 becomes 0.85; any negative value maps to -1.
		return n < 0 ? -1.0f : n * 0.0001F;
	}

	/**
	 * To get speech quality
	 */
	public float getQuality()
	{
		if (engineHandle == 0)
			return -1.0f;

		int n = getIntResult(engineHandle, 2);
		return n < 0 ? -1.0f : n * 0.0001F;
	}

	public int getStatus()
	{
		if (engineHandle == 0)
			return -1;
		else
			return getIntResult(engineHandle, 3);
	}

	public int getResultCount()
	{
		if (engineHandle == 0)
			return 0;

		return getIntResult(engineHandle, 8);
	}

	public boolean setGrammar(String grammar, int rule, boolean slice)
	{
		// The rule must fit in 16 bits because the slice flag is packed above it.
		if (engineHandle == 0 || TextUtils.isEmpty(grammar) || rule < 0 || rule >= 0x010000)
			return false;

		// Rule 5 with slice true gives flag 0x10005.
		return loadGrammar(engineHandle, grammar, rule + ((slice ? 1 : 0) << 16)) == 0;
	}

	public WordResult[] getResults()
	{
		if (engineHandle == 0)
			return null;

		byte[] numArray = getDetail(engineHandle, 1);
		// Four bytes or fewer can hold at most the record count, so there are no records to parse.
		if (numArray == null || numArray.length <= 4)
			return null;

		// Each record needs at least 18 bytes (16 header bytes, one text byte, one terminator), so
		// a 40-byte buffer allows at most 2.
		int limit = (numArray.length - 4) / 18;
		ByteArrayReader b = new ByteArrayReader(numArray);
		int i, size, start;

		// The count is a little-endian int at offset 0; counts larger than the buffer can hold are
		// rejected.
		size = b.readInt(0);
		if (size <= 0 || size > limit)
			return null;

		WordResult[] wordResults = new WordResult[size];

		start = 4;
		for (i = 0; i < size; i++)
		{
			wordResults[i] = new WordResult();
			int consumed = parseResult(wordResults[i], b, start);
			// One malformed record discards the whole result.
			if (consumed <= 0)
				return null;

			start += consumed;
		}

		return wordResults;
	}

	/**
	 * Parses four little-endian ints (start, end, word id, flags) followed by zero-terminated
	 * text. Returns the bytes consumed, -1 if fewer than 18 bytes remain, or 0 if the text is
	 * empty or unterminated.
	 */
	private int parseResult(WordResult word, ByteArrayReader b, int start)
	{
		if (start < 0 || start + 17 >= b.size())
			return -1;

		int n = start;
		int startTime = b.readInt(n + 0);
		int endTime = b.readInt(n + 4);
		int wordID = b.readInt(n + 8);
		int flags = b.readInt(n + 12);

		// A start value of 12500 becomes 1.25.
		word.startTime = startTime * 0.0001F;
		word.endTime = endTime * 0.0001F;
		word.wordId = wordID;
		word.flags = flags;

		start += 16;
		if ((n = b.findStringEnd(start)) <= 0)
			return 0;

		word.text = b.readString(start, n);
		// For the text "hi", n is 2, so the record consumes 16 + 2 + 1 = 19 bytes.
		return 16 + n + 1;
	}

	private static native int initEngine(String configParams);
	private static native int createEngine(String moduleName, String config);
	private static native int loadGrammar(int engineHandle, String resFileName, int flag);
	private static native int doEngine(int engineHandle, int nMethod);
	private static native int processData(int engineHandle, short[] rawAudio);
	private static native int getIntResult(int engineHandle, int type);
	private static native byte[] getDetail(int engineHandle, int id);
	private static native int setOption(int engineHandle, int key, int value, String jstrValue);

	static
	{
		libraryState = -1;
	}

	/**
	 * Builds an instance without making any native call; start must succeed before the other
	 * methods do anything.
	 */
	public AsrEngine()
	{
		engineHandle = 0;
		status = 0xFFFF;
	}

	private static int libraryState;
}
