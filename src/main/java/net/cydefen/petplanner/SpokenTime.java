/*
 * Reads a spoken Chinese answer about when something should happen and turns it into a
 * ZonedDateTime relative to a given now, or into a failure code. Input first goes through clean
 * and answer, which strip punctuation, hesitation words and polite endings. parse then tries a
 * relative duration such as 十分钟后 before an absolute clock time such as 明天下午3点半. The regex
 * fragments N, CLOCK, REL, DAY and PART are shared by the patterns and by looks, day and
 * addPeriod, so editing one changes every pattern built from it.
 */
package net.cydefen.petplanner;

import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpokenTime {
    /**
     * State codes kept in Value.state. OK carries a time, MISSING means no usable time was said,
     * PERIOD means a 12-hour time lacks its part of the day, INVALID means unparsable or out of
     * range, and PAST means the resolved time is not after now.
     */
    static final int OK = 0;
    static final int MISSING = 1;
    static final int PERIOD = 2;
    static final int INVALID = 3;
    static final int PAST = 4;
    /**
     * One to four digits or Chinese numeral characters; number turns the matched text into an int.
     */
    static final String N = "[0-9零〇一二两三四五六七八九十百]{1,4}";
    static final String CLOCK = "(?:" + N + "\\s*(?:[:：][0-9]{2}|[点时](?:钟)?(?:半|一刻|三刻|" +
            N + "(?:分(?:钟)?)?)?))";
    static final String REL = "(?:半个?(?:小时|钟头|钟)|一个半(?:小时|钟头)|" +
            N + "\\s*(?:个?小时|个?钟头|分钟|分|秒钟?|刻钟))";
    static final String DAY = "今天|明天|后天|今晚|今早|明晚|明早|后天晚上";
    static final String PART = "凌晨|早上|上午|中午|下午|傍晚|晚上";
    /**
     * Group 1 is the day word, 2 the part of day and 3 the clock time; group 4 is a duration,
     * which here must be followed by a word like 以后 or 之后.
     */
    static final Pattern EXPRESSION = Pattern.compile("(?:(" + DAY + ")\\s*)?(?:(" + PART + ")\\s*)?(" +
            CLOCK + ")|(" + REL + ")\\s*(?:以?后|之后|过后|再)");
    /**
     * Named groups feed parse: cm holds the two digits after a colon, while minute holds 半, 一刻, 三刻
     * or a numeral with an optional 分 or 分钟.
     */
    static final Pattern ABS = Pattern.compile("(?:(?<day>" + DAY + ")\\s*)?" +
            "(?:(?<part>" + PART + ")\\s*)?(?<hour>" + N + ")\\s*" +
            "(?:(?<colon>[:：])(?<cm>[0-9]{2})|[点时](?:钟)?(?<minute>半|一刻|三刻|" +
            N + "(?:分(?:钟)?)?)?)");
    static final Pattern DURATION = Pattern.compile("(" + N + ")\\s*(个?小时|个?钟头|分钟|分|秒钟?|刻钟)");

    /**
     * Outcome of parse, where at is null unless state is OK.
     */
    static final class Value {
        final int state;
        final ZonedDateTime at;

        Value(int result, ZonedDateTime when) {
            state = result;
            at = when;
        }
    }

    static Value fail(int result) {
        return new Value(result, null);
    }

    /**
     * Trims the text and drops leading and trailing punctuation and whitespace, so "，明天8点。"
     * becomes "明天8点".
     */
    static String clean(String raw) {
        return raw.trim().replaceFirst("^[，,。！？!？?：:\\s]+", "")
                .replaceFirst("[，,。！？!?；;\\s]+$", "").trim();
    }

    /**
     * Reduces a reply to the bare time expression. For example, "嗯，那就明早8点吧" loses "嗯，", then loses
     * "那就" because 明 follows it, then loses the trailing 吧, which leaves "明早8点".
     */
    static String answer(String raw) {
        String text = clean(raw);
        text = text.replaceFirst("^(?:(?:嗯|呃|哦|啊)[，,、\\s]*)+", "");
        // The lookahead strips these lead-ins only before a number or time word, so "等会儿" and
        // "等下" survive and are later rejected as MISSING.
        text = text.replaceFirst("^(?:那就|就定在|定在|就到|就|等|过)" +
                "(?=半|一|二|两|三|四|五|六|七|八|九|十|[0-9]|今|明|后|上|下午|晚|早|中|凌|傍)", "");
        return clean(text.replaceFirst("(?:左右|的时候|就行|好了|可以吗|吧|啊|哈|呗|哦)+$", ""));
    }

    /**
     * True when the reduced reply is an absolute time, a duration with or without a following
     * 以后-style word, or a bare part of the day.
     */
    static boolean looks(String raw) {
        String text = answer(raw);
        return ABS.matcher(text).matches() ||
                text.matches("(?:" + REL + ")(?:\\s*(?:以?后|之后|过后|再))?") ||
                text.matches("凌晨|早上|上午|中午|下午|傍晚|晚上");
    }

    static String day(String raw) {
        Matcher match = Pattern.compile("^(?:" + DAY + ")").matcher(raw);
        return match.find() ? match.group() : "";
    }

    /**
     * Inserts period after any leading day word and in place of an existing part word, so
     * ("明天上午8点", "晚上") gives "明天晚上8点".
     */
    static String addPeriod(String result, String period) {
        String marked = day(result);
        String rest = result.substring(marked.length()).replaceFirst("^(?:" + PART + ")", "");
        return marked + period + rest;
    }

    /**
     * Handles 百 itself and leaves the rest to Parser.n. "二百零五" splits into "二" and, after the
     * leading 零 is dropped, "五", giving Parser.n("二") * 100 + Parser.n("五"). With nothing before
     * 百, the multiplier is 1.
     */
    static int number(String raw) {
        int hundred = raw.indexOf('百');
        if (hundred < 0) {
            return Parser.n(raw);
        }
        String before = raw.substring(0, hundred);
        String after = raw.substring(hundred + 1).replaceFirst("^[零〇]", "");
        int major = before.isEmpty() ? 1 : Parser.n(before);
        return major * 100 + Parser.n(after);
    }

    static Value parse(String raw, ZonedDateTime now) {
        String expression = answer(raw);
        if (expression.isEmpty()) {
            return fail(MISSING);
        }
        // A bare day word, a bare part of day or a vague later-on phrase names no hour, so it
        // counts as MISSING rather than INVALID.
        if (expression.matches(DAY) || expression.matches(PART) || expression.matches("待会儿?|一会儿?|稍后|等下|等会儿?|晚一点|晚点|过一会儿?")) {
            return fail(MISSING);
        }
        // Any RuntimeException thrown inside, for instance by number or Integer.parseInt, is
        // turned into INVALID by the catch below.
        try {
            // Relative answers ("半小时后", "十分钟") are resolved first.
            String relativeText = expression.replaceFirst("(?:以?后|之后|过后|再)$", "");
            // -1 marks that no relative form matched; 半小时 gives 1800 seconds and 一个半小时 gives 5400.
            long relativeSeconds = relativeText.matches("半个?(小时|钟头|钟)") ? 30L * 60L : -1L;
            if (relativeText.matches("一个半(小时|钟头)")) {
                relativeSeconds = 90L * 60L;
            }
            Matcher relative = DURATION.matcher(relativeText);
            if (relative.matches()) {
                String unit = relative.group(2);
                // Hours and 钟头 scale by 3600, 刻钟 by 900, seconds by 1, and anything else (分, 分钟)
                // by 60, so "十分钟" gives number("十") * 60.
                int scale = unit.contains("小时") || unit.contains("钟头") ? 3600 :
                        (unit.contains("刻") ? 15 * 60 : (unit.contains("秒") ? 1 : 60));
                relativeSeconds = (long) number(relative.group(1)) * scale;
            }
            if (relativeSeconds != -1L) {
                // A duration of zero, or of more than seven days (604800 seconds), is INVALID.
                return relativeSeconds <= 0 || relativeSeconds > 7L * 24L * 60L * 60L ?
                        fail(INVALID) : new Value(OK, now.plusSeconds(relativeSeconds));
            }

            Matcher match = ABS.matcher(expression);
            if (!match.matches()) {
                return fail(INVALID);
            }
            String day = match.group("day");
            String part = match.group("part");
            String colon = match.group("colon");
            String minuteText = match.group("minute");
            int hour = number(match.group("hour"));
            int minute;
            if (colon != null) {
                minute = Integer.parseInt(match.group("cm"));
            } else if (minuteText == null) {
                minute = 0;
            } else if (minuteText.equals("半")) {
                minute = 30;
            } else if (minuteText.equals("一刻")) {
                minute = 15;
            } else if (minuteText.equals("三刻")) {
                minute = 45;
            } else {
                minute = number(minuteText.replaceFirst("分(?:钟)?$", ""));
            }
            // Words like "今晚" or "明早" imply the part of the day.
            if (day != null && part == null) {
                if (day.endsWith("晚") || day.endsWith("晚上")) {
                    part = "晚上";
                }
                if (day.endsWith("早")) {
                    part = "早上";
                }
            }
            // A part of day with hour 0 is rejected, as in "下午0点".
            if (hour > 23 || minute > 59 || (part != null && hour == 0)) {
                return fail(INVALID);
            }
            // A 12-hour clock time without a part of the day is ambiguous.
            if (part == null && colon == null && hour >= 1 && hour <= 12) {
                return fail(PERIOD);
            }
            if (part != null) {
                boolean afternoon = part.matches("中午|下午|傍晚|晚上");
                // Hours above 12 fit only 下午, 傍晚 or 晚上. "上午15点" and "中午13点" are INVALID, while
                // "下午15点" stays 15.
                if (hour > 12 && (!afternoon || part.equals("中午"))) {
                    return fail(INVALID);
                }
                // Worked cases: 下午3点 becomes 15, 中午12点 stays 12, 早上12点 becomes 0 and 晚上12点 becomes
                // 24.
                if (hour <= 12) {
                    if (afternoon && hour < 12) {
                        hour += 12;
                    }
                    if (!afternoon && hour == 12) {
                        hour = 0;
                    }
                    // 晚上12点, also as 今晚12点, is the midnight that ends the day, so it becomes 24:00.
                    if (part.equals("晚上") && hour == 12) {
                        hour = 24;
                    }
                }
            }
            // 今 words and a missing day both mean today. Only 24:00 rolls over to the next day.
            int dayOffset = day == null ? 0 : (day.startsWith("明") ? 1 : (day.startsWith("后") ? 2 : 0));
            // hour / 24 adds the extra day for 24:00 and hour % 24 sets the clock to 0, so 明晚12点
            // resolves to 00:00 two days after now's date.
            ZonedDateTime valid = now.toLocalDate().plusDays(dayOffset + hour / 24)
                    .atTime(hour % 24, minute).atZone(now.getZone());
            return valid.isAfter(now) ? new Value(OK, valid) : fail(PAST);
        } catch (RuntimeException ignored) {
            return fail(INVALID);
        }
    }
}
