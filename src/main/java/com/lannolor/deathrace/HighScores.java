/*
 * Keeps three ten-entry high-score tables, a combined table, and the player's best score for each
 * row and column, and draws the screen that lists them. Scores enter through submitScore, which
 * stores a new best in the grid, adds the gain to the player's table total and re-sorts that table
 * with updateRanking; category 0 is rebuilt by computeRankings from each name's sum across the
 * three tables. showCategory turns the chosen table into list rows and scrolls to the player,
 * paint draws the banner, icons and list, and handleKey switches categories. save and load move
 * comma-separated records 2 to 5 through the shared parsePos cursor, and paint needs loadSprites
 * first.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.TextMessage2;

import unnamed.CellGroup;
import unnamed.Geometry;
import unnamed.ItemMenu;
import unnamed.ItemPart;
import unnamed.ObjectVector;
import unnamed.TextLabel;

/**
 * One shared instance comes from getInstance; each table is a pair of parallel vectors where index
 * i of the names matches index i of the scores, and the player's name is looked up in them by
 * equality.
 */
public final class HighScores {
    private ObjectVector names1;
    private ObjectVector names2;
    private ObjectVector scores1;
    private ObjectVector scores2;
    /**
     * Fifteen rows of three columns; scoreAt and submitScore address it as row * 3 + column - 4,
     * so columns run from 4 to 6.
     */
    private int[] grid;
    private String playerName;
    private Sprite topTileSprite;
    private Sprite selectorSprite;
    private ItemMenu scrollList;
    /**
     * Height of the banner strip; 27 until loadSprites sets it to the top tile sprite's height.
     */
    private static int barHeight;
    /**
     * Top y of the banner; 44 until loadSprites puts it one pixel below the HUD.
     */
    private static int barTop = 44;
    /**
     * 0 shows the combined table and 1 to 3 the matching names/scores pair; paint also uses it to
     * pick the title and the framed icon.
     */
    private int category;
    /**
     * Read position in the record being parsed by readToken; reset to 0 before each record.
     */
    private int parsePos;
    private Font font;
    private static HighScores instance;
    private static final String[] defaultNames;
    private static final int[] defaultScoresSet1;
    private static final int[] defaultScoresSet2;
    private static final int[] defaultScoresSet3;
    private ObjectVector names3;
    private ObjectVector scores3;
    /**
     * Combined table built by computeRankings and cut to ten entries.
     */
    private ObjectVector allNames;
    private ObjectVector allTotals;
    /**
     * Row of the player in the shown list, used by paint to place the highlight bar.
     */
    private int selectedRow;
    /**
     * Left x of the first of the four category icons, set by loadSprites.
     */
    private int selectorX;

    /**
     * Creates the three tables empty; they get entries from resetDefaults or load.
     */
    public HighScores() {
        this.names1 = new ObjectVector();
        this.names2 = new ObjectVector();
        this.scores1 = new ObjectVector();
        this.scores2 = new ObjectVector();
        this.names3 = new ObjectVector();
        this.scores3 = new ObjectVector();
        this.scrollList = new ItemMenu(RaceGame.screenWidth - 14, 150, 172);
    }

    /**
     * Rebuilds the list for one category and marks the player's row. For category 0 the combined
     * table is recomputed first so it reflects the current three tables. Each row is a CellGroup
     * of a 10-wide pad, a name cell, a score cell and another pad, built from entries 0 to 9, so
     * the chosen lists need at least ten entries.
     */
    public final void showCategory(final int category) {
        if (category == 0) {
            this.computeRankings();
        }
        this.category = category;
        final int table = category;
        final HighScores screen = this;
        final CellGroup[] rows = new CellGroup[10];
        if (table == 0) {
            screen.computeRankings();
        }
        final ObjectVector nameList = screen.getNameList(table);
        final ObjectVector scoreList = screen.getScoreList(table);
        final int row;
        // The player's index drives both the scrolling and the recolouring below.
        final int selectedRow = row = nameList.indexOfFrom(screen.playerName, 0);
        screen.selectedRow = row;
        final int rowWidth = screen.scrollList.getWidth() + 0;
        screen.scrollList.setColors(-1, -1);
        for (int i = 0; i < 10; ++i) {
            final TextLabel leftPad = new TextLabel("", 1, screen.font, null, 10);
            leftPad.align(1);
            final TextLabel nameLabel = new TextLabel(nameList.elementAt(i).toString(), 1, screen.font, null, 40);
            nameLabel.align(6);
            final TextLabel scoreLabel = new TextLabel(((Integer) scoreList.elementAt(i)).toString(), 1, screen.font, null, 40);
            scoreLabel.align(10);
            final TextLabel rightPad = new TextLabel("", 1, screen.font, null, 10);
            rightPad.align(1);
            rows[i] = new CellGroup(rowWidth, new ItemPart[]{leftPad, nameLabel, scoreLabel, rightPad});
        }
        screen.scrollList.setItems(rows, 3);
        screen.scrollList.hideSelection(false);
        ItemMenu.highlightColor = -8355712;
        screen.scrollList.setHeader((CellGroup) null);
        // The list starts below the banner and the road tile row that paint draws under it; its
        // height leaves 10 pixels at the bottom.
        final int listTop = HighScores.barTop + HighScores.barHeight + RaceGame.roadTile.getHeight();
        final int listHeight = RaceGame.bottomY + RaceGame.titleY - listTop - 10;
        screen.scrollList.setPosition(7, listTop);
        screen.scrollList.layout(rowWidth, listHeight);
        screen.scrollList.alignItems(2);
        // scroll until the player's row is visible
        for (int targetOffset = (screen.scrollList.getItem(0).getHeight() + 5) * (selectedRow + 1) - 5 - screen.scrollList.getHeight2(); Geometry.absInt(screen.scrollList.getScrollOffset()) < targetOffset; screen.scrollList.setPosition(screen.scrollList.getX(), screen.scrollList.getY())) {
            // The target treats each row as its height plus 5, minus the visible height: rows 20
            // high, the player at row 7 and 100 visible give (20+5)*8-5-100 = 95, so the list
            // steps until its absolute offset reaches 95; a target of zero or less means no steps.
            screen.scrollList.stepForward();
        }
        // Recolours the player's name and score cells for both states 1 and 2 that setColor takes,
        // so that row stands apart from the others.
        final TextLabel nameCell = (TextLabel) screen.scrollList.getItem(row).getCell(1);
        final TextLabel scoreCell = (TextLabel) screen.scrollList.getItem(row).getCell(2);
        nameCell.setColor(-16777216, 1);
        nameCell.setColor(-16777216, 2);
        scoreCell.setColor(-16777216, 1);
        scoreCell.setColor(-16777216, 2);
    }

    /**
     * Draws from top to bottom: the banner tiles with a line above and below, a coin sprite at
     * each end with the left one mirrored (transform 2, Sprite.TRANS_MIRROR), four category icons,
     * the road tile row with the title, a frame round the current icon, then the list.
     */
    public final void paint(final Graphics graphics) {
        RaceGame.paintBottomBar(graphics);
        graphics.setColor(-1);
        final Graphics bannerGraphics = graphics;
        final HighScores banner = this;
        // Tiles the top sprite across the full width; the last tile may run past the right edge.
        for (int i = 0; i < RaceGame.screenWidth; i += banner.topTileSprite.getWidth()) {
            banner.topTileSprite.setPosition(i, HighScores.barTop);
            banner.topTileSprite.paint(bannerGraphics);
        }
        bannerGraphics.setColor(-16777216);
        bannerGraphics.drawLine(0, HighScores.barTop - 1, RaceGame.screenWidth, HighScores.barTop - 1);
        bannerGraphics.drawLine(0, HighScores.barTop + HighScores.barHeight + 1, RaceGame.screenWidth, HighScores.barTop + HighScores.barHeight + 1);
        final int arrowY = HighScores.barTop + (HighScores.barHeight - RaceGame.coinSprite.getHeight()) / 2;
        RaceGame.coinSprite.setTransform(0);
        RaceGame.coinSprite.setPosition(RaceGame.screenWidth - RaceGame.coinSprite.getWidth() - 5, arrowY);
        RaceGame.coinSprite.paint(bannerGraphics);
        RaceGame.coinSprite.setTransform(2);
        RaceGame.coinSprite.setPosition(5, arrowY);
        RaceGame.coinSprite.paint(bannerGraphics);
        final int iconY = HighScores.barTop + (HighScores.barHeight - banner.selectorSprite.getHeight()) / 2;
        // Icon j uses frame 11 - j, so icon positions line up with categories 0 to 3 and the frame
        // drawn later at category * (width + 4) lands on the matching icon.
        for (int j = 0; j < 4; ++j) {
            banner.selectorSprite.setFrame(11 - j);
            banner.selectorSprite.setPosition(banner.selectorX + j * (banner.selectorSprite.getWidth() + 4), iconY);
            banner.selectorSprite.paint(bannerGraphics);
        }
        final Graphics titleGraphics = graphics;
        final HighScores titleOwner = this;
        // screenWidth / tileWidth + 1 tiles cover any remainder: width 240 with 32-wide tiles
        // gives 7 + 1 = 8 tiles.
        for (int k = 0; k < RaceGame.screenWidth / RaceGame.roadTile.getWidth() + 1; ++k) {
            RaceGame.roadTile.setPosition(k * RaceGame.roadTile.getWidth(), HighScores.barTop + HighScores.barHeight);
            RaceGame.roadTile.paint(titleGraphics);
        }
        titleGraphics.setColor(-4655873);
        String s = null;
        Label_0387: {
            // Category 0 and any value other than 1 to 3 fall to the default title.
            switch (titleOwner.category) {
                case 1: {
                    s = RaceGame.strings[131];
                    break Label_0387;
                }
                case 2: {
                    s = RaceGame.strings[132];
                    break Label_0387;
                }
                case 3: {
                    s = RaceGame.strings[130];
                    break Label_0387;
                }
                default: {
                    s = RaceGame.strings[92];
                    break Label_0387;
                }
            }
        }
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring the title across the screen and
        // vertically inside the road tile row.
        titleGraphics.drawString(s, RaceGame.screenCenterX, RaceGame.roadTile.getY() + (RaceGame.roadTile.getHeight() - titleOwner.font.getHeight()) / 2, 17);
        final Graphics markGraphics = graphics;
        final HighScores markOwner = this;
        // Same centring as selectorX: four icons plus three 4-pixel gaps, so 20-wide icons and
        // centre 120 put the first at 120 - 92 / 2 = 74.
        final int firstIconX = RaceGame.screenCenterX - (4 * markOwner.selectorSprite.getWidth() + 12) / 2;
        final HighScores marker = markOwner;
        final int rectX = firstIconX + marker.category * (marker.selectorSprite.getWidth() + 4);
        final int rectY = barTop + (barHeight - marker.selectorSprite.getHeight()) / 2;
        markGraphics.setColor(-4655873);
        markGraphics.drawRect(rectX, rectY, marker.selectorSprite.getWidth() - 1, marker.selectorSprite.getHeight() - 1);
        // The clip is saved and narrowed to the list's visible area so the highlight and rows
        // cannot draw over the banner, then restored afterwards.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, this.scrollList.getY(), RaceGame.screenWidth, this.scrollList.getHeight2());
        graphics.setColor(-4655873);
        final CellGroup item = this.scrollList.getItem(this.selectedRow);
        // The highlight is filled before the list paints so the rows draw on top; adding the
        // scroll offset keeps it under the scrolled row.
        graphics.fillRect(item.getOriginX(), item.getOriginY() + this.scrollList.getScrollOffset(), item.getWidth(), item.getHeight());
        this.scrollList.paint(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Columns run 4 to 6: row 2, column 5 reads grid[2 * 3 + 5 - 4] = grid[7].
     */
    public final int scoreAt(final int row, final int column) {
        return this.grid[row * 3 + column - 4];
    }

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static HighScores getInstance() {
        if (HighScores.instance == null) {
            HighScores.instance = new HighScores();
        }
        return HighScores.instance;
    }

    /**
     * Re-sorts the player's entry in each of the three tables; initialize calls it after zeroing
     * those entries.
     */
    private void updateAllRankings() {
        this.updateRanking(1);
        this.updateRanking(2);
        this.updateRanking(3);
    }

    // moves the player's entry to its place by score
    private void updateRanking(final int table) {
        ObjectVector names = null;
        ObjectVector scores = null;
        switch (table) {
            case 1: {
                names = this.names1;
                scores = this.scores1;
                break;
            }
            case 2: {
                names = this.names2;
                scores = this.scores2;
                break;
            }
            case 3: {
                names = this.names3;
                scores = this.scores3;
                break;
            }
            default: {
                names = this.names1;
                scores = this.scores1;
                break;
            }
        }
        // The player's name must be in the chosen table; its score is taken out and the entry
        // removed before the search for its new place.
        final int index = names.indexOfFrom(this.playerName, 0);
        final int score = (int)scores.elementAt(index);
        scores.removeElementAt(index);
        names.removeElementAt(index);
        int insertAt = scores.elementCount;
        // Scanning downward and overwriting leaves insertAt at the lowest index whose score is not
        // above the player's, so the player goes ahead of equal scores: scores 300, 200, 100 with
        // the player at 200 give index 1; if every score is higher, insertAt stays at the count
        // and the entry is appended.
        for (int i = scores.elementCount - 1; i >= 0; --i) {
            if ((int)scores.elementAt(i) <= score) {
                insertAt = i;
            }
        }
        if (insertAt < scores.elementCount) {
            scores.insertElementAt(new Integer(score), insertAt);
            names.insertElementAt(this.playerName, insertAt);
        }
        else {
            scores.addElement(new Integer(score));
            names.addElement(this.playerName);
        }
    }

    /**
     * Keeps the best score per row and column, and raises the player's table total by each
     * improvement. Columns 4, 5 and 6 map to tables 1, 2 and 3; any other column leaves table 0.
     * Only a higher score counts: an old best of 500 and a new 800 add 300 to the total, then
     * updateRanking re-sorts that table.
     */
    public final void submitScore(final int row, final int column, final int score) {
        int table = 0;
        switch (column) {
            case 4: {
                table = 1;
                break;
            }
            case 5: {
                table = 2;
                break;
            }
            case 6: {
                table = 3;
                break;
            }
        }
        final int oldScore = this.scoreAt(row, column);
        if (score > oldScore) {
            this.grid[row * 3 + column - 4] = score;
            final ObjectVector nameList = this.getNameList(table);
            final ObjectVector scoreList = this.getScoreList(table);
            final int index = nameList.indexOfFrom(this.playerName, 0);
            scoreList.setElementAt(new Integer((int)scoreList.elementAt(index) + score - oldScore), index);
            this.updateRanking(table);
        }
    }

    /**
     * Zeroes the player's total in each table and the whole grid, then moves the player's entry
     * down to its new place in every table.
     */
    public final void initialize() {
        this.scores1.setElementAt(new Integer(0), this.names1.indexOfFrom(this.playerName, 0));
        this.scores2.setElementAt(new Integer(0), this.names2.indexOf(this.playerName));
        this.scores3.setElementAt(new Integer(0), this.names3.indexOf(this.playerName));
        this.grid = new int[45];
        this.updateAllRankings();
    }

    /**
     * Returns the first default name absent from the list, falling back to the first default; with
     * eleven defaults, a list of ten names always leaves one free.
     */
    private static String pickUnusedName(final ObjectVector list) {
        String unusedName = HighScores.defaultNames[0];
        for (int i = 0; i < HighScores.defaultNames.length; ++i) {
            if (list.indexOfFrom(HighScores.defaultNames[i], 0) == -1) {
                unusedName = HighScores.defaultNames[i];
                break;
            }
        }
        return unusedName;
    }

    /**
     * Renames or replaces the player's entry in each table; on a call made while no name is set
     * yet, the tables are left as they are.
     */
    public final void setPlayerName(final String playerName, final boolean keepEntry) {
        final ObjectVector[] nameLists = { this.names1, this.names2, this.names3 };
        final ObjectVector[] scoreLists = { this.scores1, this.scores2, this.scores3 };
        if (this.playerName != null) {
            for (int i = 0; i < nameLists.length; ++i) {
                final ObjectVector names = nameLists[i];
                final int oldIndex = names.indexOfFrom(this.playerName, 0);
                // With the old name missing, slot 9 is overwritten with the new name and a zero
                // score, so each table must hold ten entries.
                if (oldIndex == -1) {
                    names.removeElementAt(9);
                    names.addElement(playerName);
                    scoreLists[i].setElementAt(new Integer(0), 9);
                }
                else {
                    // Another entry already using the new name is renamed to a free default so the
                    // new name is not found twice; when the new name equals the old one this hits
                    // the player's own entry, which keepEntry then restores.
                    final int clashIndex = names.indexOf(playerName);
                    if (clashIndex != -1) {
                        names.setElementAt(pickUnusedName(names), clashIndex);
                    }
                    // keepEntry renames the player's entry in place and keeps its score; otherwise
                    // the old entry stays under its old name and the player takes slot 9 with
                    // zero.
                    if (keepEntry) {
                        names.setElementAt(playerName, oldIndex);
                    }
                    else {
                        names.removeElementAt(9);
                        names.addElement(playerName);
                        scoreLists[i].setElementAt(new Integer(0), 9);
                    }
                }
            }
        }
        this.playerName = playerName;
    }

    /**
     * showCategory and paint use this font for the labels and the title's vertical centring, so it
     * must be set before them.
     */
    public final void setFont(final Font font) {
        this.font = font;
    }

    /**
     * Empties all six table vectors and replaces the grid with a zero-filled 45-entry array; the
     * combined table is left as it is.
     */
    private void clearAll() {
        this.names1.removeAllElements();
        this.names2.removeAllElements();
        this.names3.removeAllElements();
        this.scores1.removeAllElements();
        this.scores2.removeAllElements();
        this.scores3.removeAllElements();
        this.grid = new int[45];
    }

    /**
     * Fills each table with the first ten default names (the eleventh serves only pickUnusedName)
     * and that table's score set, then sets an empty player name; setPlayerName then finds that
     * name non-null but absent, so the player takes slot 9 with a zero score in each table.
     */
    public final void resetDefaults() {
        this.clearAll();
        for (int i = 0; i < 10; ++i) {
            this.names1.addElement(HighScores.defaultNames[i]);
            this.scores1.addElement(new Integer(HighScores.defaultScoresSet1[i]));
            this.names2.addElement(HighScores.defaultNames[i]);
            this.scores2.addElement(new Integer(HighScores.defaultScoresSet2[i]));
            this.names3.addElement(HighScores.defaultNames[i]);
            this.scores3.addElement(new Integer(HighScores.defaultScoresSet3[i]));
        }
        for (int j = 0; j < 15; ++j) {
            this.grid[j * 3] = 0;
            this.grid[j * 3 + 1] = 0;
            this.grid[j * 3 + 2] = 0;
        }
        this.playerName = "";
        this.setPlayerName(this.playerName, false);
    }

    /**
     * Writes table 3 to record 2, table 2 to record 3, table 1 to record 4 and the grid to record
     * 5, the same numbers load reads; RaceGame.addClockTime(2) follows each write.
     */
    public final void save(final TextMessage2 store) {
        this.saveTier3(store);
        RaceGame.addClockTime(2);
        this.saveTier2(store);
        RaceGame.addClockTime(2);
        this.saveTier1(store);
        RaceGame.addClockTime(2);
        this.saveGrid(store);
        RaceGame.addClockTime(2);
    }

    public final void saveTier3(final TextMessage2 store) {
        writeTable(this.names3, this.scores3, store, 2);
    }

    public final void saveTier2(final TextMessage2 store) {
        writeTable(this.names2, this.scores2, store, 3);
    }

    public final void saveTier1(final TextMessage2 store) {
        writeTable(this.names1, this.scores1, store, 4);
    }

    /**
     * Writes all 45 values in row order, each followed by a comma, so load can read them back
     * three per row.
     */
    public final void saveGrid(final TextMessage2 store) {
        final StringBuffer sb = new StringBuffer();
        final String s = ",";
        for (int j = 0; j < 15; ++j) {
            sb.append(this.grid[j * 3]).append(s);
            sb.append(this.grid[j * 3 + 1]).append(s);
            sb.append(this.grid[j * 3 + 2]).append(s);
        }
        store.write(sb.toString(), 5);
    }

    /**
     * Writes name,score, pairs for the first ten entries; every token ends with a comma because
     * readToken takes text up to the next comma, and the table must hold at least ten entries.
     */
    private static void writeTable(final ObjectVector names, final ObjectVector scores, final TextMessage2 store, final int recordId) {
        final StringBuffer sb = new StringBuffer();
        final String s = ",";
        for (int j = 0; j < 10; ++j) {
            sb.append(names.elementAt(j)).append(s);
            sb.append(scores.elementAt(j)).append(s);
        }
        store.write(sb.toString(), recordId);
    }

    // builds the overall table from the sum of each name's scores in all three tables
    private void computeRankings() {
        // Collects each distinct name across the three tables in first-seen order, up to 30 names.
        final ObjectVector uniqueNames = new ObjectVector();
        final ObjectVector[] nameLists = { this.names1, this.names2, this.names3 };
        final ObjectVector[] scoreLists = { this.scores1, this.scores2, this.scores3 };
        this.allNames = new ObjectVector();
        this.allTotals = new ObjectVector();
        for (int i = 0; i < nameLists.length; ++i) {
            final ObjectVector names = nameLists[i];
            for (int j = 0; j < names.elementCount; ++j) {
                final String name = names.elementAt(j).toString();
                if (uniqueNames.indexOfFrom(name, 0) == -1) {
                    uniqueNames.addElement(name);
                }
            }
        }
        for (int k = 0; k < uniqueNames.elementCount; ++k) {
            // A name absent from a table adds nothing for that table.
            int total = 0;
            final String candidate = uniqueNames.elementAt(k).toString();
            for (int l = 0; l < nameLists.length; ++l) {
                final int index = nameLists[l].indexOfFrom(candidate, 0);
                if (index != -1) {
                    total += (int)scoreLists[l].elementAt(index);
                }
            }
            // rank counts totals strictly greater, so the list stays in descending order and a new
            // total goes ahead of equal ones: totals 500, 300 with a new 300 give rank 1.
            int rank = 0;
            for (int m = 0; m < this.allTotals.elementCount; ++m) {
                if ((int)this.allTotals.elementAt(m) > total) {
                    ++rank;
                }
            }
            this.allTotals.insertElementAt(new Integer(total), rank);
            this.allNames.insertElementAt(candidate, rank);
        }
        // A player ranked 11th or lower is copied into slot 9 so it still appears among the ten
        // rows kept; setSize then drops the rest.
        final int playerIndex = this.allNames.indexOf(this.playerName);
        if (playerIndex >= 10) {
            this.allNames.setElementAt(this.allNames.elementAt(playerIndex), 9);
            this.allTotals.setElementAt(this.allTotals.elementAt(playerIndex), 9);
        }
        this.allTotals.setSize(10);
        this.allNames.setSize(10);
    }

    public static String emptyString() {
        return "";
    }

    /**
     * Reads the next token and parses it; a non-numeric token makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int readInt(final String s) {
        return Integer.parseInt(this.readToken(s));
    }

    /**
     * Any value other than 1 to 3 selects the combined table, which holds data only after
     * computeRankings has run.
     */
    private ObjectVector getNameList(final int table) {
        ObjectVector list = null;
        switch (table) {
            case 1: {
                list = this.names1;
                break;
            }
            case 2: {
                list = this.names2;
                break;
            }
            case 3: {
                list = this.names3;
                break;
            }
            default: {
                list = this.allNames;
                break;
            }
        }
        return list;
    }

    /**
     * Uses the same mapping as getNameList, so the two lists returned for one table match index
     * for index.
     */
    private ObjectVector getScoreList(final int table) {
        ObjectVector list = null;
        switch (table) {
            case 1: {
                list = this.scores1;
                break;
            }
            case 2: {
                list = this.scores2;
                break;
            }
            case 3: {
                list = this.scores3;
                break;
            }
            default: {
                list = this.allTotals;
                break;
            }
        }
        return list;
    }

    // returns the next comma-terminated token starting at parsePos
    private String readToken(final String s) {
        // A missing comma gives -1 and substring throws, so every token, the last included, must
        // end with a comma.
        final int comma = s.indexOf(",", this.parsePos);
        final String token = s.substring(this.parsePos, comma);
        this.parsePos = comma + 1;
        return token;
    }

    /**
     * Sums the player's entry from each table; the name must be present in all three.
     */
    public final int getTotalScore() {
        return (int)this.scores1.elementAt(this.names1.indexOfFrom(this.playerName, 0)) + (int)this.scores2.elementAt(this.names2.indexOfFrom(this.playerName, 0)) + (int)this.scores3.elementAt(this.names3.indexOfFrom(this.playerName, 0));
    }

    /**
     * Replaces all tables and the grid from records 2 to 5, the numbers save writes; parsePos is
     * reset before each record because readToken continues from it.
     */
    public final void load(final TextMessage2 store) {
        this.clearAll();
        this.readTable(this.names3, this.scores3, store, 2);
        this.readTable(this.names2, this.scores2, store, 3);
        this.readTable(this.names1, this.scores1, store, 4);
        this.parsePos = 0;
        final String data = store.read(5);
        for (int j = 0; j < 15; ++j) {
            this.grid[j * 3] = this.readInt(data);
            this.grid[j * 3 + 1] = this.readInt(data);
            this.grid[j * 3 + 2] = this.readInt(data);
        }
    }

    /**
     * Appends ten name and score pairs; clearAll empties the vectors first, so the ten land at
     * indices 0 to 9.
     */
    private void readTable(final ObjectVector names, final ObjectVector scores, final TextMessage2 store, final int recordId) {
        this.parsePos = 0;
        final String data = store.read(recordId);
        for (int j = 0; j < 10; ++j) {
            names.addElement(this.readToken(data));
            scores.addElement(new Integer(this.readInt(data)));
        }
    }

    /**
     * Drops the sprite references; loadSprites must run again before the next paint, which draws
     * both sprites.
     */
    public final void releaseSprites() {
        this.topTileSprite = null;
        this.selectorSprite = null;
    }

    /**
     * Sets the banner geometry from the loaded sprites; selectorX centres four icons with three
     * 4-pixel gaps, a total width of 4w + 12.
     */
    public final void loadSprites() {
        this.topTileSprite = RaceGame.createSprite(139);
        this.selectorSprite = RaceGame.createSprite(82);
        this.selectorX = RaceGame.screenCenterX - (4 * this.selectorSprite.getWidth() + 12) / 2;
        HighScores.barTop = RaceGame.hudHeight + 1;
        HighScores.barHeight = this.topTileSprite.getHeight();
    }

    /**
     * Only event type 0 is handled. Every key goes to the list first; Canvas.KEY_NUM2 (50) and
     * KEY_NUM8 (56) also send codes 85 and 87 to it, while KEY_NUM4 (52) or 88 and KEY_NUM6 (54)
     * or 86 move to the previous or next category.
     */
    public final void handleKey(final int keyCode, final int eventType) {
        switch (eventType) {
            case 0: {
                this.scrollList.handleKey(keyCode);
                switch (keyCode) {
                    case 50: {
                        this.scrollList.handleKey(85);
                        break;
                    }
                    case 52:
                    case 88: {
                        // Adding 3 before the modulo steps back without going negative: 0 becomes
                        // 3, and 2 becomes 1.
                        this.category = (this.category + 3) % 4;
                        this.showCategory(this.category);
                        break;
                    }
                    case 56: {
                        this.scrollList.handleKey(87);
                        break;
                    }
                    case 54:
                    case 86: {
                        this.category = (this.category + 1) % 4;
                        this.showCategory(this.category);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void refresh() {
        // Re-applies the list's current position before asking it to refresh.
        this.scrollList.setPosition(this.scrollList.getX(), this.scrollList.getY());
        this.scrollList.refresh();
    }

    static {
        // Each default score set holds ten scores, one per table row, while defaultNames has an
        // eleventh name kept free for pickUnusedName.
        HighScores.barHeight = 27;
        defaultNames = new String[] { "Big Boss", "Kovalsky", "Diane", "Humphrey", "Janet", "Frank", "Bob", "Cooper", "Dale", "John", "Norris" };
        defaultScoresSet1 = new int[] { 3000000, 2600000, 2300000, 2000000, 1600000, 1300000, 1000000, 600000, 400000, 0 };
        defaultScoresSet2 = new int[] { 3000000, 2750000, 2450000, 2000000, 1750000, 1450000, 1000000, 750000, 350000, 0 };
        defaultScoresSet3 = new int[] { 3000000, 2650000, 2250000, 2000000, 1650000, 1250000, 1000000, 650000, 250000, 0 };
    }
}
