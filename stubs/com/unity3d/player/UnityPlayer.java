// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage prints each message and keeps it for the start and the tests.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
    public static final List<String> Messages = new CopyOnWriteArrayList<String>();

    /**
     * Only records the line; Unity calls the game object's method.
     */
    public static void UnitySendMessage(String GameObjectName, String MethodName, String Message)
    {
        String Line = GameObjectName + "." + MethodName + "(" + Message + ")";
        System.out.println("UnitySendMessage: " + Line);
        Messages.add(Line);
    }
}
