/*
 * Static lookup tables keyed by a byte object id. getObjectType classifies an id, and getOffsets,
 * getSizes, getFrameInfo and getRegionInfo return small per-id pairs or triples. getImage resolves
 * an id within a region to an image entry. Each array-returning method fills one private static
 * array and returns that same array, so a result stays valid only until the next call of that
 * method, and a caller that needs two results at once must copy the first. getObjectType and
 * getImage throw PowerupException for ids they do not cover, while the other methods fall back to
 * fixed defaults.
 */
package com.lannolor.deathrace;

import unnamed.PowerupException;

/**
 * Holds only static members; because it is abstract, it cannot be instantiated directly.
 */
public abstract class SpriteTables {
    
/**
 * There is one result buffer per method, sized to the entries that method writes. No lookup
 * allocates, but each call overwrites what the previous call of the same method returned.
 */
private static final int[] offsets = new int[2];
private static final int[] sizes = new int[2];
/**
 * Three entries; only ids 93, 94 and 100 ever set the third.
 */
private static final int[] frameInfo = new int[3];
/**
 * Entry 0 holds -1 while no table has matched, and getImage uses that value as its not-found
 * marker.
 */
private static final int[] imageInfo = new int[3];
/**
 * Both entries are -1 for ids that have no region entry.
 */
private static final int[] regionInfo = new int[2];

    /**
     * Returns the object type.
     */
    public static int getObjectType(byte id) throws PowerupException {
        // Ids are grouped into five result values, and the groups are not contiguous: 66–68 join
        // 29 in type 6, while 35 and 38–58 fall through to the exception. For example, 103 gives
        // 1, 59 gives 3 and 91 gives 5.
        switch(id) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 103:
            case 104:
            case 105:
                // Type 1 is exactly the ids 9–28 and 103–105. These are the same ids that share
                // frame info [14, 0, 0] and the shared image entry 96 in getImage.
                return 1;
            case 29:
            case 66:
            case 67:
            case 68:
                // Type 6 is 29 and 66–68, which are also the ids that getFrameInfo lists with an
                // all-zero result.
                return 6;
            case 30:
            case 31:
            case 32:
            case 33:
            case 59:
            case 69:
            case 71:
            case 72:
            case 74:
            case 76:
            case 89:
            case 93:
            case 94:
            case 95:
            case 99:
            case 100:
                // Type 3 covers sixteen ids; 59 is the only one of them with an explicit size and
                // region entry.
                return 3;
            case 34:
            case 36:
            case 37:
            case 63:
            case 64:
            case 65:
            case 87:
            case 88:
            case 90:
            case 97:
            case 98:
            case 101:
                // Type 4 includes 36, 37, 63–65 and 90, which are six of the seven ids with
                // explicit sizes.
                return 4;
            case 60:
            case 61:
            case 62:
            case 91:
            case 92:
            return 5;
            default:
                // Unlisted ids throw instead of returning a default, even ids such as 38–49 that
                // have frame info. The message carries the id.
                throw new PowerupException((new StringBuffer()).append("No object type for id=").append(id).toString());
        }
    }

    /**
     * Returns the offsets.
     */
    public static int[] getOffsets(byte id) {
        // The listed ids are exactly the ids of object types 3, 4 and 5. Every branch writes both
        // entries, so nothing from an earlier call remains. For example, 34 gives [-2, 4], 92
        // gives [-10, 0] and 59 gives [15, 14].
        switch(id) {
            case 34:
                offsets[0] = -2;
			    offsets[1] = 4;
			    break;
            case 36:
			    offsets[0] = 0;
			    offsets[1] = 37;
			    break;
            case 59:
                offsets[0] = 15;
			    offsets[1] = 14;
			    break;
            case 93:
                offsets[0] = 0;
			    offsets[1] = 5;
			    break;
            case 87:
                offsets[0] = 0;
			    offsets[1] = 6;
			    break;
            case 89:
                offsets[0] = 0;
			    offsets[1] = 7;
			    break;
            case 101:
                offsets[0] = 0;
			    offsets[1] = 8;
			    break;
            case 88:
                offsets[0] = 0;
			    offsets[1] = 10;
			    break;
            case 72:
                offsets[0] = 0;
			    offsets[1] = 10;
			    break;
            case 37:
			    offsets[0] = 0;
			    offsets[1] = 23;
			    break;
            case 63:
                offsets[0] = 0;
			    offsets[1] = 15;
			    break;
            case 90:
                offsets[0] = 0;
			    offsets[1] = 30;
			    break;
            case 69:
                offsets[0] = 10;
			    offsets[1] = 0;
			    break;
            case 100:
                offsets[0] = 2;
			    offsets[1] = 4;
			    break;
            case 64:
                offsets[0] = 0;
			    offsets[1] = 12;
			    break;
            case 65:
                offsets[0] = 0;
			    offsets[1] = 11;
			    break;
            case 99:
                offsets[0] = 0;
			    offsets[1] = 4;
			    break;
            case 92:
                offsets[0] = -10;
			    offsets[1] = 0;
			    break;
            case 97:
                offsets[0] = 0;
			    offsets[1] = 4;
			    break;
            case 32:
                offsets[0] = 0;
			    offsets[1] = 3;
			    break;
            case 33:
                offsets[0] = 0;
			    offsets[1] = 3;
			    break;
            case 95:
                offsets[0] = 0;
			    offsets[1] = 3;
			    break;
            case 71:
			    offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            case 74:
                offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            case 76:
			    offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            case 94:
                offsets[0] = 2;
			    offsets[1] = 1;
			    break;
            case 30:
                offsets[0] = 0;
			    offsets[1] = 20;
			    break;
            case 31:
                offsets[0] = 0;
			    offsets[1] = 4;
			    break;
            case 60:
			    offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            case 61:
                offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            case 62:
                offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            case 91:
                offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            case 98:
                offsets[0] = 0;
			    offsets[1] = 0;
			    break;
            // Unlisted ids, like the many listed ones set to [0, 0], get zero offsets.
            default:
                offsets[0] = 0;
                offsets[1] = 0;
        }

        // The shared array is returned, so the next call overwrites this result.
        return offsets;
    }

    /**
     * Returns the frame info.
     */
    public static int[] getFrameInfo(byte id) {
        // Most cases write only entry 0, or entries 0 and 1, so all three entries are reset first.
        // Without the reset, values from the previous id would remain: after 100 gives [25, 12,
        // 30], a call for 36 gives [7, 0, 0] rather than [7, 12, 30].
        frameInfo[0] = 0;
        frameInfo[1] = 0;
        frameInfo[2] = 0;

        // There is no default branch, so an unlisted id returns the zeros set above.
        switch(id) {
            // Listing 29 and 66–68 makes their all-zero result explicit; the outcome is the same
            // as for an unlisted id.
            case 29:
            break;

            case 30:
			    frameInfo[0] = 128;
			    frameInfo[1] = 16;
			    break;

            case 31:
                frameInfo[0] = 24;
			    frameInfo[1] = 7;
			    break;

            case 32:
                frameInfo[0] = 16;
			    frameInfo[1] = 4;
			    break;

            case 33:
                frameInfo[0] = 30;
			    frameInfo[1] = 5;
			    break;

            case 34:
			    frameInfo[0] = 6;
			    break;

            case 60:
                frameInfo[0] = 35;
                frameInfo[1] = 18;
                break;

            case 61:
                frameInfo[0] = 25;
                frameInfo[1] = 25;
                break;

            case 62:
                frameInfo[0] = 15;
                frameInfo[1] = 15;
                break;

            case 91:
                frameInfo[0] = 60;
                frameInfo[1] = 26;
                break;

            case 59:
                frameInfo[0] = 55;
                frameInfo[1] = 12;
                break;

            case 36:
			    frameInfo[0] = 7;
			    break;

            case 37:
			    frameInfo[0] = 6;
			    break;

            case 63:
                frameInfo[0] = 3;
                break;

            case 64:
                frameInfo[0] = 2;
                break;

            case 65:
                frameInfo[0] = 5;
                break;

            case 87:
                frameInfo[0] = 12;
                break;

            case 88:
                frameInfo[0] = 19;
                break;

            case 89:
                frameInfo[0] = 80;
                frameInfo[1] = 15;
                break;

            case 90:
                frameInfo[0] = 7;
                break;

            case 97:
                frameInfo[0] = 8;
                break;

            case 98:
                frameInfo[0] = 8;
                break;

            case 99:
                frameInfo[0] = 25;
                frameInfo[1] = 16;
                break;

            case 101:
                frameInfo[0] = 3;
                break;

            case 92:
                frameInfo[0] = 50;
                frameInfo[1] = 40;
                break;

            // 100, 93 and 94 are the only ids that set the third entry.
            case 100:
                frameInfo[0] = 25;
                frameInfo[1] = 12;
                frameInfo[2] = 30;
                break;

            case 93:
                frameInfo[0] = 25;
                frameInfo[1] = 8;
                frameInfo[2] = 20;
                break;

            case 94:
                frameInfo[0] = 14;
                frameInfo[1] = 10;
                frameInfo[2] = 40;
                break;

            case 95:
                frameInfo[0] = 35;
                frameInfo[1] = 14;
                break;

            case 69:
                frameInfo[0] = 60;
                frameInfo[1] = 30;
                break;

            case 72:
                frameInfo[0] = 60;
                frameInfo[1] = 20;
                break;

            case 71:
                frameInfo[0] = 48;
                frameInfo[1] = 10;
                break;

            case 74:
                frameInfo[0] = 38;
                frameInfo[1] = 28;
                break;

            case 76:
                frameInfo[0] = 40;
                frameInfo[1] = 20;
                break;

            case 66:
            case 67:
            case 68:
            break;

            case 103:
            case 104:
            case 105:
                frameInfo[0] = 14;
                break;

            // Ids 38–49 form three blocks of four that each share a pair: 38–41 give [17, 33],
            // 42–45 give [19, 30] and 46–49 give [20, 36].
            case 42:
            case 43:
            case 44:
            case 45:
                frameInfo[0] = 19;
                frameInfo[1] = 30;
                break;

            case 46:
            case 47:
            case 48:
            case 49:
                frameInfo[0] = 20;
                frameInfo[1] = 36;
                break;

            case 38:
            case 39:
            case 40:
            case 41:
                frameInfo[0] = 17;
                frameInfo[1] = 33;
                break;

            // All twenty ids 9–28 give [14, 0, 0], the same result as 103–105.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            frameInfo[0] = 14;
                frameInfo[1] = 0;
            break;
        }

        return frameInfo;
    }

    /**
     * Returns the size.
     */
    public static int[] getSizes( byte id )
    {
        // Only seven ids have explicit sizes, and they are the same seven that getRegionInfo
        // covers: 36, 37, 59, 63, 64, 65 and 90.
        switch(id)
        {
            case 59:
                sizes[0] = 31;
                sizes[1] = 49;
                break;

            case 36:
                sizes[0] = 9;
                sizes[1] = 78;
                break;

            case 37:
                sizes[0] = 13;
                sizes[1] = 64;
                break;

            case 90:
                sizes[0] = 25;
                sizes[1] = 67;
                break;

            case 63:
                sizes[0] = 9;
                sizes[1] = 33;
                break;

            case 64:
                sizes[0] = 8;
                sizes[1] = 28;
                break;

            case 65:
                sizes[0] = 16;
                sizes[1] = 24;
                break;
            // Every other id gets [0, 1], not [0, 0].
            default:
                sizes[0] = 0;
                sizes[1] = 1;
        }

        return sizes;
    }

    /**
     * Returns the image for an object id in the given region.
     */
    public static int[] getImage(int region, byte id) throws PowerupException {
        
        // Lookup runs in two stages: the region's own table is tried first, then a table shared by
        // all regions. Entries 1 and 2 default to 0, and only a few region-specific ids set entry
        // 2, always to 2.
        switch (region) {
            // Each region branch resets all three entries before its inner switch, so no earlier
            // result survives. An id with no case in that branch leaves entry 0 at -1 for the
            // fallback below.
            case 1:
                imageInfo[0] = -1;
                imageInfo[1] = 0;
                imageInfo[2] = 0;
                // Region 1 covers 1–3, 5–8, 29, 31–33 and 35–37. For example, getImage(1, 6) gives
                // [42, 0, 2] while getImage(1, 3) gives [42, 0, 0], and 6 and 8 are the only ids
                // here that set entry 2.
                switch (id) {
                    case 6: // '\006'
                        imageInfo[0] = 42;
                        imageInfo[2] = 2;
                        break;
                    case 8: // '\b'
                        imageInfo[0] = 40;
                        imageInfo[2] = 2;
                        break;
                    case 2: // '\002'
                        imageInfo[0] = 43;
                        break;
                    case 3: // '\003'
                        imageInfo[0] = 42;
                        break;
                    case 7: // '\007'
                        imageInfo[0] = 40;
                        break;
                    case 5: // '\005'
                        imageInfo[0] = 41;
                        break;
                    case 1: // '\001'
                        imageInfo[0] = 26;
                        break;
                    case 29:
                        imageInfo[0] = 120;
                        imageInfo[1] = 0;
                        break;
                    case 35:
                        imageInfo[0] = 79;
                        break;
                    case 36:
                        imageInfo[0] = 95;
                        imageInfo[1] = 0;
                        break;
                    case 37:
                        imageInfo[0] = 99;
                        break;
                    case 33:
                        imageInfo[0] = 140;
                        imageInfo[1] = 0;
                        break;
                    case 31:
                        imageInfo[0] = 148;
                        break;
                    case 32:
                        imageInfo[0] = 163;
                        break;
                    default:
                        break;
                }
                break;

            // Region 2 covers 51–53, 55–69, 71, 72, 74, 76 and 78; only 56 and 58 set entry 2,
            // giving for example [38, 0, 2] for 56.
            case 2:
                imageInfo[0] = -1;
                imageInfo[1] = 0;
                imageInfo[2] = 0;
                switch (id) {
                    case 52:
                        imageInfo[0] = 39;
                        break;
                    case 53:
                        imageInfo[0] = 38;
                        break;
                    case 51:
                        imageInfo[0] = 25;
                        break;
                    case 78:
                        imageInfo[0] = 78;
                        break;
                    case 76:
                        imageInfo[0] = 135;
                        break;
                    case 74:
                        imageInfo[0] = 121;
                        imageInfo[1] = 0;
                        break;
                    case 71:
                        imageInfo[0] = 117;
                        imageInfo[1] = 0;
                        break;
                    case 72:
                        imageInfo[0] = 111;
                        imageInfo[1] = 0;
                        break;
                    case 59:
                        imageInfo[0] = 93;
                        break;
                    case 58:
                        imageInfo[0] = 36;
                        imageInfo[2] = 2;
                        break;
                    case 56:
                        imageInfo[0] = 38;
                        imageInfo[2] = 2;
                        break;
                    case 63:
                        imageInfo[0] = 130;
                        break;
                    case 65:
                        imageInfo[0] = 144;
                        imageInfo[1] = 0;
                        break;
                    case 64:
                        imageInfo[0] = 141;
                        break;
                    case 62:
                        imageInfo[0] = 164;
                        break;
                    case 68:
                        imageInfo[0] = 76;
                        imageInfo[1] = 0;
                        break;
                    case 67:
                        imageInfo[0] = 100;
                        break;
                    case 69:
                        imageInfo[0] = 94;
                        break;
                    case 66:
                        imageInfo[0] = 88;
                        break;
                    case 57:
                        imageInfo[0] = 36;
                        break;
                    case 55:
                        imageInfo[0] = 37;
                        break;
                    case 61:
                        imageInfo[0] = 147;
                        imageInfo[1] = 0;
                        break;
                    case 60:
                        imageInfo[0] = 142;
                        imageInfo[1] = 0;
                        break;
                    default:
                        break;
                }
                break;

            // Region 3 covers 79–81 and 83–97; only 84 and 86 set entry 2.
            case 3:
                imageInfo[0] = -1;
                imageInfo[1] = 0;
                imageInfo[2] = 0;
                switch (id) {
                    case 79:
                        imageInfo[0] = 24;
                        break;
                    case 81:
                        imageInfo[0] = 34;
                        break;
                    case 80:
                        imageInfo[0] = 35;
                        break;
                    case 84:
                        imageInfo[0] = 34;
                        imageInfo[2] = 2;
                        break;
                    case 83:
                        imageInfo[0] = 33;
                        break;
                    case 86:
                        imageInfo[0] = 32;
                        imageInfo[2] = 2;
                        break;
                    case 85:
                        imageInfo[0] = 32;
                        break;
                    case 90:
                        imageInfo[0] = 92;
                        imageInfo[1] = 0;
                        break;
                    case 95:
                        imageInfo[0] = 145;
                        imageInfo[1] = 0;
                        break;
                    case 94:
                        imageInfo[0] = 166;
                        break;
                    case 87:
                        imageInfo[0] = 115;
                        imageInfo[1] = 0;
                        break;
                    case 97:
                        imageInfo[0] = 155;
                        imageInfo[1] = 0;
                        break;
                    case 96:
                        imageInfo[0] = 77;
                        imageInfo[1] = 0;
                        break;
                    case 89:
                        imageInfo[0] = 110;
                        imageInfo[1] = 0;
                        break;
                    case 88:
                        imageInfo[0] = 101;
                        break;
                    case 93:
                        imageInfo[0] = 123;
                        break;
                    case 91:
                        imageInfo[0] = 116;
                        imageInfo[1] = 0;
                        break;
                    case 92:
                        imageInfo[0] = 104;
                        break;
                    default:
                        break;
                }
                break;

            // Any other region, including 0 and negative values, goes straight to the shared
            // table.
            default:
                imageInfo[0] = -1;
                imageInfo[1] = 0;
                imageInfo[2] = 0;
                break;
        }
        // The fallback runs only when the region table had no entry, so a region-specific value
        // always wins. Entry 2 stays 0 here because no fallback case sets it. For example,
        // getImage(1, 9) finds nothing in region 1 and gives [96, 2, 0], and getImage(3, 34) gives
        // [156, 0, 0].
        if (imageInfo[0] == -1) {
            switch (id) {
                // Ids 9–28 and 103–105 share entry 0 of 96 and differ only in entry 1. Across the
                // groups, entry 1 takes each value from 0 to 7 exactly once: 26–28 get 0 and 12
                // gets 7.
                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                    imageInfo[0] = 96;
                    imageInfo[1] = 2;
                    break;
                case 26: // '\032'
                case 27: // '\033'
                case 28: // '\034'
                    imageInfo[0] = 96;
                    imageInfo[1] = 0;
                    break;
                case 23: // '\027'
                case 24: // '\030'
                case 25: // '\031'
                    imageInfo[0] = 96;
                    imageInfo[1] = 3;
                    break;
                case 20: // '\024'
                case 21: // '\025'
                case 22: // '\026'
                    imageInfo[0] = 96;
                    imageInfo[1] = 4;
                    break;
                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                    imageInfo[0] = 96;
                    imageInfo[1] = 1;
                    break;
                case 12: // '\f'
                    imageInfo[0] = 96;
                    imageInfo[1] = 7;
                    break;
                case 13: // '\r'
                case 14: // '\016'
                case 15: // '\017'
                case 16: // '\020'
                    imageInfo[0] = 96;
                    imageInfo[1] = 6;
                    break;
                case 103:
                case 104:
                case 105:
                    imageInfo[0] = 96;
                    imageInfo[1] = 5;
                    break;
                // Ids 38–49 map one-to-one onto entries 51–62 in blocks of four. In each block the
                // last id takes the lowest entry: 45 gives 51, 42 gives 52, 49 gives 55 and 41
                // gives 59.
                case 42:
                    imageInfo[0] = 52;
                    imageInfo[1] = 0;
                    break;
                case 43:
                    imageInfo[0] = 53;
                    imageInfo[1] = 0;
                    break;
                case 44:
                    imageInfo[0] = 54;
                    imageInfo[1] = 0;
                    break;
                case 45:
                    imageInfo[0] = 51;
                    imageInfo[1] = 0;
                    break;
                case 46:
                    imageInfo[0] = 56;
                    imageInfo[1] = 0;
                    break;
                case 47:
                    imageInfo[0] = 57;
                    imageInfo[1] = 0;
                    break;
                case 48:
                    imageInfo[0] = 58;
                    imageInfo[1] = 0;
                    break;
                case 49:
                    imageInfo[0] = 55;
                    imageInfo[1] = 0;
                    break;
                case 38:
                    imageInfo[0] = 60;
                    imageInfo[1] = 0;
                    break;
                case 39:
                    imageInfo[0] = 61;
                    imageInfo[1] = 0;
                    break;
                case 40:
                    imageInfo[0] = 62;
                    imageInfo[1] = 0;
                    break;
                case 41:
                    imageInfo[0] = 59;
                    imageInfo[1] = 0;
                    break;
                case 99:
                    imageInfo[0] = 154;
                    imageInfo[1] = 0;
                    break;
                case 101:
                    imageInfo[0] = 167;
                    imageInfo[1] = 0;
                    break;
                case 100:
                    imageInfo[0] = 134;
                    imageInfo[1] = 0;
                    break;
                case 98:
                    imageInfo[0] = 150;
                    imageInfo[1] = 0;
                    break;
                case 34:
                    imageInfo[0] = 156;
                    imageInfo[1] = 0;
                    break;
                default:
                    break;
            }
        }
        // A value of -1 here means neither table matched, and the message names both id and
        // region; for example, getImage(5, 30) fails with "No image for id=30 , region=5".
        if (imageInfo[0] == -1)
            throw new PowerupException(
                (new StringBuffer())
                    .append("No image for id=")
                    .append(id)
                    .append(" , region=")
                    .append(region)
                    .toString());
        else
            return imageInfo;
    }
    
    /**
     * Returns the region info, or -1 entries if the id has none.
     */
    public static int[] getRegionInfo(byte id) {
    
        // 36 and 37 share entry 149, and 63–65 share 171; entry 1 is 0 for every listed id.
        switch(id) {
        
            case 36:
            case 37:
                regionInfo[0] = 149;
                regionInfo[1] = 0;
                break;
            
            case 59:
                regionInfo[0] = 151;
                regionInfo[1] = 0;
                break;
            
            case 63:
            case 64:
            case 65:
                regionInfo[0] = 171;
                regionInfo[1] = 0;
                break;
            
            case 90:
                regionInfo[0] = 159;
                regionInfo[1] = 0;
                break;
            
            // Both entries are set to -1, so either one can be tested to detect a missing region.
            default:
                regionInfo[0] = -1;
                regionInfo[1] = -1;
        }
        
        return regionInfo;
    }
}
