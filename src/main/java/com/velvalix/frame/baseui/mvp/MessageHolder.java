/*
 * Wraps one Android Message so it can be passed around as an object.
 */
package com.velvalix.frame.baseui.mvp;

import android.os.Message;

public class MessageHolder {
    private Message message;
    public MessageHolder(Message message){
        this.message = message;
    }
    public Message getMessage(){
        return message;
    }
}
