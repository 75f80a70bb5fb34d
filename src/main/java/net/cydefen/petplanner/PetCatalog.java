/*
 * Holds each pet's name, kind and traits in parallel arrays sharing one index.
 */
package net.cydefen.petplanner;

final class PetCatalog {
    static final String[] NAMES = {"墨墨", "栗子", "团团", "芽芽", "星扣"};
    static final String[] TYPES = {"小黑虎", "小猫", "柴犬", "发芽精灵", "月球信使"};
    static final String[] TRAITS = {
            "月牙耳扣 · 紫夜小虎",
            "星星额饰 · 奶油小猫",
            "卷尾巴 · 焦糖柴犬",
            "薄荷叶冠 · 小靴子",
            "月球头盔 · 星形邮袋",
    };

    static int index(int value) {
        // Out-of-range values such as -1 or 5 fall back to pet 0.
        return value < 0 || value >= NAMES.length ? 0 : value;
    }

    static String title(int value) {
        return NAMES[index(value)] + " · " + TYPES[index(value)];
    }
}
