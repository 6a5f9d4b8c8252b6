/*
 * Wraps another request body and reports upload progress to a Handler as OkHttp writes it: each
 * write through the inner counting sink sends a message with the bytes written so far and the
 * total length. Content type and length come straight from the wrapped body, and a failure while
 * writing is sent to the same Handler as a failure message.
 */
package com.velvalix.frame.download.upload;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * description: upload request body
 */
public class ProgressRequestBody extends RequestBody {
    private RequestBody delegate;
    private Handler handler;
    private ProgressSink countingSink;

    public ProgressRequestBody(RequestBody body, Handler handler) {
        this.delegate = body;
        this.handler = handler;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try {
            // A fresh counting sink per writeTo restarts the byte count if OkHttp writes the body
            // again.
            countingSink = new ProgressSink(sink);
            BufferedSink bufferedSink = Okio.buffer(countingSink);
            delegate.writeTo(bufferedSink);
            // Flushing pushes the last buffered bytes through the counting sink; without it the
            // tail of the body and its final progress message could stay in the buffer.
            bufferedSink.flush();
        } catch (Exception e) {
            Message msg = Message.obtain();
            msg.what = 4104;
            msg.obj = e.toString();
            handler.sendMessage(msg);
        }
    }

    protected class ProgressSink extends ForwardingSink {
        private long bytesWritten = 0;

        public ProgressSink(Sink sink) {
            super(sink);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // Counts only after the delegate write returns; for a 1000-byte body written as 512
            // then 488 bytes, the messages carry 512 of 1000 and then 1000 of 1000.
            bytesWritten += byteCount;
            Message msg = Message.obtain();
            msg.what = 4098;
            msg.arg1 = (int) bytesWritten;
            msg.arg2 = (int) contentLength();
            handler.sendMessage(msg);
        }
    }
}
