/*
 * Encodes queued mono PCM buffers to MP3 on whichever thread runs it, writing each encoded chunk
 * to the given data stream. Producers call add, and run takes buffers from the head of the cache
 * list while writingAbble stays true. After disableWriting, run drains what is left in both lists
 * in order, then calls onPcmBufferFinish once. encodPcmBuffer passes the same samples as both left
 * and right channel to the encoder. Any exception there closes outStream and mMp3File and nulls
 * mMp3File, so later buffers are skipped. onPcmBufferError is raised once for each buffer that
 * fails.
 */
package com.zalvobex.evaluatesdk.media;

import com.gumi.spokenenglish.media.MP3Encoder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PcmBufferRunnable implements Runnable{
    private static final String TAG = "PcmBufferRunnable";

    /**
     * New buffers land here and move to the cache in one batch, only when the cache is empty,
     * which keeps arrival order. Both lists are synchronized wrappers, so add and run can use them
     * from different threads.
     */
    private List<short[]> bufferListSession = Collections.synchronizedList(new ArrayList<short[]>());
    private List<short[]> bufferListCache = Collections.synchronizedList(new ArrayList<short[]>());
    private boolean writingAbble = true;
    private boolean isRunning = false;
    private OnPcmBufferFinishListener onPcmBufferFinishListener;

    DataOutputStream mMp3File;
    private OutputStream outStream;
    private BufferedOutputStream bos;
    MP3Encoder mMp3Encoder;

    private short[] leftPcm = null;
    private short[] rightPcm = null;
    private byte[] mp3Buffer = null;
    private static final int LEAST_MP3_FLUSH_LENGTH = 7200;//7.2k
    public PcmBufferRunnable(DataOutputStream mp3File,
                             final OnPcmBufferFinishListener onPcmBufferFinishListener,
                             MP3Encoder mp3Encoder,OutputStream outStream)
    {
        this.onPcmBufferFinishListener = onPcmBufferFinishListener;
        mMp3File = mp3File;
        this.mMp3Encoder = mp3Encoder;
        this.outStream = outStream;

        // Scratch channel arrays of 80000 samples; a buffer longer than that makes arraycopy
        // throw, which encodPcmBuffer treats as a failed buffer.
        leftPcm = new short[80000];
        rightPcm = new short[80000];
        // Output room for the worst case: 7200 + 80000 * 2 * 1.25 = 207200 bytes.
        mp3Buffer =  new byte[(int)( 7200 + (leftPcm.length * 2 * 1.25)) ];
    }

    public void disableWriting()
    {
        writingAbble = false;
        isRunning = false;
    }

    public void add(short[] buff)
    {
        bufferListSession.add(buff);
        if (bufferListCache.size()<1){
            bufferListCache.addAll(bufferListSession);
            bufferListSession.clear();
        }
    }


    @Override
    public void run()
    {
        isRunning = true;
        while (writingAbble)
        {
            // At most one buffer is encoded per pass; while mMp3File is null, this loop does not
            // consume the cache.
            int len= bufferListCache.size();
            if (mMp3File!=null){
                try{
                    if (len >0){

                        short[] buf = bufferListCache.remove(0);
                        boolean isOk = encodPcmBuffer(buf,buf.length);
                        if (!isOk && onPcmBufferFinishListener != null){
                            onPcmBufferFinishListener.onPcmBufferError();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Buffers still parked in the session list go behind the cache, so the final drain keeps
        // arrival order.
        if (bufferListSession.size() >0){
            bufferListCache.addAll(bufferListSession);
            bufferListSession.clear();
        }
        final int len = bufferListCache.size();
        if (len > 0)
        {
            // Reads by index without removing; the whole cache is cleared after the drain.
            for (int i = 0; i < len; ++i)
            {
                short[] tmp = bufferListCache.get(i);
                boolean isOk = true;
                if (mMp3File!=null){
                    isOk = encodPcmBuffer(tmp,tmp.length);
                    if (!isOk && onPcmBufferFinishListener != null){
                        onPcmBufferFinishListener.onPcmBufferError();
                    }
                }
            }
        }

        if (bos!=null){
            try{
                bos.flush();
                bos.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        bos = null;
        bufferListCache.clear();

        if (onPcmBufferFinishListener != null)
        {
            onPcmBufferFinishListener.onPcmBufferFinish();
        }
    }

    private boolean encodPcmBuffer(short[] pcmbuffer,int nreadSize){
        try{
            System.arraycopy(pcmbuffer, 0, leftPcm, 0, nreadSize);
            System.arraycopy(pcmbuffer, 0, rightPcm, 0, nreadSize);
            int encodedSize = mMp3Encoder.a(leftPcm, rightPcm, nreadSize, mp3Buffer, mp3Buffer.length);
            if (encodedSize > 0){
                mMp3File.write(mp3Buffer, 0,encodedSize);
                mMp3File.flush();
            }
            return true;
        }catch (Exception e){
            try{
                outStream.close();
                mMp3File.close();
            }catch (Exception ee){
            }
            mMp3File = null;
        }
        return false;
    }

    public boolean getRunnind(){
        return isRunning;
    }

    public interface OnPcmBufferFinishListener
    {
        void onPcmBufferFinish();
        void onPcmBufferError();
    }

}
