/*
 * Stand-in for the Unity engine, the plug-in's host: not Unity's code. It holds the current
 * activity and takes the plug-in's messages; each is printed and queued in {@link #sent} for
 * whoever hosts the run (the example, a test).
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, as "callback message" */
    public static final LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<String>();

    public static void UnitySendMessage(String gameObject, String callback, String message) {
        System.out.println(gameObject + "." + callback + "(" + message + ")");
        sent.add(callback + " " + message);
    }
}
