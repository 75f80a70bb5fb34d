package net.cydefen.petplanner;

final class PetBubbleLayout {
    /**
     * Larger horizontal room beside the pet, left or right.
     */
    static int sideSpace(int petLeft, int petWidth, int width, int margin, int gap) {
        return Math.max(petLeft - gap - margin, width - margin - petLeft - petWidth - gap);
    }

    static int[] place(int petLeft, int petTop, int petWidth, int petHeight, int bubbleWidth,
                       int bubbleHeight, int width, int height, int margin, int gap) {
        // Centered over the pet and clamped to the margins; margin wins when the bubble is too
        // wide.
        int x = Math.max(margin, Math.min(
                petLeft + (petWidth - bubbleWidth) / 2, width - bubbleWidth - margin));
        int y = petTop - bubbleHeight - gap;
        // Flips below the pet when it does not fit above.
        if (y < margin) y = Math.max(margin, Math.min(
                petTop + petHeight + gap, height - bubbleHeight - margin));
        return new int[]{x, y};
    }
}
