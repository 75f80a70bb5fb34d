/*
 * Schedules idle activities for the pet: after 22 s of unbroken quiet, step starts the next of
 * RUN, SWIM, ROPE and SNACK in turn, keeps it for its ACTIVE duration in milliseconds, then waits
 * 22 s again. Any step with quiet false ends the activity and restarts the wait.
 */
package net.cydefen.petplanner;

final class PetRoutine {
    static final int NONE = 0;
    static final int RUN = 1;
    static final int SWIM = 2;
    static final int ROPE = 3;
    static final int SNACK = 4;

    static final int[] ACTIVE = {0, 2850, 3050, 2820, 2850};
    static final long REST = 22_000L;

    long started;
    long due;
    int current = NONE;
    int next = RUN;

    void reset(long now) {
        current = NONE;
        due = now + REST;
    }

    int step(long now, boolean quiet) {
        if (!quiet) {
            reset(now);
            return NONE;
        }
        if (due == 0L) reset(now);
        if (current != NONE && now - started >= ACTIVE[current]) reset(now);
        if (current == NONE && now >= due) {
            current = next;
            next = next == SNACK ? RUN : next + 1;
            started = now;
        }
        return current;
    }

    float seconds(long now) {
        return Math.max(0L, now - started) / 1000f;
    }
}
