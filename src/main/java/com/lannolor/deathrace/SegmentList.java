package com.lannolor.deathrace;

import unnamed.ItemMenu;

/**
 * The pickup summary list of PickupHud: a plain ItemMenu that the HUD fills with one row per
 * pickup type and paints with its own stripes.
 */
final class SegmentList extends ItemMenu {

    /**
     * Only the size and style reach ItemMenu; the HUD fills the rows and paints them.
     */
    SegmentList(PickupHud hud, int width, int height, int style) {
        super(width, height, style);
    }
}
