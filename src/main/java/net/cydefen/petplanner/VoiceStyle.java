/*
 * Voice presets that pair a display title and description with speed and pitch multipliers; read
 * turns a stored constant name back into a preset.
 */
package net.cydefen.petplanner;

enum VoiceStyle {
    NATURAL("自然", "原本的声音", 1f, 1f),
    SOFT("温柔", "语速放慢，声音低一点", .94f, .91f),
    BRIGHT("活泼", "语速更轻快，声音亮一点", 1.08f, 1.15f),
    LOW("沉稳", "音调更低，语速稍慢", .97f, .83f);

    static final String PREF = "voiceStyle";

    final String title;
    final String detail;
    final float speed;
    final float pitch;

    VoiceStyle(String title, String detail, float speed, float pitch) {
        this.title = title;
        this.detail = detail;
        this.speed = speed;
        this.pitch = pitch;
    }

    /**
     * An unknown, empty or null name gives NATURAL.
     */
    static VoiceStyle read(String name) {
        for (VoiceStyle style : values()) {
            if (style.name().equals(name)) return style;
        }
        return NATURAL;
    }
}
