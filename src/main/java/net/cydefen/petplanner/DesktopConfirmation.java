/*
 * Holds at most one visible confirmation draft and at most one pending request for it, with every
 * method synchronized on the instance. show replaces the draft with a fresh serial token and drops
 * any earlier request. consume succeeds once per request and removes the draft.
 */
package net.cydefen.petplanner;

/**
 * A prepared confirmation is single-use and has a unique token, so a delayed
 * tap cannot confirm a newer or different task.
 */
final class DesktopConfirmation {
    static final long VOICE_MS = 9_000;
    static final long TAP_MS = 24_000;

    static final class Draft {
        final long conversation;
        final long token;
        final String preview;

        Draft(long conversation, long token, String preview) {
            this.conversation = conversation;
            this.token = token;
            this.preview = preview;
        }
    }

    volatile Draft visible;
    /**
     * Incremented before use, so tokens start at 1 and 0 can mean no draft; requested is 0 or the
     * requested token.
     */
    long serial;
    long requested;

    synchronized void show(long conversation, String preview) {
        visible = new Draft(conversation, ++serial, preview);
        requested = 0;
    }

    synchronized void clear(long conversation) {
        // Only the owning conversation can drop the draft, so a stale conversation cannot remove a
        // newer one.
        if (visible != null && visible.conversation == conversation) {
            visible = null;
            requested = 0;
        }
    }

    synchronized boolean request(long token) {
        // Fails for no draft, a token that does not match the current draft, or a request already
        // taken.
        if (visible == null || visible.token != token || requested != 0) return false;
        requested = token;
        return true;
    }

    synchronized boolean waiting(long conversation) {
        return visible != null && visible.conversation == conversation
            && requested == visible.token;
    }

    synchronized boolean consume(long conversation) {
        if (!waiting(conversation)) return false;
        clear(conversation);
        return true;
    }
}
