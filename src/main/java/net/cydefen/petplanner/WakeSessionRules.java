/*
 * Timing and phrase rules for a wake conversation: an utterance limit, an idle cutoff, a turn cap
 * and exact closing phrases.
 */
package net.cydefen.petplanner;

final class WakeSessionRules {
    static final long IDLE_MS = 5_000, MAX_UTTERANCE_MS = 14_000;
    static final int MAX_TURNS = 8;

    static boolean listening(long elapsed, boolean signal) {
        // Listening stops at 14 s, and after 5 s it continues only while signal is true.
        return elapsed < MAX_UTTERANCE_MS && (signal || elapsed < IDLE_MS);
    }

    static boolean ends(String heard) {
        switch (heard) {
            case "我先忙一下", "我忙一下", "退出对话", "退下", "退下吧", "不用了", "拜拜",
                    "你先休息", "再见", "晚安", "先这样", "先到这里", "结束对话":
                return true;
            default:
                return false;
        }
    }
}
