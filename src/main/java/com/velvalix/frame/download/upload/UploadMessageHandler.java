/*
 * Turns numbered messages from upload threads into UploadCallback calls on the main thread,
 * because its Handler is bound to the main Looper.
 */
package com.velvalix.frame.download.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvalix.frame.download.callback.UploadCallback;

/**
 * description: 上传消息处理器
 */
public class UploadMessageHandler {
    private UploadCallback callback;
    // 4097 开始, 4098 进度, 4103 完成, 4104 失败
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes other than the four handled ones are ignored.
            switch (msg.what) {
                case 4098:
                    // The fraction is float division of bytes sent by total, so 512 of 1000 gives
                    // 0.512; a total of 0 gives infinity or NaN instead of an error.
                    callback.onProgress(msg.arg1,  msg.arg2, (float) msg.arg1 / msg.arg2);
                    break;
                case 4103:
                    callback.onFinish(msg.obj.toString());
                    break;
                case 4104:
                    callback.onFailed(msg.obj.toString());
                    break;
                case 4097:
                    callback.onStart();
                    break;
            }
        }
    };

    public UploadMessageHandler(UploadCallback callback) {
        this.callback = callback;
    }

    public Handler getHandler() {
        return this.handler;
    }
}
