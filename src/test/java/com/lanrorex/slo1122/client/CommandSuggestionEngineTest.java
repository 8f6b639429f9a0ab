/*
 * Checks the suggestion engine on its own: parse turns a chat line into a context, observe stores
 * what a tab answer offered, complete merges learned and given candidates, and revision tracks
 * learning. What observe learns is static and outlives each test, so each test uses its own
 * prefix, such as zz or rv.
 */
package com.lanrorex.slo1122.client;

import static com.lanrorex.slo1122.client.CommandSuggestionEngine.complete;
import static com.lanrorex.slo1122.client.CommandSuggestionEngine.observe;
import static com.lanrorex.slo1122.client.CommandSuggestionEngine.parse;
import static com.lanrorex.slo1122.client.CommandSuggestionEngine.revision;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CommandSuggestionEngineTest {
    @Test public void parsesAndInsertsRootAndArgument() {
        // A line without a leading slash gives no context.
        assertNull(parse("say hi"));
        CommandSuggestionEngine.Context root = parse("/sl");
        assertTrue(root.root);
        assertEquals("/slostats", root.insert("slostats"));
        CommandSuggestionEngine.Context argument = parse("/slopregen 2 st");
        assertFalse(argument.root);
        assertEquals("/slopregen 2 status", argument.insert("status"));
    }

    @Test public void completesWhatVanillaTabAnswered() {
        assertTrue(complete(null, Arrays.asList("a"), 8).isEmpty());
        observe(parse("/zz"), Arrays.asList("/zzc", "/zza", "/zzb"));
        // The slash is stripped and case is ignored; a limit of 2 keeps the first two in sorted
        // order.
        assertEquals(Arrays.asList("zza", "zzb"), complete(parse("/ZZ"), null, 2));
        // Given candidates are merged with learned ones and sorted, and yy is dropped because it
        // lacks the zz prefix.
        assertEquals(Arrays.asList("zza", "zzb", "zzc", "zzd"), complete(parse("/zz"), Arrays.asList("zzd", "zza", "yy"), 8));
        assertTrue(complete(parse("/zzc"), null, 8).isEmpty());
        observe(parse("/zzcmd 1 a"), Arrays.asList("alpha", "beta"));
        // Arguments are learned by position, not by earlier values: 1 and 7 both reach alpha,
        // while al in the first position finds nothing.
        assertEquals(Arrays.asList("alpha"), complete(parse("/zzcmd 7 al"), null, 8));
        assertTrue(complete(parse("/zzcmd al"), null, 8).isEmpty());
    }

    @Test public void revisionMovesOnlyWhenSomethingNewIsLearned() {
        observe(parse("/rv"), Arrays.asList("/rva"));
        long seen = revision();
        observe(parse("/rv"), Arrays.asList("/rva"));
        assertEquals(seen, revision());
        observe(parse("/rv"), Arrays.asList("/rvb"));
        assertNotEquals(seen, revision());
    }
}
