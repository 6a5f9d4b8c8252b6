// Stand-in for the speech SDK's MP3 encoder (com.gumi, not served by any registry). It hands the
// encoding to the served pure-Java LAME port de.sciss:jump3r, driven through its low-level API
// (its LameEncoder front end needs javax.sound, which Android lacks).
package com.gumi.spokenenglish.media;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class MP3Encoder {
    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;
    private int[] left = new int[0];
    private int[] right = new int[0];

    /**
     * @param sampleRate  sample rate of the PCM input, Hz
     * @param channels    1 (only the left samples are used) or 2
     * @param bitrateKbps constant bit rate of the MP3 output, kbit/s
     */
    public MP3Encoder(int sampleRate, int channels, int bitrateKbps) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = channels;
        flags.in_samplerate = sampleRate;
        flags.brate = bitrateKbps;
        flags.quality = 5;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) {
            throw new IllegalArgumentException("unsupported MP3 settings: " + sampleRate + " Hz, "
                    + channels + " channels, " + bitrateKbps + " kbit/s");
        }
    }

    /**
     * Encodes samples 0..count-1 of the 16-bit PCM channels into out (at most outSize bytes).
     * Returns the number of MP3 bytes written (0 while LAME still buffers a frame), or a negative
     * LAME error code (-1: out too small).
     */
    public int a(short[] leftPcm, short[] rightPcm, int count, byte[] out, int outSize) {
        if (left.length < count) {
            left = new int[count];
            right = new int[count];
        }
        for (int i = 0; i < count; i++) {
            left[i] = leftPcm[i] << 16;
            right[i] = (rightPcm != null ? rightPcm[i] : leftPcm[i]) << 16;
        }
        return lame.lame_encode_buffer_int(flags, left, right, count, out, 0, outSize);
    }

    /** Writes the last buffered frames into out; returns the number of bytes written. */
    public int flush(byte[] out) {
        return lame.lame_encode_flush(flags, out, 0, out.length);
    }
}
