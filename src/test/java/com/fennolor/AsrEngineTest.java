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

/** J12: AsrEngine on the engine stand-in, with the engine data from the asset asr.dat. */
@RunWith(RobolectricTestRunner.class)
public class AsrEngineTest {

    /** 8 kHz PCM: faint noise with a 400 ms tone burst per amplitude, bursts 300 ms apart, from 0.2 s. */
    public static short[] speech(int... amplitudes) {
        short[] pcm = new short[8000 * (amplitudes.length * 7 + 1) / 10];
        Random noise = new Random(1);
        for (int i = 0; i < pcm.length; i++) {
            int ms = i / 8 - 200, word = ms / 700;
            double tone = ms >= 0 && ms % 700 < 400 && word < amplitudes.length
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
        assertTrue(engine.setGrammar("good,morning,class", 0x804, false));
        assertTrue(engine.beginRecognition());
        assertTrue(engine.feedAudio(speech(6000, 400, 6000)));

        AsrEngine.WordResult[] words = engine.getResults();
        assertEquals(3, words.length);
        assertEquals(3, engine.getResultCount());
        String[] texts = {"good", "morning", "class"};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], words[i].text);
            assertEquals(0.2f + 0.7f * i, words[i].startTime, 0.03f);
            assertEquals(0.6f + 0.7f * i, words[i].endTime, 0.03f);
        }
        // the word's confidence rides in wordId: loud words score full, the faint one less
        assertEquals(100, words[0].wordId);
        assertTrue(words[1].wordId > 0 && words[1].wordId < 100);
        assertEquals((200 + words[1].wordId) / 300f, engine.getScore(), 0.01f);

        assertTrue(engine.endRecognition());
        assertTrue(engine.release());
        assertNull(engine.getResults());
    }
}
