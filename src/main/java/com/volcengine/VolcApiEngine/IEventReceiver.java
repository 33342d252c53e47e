package com.volcengine.VolcApiEngine;

/**
 * Receives the events that objects made for JS send back; data is {"id":..,"args":[..]}.
 */
public interface IEventReceiver {
    void OnEvent(String name, String data);
}
