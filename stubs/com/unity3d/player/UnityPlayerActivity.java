// Plain stand-in for the Unity game activity (the host's launcher; the game is not part of this app): it
// records each message sent to the game through sendUnityMessage.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayerActivity extends Activity {

    public final List<String> unityMessages = new CopyOnWriteArrayList<>();

    public void sendUnityMessage(String message) {
        unityMessages.add(message);
    }
}
