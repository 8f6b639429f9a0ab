/*
 * Holds the suggestion overlay's switch and list limit as volatile statics read on each refresh.
 */
package com.lanrorex.slo1122.client;

public final class CommandSuggestionSettings {
    public static volatile boolean enabled = true;
    public static volatile int maxSuggestions = 8;
    private CommandSuggestionSettings() {}
}
