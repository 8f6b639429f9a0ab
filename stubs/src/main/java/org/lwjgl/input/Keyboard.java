// Stand-in for LWJGL 2's Keyboard (Minecraft 1.12.2), see README: LWJGL's key codes and the event
// state that the host sets, since LWJGL's input events come only from its native window.
package org.lwjgl.input;

public class Keyboard {
    public static final int KEY_TAB = 15, KEY_RETURN = 28, KEY_UP = 200, KEY_DOWN = 208;
    private static int eventKey;
    private static boolean eventKeyState;

    public static void setEvent(int key, boolean pressed) { eventKey = key; eventKeyState = pressed; }
    public static int getEventKey() { return eventKey; }
    public static boolean getEventKeyState() { return eventKeyState; }
}
