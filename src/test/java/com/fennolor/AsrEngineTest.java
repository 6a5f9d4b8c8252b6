/*
 * Runs AsrEngine through one full session: start with the engine data FileUtils.copyData copies,
 * set a three-word grammar, begin, feed synthetic audio, read results, end and release. Results
 * are expected only after audio is fed and are gone after release. speech() builds audio with one
 * tone burst for each expected word.
 */
package com.fennolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvobex.evaluatesdk.Utils.FileUtils;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AsrEngine on the engine stand-in, with the engine data from the asset asr.dat. */
@RunWith(RobolectricTestRunner.class)
public class AsrEngineTest {

    /** 8 kHz PCM: faint noise with a tone burst of burstMs per amplitude, bursts 300 ms apart, from 0.2 s. */
    public static short[] speech(int burstMs, int... amplitudes) {
        // For speech(400, 6000, 6000, 6000): the period is 700 ms and the buffer holds
        // 8*(3*700+500) = 20800 samples, 2.6 s. Bursts play at 200–600, 900–1300 and 1600–2000 ms.
        int period = burstMs + 300;
        short[] pcm = new short[8 * (amplitudes.length * period + 500)];
        // The fixed seed makes the ±40 noise identical on every run.
        Random noise = new Random(1);
        for (int i = 0; i < pcm.length; i++) {
            // Dividing by 8 turns a sample index into ms at 8 kHz. Subtracting 200 delays the
            // first burst by 0.2 s.
            int ms = i / 8 - 200, word = ms / period;
            double tone = ms >= 0 && ms % period < burstMs && word < amplitudes.length
                    ? amplitudes[word] * Math.sin(i * 2 * Math.PI * 220 / 8000) : 0;
            pcm[i] = (short) (tone + noise.nextInt(81) - 40);
        }
        return pcm;
    }

    @Test
    public void recognisesTheGrammarWordsInTheAudio() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AsrEngine.isLibraryLoaded());
        AsrEngine engine = new AsrEngine();
        assertTrue(engine.start("", FileUtils.copyData(context)));
        assertTrue(engine.setGrammar("你好,morning,同学", 0x804, false));
        assertTrue(engine.beginRecognition());
        assertNull(engine.getResults()); // nothing heard yet
        assertTrue(engine.feedAudio(speech(400, 6000, 6000, 6000)));

        // the engine's detail bytes, read as one result per grammar word, in the grammar's order
        AsrEngine.WordResult[] words = engine.getResults();
        assertEquals(3, words.length);
        assertEquals(3, engine.getResultCount());
        String[] texts = {"你好", "morning", "同学"};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], words[i].text);
            assertTrue(words[i].startTime < words[i].endTime);
            // Each word's span must end no later than the next one starts, so the results come
            // back in time order without overlap.
            assertTrue(i == 0 || words[i - 1].endTime <= words[i].startTime);
        }

        assertTrue(engine.endRecognition());
        assertTrue(engine.release());
        assertNull(engine.getResults());
    }
}
