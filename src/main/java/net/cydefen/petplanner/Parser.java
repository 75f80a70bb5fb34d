/*
 * Turns one spoken or typed sentence into a task draft: a title plus an optional time, or a
 * question to ask back. A relative phrase in minutes or hours is tried first, then a clock time
 * with an optional part of day; the matched time text is cut out and the rest is stripped of
 * filler to form the title. Every rejection returns an empty title, a null time and a prompt in
 * ask.
 */
package net.cydefen.petplanner;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Parser {
    static final String N = "[0-9零〇一二两三四五六七八九十]{1,3}";

    static final Pattern REL = Pattern.compile("(" + N + ")\\s*(分钟|小时)后");

    static final Pattern ABS = Pattern.compile("(凌晨|早上|上午|中午|下午|傍晚|晚上)?\\s*(" + N
            + ")\\s*(?:[:：]([0-9]{2})|[点时](半|" + N + "分?)?)");

    /**
     * Null or empty gives 0, used for a missing minute. Example: 二十三 splits at 十 into 2*10+3 = 23,
     * 十五 gives 15, 二十 gives 20; without 十 digits are read positionally, so 三〇 gives 30. Any other
     * character throws, which parse turns into a format prompt.
     */
    static int n(String value) {
        if (value == null || value.isEmpty()) return 0;
        if (value.matches("[0-9]+")) return Integer.parseInt(value);
        if (value.contains("十")) {
            int i = value.indexOf("十");
            return (i == 0 ? 1 : n(value.substring(0, i))) * 10
                    + n(value.substring(i + 1));
        }
        int r = 0;
        for (char c : value.toCharArray()) {
            int d = "零一二三四五六七八九".indexOf(c);
            if (c == '两') d = 2;
            if (c == '〇') d = 0;
            if (d < 0) throw new IllegalArgumentException();
            r = r * 10 + d;
        }
        return r;
    }

    static Draft parse(String input, ZonedDateTime now) {
        String text = input.trim();
        boolean reminder = text.contains("提醒");
        Matcher relative = REL.matcher(text);
        Matcher absolute = ABS.matcher(text);
        ZonedDateTime at = null;
        try {
            if (relative.find()) {
                int amount = n(relative.group(1));
                // Both limits are seven days: at most 10080 minutes or 168 hours.
                if (amount < 1 || amount > 10080 || "小时".equals(relative.group(2))
                        && amount > 168) return new Draft("", null, "请给出未来七天内的时间。");
                at = "小时".equals(relative.group(2)) ? now.plusHours(amount)
                        : now.plusMinutes(amount);
                text = text.substring(0, relative.start()) + text.substring(relative.end());
            } else if (absolute.find()) {
                String part = absolute.group(1);
                // Group 3 is the two digits after a colon, group 4 is 半 or a numeral after 点 or 时;
                // with neither, the minute is 0.
                String minuteValue = absolute.group(3) != null
                        ? absolute.group(3) : absolute.group(4);
                int hour = n(absolute.group(2));
                int minute = "半".equals(minuteValue) ? 30
                        : n(minuteValue == null ? null : minuteValue.replace("分", ""));
                if (hour > 23 || minute > 59 || (part != null && (hour < 1 || hour > 12))) {
                    return new Draft("", null, "时间不正确，请用 24 小时格式，例如 15:30。");
                }
                if (part != null) {
                    // "下午三点" becomes 15 and "上午十二点" becomes 0, while "中午十二点" stays 12
                    // and "晚上十二点" becomes 24, the midnight that ends the day.
                    if (part.matches("下午|傍晚|晚上|中午") && hour < 12) hour += 12;
                    else if (part.matches("凌晨|早上|上午") && hour == 12) hour = 0;
                    else if (part.equals("晚上") && hour == 12) hour = 24;
                } else if (absolute.group(3) == null && hour >= 1 && hour <= 12) {
                    // A bare hour from 1 to 12 with no part of day and no colon is asked back, so
                    // 3点 is rejected while 15点 and 3:00 pass.
                    return new Draft("", null, "几点是上午还是下午？请用「下午三点」或「15:00」再说一遍。");
                }
                // 后天 is checked first, so it wins if both day words appear.
                LocalDate date = now.toLocalDate().plusDays(
                        text.contains("后天") ? 2 : text.contains("明天") ? 1 : 0);
                // Hour 24 rolls to 00:00 on the following day.
                at = date.plusDays(hour / 24).atTime(hour % 24, minute).atZone(now.getZone());
                if (!at.isAfter(now)) return new Draft("", null,
                        "这个时间已经过了；如果是明天，请把「明天」也说上。");
                text = text.substring(0, absolute.start()) + text.substring(absolute.end());
            } else if (reminder || text.contains("点") && text.contains("提醒")) {
                return new Draft("", null, "请告诉我时间和要做的事，例如「下午三点提醒我交材料」。");
            }
        } catch (RuntimeException e) {
            return new Draft("", null, "没认出这个时间，请用 15:30 这样的格式。");
        }
        // Example: 明天下午三点提醒我交材料 has already lost 下午三点; here 明天 goes, then 提醒我, leaving 交材料.
        String title = text.replaceFirst("^[\\s，,。.：:！!]*(请)?(帮我)?(今天|明天|后天)?[\\s，,：:]*", "")
                .replaceFirst("^(提醒我|提醒|记一下|记下|添加任务|添加|待办)[：:\\s，,]*", "")
                .trim()
                .replaceAll("[。！!，,：:\\s]+$", "");
        if (title.isEmpty()) return new Draft("", null, "你想记下什么事？");
        if (title.length() > 100) return new Draft("", null, "任务名称最多 100 个字。");
        return new Draft(title, at, null);
    }

    static final class Draft {
        String title;
        ZonedDateTime at;
        String ask;

        Draft(String title, ZonedDateTime at, String ask) {
            this.title = title;
            this.at = at;
            this.ask = ask;
        }
    }

}
