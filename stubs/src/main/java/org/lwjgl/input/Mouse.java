// Stand-in for LWJGL 2's Mouse (Minecraft 1.12.2), see README: the event state that the host sets,
// at raw window pixels with the origin at the bottom left.
package org.lwjgl.input;

public class Mouse {
    private static int eventButton, eventX, eventY;
    private static boolean eventButtonState;

    public static void setEvent(int button, boolean pressed, int x, int y) {
        eventButton = button; eventButtonState = pressed; eventX = x; eventY = y;
    }
    public static int getEventButton() { return eventButton; }
    public static boolean getEventButtonState() { return eventButtonState; }
    public static int getEventX() { return eventX; }
    public static int getEventY() { return eventY; }
}
