/*
 * Holds a validated list of alias phrases and uses it to turn a spoken request into a reminder
 * request. checked screens a candidate list, and set swaps the whole result into a volatile field,
 * so rewrite sees one complete list.
 */
package net.cydefen.petplanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RuleAliases {
    private static volatile List<String> aliases = Collections.emptyList();

    static List<String> checked(List<String> values) {
        if (values.size() > 24) throw new IllegalArgumentException();
        ArrayList<String> clean = new ArrayList<>();
        // Each entry must be 2 to 10 characters from the common CJK range, contain none of the
        // listed command or negation words, and not repeat; one bad entry rejects the whole list.
        for (String value : values)
            if (value == null || !value.matches("[\\u4e00-\\u9fff]{2,10}") || value.matches(".*(?:保存|取消|删除|清空|确认|提醒|叫我|喊我|通知我|催我|别|不用|不要|不必).*")
                    || clean.contains(value)) throw new IllegalArgumentException();
            else clean.add(value);
        // Sorting longest first means that when one alias contains another, rewrite tries the
        // longer one.
        clean.sort((left, right) -> Integer.compare(right.length(), left.length()));
        return Collections.unmodifiableList(clean);
    }

    static void set(List<String> values) { aliases = checked(values); }

    static String rewrite(String raw) {
        // Requests that begin with a negation are returned untouched.
        if (raw.startsWith("别") || raw.startsWith("不要") || raw.startsWith("不用") || raw.startsWith("不必")) return raw;
        for (String alias : aliases) {
            int index = raw.indexOf(alias);
            if (index < 0) continue;
            String before = SpokenTime.clean(raw.substring(0, index));
            String after = SpokenTime.clean(raw.substring(index + alias.length()));
            // Rewrites at the first alias whose remainder is non-empty and not a question, and
            // whose leading part is empty or accepted by SpokenTime.looks. The alias is replaced
            // by the fixed reminder phrase.
            if (!after.isEmpty() && !after.matches(".*[？?]$") && (before.isEmpty() || SpokenTime.looks(before)))
                return before + "提醒我" + after;
        }
        return raw;
    }
}
