/*
 * Computes where the speech bubble sits relative to the pet, keeping it within screen margins.
 */
package net.cydefen.petplanner;

final class PetBubbleLayout {
    /**
     * Larger room beside the pet along one axis, before it or after it.
     */
    static int sideSpace(int petStart, int petSize, int length, int margin, int gap) {
        // Can be negative when neither side has room.
        return Math.max(petStart - gap - margin, length - margin - petStart - petSize - gap);
    }

    static int[] place(int petLeft, int petTop, int petWidth, int petHeight, int bubbleWidth,
                       int bubbleHeight, int width, int height, int margin, int gap) {
        int x = Math.max(margin, Math.min(
                petLeft + (petWidth - bubbleWidth) / 2, width - bubbleWidth - margin));
        // Prefers above, centred and clamped horizontally; if that crosses the top margin it goes
        // below, and the top margin wins when both limits clash.
        int y = petTop - bubbleHeight - gap;
        if (y < margin) y = Math.max(margin, Math.min(
                petTop + petHeight + gap, height - bubbleHeight - margin));
        return new int[]{x, y};
    }
}
