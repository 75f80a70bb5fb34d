/*
 * Checks recognizer transcripts for the wake name, using homophone spellings for the default
 * names. detect() accepts either the name alone, optionally with a greeting or a closing particle,
 * or the name followed by a command that starts with a known prefix. The other helpers judge short
 * audio clips and spoken save confirmations.
 */
package net.cydefen.petplanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Matches recognized text against the wake name and spoken save commands. */
final class WakeWords {
    /**
     * 64,000 samples is four seconds at 16,000 samples per second.
     */
    static final int SHORT_SAMPLES = 64_000;
    /**
     * Removes every punctuation mark, whitespace and separator character; null becomes an empty
     * string.
     */
    static String clean(String text) { return text == null ? "" : text.replaceAll("[\\p{P}\\s\\p{Z}]", ""); }
    static boolean valid(String text) { return text != null && text.matches("[\\p{IsHan}]{2,10}"); }
    static String[] aliases(String name) {
        // Each default name maps to spellings a recognizer may produce for the same sound; any
        // other name matches only itself.
        if ("墨墨".equals(name)) return new String[]{"墨墨", "默默", "沫沫", "莫莫", "墨默", "默墨"};
        if ("栗子".equals(name)) return new String[]{"栗子", "立子", "粒子", "李子"};
        if ("团团".equals(name)) return new String[]{"团团"};
        if ("芽芽".equals(name)) return new String[]{"芽芽", "牙牙", "丫丫", "雅雅"};
        if ("星扣".equals(name)) return new String[]{"星扣", "星蔻", "星寇"};
        return new String[]{name};
    }

    static final class Hit {
        static final Hit NONE = new Hit(false, "");
        final boolean found; final String command;
        Hit(boolean f, String c) { found = f; command = c; }
    }

    static Hit detect(String transcript, String name) {
        // An invalid name never matches.
        if (transcript == null || !valid(name)) return Hit.NONE;
        String text = clean(transcript);
        for (String heard : aliases(name)) {
            String safe = Pattern.quote(heard);
            // The whole cleaned text must be an optional greeting, the alias once or twice, and an
            // optional particle.
            if (text.matches("^(?:喂|嘿|嗨|你好)?" + safe + "(?:" + safe + ")?(?:啊|呀)?$"))
                return new Hit(true, "");
            // This pattern runs on the trimmed raw transcript rather than the cleaned text, so
            // punctuation and spaces may separate the name from the command; group 1 holds the
            // command.
            Matcher m = Pattern.compile("^(?:(?:喂|嘿|嗨|你好)[\\p{P}\\s]*)?"
                    + safe + "[\\p{P}\\s]*([\\s\\S]+)$").matcher(transcript.trim());
            if (m.matches()) {
                String command = m.group(1).trim();
                // The command must begin with one of the listed prefixes and have at least one
                // more character after it.
                if (command.matches("^(?:提醒我|叫我|喊我|帮我|给我|记下|记一下|看一下|查看|今天|明天|后天|待会|等会|过[一二三四五六七八九十0-9]).+"))
                    return new Hit(true, command);
            }
        }
        return Hit.NONE;
    }

    static boolean matches(String transcript, String name) { return detect(transcript, name).found; }

    /** True for short audio whose text is at most two characters longer than the name. */
    static boolean shortUtterance(String transcript, String name, int samples) {
        // For example, with a two-character name, four or fewer characters of text within 64,000
        // samples counts as short.
        return samples <= SHORT_SAMPLES && clean(transcript).length() <= name.length() + 2;
    }

    /** True when short audio yielded no text or only a prefix or suffix of an alias. */
    static boolean keywordOnly(String transcript, String name, int samples) {
        // The upper limit is 4 seconds for names longer than two characters and 2 seconds
        // otherwise; 1,600 samples is the 0.1 second minimum.
        int maxSamples = 16_000 * (name.length() > 2 ? 4 : 2);
        if (samples < 1_600 || samples > maxSamples) return false;
        String text = clean(transcript);
        if (text.isEmpty()) return true;
        for (String alias : aliases(name))
            if (alias.startsWith(text) || alias.endsWith(text)) return true;
        return false;
    }

    static boolean explicitSave(String spoken) {
        String t = clean(spoken);
        String save = "(?:确认保存|保存任务|保存|帮我保存|把这条保存|就这么保存)";
        // A lead-in such as 好的 is allowed only when a save word follows it directly (the
        // lookahead), then one save word, an optional particle and an optional repeated save word;
        // 好的保存吧 matches.
        return t.matches("^(?:(?:请|好|好的|嗯)(?=" + save + "))?" + save + "(?:一下|了吧|吧|啊|哈)?(?:"
                + save + ")?$");
    }

    /** Matches a bare generic affirmation. */
    static boolean ambiguousSave(String spoken) {
        String t = clean(spoken);
        // Only a whole string equal to one of these words matches.
        return t.matches("确认|保存|就这样|好|好的|行|可以|确定");
    }
}
