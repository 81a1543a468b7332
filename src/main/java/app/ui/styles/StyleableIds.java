/*
 * Holds fixed tables of integer attribute ids, grouped into int arrays, with int constants that
 * name positions inside those arrays. A caller reads one id by indexing an array with its matching
 * constant, so STYLEABLE_1[STYLEABLE_1_INDEX_3] yields 2130969050. The class has no methods and no
 * state beyond these static finals, so no call order applies. Each array lists its ids in
 * ascending order, and every index constant equals the number at the end of its own name.
 * Inserting or reordering an id therefore shifts every later position, and each constant past that
 * point has to be renumbered with it.
 */
package app.ui.styles;

/**
 * Styleable attribute id arrays, each followed by the index of its attributes
 * within that array.
 */
abstract public class StyleableIds {
    /**
     * Nine ids, and the constants 0 to 8 name every position, so STYLEABLE_1[8] is 2130969817. The
     * id 2130969050 at position 3 also appears in STYLEABLE_6, 18, 20, 31, 49, 51, 56 and 63, each
     * time at a different position.
     */
    final public static int[] STYLEABLE_1 = { 16842964, 16843919, 16844096,
        2130969050, 2130969084, 2130969410, 2130969411, 2130969412,
        2130969817 };

    /**
     * Every index constant is a static final int set from a literal, so the compiler copies its
     * value into each class that uses it. Changing a value here has no effect on such a class
     * until that class is recompiled.
     */
    public static final int STYLEABLE_1_INDEX_0 = 0;

    public static final int STYLEABLE_1_INDEX_1 = 1;

    public static final int STYLEABLE_1_INDEX_2 = 2;

    public static final int STYLEABLE_1_INDEX_3 = 3;

    public static final int STYLEABLE_1_INDEX_4 = 4;

    public static final int STYLEABLE_1_INDEX_5 = 5;

    public static final int STYLEABLE_1_INDEX_6 = 6;

    public static final int STYLEABLE_1_INDEX_7 = 7;

    public static final int STYLEABLE_1_INDEX_8 = 8;

    /**
     * Four ids with no index constants after them, so any reader has to use the literal positions
     * 0 to 3.
     */
    final public static int[] STYLEABLE_2 = { 2130969808, 2130969809,
        2130969813, 2130969814 };

    /**
     * Three consecutive ids, 2130969403 to 2130969405, each with its own constant, so
     * STYLEABLE_3[STYLEABLE_3_INDEX_2] is 2130969405.
     */
    final public static int[] STYLEABLE_3 = { 2130969403, 2130969404,
        2130969405 };

    public static final int STYLEABLE_3_INDEX_0 = 0;

    public static final int STYLEABLE_3_INDEX_1 = 1;

    public static final int STYLEABLE_3_INDEX_2 = 2;

    /**
     * Twenty-eight ids, every one named by a constant from 0 to 27. The first nineteen sit in the
     * 2130968649 to 2130968689 range and the rest jump to higher values.
     */
    final public static int[] STYLEABLE_4 = { 2130968649, 2130968662,
        2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677,
        2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684,
        2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130969228,
        2130969229, 2130969330, 2130969504, 2130969509, 2130969599, 2130969601,
        2130970072, 2130970073 };

    public static final int STYLEABLE_4_INDEX_0 = 0;

    public static final int STYLEABLE_4_INDEX_1 = 1;

    public static final int STYLEABLE_4_INDEX_2 = 2;

    public static final int STYLEABLE_4_INDEX_3 = 3;

    public static final int STYLEABLE_4_INDEX_4 = 4;

    public static final int STYLEABLE_4_INDEX_5 = 5;

    public static final int STYLEABLE_4_INDEX_6 = 6;

    public static final int STYLEABLE_4_INDEX_7 = 7;

    public static final int STYLEABLE_4_INDEX_8 = 8;

    public static final int STYLEABLE_4_INDEX_9 = 9;

    public static final int STYLEABLE_4_INDEX_10 = 10;

    public static final int STYLEABLE_4_INDEX_11 = 11;

    public static final int STYLEABLE_4_INDEX_12 = 12;

    public static final int STYLEABLE_4_INDEX_13 = 13;

    public static final int STYLEABLE_4_INDEX_14 = 14;

    public static final int STYLEABLE_4_INDEX_15 = 15;

    public static final int STYLEABLE_4_INDEX_16 = 16;

    public static final int STYLEABLE_4_INDEX_17 = 17;

    public static final int STYLEABLE_4_INDEX_18 = 18;

    public static final int STYLEABLE_4_INDEX_19 = 19;

    public static final int STYLEABLE_4_INDEX_20 = 20;

    public static final int STYLEABLE_4_INDEX_21 = 21;

    public static final int STYLEABLE_4_INDEX_22 = 22;

    public static final int STYLEABLE_4_INDEX_23 = 23;

    public static final int STYLEABLE_4_INDEX_24 = 24;

    public static final int STYLEABLE_4_INDEX_25 = 25;

    public static final int STYLEABLE_4_INDEX_26 = 26;

    /**
     * Last valid position, because the length is 28, so STYLEABLE_4[27] is 2130970073. Index 28 or
     * above throws ArrayIndexOutOfBoundsException.
     */
    public static final int STYLEABLE_4_INDEX_27 = 27;

    /**
     * Sixteen ids, but the constants start at 1. Position 0, holding 16843065, has no name and can
     * only be read through a literal 0.
     */
    final public static int[] STYLEABLE_5 = { 16843065, 2130969209, 2130969253,
        2130969256, 2130969261, 2130969522, 2130969756, 2130969758, 2130970030,
        2130970033, 2130970050, 2130970082, 2130970088, 2130970090, 2130970091,
        2130970092 };

    /**
     * STYLEABLE_5[STYLEABLE_5_INDEX_1] reads the second entry, 2130969209, not the first.
     */
    public static final int STYLEABLE_5_INDEX_1 = 1;

    public static final int STYLEABLE_5_INDEX_2 = 2;

    public static final int STYLEABLE_5_INDEX_3 = 3;

    public static final int STYLEABLE_5_INDEX_4 = 4;

    public static final int STYLEABLE_5_INDEX_5 = 5;

    public static final int STYLEABLE_5_INDEX_6 = 6;

    public static final int STYLEABLE_5_INDEX_7 = 7;

    public static final int STYLEABLE_5_INDEX_8 = 8;

    public static final int STYLEABLE_5_INDEX_9 = 9;

    public static final int STYLEABLE_5_INDEX_10 = 10;

    public static final int STYLEABLE_5_INDEX_11 = 11;

    public static final int STYLEABLE_5_INDEX_12 = 12;

    public static final int STYLEABLE_5_INDEX_13 = 13;

    public static final int STYLEABLE_5_INDEX_14 = 14;

    public static final int STYLEABLE_5_INDEX_15 = 15;

    /**
     * Seventeen ids with no index constants. The run 2130969616, 2130969618 and 2130969619 also
     * appears in STYLEABLE_8 and STYLEABLE_25.
     */
    final public static int[] STYLEABLE_6 = { 2130968624, 2130968670,
        2130969050, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122,
        2130969123, 2130969124, 2130969213, 2130969517, 2130969591, 2130969616,
        2130969618, 2130969619, 2130969695 };

    /**
     * Five ids with no constants. The last two, 2130969731 and 2130969742, are an adjacent pair
     * that recurs in many arrays below, and STYLEABLE_41 holds only that pair.
     */
    final public static int[] STYLEABLE_7 = { 16843072, 2130968910, 2130969281,
        2130969731, 2130969742 };

    /**
     * Twenty-five ids. The constants name positions 0 to 22 and 24. Its first five ids match the
     * first five of STYLEABLE_60 position for position.
     */
    final public static int[] STYLEABLE_8 = { 16843039, 16843040, 16843840,
        2130968670, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700,
        2130968701, 2130968703, 2130968704, 2130968705, 2130968706, 2130969194,
        2130969441, 2130969442, 2130969443, 2130969616, 2130969618, 2130969619,
        2130969623, 2130969731, 2130969742, 2130969755 };

    public static final int STYLEABLE_8_INDEX_0 = 0;

    public static final int STYLEABLE_8_INDEX_1 = 1;

    public static final int STYLEABLE_8_INDEX_2 = 2;

    public static final int STYLEABLE_8_INDEX_3 = 3;

    public static final int STYLEABLE_8_INDEX_4 = 4;

    /**
     * STYLEABLE_8[STYLEABLE_8_INDEX_5] is 2130968697, while position 5 of STYLEABLE_60 holds
     * 2130968954, so the shared prefix ends at index 4.
     */
    public static final int STYLEABLE_8_INDEX_5 = 5;

    public static final int STYLEABLE_8_INDEX_6 = 6;

    public static final int STYLEABLE_8_INDEX_7 = 7;

    public static final int STYLEABLE_8_INDEX_8 = 8;

    public static final int STYLEABLE_8_INDEX_9 = 9;

    public static final int STYLEABLE_8_INDEX_10 = 10;

    public static final int STYLEABLE_8_INDEX_11 = 11;

    public static final int STYLEABLE_8_INDEX_12 = 12;

    public static final int STYLEABLE_8_INDEX_13 = 13;

    public static final int STYLEABLE_8_INDEX_14 = 14;

    public static final int STYLEABLE_8_INDEX_15 = 15;

    public static final int STYLEABLE_8_INDEX_16 = 16;

    public static final int STYLEABLE_8_INDEX_17 = 17;

    public static final int STYLEABLE_8_INDEX_18 = 18;

    public static final int STYLEABLE_8_INDEX_19 = 19;

    public static final int STYLEABLE_8_INDEX_20 = 20;

    public static final int STYLEABLE_8_INDEX_21 = 21;

    public static final int STYLEABLE_8_INDEX_22 = 22;

    /**
     * No constant names position 23, which holds 2130969742, so this constant jumps straight to
     * the last entry, 2130969755.
     */
    public static final int STYLEABLE_8_INDEX_24 = 24;

    /**
     * Eleven consecutive ids, 2130968756 to 2130968766. Only position 0 has a name, and it reads
     * 2130968756.
     */
    final public static int[] STYLEABLE_9 = { 2130968756, 2130968757,
        2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763,
        2130968764, 2130968765, 2130968766 };

    public static final int STYLEABLE_9_INDEX_0 = 0;

    /**
     * Forty-two ids, valid indices 0 to 41. Positions 2 and 38 have no constants, and every other
     * position has one.
     */
    final public static int[] STYLEABLE_10 = { 16842804, 16842901, 16842904,
        16842923, 16843039, 16843087, 16843237, 2130968777, 2130968778,
        2130968782, 2130968783, 2130968786, 2130968787, 2130968788, 2130968790,
        2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796,
        2130968801, 2130968802, 2130968803, 2130968805, 2130968821, 2130968822,
        2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130969069,
        2130969210, 2130969232, 2130969238, 2130969697, 2130969731, 2130969742,
        2130969761, 2130969949, 2130969965 };

    public static final int STYLEABLE_10_INDEX_0 = 0;

    public static final int STYLEABLE_10_INDEX_1 = 1;

    /**
     * Position 2, holding 16842904, is unnamed, so the numbering skips from 1 to 3 here.
     */
    public static final int STYLEABLE_10_INDEX_3 = 3;

    public static final int STYLEABLE_10_INDEX_4 = 4;

    public static final int STYLEABLE_10_INDEX_5 = 5;

    public static final int STYLEABLE_10_INDEX_6 = 6;

    public static final int STYLEABLE_10_INDEX_7 = 7;

    public static final int STYLEABLE_10_INDEX_8 = 8;

    public static final int STYLEABLE_10_INDEX_9 = 9;

    public static final int STYLEABLE_10_INDEX_10 = 10;

    public static final int STYLEABLE_10_INDEX_11 = 11;

    public static final int STYLEABLE_10_INDEX_12 = 12;

    public static final int STYLEABLE_10_INDEX_13 = 13;

    public static final int STYLEABLE_10_INDEX_14 = 14;

    public static final int STYLEABLE_10_INDEX_15 = 15;

    public static final int STYLEABLE_10_INDEX_16 = 16;

    public static final int STYLEABLE_10_INDEX_17 = 17;

    public static final int STYLEABLE_10_INDEX_18 = 18;

    public static final int STYLEABLE_10_INDEX_19 = 19;

    public static final int STYLEABLE_10_INDEX_20 = 20;

    public static final int STYLEABLE_10_INDEX_21 = 21;

    public static final int STYLEABLE_10_INDEX_22 = 22;

    public static final int STYLEABLE_10_INDEX_23 = 23;

    /**
     * STYLEABLE_10[24] is 2130968805. The next entry, at 25, is 2130968821, so neighbouring
     * positions need not hold neighbouring ids.
     */
    public static final int STYLEABLE_10_INDEX_24 = 24;

    public static final int STYLEABLE_10_INDEX_25 = 25;

    public static final int STYLEABLE_10_INDEX_26 = 26;

    public static final int STYLEABLE_10_INDEX_27 = 27;

    public static final int STYLEABLE_10_INDEX_28 = 28;

    public static final int STYLEABLE_10_INDEX_29 = 29;

    public static final int STYLEABLE_10_INDEX_30 = 30;

    public static final int STYLEABLE_10_INDEX_31 = 31;

    public static final int STYLEABLE_10_INDEX_32 = 32;

    public static final int STYLEABLE_10_INDEX_33 = 33;

    public static final int STYLEABLE_10_INDEX_34 = 34;

    public static final int STYLEABLE_10_INDEX_35 = 35;

    public static final int STYLEABLE_10_INDEX_36 = 36;

    public static final int STYLEABLE_10_INDEX_37 = 37;

    /**
     * Position 38 holds 2130969742 and has no name. STYLEABLE_10[STYLEABLE_10_INDEX_39] is
     * 2130969761.
     */
    public static final int STYLEABLE_10_INDEX_39 = 39;

    public static final int STYLEABLE_10_INDEX_40 = 40;

    /**
     * Last valid position, since the length is 42. It reads 2130969965.
     */
    public static final int STYLEABLE_10_INDEX_41 = 41;

    /**
     * Seven ids with no constants. Two of them, 2130969725 and 2130969776, also appear in
     * STYLEABLE_33, at positions 4 and 7.
     */
    final public static int[] STYLEABLE_11 = { 2130968776, 2130968797,
        2130968798, 2130968799, 2130969725, 2130969774, 2130969776 };

    /**
     * Five ids with no constants. The last one, 2130969260, is also the last id of STYLEABLE_27.
     */
    final public static int[] STYLEABLE_12 = { 2130969252, 2130969255,
        2130969257, 2130969259, 2130969260 };

    /**
     * Two ids, both named, so indices 0 and 1 are the only valid ones.
     */
    final public static int[] STYLEABLE_13 = { 2130968817, 2130968820 };

    public static final int STYLEABLE_13_INDEX_0 = 0;

    public static final int STYLEABLE_13_INDEX_1 = 1;

    /**
     * Three ids, all named. The middle id, 2130969475, is also the only entry of STYLEABLE_52,
     * where its index is 0 rather than 1.
     */
    final public static int[] STYLEABLE_14 = { 2130968818, 2130969475,
        2130969726 };

    public static final int STYLEABLE_14_INDEX_0 = 0;

    public static final int STYLEABLE_14_INDEX_1 = 1;

    public static final int STYLEABLE_14_INDEX_2 = 2;

    /**
     * Thirty-three ids with no index constants. Every read depends on a literal position from 0 to
     * 32, so any insertion shifts what those literals select.
     */
    final public static int[] STYLEABLE_15 = { 2130968833, 2130968834,
        2130968835, 2130968836, 2130968837, 2130968838, 2130968950, 2130969095,
        2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101,
        2130969102, 2130969103, 2130969104, 2130969105, 2130969117, 2130969187,
        2130969508, 2130969707, 2130969709, 2130969818, 2130969831, 2130969833,
        2130970000, 2130970002, 2130970003, 2130970010, 2130970011, 2130970014,
        2130970017 };

    /**
     * Two ids with no constants.
     */
    final public static int[] STYLEABLE_16 = { 2130969341, 2130969342 };

    /**
     * Three ids, and each also appears in STYLEABLE_8, at positions 3, 18 and 21 there.
     */
    final public static int[] STYLEABLE_17 = { 2130968670, 2130969616,
        2130969623 };

    /**
     * Seven ids with no constants. They include 2130969050, which is shared with STYLEABLE_1 and
     * several others.
     */
    final public static int[] STYLEABLE_18 = { 2130968832, 2130969050,
        2130969107, 2130969108, 2130969210, 2130969761, 2130969766 };

    /**
     * Two ids, both named. The first, 2130968694, is also the only entry of STYLEABLE_21.
     */
    final public static int[] STYLEABLE_19 = { 2130968694, 2130968695 };

    public static final int STYLEABLE_19_INDEX_0 = 0;

    public static final int STYLEABLE_19_INDEX_1 = 1;

    /**
     * Seventeen ids. The constants name positions 0 to 12, 15 and 16.
     */
    final public static int[] STYLEABLE_20 = { 16842766, 2130968670,
        2130968671, 2130968710, 2130969050, 2130969069, 2130969125, 2130969126,
        2130969210, 2130969230, 2130969506, 2130969671, 2130969697, 2130969731,
        2130969742, 2130969761, 2130970065 };

    public static final int STYLEABLE_20_INDEX_0 = 0;

    public static final int STYLEABLE_20_INDEX_1 = 1;

    public static final int STYLEABLE_20_INDEX_2 = 2;

    public static final int STYLEABLE_20_INDEX_3 = 3;

    public static final int STYLEABLE_20_INDEX_4 = 4;

    public static final int STYLEABLE_20_INDEX_5 = 5;

    public static final int STYLEABLE_20_INDEX_6 = 6;

    public static final int STYLEABLE_20_INDEX_7 = 7;

    public static final int STYLEABLE_20_INDEX_8 = 8;

    public static final int STYLEABLE_20_INDEX_9 = 9;

    public static final int STYLEABLE_20_INDEX_10 = 10;

    public static final int STYLEABLE_20_INDEX_11 = 11;

    public static final int STYLEABLE_20_INDEX_12 = 12;

    /**
     * Positions 13 and 14, holding 2130969731 and 2130969742, have no names, so this constant
     * reaches 2130969761.
     */
    public static final int STYLEABLE_20_INDEX_15 = 15;

    public static final int STYLEABLE_20_INDEX_16 = 16;

    /**
     * One id, so 0 is the only valid index and it reads 2130968694.
     */
    final public static int[] STYLEABLE_21 = { 2130968694 };

    public static final int STYLEABLE_21_INDEX_0 = 0;

    /**
     * Five ids with no constants. The last four also appear, in the same order, at the start of
     * STYLEABLE_25.
     */
    final public static int[] STYLEABLE_22 = { 2130968670, 2130969439,
        2130969441, 2130969442, 2130969443 };

    /**
     * Two ids with no constants.
     */
    final public static int[] STYLEABLE_23 = { 2130969225, 2130969415 };

    /**
     * Three ids, all named. STYLEABLE_24[STYLEABLE_24_INDEX_2] is 2130969189.
     */
    final public static int[] STYLEABLE_24 = { 16843017, 16843264,
        2130969189 };

    public static final int STYLEABLE_24_INDEX_0 = 0;

    public static final int STYLEABLE_24_INDEX_1 = 1;

    public static final int STYLEABLE_24_INDEX_2 = 2;

    /**
     * Nine ids with no constants. The first four match the last four of STYLEABLE_22, at offsets 0
     * to 3 instead of 1 to 4.
     */
    final public static int[] STYLEABLE_25 = { 2130969439, 2130969441,
        2130969442, 2130969443, 2130969616, 2130969618, 2130969619, 2130969621,
        2130969623 };

    /**
     * Five ids, all named. STYLEABLE_26[STYLEABLE_26_INDEX_4] is 2130970049, which is also the
     * last entry of STYLEABLE_61.
     */
    final public static int[] STYLEABLE_26 = { 2130969251, 2130969258,
        2130970046, 2130970048, 2130970049 };

    public static final int STYLEABLE_26_INDEX_0 = 0;

    public static final int STYLEABLE_26_INDEX_1 = 1;

    public static final int STYLEABLE_26_INDEX_2 = 2;

    public static final int STYLEABLE_26_INDEX_3 = 3;

    public static final int STYLEABLE_26_INDEX_4 = 4;

    /**
     * Five ids with no constants. Its last two, 2130969256 and 2130969260, also appear in
     * STYLEABLE_5 and STYLEABLE_12 respectively.
     */
    final public static int[] STYLEABLE_27 = { 2130968917, 2130968918,
        2130968933, 2130969256, 2130969260 };

    /**
     * Five ids with no constants: four consecutive values, 2130968663 to 2130968666, then
     * 2130968670.
     */
    final public static int[] STYLEABLE_28 = { 2130968663, 2130968664,
        2130968665, 2130968666, 2130968670 };

    /**
     * Six consecutive ids, 2130969444 to 2130969449, with no constants.
     */
    final public static int[] STYLEABLE_29 = { 2130969444, 2130969445,
        2130969446, 2130969447, 2130969448, 2130969449 };

    /**
     * Seven ids, every position named from 0 to 6.
     */
    final public static int[] STYLEABLE_30 = { 16843296, 16843916, 2130969039,
        2130969769, 2130969770, 2130969771, 2130969772 };

    public static final int STYLEABLE_30_INDEX_0 = 0;

    public static final int STYLEABLE_30_INDEX_1 = 1;

    public static final int STYLEABLE_30_INDEX_2 = 2;

    public static final int STYLEABLE_30_INDEX_3 = 3;

    public static final int STYLEABLE_30_INDEX_4 = 4;

    public static final int STYLEABLE_30_INDEX_5 = 5;

    public static final int STYLEABLE_30_INDEX_6 = 6;

    /**
     * Twenty-four ids. The constants name positions 0 to 19 and 21 to 23.
     */
    final public static int[] STYLEABLE_31 = { 16842964, 16843014, 16843191,
        16843192, 16843193, 16843194, 16843237, 2130968670, 2130968671,
        2130968961, 2130969050, 2130969231, 2130969233, 2130969235, 2130969236,
        2130969239, 2130969240, 2130969610, 2130969697, 2130969731, 2130969742,
        2130969821, 2130969822, 2130970016 };

    public static final int STYLEABLE_31_INDEX_0 = 0;

    public static final int STYLEABLE_31_INDEX_1 = 1;

    /**
     * Positions 2 to 5 here hold 16843191 to 16843194, the same ids that fill positions 0 to 3 of
     * STYLEABLE_35. STYLEABLE_31_INDEX_2 and STYLEABLE_35_INDEX_0 therefore select the same id
     * from their own arrays.
     */
    public static final int STYLEABLE_31_INDEX_2 = 2;

    public static final int STYLEABLE_31_INDEX_3 = 3;

    public static final int STYLEABLE_31_INDEX_4 = 4;

    public static final int STYLEABLE_31_INDEX_5 = 5;

    public static final int STYLEABLE_31_INDEX_6 = 6;

    public static final int STYLEABLE_31_INDEX_7 = 7;

    public static final int STYLEABLE_31_INDEX_8 = 8;

    public static final int STYLEABLE_31_INDEX_9 = 9;

    public static final int STYLEABLE_31_INDEX_10 = 10;

    public static final int STYLEABLE_31_INDEX_11 = 11;

    public static final int STYLEABLE_31_INDEX_12 = 12;

    public static final int STYLEABLE_31_INDEX_13 = 13;

    public static final int STYLEABLE_31_INDEX_14 = 14;

    public static final int STYLEABLE_31_INDEX_15 = 15;

    public static final int STYLEABLE_31_INDEX_16 = 16;

    public static final int STYLEABLE_31_INDEX_17 = 17;

    public static final int STYLEABLE_31_INDEX_18 = 18;

    public static final int STYLEABLE_31_INDEX_19 = 19;

    /**
     * Position 20, holding 2130969742, has no name. STYLEABLE_31[STYLEABLE_31_INDEX_21] is
     * 2130969821.
     */
    public static final int STYLEABLE_31_INDEX_21 = 21;

    public static final int STYLEABLE_31_INDEX_22 = 22;

    public static final int STYLEABLE_31_INDEX_23 = 23;

    /**
     * Six ids, all named. Five of them also appear in STYLEABLE_33, but from position 2 on they
     * sit at different offsets there.
     */
    final public static int[] STYLEABLE_32 = { 16842766, 16843027, 2130968743,
        2130969264, 2130969731, 2130969742 };

    public static final int STYLEABLE_32_INDEX_0 = 0;

    public static final int STYLEABLE_32_INDEX_1 = 1;

    public static final int STYLEABLE_32_INDEX_2 = 2;

    public static final int STYLEABLE_32_INDEX_3 = 3;

    public static final int STYLEABLE_32_INDEX_4 = 4;

    public static final int STYLEABLE_32_INDEX_5 = 5;

    /**
     * Eight ids, of which only positions 0, 2, 4 and 7 have constants. Those read 16842766,
     * 2130968775, 2130969725 and 2130969776.
     */
    final public static int[] STYLEABLE_33 = { 16842766, 16843027, 2130968775,
        2130969264, 2130969725, 2130969731, 2130969742, 2130969776 };

    public static final int STYLEABLE_33_INDEX_0 = 0;

    public static final int STYLEABLE_33_INDEX_2 = 2;

    public static final int STYLEABLE_33_INDEX_4 = 4;

    public static final int STYLEABLE_33_INDEX_7 = 7;

    /**
     * Eleven ids. Positions 0 and 6 have no constants, and positions 1 to 5 and 7 to 10 do.
     */
    final public static int[] STYLEABLE_34 = { 16843277, 2130968670,
        2130968989, 2130968990, 2130968991, 2130968992, 2130969598, 2130969682,
        2130970105, 2130970106, 2130970107 };

    public static final int STYLEABLE_34_INDEX_1 = 1;

    public static final int STYLEABLE_34_INDEX_2 = 2;

    public static final int STYLEABLE_34_INDEX_3 = 3;

    public static final int STYLEABLE_34_INDEX_4 = 4;

    public static final int STYLEABLE_34_INDEX_5 = 5;

    /**
     * Position 6, holding 2130969598, is unnamed, so STYLEABLE_34_INDEX_7 reads 2130969682.
     */
    public static final int STYLEABLE_34_INDEX_7 = 7;

    public static final int STYLEABLE_34_INDEX_8 = 8;

    public static final int STYLEABLE_34_INDEX_9 = 9;

    public static final int STYLEABLE_34_INDEX_10 = 10;

    /**
     * Ten ids, all named. STYLEABLE_35[9] is 2130969306, which also appears in STYLEABLE_49 and
     * STYLEABLE_51.
     */
    final public static int[] STYLEABLE_35 = { 16843191, 16843192, 16843193,
        16843194, 2130969278, 2130969292, 2130969293, 2130969300, 2130969301,
        2130969306 };

    public static final int STYLEABLE_35_INDEX_0 = 0;

    public static final int STYLEABLE_35_INDEX_1 = 1;

    public static final int STYLEABLE_35_INDEX_2 = 2;

    public static final int STYLEABLE_35_INDEX_3 = 3;

    public static final int STYLEABLE_35_INDEX_4 = 4;

    public static final int STYLEABLE_35_INDEX_5 = 5;

    public static final int STYLEABLE_35_INDEX_6 = 6;

    public static final int STYLEABLE_35_INDEX_7 = 7;

    public static final int STYLEABLE_35_INDEX_8 = 8;

    public static final int STYLEABLE_35_INDEX_9 = 9;

    /**
     * Thirteen ids with no constants. Its tail, 2130969731, 2130969742, 2130969810, 2130969821 and
     * 2130969822, shares several ids with STYLEABLE_31.
     */
    final public static int[] STYLEABLE_36 = { 16843237, 2130968751,
        2130968777, 2130968779, 2130968780, 2130968781, 2130968782, 2130969697,
        2130969731, 2130969742, 2130969810, 2130969821, 2130969822 };

    /**
     * Eleven ids, named at every position except 5. The last id, 2130970067, is also the second
     * entry of STYLEABLE_40 and the only entry of STYLEABLE_65.
     */
    final public static int[] STYLEABLE_37 = { 16843015, 2130968735,
        2130968737, 2130968739, 2130968740, 2130968746, 2130968767, 2130968784,
        2130969072, 2130969080, 2130970067 };

    public static final int STYLEABLE_37_INDEX_0 = 0;

    public static final int STYLEABLE_37_INDEX_1 = 1;

    public static final int STYLEABLE_37_INDEX_2 = 2;

    public static final int STYLEABLE_37_INDEX_3 = 3;

    public static final int STYLEABLE_37_INDEX_4 = 4;

    /**
     * Position 5 holds 2130968746 and has no constant here, though STYLEABLE_40_INDEX_0 selects
     * that same id from STYLEABLE_40.
     */
    public static final int STYLEABLE_37_INDEX_6 = 6;

    public static final int STYLEABLE_37_INDEX_7 = 7;

    public static final int STYLEABLE_37_INDEX_8 = 8;

    public static final int STYLEABLE_37_INDEX_9 = 9;

    public static final int STYLEABLE_37_INDEX_10 = 10;

    /**
     * Two ids with no constants.
     */
    final public static int[] STYLEABLE_38 = { 2130969811, 2130969812 };

    /**
     * Five ids. The constants name 0 to 3, so the last entry, 2130969333, is reachable only
     * through a literal 4.
     */
    final public static int[] STYLEABLE_39 = { 2130969014, 2130969016,
        2130969017, 2130969019, 2130969333 };

    public static final int STYLEABLE_39_INDEX_0 = 0;

    public static final int STYLEABLE_39_INDEX_1 = 1;

    public static final int STYLEABLE_39_INDEX_2 = 2;

    public static final int STYLEABLE_39_INDEX_3 = 3;

    /**
     * Two ids, both named. They equal positions 5 and 10 of STYLEABLE_37.
     */
    final public static int[] STYLEABLE_40 = { 2130968746, 2130970067 };

    public static final int STYLEABLE_40_INDEX_0 = 0;

    public static final int STYLEABLE_40_INDEX_1 = 1;

    /**
     * Only the pair 2130969731 and 2130969742, both named. Here they sit at 0 and 1.
     */
    final public static int[] STYLEABLE_41 = { 2130969731, 2130969742 };

    public static final int STYLEABLE_41_INDEX_0 = 0;

    public static final int STYLEABLE_41_INDEX_1 = 1;

    /**
     * Two ids, both named.
     */
    final public static int[] STYLEABLE_42 = { 2130968988, 2130969819 };

    public static final int STYLEABLE_42_INDEX_0 = 0;

    public static final int STYLEABLE_42_INDEX_1 = 1;

    /**
     * Seven ids with no constants.
     */
    final public static int[] STYLEABLE_43 = { 2130969975, 2130969976,
        2130969977, 2130969978, 2130970035, 2130970036, 2130970037 };

    /**
     * Five ids, all named. 16844159 and 2130969414 sit at positions 2 and 4 here but at 1 and 2 in
     * STYLEABLE_45, so each array needs its own constant for the same id.
     */
    final public static int[] STYLEABLE_44 = { 16843958, 16844144, 16844159,
        2130969185, 2130969414 };

    public static final int STYLEABLE_44_INDEX_0 = 0;

    public static final int STYLEABLE_44_INDEX_1 = 1;

    public static final int STYLEABLE_44_INDEX_2 = 2;

    public static final int STYLEABLE_44_INDEX_3 = 3;

    public static final int STYLEABLE_44_INDEX_4 = 4;

    /**
     * Three ids, all named. Its first id, 16842804, also starts STYLEABLE_10, 56, 57, 70 and 71.
     */
    final public static int[] STYLEABLE_45 = { 16842804, 16844159,
        2130969414 };

    public static final int STYLEABLE_45_INDEX_0 = 0;

    public static final int STYLEABLE_45_INDEX_1 = 1;

    public static final int STYLEABLE_45_INDEX_2 = 2;

    /**
     * Three ids with no constants.
     */
    final public static int[] STYLEABLE_46 = { 2130968670, 2130968819,
        2130969321 };

    /**
     * Five ids, all named. STYLEABLE_47[STYLEABLE_47_INDEX_4] is 2130970001.
     */
    final public static int[] STYLEABLE_47 = { 2130969435, 2130969437,
        2130969591, 2130969832, 2130970001 };

    public static final int STYLEABLE_47_INDEX_0 = 0;

    public static final int STYLEABLE_47_INDEX_1 = 1;

    public static final int STYLEABLE_47_INDEX_2 = 2;

    public static final int STYLEABLE_47_INDEX_3 = 3;

    public static final int STYLEABLE_47_INDEX_4 = 4;

    /**
     * Twelve ids with no constants.
     */
    final public static int[] STYLEABLE_48 = { 16843093, 16843097, 16843173,
        2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969092,
        2130969106, 2130969440, 2130969731 };

    /**
     * Twenty-four ids with no constants. Many of them, such as 2130969284, 2130969285 and
     * 2130969306, also appear in STYLEABLE_51.
     */
    final public static int[] STYLEABLE_49 = { 2130968617, 2130968670,
        2130969050, 2130969226, 2130969227, 2130969234, 2130969276, 2130969277,
        2130969279, 2130969282, 2130969284, 2130969285, 2130969289, 2130969290,
        2130969291, 2130969303, 2130969304, 2130969305, 2130969306, 2130969325,
        2130969326, 2130969329, 2130969514, 2130969516 };

    /**
     * Eighteen ids with no constants.
     */
    final public static int[] STYLEABLE_50 = { 2130968831, 2130968942,
        2130969084, 2130969091, 2130969093, 2130969094, 2130969202, 2130969203,
        2130969287, 2130969299, 2130969518, 2130969616, 2130969621, 2130969623,
        2130969710, 2130969731, 2130969742, 2130969829 };

    /**
     * Thirty-eight ids. The constants name positions 1 to 29 and 32 to 37, so positions 0, 30 and
     * 31 are unnamed.
     */
    final public static int[] STYLEABLE_51 = { 16842931, 16842964, 16842973,
        16843039, 2130968713, 2130969016, 2130969017, 2130969037, 2130969050,
        2130969066, 2130969202, 2130969277, 2130969280, 2130969283, 2130969284,
        2130969285, 2130969286, 2130969291, 2130969292, 2130969293, 2130969294,
        2130969295, 2130969296, 2130969297, 2130969298, 2130969302, 2130969304,
        2130969306, 2130969307, 2130969516, 2130969731, 2130969742, 2130969806,
        2130969825, 2130969826, 2130969827, 2130969828, 2130970025 };

    public static final int STYLEABLE_51_INDEX_1 = 1;

    public static final int STYLEABLE_51_INDEX_2 = 2;

    public static final int STYLEABLE_51_INDEX_3 = 3;

    public static final int STYLEABLE_51_INDEX_4 = 4;

    public static final int STYLEABLE_51_INDEX_5 = 5;

    public static final int STYLEABLE_51_INDEX_6 = 6;

    public static final int STYLEABLE_51_INDEX_7 = 7;

    public static final int STYLEABLE_51_INDEX_8 = 8;

    public static final int STYLEABLE_51_INDEX_9 = 9;

    public static final int STYLEABLE_51_INDEX_10 = 10;

    public static final int STYLEABLE_51_INDEX_11 = 11;

    public static final int STYLEABLE_51_INDEX_12 = 12;

    public static final int STYLEABLE_51_INDEX_13 = 13;

    public static final int STYLEABLE_51_INDEX_14 = 14;

    public static final int STYLEABLE_51_INDEX_15 = 15;

    public static final int STYLEABLE_51_INDEX_16 = 16;

    public static final int STYLEABLE_51_INDEX_17 = 17;

    public static final int STYLEABLE_51_INDEX_18 = 18;

    public static final int STYLEABLE_51_INDEX_19 = 19;

    public static final int STYLEABLE_51_INDEX_20 = 20;

    public static final int STYLEABLE_51_INDEX_21 = 21;

    public static final int STYLEABLE_51_INDEX_22 = 22;

    public static final int STYLEABLE_51_INDEX_23 = 23;

    public static final int STYLEABLE_51_INDEX_24 = 24;

    public static final int STYLEABLE_51_INDEX_25 = 25;

    public static final int STYLEABLE_51_INDEX_26 = 26;

    public static final int STYLEABLE_51_INDEX_27 = 27;

    public static final int STYLEABLE_51_INDEX_28 = 28;

    public static final int STYLEABLE_51_INDEX_29 = 29;

    /**
     * Positions 30 and 31 hold the pair 2130969731 and 2130969742 and have no names. This constant
     * reads 2130969806.
     */
    public static final int STYLEABLE_51_INDEX_32 = 32;

    public static final int STYLEABLE_51_INDEX_33 = 33;

    public static final int STYLEABLE_51_INDEX_34 = 34;

    public static final int STYLEABLE_51_INDEX_35 = 35;

    public static final int STYLEABLE_51_INDEX_36 = 36;

    /**
     * Last valid position, since the length is 38. It reads 2130970025.
     */
    public static final int STYLEABLE_51_INDEX_37 = 37;

    /**
     * One id, readable only at index 0.
     */
    final public static int[] STYLEABLE_52 = { 2130969475 };

    public static final int STYLEABLE_52_INDEX_0 = 0;

    /**
     * Two ids with no constants.
     */
    final public static int[] STYLEABLE_53 = { 2130969523, 2130970069 };

    /**
     * One id, 2130969265, named by index 0.
     */
    final public static int[] STYLEABLE_54 = { 2130969265 };

    public static final int STYLEABLE_54_INDEX_0 = 0;

    /**
     * One id, 2130968702, named by index 0.
     */
    final public static int[] STYLEABLE_55 = { 2130968702 };

    public static final int STYLEABLE_55_INDEX_0 = 0;

    /**
     * Seventeen ids with no constants.
     */
    final public static int[] STYLEABLE_56 = { 16842804, 16843039, 16843087,
        16843088, 2130968670, 2130968994, 2130968996, 2130969050, 2130969188,
        2130969211, 2130969410, 2130969411, 2130969591, 2130969821, 2130969822,
        2130969945, 2130969999 };

    /**
     * Twenty-nine ids with no constants. Literal positions 0 to 28 are the only way to read them.
     */
    final public static int[] STYLEABLE_57 = { 16842804, 16842970, 16843039,
        16843087, 16843088, 16843296, 16843364, 2130968639, 2130968640,
        2130968652, 2130968660, 2130968670, 2130968821, 2130968909, 2130968995,
        2130969195, 2130969202, 2130969211, 2130969241, 2130969334, 2130969678,
        2130969679, 2130969711, 2130969712, 2130969713, 2130969830, 2130969840,
        2130970066, 2130970080 };

    /**
     * Ten ids, all named. They run 2130968956 to 2130968960 and then 2130968962 to 2130968966,
     * skipping 2130968961, which appears instead at position 9 of STYLEABLE_31.
     */
    final public static int[] STYLEABLE_58 = { 2130968956, 2130968957,
        2130968958, 2130968959, 2130968960, 2130968962, 2130968963, 2130968964,
        2130968965, 2130968966 };

    public static final int STYLEABLE_58_INDEX_0 = 0;

    public static final int STYLEABLE_58_INDEX_1 = 1;

    public static final int STYLEABLE_58_INDEX_2 = 2;

    public static final int STYLEABLE_58_INDEX_3 = 3;

    public static final int STYLEABLE_58_INDEX_4 = 4;

    /**
     * Because of the skipped id, position 5 reads 2130968962, not 2130968956 plus 5.
     */
    public static final int STYLEABLE_58_INDEX_5 = 5;

    public static final int STYLEABLE_58_INDEX_6 = 6;

    public static final int STYLEABLE_58_INDEX_7 = 7;

    public static final int STYLEABLE_58_INDEX_8 = 8;

    public static final int STYLEABLE_58_INDEX_9 = 9;

    final public static int[] STYLEABLE_59 = { 2130968943, 2130968944,
        2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130969731,
        2130969742, 2130969821, 2130969822 };

    /**
     * Eight ids. Constants exist for positions 2 to 6 only, and positions 0 to 4 match STYLEABLE_8
     * id for id.
     */
    final public static int[] STYLEABLE_60 = { 16843039, 16843040, 16843840,
        2130968670, 2130968696, 2130968954, 2130969731, 2130969742 };

    public static final int STYLEABLE_60_INDEX_2 = 2;

    public static final int STYLEABLE_60_INDEX_3 = 3;

    /**
     * Both STYLEABLE_60_INDEX_4 and STYLEABLE_8_INDEX_4 equal 4, and each selects 2130968696 from
     * its own array.
     */
    public static final int STYLEABLE_60_INDEX_4 = 4;

    public static final int STYLEABLE_60_INDEX_5 = 5;

    public static final int STYLEABLE_60_INDEX_6 = 6;

    /**
     * Forty-one ids with no constants. It is the longest array here that has no named positions.
     */
    final public static int[] STYLEABLE_61 = { 16842766, 16842788, 16842948,
        16843078, 16843486, 16843487, 2130968768, 2130969200, 2130969201,
        2130969324, 2130969327, 2130969524, 2130969972, 2130969973, 2130969974,
        2130969979, 2130969980, 2130969981, 2130969985, 2130969986, 2130969987,
        2130969988, 2130969989, 2130969993, 2130969994, 2130969995, 2130969996,
        2130970030, 2130970031, 2130970032, 2130970034, 2130970038, 2130970039,
        2130970040, 2130970041, 2130970042, 2130970043, 2130970044, 2130970045,
        2130970047, 2130970049 };

    /**
     * Three consecutive ids, 2130969779 to 2130969781, with no constants.
     */
    final public static int[] STYLEABLE_62 = { 2130969779, 2130969780,
        2130969781 };

    /**
     * Ten ids, all named. STYLEABLE_63[9] is 2130969742 and STYLEABLE_63[8] is 2130969731.
     */
    final public static int[] STYLEABLE_63 = { 16843039, 2130968614,
        2130968642, 2130968667, 2130968670, 2130968671, 2130969050, 2130969502,
        2130969731, 2130969742 };

    public static final int STYLEABLE_63_INDEX_0 = 0;

    public static final int STYLEABLE_63_INDEX_1 = 1;

    public static final int STYLEABLE_63_INDEX_2 = 2;

    public static final int STYLEABLE_63_INDEX_3 = 3;

    public static final int STYLEABLE_63_INDEX_4 = 4;

    public static final int STYLEABLE_63_INDEX_5 = 5;

    public static final int STYLEABLE_63_INDEX_6 = 6;

    public static final int STYLEABLE_63_INDEX_7 = 7;

    public static final int STYLEABLE_63_INDEX_8 = 8;

    public static final int STYLEABLE_63_INDEX_9 = 9;

    /**
     * One id, named by index 0.
     */
    final public static int[] STYLEABLE_64 = { 2130970094 };

    public static final int STYLEABLE_64_INDEX_0 = 0;

    /**
     * One id with no constant. It equals the last entry of STYLEABLE_37.
     */
    final public static int[] STYLEABLE_65 = { 2130970067 };

    /**
     * Three ids with no constants.
     */
    final public static int[] STYLEABLE_66 = { 16842754, 16842994, 16843087 };

    /**
     * Twenty-seven ids, all named. Positions 0 to 21 hold 2130969853 plus the position, so index
     * 21 is 2130969874.
     */
    final public static int[] STYLEABLE_67 = { 2130969853, 2130969854,
        2130969855, 2130969856, 2130969857, 2130969858, 2130969859, 2130969860,
        2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 2130969866,
        2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872,
        2130969873, 2130969874, 2130969876, 2130969877, 2130969879, 2130969880,
        2130969881 };

    public static final int STYLEABLE_67_INDEX_0 = 0;

    public static final int STYLEABLE_67_INDEX_1 = 1;

    public static final int STYLEABLE_67_INDEX_2 = 2;

    public static final int STYLEABLE_67_INDEX_3 = 3;

    public static final int STYLEABLE_67_INDEX_4 = 4;

    public static final int STYLEABLE_67_INDEX_5 = 5;

    public static final int STYLEABLE_67_INDEX_6 = 6;

    public static final int STYLEABLE_67_INDEX_7 = 7;

    public static final int STYLEABLE_67_INDEX_8 = 8;

    public static final int STYLEABLE_67_INDEX_9 = 9;

    public static final int STYLEABLE_67_INDEX_10 = 10;

    public static final int STYLEABLE_67_INDEX_11 = 11;

    public static final int STYLEABLE_67_INDEX_12 = 12;

    public static final int STYLEABLE_67_INDEX_13 = 13;

    public static final int STYLEABLE_67_INDEX_14 = 14;

    public static final int STYLEABLE_67_INDEX_15 = 15;

    public static final int STYLEABLE_67_INDEX_16 = 16;

    public static final int STYLEABLE_67_INDEX_17 = 17;

    public static final int STYLEABLE_67_INDEX_18 = 18;

    public static final int STYLEABLE_67_INDEX_19 = 19;

    public static final int STYLEABLE_67_INDEX_20 = 20;

    public static final int STYLEABLE_67_INDEX_21 = 21;

    /**
     * The run breaks after 2130969874: position 22 holds 2130969876 and position 24 holds
     * 2130969879, so the plus-the-position rule no longer holds from here on.
     */
    public static final int STYLEABLE_67_INDEX_22 = 22;

    public static final int STYLEABLE_67_INDEX_23 = 23;

    public static final int STYLEABLE_67_INDEX_24 = 24;

    public static final int STYLEABLE_67_INDEX_25 = 25;

    public static final int STYLEABLE_67_INDEX_26 = 26;

    /**
     * One id, 2130969954, named by index 0.
     */
    final public static int[] STYLEABLE_68 = { 2130969954 };

    public static final int STYLEABLE_68_INDEX_0 = 0;

    /**
     * Seventy-five ids, valid indices 0 to 74, the longest array in the class. Constants name
     * every position except 63 and 64.
     */
    final public static int[] STYLEABLE_69 = { 16842766, 16842906, 16843039,
        16843071, 16843088, 16843095, 16843098, 2130968718, 2130968719,
        2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725,
        2130968726, 2130968727, 2130968728, 2130968967, 2130968968, 2130968969,
        2130968970, 2130968971, 2130968972, 2130968975, 2130968976, 2130969058,
        2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064,
        2130969065, 2130969073, 2130969075, 2130969076, 2130969077, 2130969078,
        2130969079, 2130969081, 2130969082, 2130969090, 2130969205, 2130969206,
        2130969207, 2130969208, 2130969215, 2130969216, 2130969217, 2130969218,
        2130969219, 2130969629, 2130969630, 2130969631, 2130969632, 2130969633,
        2130969645, 2130969646, 2130969647, 2130969667, 2130969668, 2130969669,
        2130969731, 2130969742, 2130969799, 2130969800, 2130969801, 2130969802,
        2130969803, 2130969804, 2130969805, 2130969837, 2130969838,
        2130969839 };

    public static final int STYLEABLE_69_INDEX_0 = 0;

    public static final int STYLEABLE_69_INDEX_1 = 1;

    public static final int STYLEABLE_69_INDEX_2 = 2;

    public static final int STYLEABLE_69_INDEX_3 = 3;

    public static final int STYLEABLE_69_INDEX_4 = 4;

    public static final int STYLEABLE_69_INDEX_5 = 5;

    public static final int STYLEABLE_69_INDEX_6 = 6;

    public static final int STYLEABLE_69_INDEX_7 = 7;

    public static final int STYLEABLE_69_INDEX_8 = 8;

    public static final int STYLEABLE_69_INDEX_9 = 9;

    public static final int STYLEABLE_69_INDEX_10 = 10;

    public static final int STYLEABLE_69_INDEX_11 = 11;

    public static final int STYLEABLE_69_INDEX_12 = 12;

    public static final int STYLEABLE_69_INDEX_13 = 13;

    public static final int STYLEABLE_69_INDEX_14 = 14;

    public static final int STYLEABLE_69_INDEX_15 = 15;

    public static final int STYLEABLE_69_INDEX_16 = 16;

    public static final int STYLEABLE_69_INDEX_17 = 17;

    public static final int STYLEABLE_69_INDEX_18 = 18;

    public static final int STYLEABLE_69_INDEX_19 = 19;

    public static final int STYLEABLE_69_INDEX_20 = 20;

    public static final int STYLEABLE_69_INDEX_21 = 21;

    public static final int STYLEABLE_69_INDEX_22 = 22;

    public static final int STYLEABLE_69_INDEX_23 = 23;

    public static final int STYLEABLE_69_INDEX_24 = 24;

    public static final int STYLEABLE_69_INDEX_25 = 25;

    public static final int STYLEABLE_69_INDEX_26 = 26;

    public static final int STYLEABLE_69_INDEX_27 = 27;

    public static final int STYLEABLE_69_INDEX_28 = 28;

    public static final int STYLEABLE_69_INDEX_29 = 29;

    public static final int STYLEABLE_69_INDEX_30 = 30;

    public static final int STYLEABLE_69_INDEX_31 = 31;

    public static final int STYLEABLE_69_INDEX_32 = 32;

    public static final int STYLEABLE_69_INDEX_33 = 33;

    public static final int STYLEABLE_69_INDEX_34 = 34;

    public static final int STYLEABLE_69_INDEX_35 = 35;

    public static final int STYLEABLE_69_INDEX_36 = 36;

    public static final int STYLEABLE_69_INDEX_37 = 37;

    public static final int STYLEABLE_69_INDEX_38 = 38;

    public static final int STYLEABLE_69_INDEX_39 = 39;

    public static final int STYLEABLE_69_INDEX_40 = 40;

    public static final int STYLEABLE_69_INDEX_41 = 41;

    public static final int STYLEABLE_69_INDEX_42 = 42;

    public static final int STYLEABLE_69_INDEX_43 = 43;

    public static final int STYLEABLE_69_INDEX_44 = 44;

    public static final int STYLEABLE_69_INDEX_45 = 45;

    public static final int STYLEABLE_69_INDEX_46 = 46;

    public static final int STYLEABLE_69_INDEX_47 = 47;

    public static final int STYLEABLE_69_INDEX_48 = 48;

    public static final int STYLEABLE_69_INDEX_49 = 49;

    public static final int STYLEABLE_69_INDEX_50 = 50;

    public static final int STYLEABLE_69_INDEX_51 = 51;

    public static final int STYLEABLE_69_INDEX_52 = 52;

    public static final int STYLEABLE_69_INDEX_53 = 53;

    public static final int STYLEABLE_69_INDEX_54 = 54;

    public static final int STYLEABLE_69_INDEX_55 = 55;

    public static final int STYLEABLE_69_INDEX_56 = 56;

    public static final int STYLEABLE_69_INDEX_57 = 57;

    public static final int STYLEABLE_69_INDEX_58 = 58;

    public static final int STYLEABLE_69_INDEX_59 = 59;

    public static final int STYLEABLE_69_INDEX_60 = 60;

    public static final int STYLEABLE_69_INDEX_61 = 61;

    public static final int STYLEABLE_69_INDEX_62 = 62;

    /**
     * Positions 63 and 64 hold 2130969731 and 2130969742 and have no names, so this constant reads
     * 2130969799.
     */
    public static final int STYLEABLE_69_INDEX_65 = 65;

    public static final int STYLEABLE_69_INDEX_66 = 66;

    public static final int STYLEABLE_69_INDEX_67 = 67;

    public static final int STYLEABLE_69_INDEX_68 = 68;

    public static final int STYLEABLE_69_INDEX_69 = 69;

    public static final int STYLEABLE_69_INDEX_70 = 70;

    public static final int STYLEABLE_69_INDEX_71 = 71;

    public static final int STYLEABLE_69_INDEX_72 = 72;

    public static final int STYLEABLE_69_INDEX_73 = 73;

    /**
     * Last valid position, since the length is 75. It reads 2130969839.
     */
    public static final int STYLEABLE_69_INDEX_74 = 74;

    /**
     * Three ids, all named. STYLEABLE_70[STYLEABLE_70_INDEX_0] is 16842804.
     */
    final public static int[] STYLEABLE_70 = { 16842804, 2130969067,
        2130969068 };

    public static final int STYLEABLE_70_INDEX_0 = 0;

    public static final int STYLEABLE_70_INDEX_1 = 1;

    public static final int STYLEABLE_70_INDEX_2 = 2;

    /**
     * Nine ids with no constants. It shares 16842804 and 16842904 with STYLEABLE_10, and 16843087
     * and 2130968670 with several other arrays.
     */
    final public static int[] STYLEABLE_71 = { 16842804, 16842904, 16842965,
        16842998, 16843071, 16843072, 16843087, 2130968670, 2130969760 };

}
