/*
 * Animates a results table. reset loads the numbers into a ten-slot stats array, then each tick
 * call steps through five rows in turn, counting a row's shown value up to its stat and crediting
 * the row's reward before the next row starts. slotFor maps each row to a stat slot by mode, and
 * the reward, step size, round count and wait between steps are all derived from that slot, so
 * they stay consistent. finish skips the animation by crediting every remaining row at once.
 * setFont and onShow must run before paint, which uses the font and the sprite.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.CellGroup;
import unnamed.FrameSprite;
import unnamed.ItemPart;
import unnamed.SpriteItem;
import unnamed.TextLabel;

public final class ResultsPanel {

    private unnamed.ItemMenu list;
    private Font font;
    private RaceScreen host;
    private Sprite sprite;
    /**
     * Indexed by slot: reset fills 0 with the host's clock time, 1 rank, 2 time, 3 laps, 4 kills,
     * 5 awards, 6 pickups, 7 health and 8 coins, and clears 9.
     */
    private int[] stats = new int[10];
    /**
     * nextCountdown uses a stat's percentage of its maxValues entry to take that share of the
     * slot's stepDurations entry as the time the row spends counting.
     */
    private static final int[] maxValues = new int[] { 99999, 3, 120000, 15, 5, 15, 6, 100, 5, 1000000 };
    private static final int[] stepDurations = new int[] { 16000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 1000, 3000 };

    /**
     * Picks the row layout in slotFor and the reward table in rewardFor; rewardFor pays only in
     * modes 4, 5 and 6.
     */
    private int mode;
    /**
     * Added to the slot-6 value when painted; reset takes it from missedPickups.
     */
    private int offset;
    private int totalReward;
    /**
     * Printed after a slash on the slot-4 row.
     */
    private int total;
    /**
     * Subtracted from health (slot 7) before the health reward, with the result floored at 0.
     */
    private int penalty;
    /**
     * Subtracted from the clock time (slot 0) before the time reward, with the result floored at
     * 0.
     */
    private int bonus;
    /**
     * Added to both totalScore and the painted total; either may go negative through it, and both
     * clamp to 0.
     */
    private int extra;
    private int difficulty;

    private boolean finished;

    private boolean newBest;
    /**
     * The row now counting, from 0 to 4, or 5 once every row is credited.
     */
    private int stage;
    private int pendingReward;
    /**
     * Interim part of the current row's reward, grown by increment on each step so the painted
     * total climbs; it is cleared when the row is credited in full.
     */
    private int tickCounter;
    private int increment;
    private int currentIndex;
    private int target;
    private int displayValue;
    private int stepValue;
    /**
     * Ticks left to wait before the next step of the current row.
     */
    private int countdown;

    /**
     * The shown value starts one step in when the stat is nonzero, and increment is the row's
     * reward divided by its rounds. Example in mode 4, row 1 (slot 4) with 3 kills: step 1, reward
     * 45000, 3 rounds, so increment is 15000. buildList runs again so the new row's caption
     * appears.
     */
    private void startStage(int stage) {
        this.stage = stage;
        currentIndex = slotFor(stage);
        target = stats[currentIndex];
        stepValue = durationOf(currentIndex);
        displayValue = target != 0 ? stepValue : 0;
        countdown = nextCountdown();
        increment = durationOf(9);
        tickCounter = 0;
        pendingReward = rewardFor(currentIndex);
        buildList();
    }

    /**
     * Returns 0 for any slot without a case in the current mode and for modes other than 4, 5 and
     * 6; the base amount is multiplied by 100 on return, e.g. mode 4, slot 4 with 3 kills gives
     * 150 * 3 * 100 = 45000.
     */
    private int rewardFor(int slot) {
        int reward = 0;
        int spare = stats[7] - penalty;
        if (spare < 0) spare = 0;
        int spareTime = stats[0] - bonus;
        if (spareTime < 0) spareTime = 0;

        if (mode == 4) {
            switch (slot) {
                case 4: reward = 150 * stats[4]; break;
                case 5: reward = 50 * stats[5]; break;
                case 6: reward = 200 * stats[6]; break;
                // 80 spare health gives 1000 * 80 / 100 = 800 before the final scaling.
                case 7: reward = (1000 * spare) / 100; break;
            }
        }

        if (mode == 5) {
            switch (slot) {
                case 0:
                    // Spare clock time is cut to whole thousands and paid 10, 25 or 50 each as
                    // difficulty is at most 5, at most 10, or higher: 42500 at difficulty 7 gives
                    // 42 * 25 = 1050.
                    if (difficulty <= 5) {
                        reward = (spareTime / 1000) * 10;
                    } else if (difficulty <= 10) {
                        reward = (spareTime / 1000) * 25;
                    } else {
                        reward = (spareTime / 1000) * 50;
                    }
                    break;
                case 3: reward = 50 * stats[3]; break;
                case 5: reward = 100 * stats[5]; break;
                case 6: reward = 100 * stats[6]; break;
            }
        }

        if (mode == 6) {
            switch (slot) {
                case 1:
                    // Ranks 1, 2 and 3 pay 1000, 500 and 250; every other rank pays 0.
                    reward = stats[1] == 1 ? 1000 : (stats[1] == 2 ? 500 : (stats[1] == 3 ? 250 : 0));
                    break;
                case 5: reward = 100 * stats[5]; break;
                case 6: reward = 250 * stats[6]; break;
                case 7: reward = (500 * spare) / 100; break;
            }
        }

        return reward * 100;
    }

    // Maps a row index to the stat slot shown in that row, depending on the mode.
    private int slotFor(int stageIndex) {
        int slot;
        // Row 0 is slot 0 in mode 5 and slot 2 otherwise; row 1 is slot 1 in mode 6, slot 3 in
        // mode 5 and slot 4 otherwise; rows 2 to 4 always map to slots 5, 6 and 7.
        if (stageIndex == 0) {
            slot = (mode == 5) ? 0 : 2;
        } else if (stageIndex == 1) {
            slot = (mode == 6) ? 1 : (mode == 5 ? 3 : 4);
        } else {
            slot = stageIndex + 5 - 2;
        }
        return slot;
    }

    /**
     * Gives the amount a slot's shown value grows per step: 1000 for slot 0, 7500 for slot 2, 8
     * for slot 7 and 1 otherwise. Slot 9 instead yields the current stage's reward per round,
     * which startStage uses as the reward increment.
     */
    private int durationOf(int slot) {
        int duration = 0;
        if (slot == 0) duration = 1000;
        else if (slot == 2) duration = 7500;
        else if (slot == 9) {
            // A row that pays nothing keeps 0 here, and roundsNeeded is not consulted for it.
            if (rewardFor(slotFor(stage)) != 0) duration = rewardFor(slotFor(stage)) / roundsNeeded(stage);
        }
        else if (slot == 7) duration = 8;
        else duration = 1;
        return duration;
    }

    /**
     * Sums the rewards of all five rows plus extra, floored at 0; reset adds the carried-in
     * totalRew and compares the result with bestScore to set newBest.
     */
    public final int totalScore() {
        int total2 = 0;
        for (int i = 0; i < 5; i++) {
            total2 += rewardFor(slotFor(i));
        }
        total2 += extra;
        return total2 < 0 ? 0 : total2;
    }

    /**
     * Rounds up: 30000 in slot 2 with step 7500 gives 4 rounds, 30001 gives 5, and a stat of 0
     * gives 0.
     */
    private int roundsNeeded(int i) {
        int slot = slotFor(i);
        int value = stats[slot];
        int duration = durationOf(slot);
        int rounds;
        if (value % duration == 0) rounds = value / duration;
        else rounds = value / duration + 1;
        return rounds;
    }

    /**
     * The stat's percentage of its max picks that share of the slot's duration, which is scaled by
     * RaceGame.tickCount / 1000 and split over the row's rounds. Example: slot 4 with 3 of 15 is
     * 20 percent of 2000 = 400, times tickCount / 1000, divided by 3 rounds. A zero stat always
     * waits 500 * tickCount / 1000.
     */
    private int nextCountdown() {
        int slot = slotFor(stage);
        int value = ((100 * stats[slot]) / maxValues[slot]) * stepDurations[slot] / 100 * RaceGame.tickCount / 1000;
        if (roundsNeeded(stage) > 0) {
            value = (((100 * stats[slot]) / maxValues[slot]) * stepDurations[slot] / 100 * RaceGame.tickCount / 1000) / roundsNeeded(stage);
        }
        if (stats[slot] == 0) value = 500 * RaceGame.tickCount / 1000;
        return value;
    }

    /**
     * Reads the caption for the row's slot from RaceGame.strings and upper-cases it.
     */
    private String labelFor(int row) {
        int slot = slotFor(row);
        String key = "";
        switch (slot) {
            case 0: key = RaceGame.strings[275]; break;
            case 1: key = RaceGame.strings[272]; break;
            case 2: key = RaceGame.strings[141]; break;
            case 3: key = RaceGame.strings[274]; break;
            case 4: key = RaceGame.strings[142]; break;
            case 5: key = RaceGame.strings[143]; break;
            case 6: key = RaceGame.strings[144]; break;
            case 7: key = RaceGame.strings[145]; break;
            case 8: key = RaceGame.strings[228]; break;
            case 9: key = RaceGame.strings[147]; break;
        }
        return key.toUpperCase();
    }

    /**
     * onHide drops the sprite and releases the list's images; onShow reloads both and must run
     * before paint draws the total row's sprite.
     */
    public final void onHide() {
        sprite = null;
        list.release();
    }

    public final void onShow() {
        sprite = RaceGame.createSprite(118);
        list.reloadImages();
    }

    /**
     * Rows up to the current stage get an icon frame and a caption, and later rows a blank label
     * with the icon hidden; the numbers are drawn over the rows by paint.
     */
    private void buildList() {
        int size = RaceGame.screenWidth - 20;
        CellGroup[] groups = new CellGroup[5];
        for (int i = 0; i < 5; i++) {
            FrameSprite sprite2 = RaceGame.createImageBox(118);
            SpriteItem sprite1 = new SpriteItem(sprite2, 10);
            int frame = 0;
            switch (slotFor(i)) {
                case 0: frame = 0; break;
                case 1: frame = 8; break;
                case 2: frame = 0; break;
                case 3: frame = 6; break;
                case 4:
                case 5:
                case 6:
                // Slots 4 to 7 take the row index as frame, e.g. row 2 (slot 5) shows frame 2.
                case 7: frame = i; break;
                case 9: frame = 5; break;
                default: break;
            }
            sprite1.setFrameIndex(frame);
            if (i <= stage) {
                TextLabel label = new TextLabel(labelFor(i), 1, font, null, 90);
                label.align(6);
                int value = (i < stage) ? stats[slotFor(i)] : 0;
                TextLabel text = new TextLabel("" + value, 1, font, null, 30);
                text.align(10);
                groups[i] = new CellGroup(size, new ItemPart[]{ sprite1, label });
            } else {
                TextLabel label = new TextLabel("", 1, font, null, 100);
                label.align(6);
                sprite2.setVisible(false);
                groups[i] = new CellGroup(size, new ItemPart[]{ sprite1, label });
            }
        }

        list.setItems(groups, 2);
        // The list height is titleY minus 46, but never below 115.
        int topY = RaceGame.titleY - 46;
        if (topY > 115) list.layout(RaceGame.screenWidth - 20, topY);
        else list.layout(RaceGame.screenWidth - 20, 115);
        int layout_left = 10;
        int layout_top = RaceGame.bottomY;
        list.setPosition(layout_left, layout_top);
        list.alignItems(2);
        list.setColors(-1, -1);
        list.hideSelection(false);
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Only event type 0 is handled: keys '2' and '8' also send codes 85 and 87 to the list, and
     * then the raw key is passed on as well.
     */
    public final void onKey(int key, int eventType) {
        switch (eventType) {
            default: break;
            case 0:
                if (key == '2') list.handleKey(85);
                if (key == '8') list.handleKey(87);
                list.handleKey(key);
                break;
        }
    }

    /**
     * While countdown is positive it only counts down; at 0 it adds one step to the shown value
     * and one increment to tickCounter. When the value reaches the stat, the full pendingReward is
     * credited and tickCounter is cleared, so the interim part is not counted twice. A zero-stat
     * row is credited on its first step. After row 4 is credited, finished is set and later calls
     * return at once.
     */
    public final void tick() {
        if (finished) return;
        if (countdown == 0) {
            displayValue += stepValue;
            tickCounter += increment;
            if (displayValue >= target) {
                totalReward += pendingReward;
                stage++;
                if (stage >= 5) {
                    finished = true;
                } else {
                    startStage(stage);
                }
                tickCounter = 0;
            }
            if (!finished) countdown = nextCountdown();
        } else {
            countdown--;
        }
    }
    /**
     * Credits the current row and every later row through rewardFor rather than through tick, then
     * rebuilds the list with all captions shown; called once stage is already 5, it adds nothing.
     */
    public final void finish() {
        for (int i = stage; i < 5; i++) totalReward += rewardFor(slotFor(i));
        stage = 5;
        finished = true;
        tickCounter = 0;
        buildList();
    }

    /**
     * Builds only the list; setFont and reset must follow, since reset builds the rows from the
     * font and the stats.
     */
    public ResultsPanel(RaceScreen host) {
        this.host = host;
        list = new unnamed.ItemMenu(RaceGame.screenWidth - 20, 115, 172);
    }
    /**
     * Slot 0 comes from host.getClockTime and not from a parameter, and time fills slot 2. newBest
     * is decided once here, counting every row's reward as if already paid.
     */
    public final void reset(int time, int kills, int awards, int pickups, int missedPickups, int health, int coins, int totalRew, int mode2, int diff, int rank, int laps, int bestScore, int total2, int penalty2, int bonus2, int extra2) {
        currentIndex = 0;
        stage = 0;
        finished = false;
        mode = mode2;
        stats[2] = time;
        stats[0] = (int)host.getClockTime();
        stats[4] = kills;
        stats[5] = awards;
        stats[6] = pickups;
        stats[7] = health;
        stats[8] = coins;
        stats[9] = 0;
        stats[1] = rank;
        stats[3] = laps;
        totalReward = totalRew;
        difficulty = diff;
        offset = missedPickups;
        total = total2;
        penalty = penalty2;
        bonus = bonus2;
        extra = extra2;
        newBest = bestScore < totalScore() + totalRew;
        buildList();
        startStage(0);
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public final void paint(Graphics g) {
        RaceGame.paintTopBar(g);
        RaceGame.paintBottomBar(g);
        g.setColor(-1);
        g.drawString(RaceGame.strings[140], RaceGame.screenCenterX, (RaceGame.hudHeight - font.getHeight()) / 2, 17);

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(0, list.getY(), RaceGame.screenWidth, list.getHeight2());
        // Even rows up to the current stage get a 23-pixel band centered on the row, clipped to
        // the list area.
        for (int i = 0; i < 5; i++) {
            if (i % 2 == 0 && i <= stage) {
                g.setColor(53, 72, 86);
                g.fillRect(0, list.getItem(i).getOriginY() + list.getScrollOffset() + (list.getItem(i).getHeight() - 23) / 2, RaceGame.screenWidth, 23);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        g.setColor(-1);
        list.paint(g);

        oldClipX = g.getClipX();
        oldClipY = g.getClipY();
        oldClipW = g.getClipWidth();
        oldClipH = g.getClipHeight();
        g.setClip(0, list.getY(), RaceGame.screenWidth, list.getHeight2());
        StringBuffer buf = new StringBuffer();
        int rightEdge = RaceGame.screenWidth - 10;
        for (int idx = 0; idx < list.getItems().length; idx++) {
            if (idx <= stage) {
                g.setColor(-1);
                int slot = slotFor(idx);
                int y = list.getItem(idx).getOriginY() + list.getScrollOffset() + (list.getItem(idx).getHeight() - g.getFont().getHeight()) / 2;
                // Credited rows show their stat, while the active row shows the counting
                // displayValue.
                int value = idx < stage ? stats[slot] : (idx == stage ? displayValue : 0);
                buf.setLength(0);
                if (slot == 0) {
                    if (value == 0) {
                        buf.append("00:00");
                    } else {
                        // Example: 12345 is shown as "12:34", and 5040 as "05:04".
                        buf.append(value / 10000).append((value / 1000) % 10);
                        buf.append(":").append((value % 1000) / 100).append((value % 100) / 10);
                    }
                } else if (slot == 4) {
                    // Prints as value/total, e.g. 3/15.
                    buf.append(value).append("/").append(total);
                } else if (slot == 2) {
                    // Divides by 1000 to seconds and prints mm:ss: 125000 becomes 125, shown as
                    // 02:05.
                    buf.append((value = value / 1000) / 60 / 10).append((value / 60) % 10).append(":").append((value / 10) % 6).append(value % 10);
                } else if (slot == 6) {
                    // The slot-6 value is shown shifted by offset.
                    buf.append(offset + value);
                } else {
                    buf.append(value);
                }
                if (slot == 7) buf.append("%");
                if (value > 0 && slot == 8) g.setColor(-256);
                g.drawString(buf.toString(), rightEdge, y, 24);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        // Once all rows are credited, a line below row 4 shows the car sprite, the caption for row
        // 5 (slot 8) and slot 8's raw stat, with no count-up.
        if (stage >= 5) {
            int rowY = list.getItem(4).getOriginY() + list.getItem(4).getHeight();
            int rowHeight = list.getItem(4).getHeight() + 5;
            int textY = rowY + (rowHeight - g.getFont().getHeight()) / 2;
            int spriteY = rowY + (rowHeight - RaceGame.carSprite.getHeight()) / 2;
            int leftX = list.getItem(0).getCell(1).getX();
            int value = stats[8];
            String cashStr = "" + value;
            int x0 = list.getItem(0).getCell(0).getX();
            RaceGame.carSprite.setPosition(x0 + 3, spriteY);
            RaceGame.carSprite.paint(g);
            g.drawString(labelFor(5), leftX, textY, 20);
            g.setColor(-256);
            g.drawString(cashStr, RaceGame.screenWidth - 10, textY, 24);
        }

        // The total row is two row heights, each plus a 5-pixel gap, below row 4's top, and it is
        // drawn at every stage.
        int totalRowY = list.getItem(4).getOriginY() + 2 * (list.getItem(4).getHeight() + 5);
        int totalRowSpriteY = totalRowY + (g.getFont().getHeight() - 23) / 2;
        int totalRowLeftX = list.getItem(0).getCell(1).getX();
        g.setColor(53, 72, 86);
        g.fillRect(0, totalRowSpriteY, RaceGame.screenWidth, 23);
        g.setColor(-1);
        sprite.setFrame(5);
        sprite.setPosition(list.getItem(0).getCell(0).getX() + 2, totalRowSpriteY + (23 - sprite.getHeight()) / 2);
        sprite.paint(g);
        if (newBest) g.setColor(-256);
        // With a new best, the total is drawn only on every other 500 ms, so it blinks.
        if (!newBest || (newBest && System.currentTimeMillis() / 500L % 2L == 0L)) {
            g.drawString(RaceGame.strings[147].toUpperCase(), totalRowLeftX, totalRowY, 20);
            // Credited rewards plus the running row's tickCounter plus extra, clamped at 0, so the
            // total climbs step by step.
            int totalValue = totalReward + tickCounter + extra;
            if (totalValue < 0) totalValue = 0;
            String totalText = "" + totalValue;
            g.drawString(totalText, RaceGame.screenWidth - 10, totalRowY, 24);
        }
    }
}
