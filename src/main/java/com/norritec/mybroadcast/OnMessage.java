/*
 * Callback through which AppMessageReceiver passes each received AppMessage.
 */
package com.norritec.mybroadcast;

public interface OnMessage {
    void OnMessage(AppMessage appMessage);
}
