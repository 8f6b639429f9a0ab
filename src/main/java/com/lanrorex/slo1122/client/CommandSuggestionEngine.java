/*
 * Caches completion names seen in Tab answers on the client and offers them back by prefix. parse
 * turns chat text that starts with a slash into a Context. observe files an answer's names under
 * that context: command names go in one set, and arguments go in a set per command and position,
 * with each new name counted. complete lists the stored names that extend the typed word. The
 * synchronized methods share the class lock over the sets and the counter.
 */
package com.lanrorex.slo1122.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Client-only memory of the names that vanilla's own Tab answered: command names for the root,
 * and each command's arguments by position. Nothing is asked of the server here.
 */
public final class CommandSuggestionEngine {
    private static final Set<String> COMMANDS = new HashSet<String>();
    private static final Map<String, Set<String>> ARGUMENTS = new HashMap<String, Set<String>>();
    /**
     * Only grows, by one per new name, so comparing two reads shows whether the cache changed.
     */
    private static long revision;

    private CommandSuggestionEngine() {}

    /** What is being typed: a command name (root) or one argument of a command. */
    public static final class Context {
        public final boolean root;
        final String raw, command, prefix;
        /**
         * Zero-based index of the argument being typed; -1 at the root.
         */
        final int argument;

        Context(String raw, boolean root, String command, int argument, String prefix) {
            this.raw = raw; this.root = root; this.command = command; this.argument = argument; this.prefix = prefix;
        }

        /** The raw text with the word being typed replaced by s. */
        public String insert(String s) { return root ? "/" + s : raw.substring(0, raw.lastIndexOf(' ') + 1) + s; }

        String key() { return command.toLowerCase(Locale.ROOT) + " " + argument; }
    }

    public static Context parse(String raw) {
        if (raw == null || !raw.startsWith("/")) return null;
        // A limit of -1 keeps the trailing empty word, so "/tp " parses as argument 0 with an
        // empty prefix, not as the root.
        String[] words = raw.substring(1).split(" ", -1);
        return new Context(raw, words.length == 1, words[0], words.length - 2, words[words.length - 1]);
    }

    public static synchronized void observe(Context c, List<String> matches) {
        if (c == null || matches == null) return;
        Set<String> known = c.root ? COMMANDS : ARGUMENTS.computeIfAbsent(c.key(), k -> new HashSet<String>());
        for (String match : matches) {
            String name = c.root && match.startsWith("/") ? match.substring(1) : match;
            if (!name.isEmpty() && known.add(name)) revision++;
        }
    }

    public static synchronized long revision() { return revision; }

    public static synchronized List<String> complete(Context c, Iterable<String> roots, int max) {
        if (c == null) return Collections.emptyList();
        TreeSet<String> found = new TreeSet<String>();
        collect(found, c.prefix, c.root ? COMMANDS : ARGUMENTS.getOrDefault(c.key(), Collections.<String>emptySet()));
        if (c.root && roots != null) collect(found, c.prefix, roots);
        List<String> out = new ArrayList<String>(found);
        // A negative max yields an empty list.
        return out.size() > max ? out.subList(0, Math.max(0, max)) : out;
    }

    /**
     * Case-insensitive prefix match that skips an exact match: prefix "gi" keeps "give" and "Gift"
     * but not "GI".
     */
    private static void collect(Set<String> found, String prefix, Iterable<String> names) {
        for (String name : names)
            if (name.regionMatches(true, 0, prefix, 0, prefix.length()) && !name.equalsIgnoreCase(prefix)) found.add(name);
    }
}
