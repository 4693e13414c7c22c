/*
 * Contract for attaching PusherCallback listeners to named events and removing them, singly or
 * all.
 */
package com.zenridex.android_pusher;

public interface PusherEventEmitter {
    public void bind(String eventName, PusherCallback callback);

    public void unbind(PusherCallback callback);

    public void unbindAll();

    public void bindAll(PusherCallback callback);
}
