/*
 * Marks groups of resource ids as loaded or unloaded through RaceGame for a given kind, variant
 * and count. select loads a list for the kind; for kind 18 it loads a variant list, a count list
 * and a common list. It then calls RaceGame.loadResource(-1), and it skips all of this when kind
 * and variant match the previous call. deselect unloads the same groups and forgets the remembered
 * kind.
 */
package com.lannolor.deathrace;

public final class Level {
    /**
     * Resource ids passed one by one to RaceGame; select and deselect pick the list by kind,
     * variant or count.
     */
    private static final short[] KIND15_IDS = new short[]{29, 45, 113, 48, 152, 165, 170, 169, 139, 46, 30};
    private static final short[] KIND17_IDS = new short[]{108, 168, 83, 82, 131, 124, 158, 75, 74, 73, 72, 71, 69, 68, 67, 157, 137, 31, 70};
    private static final short[] RACE_COMMON_IDS = new short[]{62, 61, 59, 54, 53, 51, 58, 57, 55, 63, 156, 150, 154, 134, 167, 96, 90, 80, 105, 65, 66, 107, 102, 86, 162, 129, 128, 114, 133, 160, 103, 106, 81, 136, 85, 84, 127, 109, 132, 87, 138, 165, 170, 89, 112, 153, 161, 91, 118};
    private static final short[] COUNT6_IDS = new short[]{44, 28, 64, 143, 49, 64};
    private static final short[] COUNT5_IDS = new short[]{44, 27, 143, 49};
    private static final short[] COUNT4_IDS = new short[]{44, 28, 50, 143, 49, 47};
    private static final short[] VARIANT1_IDS = new short[]{26, 43, 42, 41, 40, 79, 148, 163, 140, 95, 99, 120, 149};
    private static final short[] VARIANT2_IDS = new short[]{25, 39, 38, 37, 36, 78, 93, 142, 147, 164, 130, 141, 144, 88, 100, 76, 94, 117, 111, 121, 135, 171, 151};
    private static final short[] VARIANT3_IDS = new short[]{24, 35, 34, 33, 32, 77, 115, 101, 110, 92, 116, 104, 123, 166, 145, 159, 155};
    /**
     * Kind and variant of the last select; -1 means nothing has been selected yet.
     */
    private int lastKind;
    private int lastVariant;

    /**
     * Resets all of RaceGame's loaded marks in one call, without using any Level instance.
     */
    public static void release() {
        RaceGame.resetLoaded();
    }

    public Level() {
        this.lastKind = -1;
        this.lastVariant = -1;
    }

    public final void select(int kind, int variant, int count) {
        // count is not compared, so a call that differs only in count does nothing.
        if (kind != this.lastKind || variant != this.lastVariant) {
            this.lastKind = kind;
            this.lastVariant = variant;

            switch (kind) {
                case 15:
                    loadAll(KIND15_IDS);
                    break;
                case 17:
                    loadAll(KIND17_IDS);
                    break;
                case 18:
                    // Variants other than 1 to 3 and counts other than 4 to 6 load nothing for
                    // that group, but the common list loads for kind 18 in either case.
                    switch (variant) {
                        case 1:
                            loadAll(VARIANT1_IDS);
                            break;
                        case 2:
                            loadAll(VARIANT2_IDS);
                            break;
                        case 3:
                            loadAll(VARIANT3_IDS);
                    }

                    switch (count) {
                        case 4:
                            loadAll(COUNT4_IDS);
                            break;
                        case 5:
                            loadAll(COUNT5_IDS);
                            break;
                        case 6:
                            loadAll(COUNT6_IDS);
                    }

                    loadAll(RACE_COMMON_IDS);
            }

            // Runs for every kind once the pair has changed, including kinds that have no list
            // here.
            RaceGame.loadResource(-1);
        }
    }

    /**
     * Kind 15 has no case here, so its ids stay loaded. lastKind is cleared, so a later select
     * with the same pair loads again.
     */
    public final void deselect(int kind, int variant, int count) {
        this.lastKind = -1;
        switch (kind) {
            // Kind 17 unloads its list and returns at once.
            case 17:
                clearAll(KIND17_IDS);
                return;
            case 18:
                switch (variant) {
                    case 1:
                        clearAll(VARIANT1_IDS);
                        break;
                    case 2:
                        clearAll(VARIANT2_IDS);
                        break;
                    case 3:
                        clearAll(VARIANT3_IDS);
                }

                switch (count) {
                    case 4:
                        clearAll(COUNT4_IDS);
                        break;
                    case 5:
                        clearAll(COUNT5_IDS);
                        break;
                    case 6:
                        clearAll(COUNT6_IDS);
                }

                clearAll(RACE_COMMON_IDS);
                break;
            default:
                break;
        }

    }

    /**
     * Adds one clock unit at indices 0, 10, 20 and so on, so the 49 common ids add 5 units and a
     * 6-id list adds 1.
     */
    private static void loadAll(short[] ids) {
        for(short i = 0; i < ids.length; ++i) {
            RaceGame.markLoaded(ids[i]);
            if (i % 10 == 0) {
                RaceGame.addClockTime(1);
            }
        }

    }

    /**
     * Mirrors loadAll, but calls unloadResource for each id, with the same clock step every 10
     * ids.
     */
    private static void clearAll(short[] ids) {
        for(short i = 0; i < ids.length; ++i) {
            RaceGame.unloadResource(ids[i]);
            if (i % 10 == 0) {
                RaceGame.addClockTime(1);
            }
        }

    }

    /**
     * Marks a single id, without the clock step or the loadResource(-1) call that select adds.
     */
    public static void loadOne(int id) {
        RaceGame.markLoaded(id);
    }
}
