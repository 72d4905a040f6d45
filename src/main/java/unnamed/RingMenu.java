/*
 * Shows its items either as an ordinary ItemMenu list or, in ring mode, as cells placed on a
 * circle around (centerX, centerY). setupRing builds the ring; if a ring was already shown, the
 * old cells first shrink into the center and the new ones then grow out. Changing the selection
 * with a direction sets spinning, and refresh must run once per frame to turn restAngle toward
 * targetAngle and step the radius, each step calling layoutItems. handleKey ignores keys until
 * both motions end.
 */
package unnamed;

import com.lannolor.deathrace.RaceGame;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class RingMenu extends ItemMenu {
  /**
   * 1 turns the ring by adding stepAngle each refresh, -1 by subtracting it, and 0 makes
   * setSelectedIndex jump straight to the target angle.
   */
  private int direction = 1;
  /**
   * Shared by all menus: slots 1 and 2 load once, slot 0 only for control types 17 and 27.
   */
  public static Sprite[] sprites = new Sprite[3];
  private int radius = 80;
  /**
   * Angle in degrees the current cells are laid out at; targetAngle is where spinning stops.
   */
  private int restAngle = 0;
  /**
   * Fixed angle of the outgoing cells while they shrink.
   */
  private int startAngle;
  private int targetAngle = 0;
  private int stepAngle;
  private int centerX = RaceGame.screenCenterX;
  private int centerY = 182;
  /**
   * Previous cells, kept only while they shrink away.
   */
  private CellGroup[] ringItems;
  private int currentRadius;
  private int radiusStep;
  private Point endPoint = new Point();
  private Point startPoint = new Point();
  private int startIndex;
  private boolean overflow;
  private String[] labels;
  private ObjectVector ringPoints = new ObjectVector();
  private boolean spinning = false;
  private boolean animating = false;
  private boolean ringMode;
  private Vector2 ringTransform = new Vector2();

  public RingMenu(final int width, final int height, final int styleId) {
    super(width, height, 172);
    this.ringTransform.pushState();
  }

  public final void paint(final Graphics g) {
    RingMenu self;
    self = this;
    if (self.ringMode) {
      int itemIndex;
      CellGroup[] items;
      // While shrinking, the old cells are drawn, otherwise the current ones. Drawing starts one
      // past the selected index and wraps, so the selected cell is drawn last, on top: with 4
      // items and index 1 the order is 2, 3, 0, 1.
      if (self.animating && !self.isGrowing() && self.ringItems != null) {
        for (int i = 0; i < self.ringItems.length; i++) {
          itemIndex =
              (self.startIndex + 1 + i) % self.ringItems.length;
          self.ringItems[itemIndex].paint(g);
        }
      }
      if (!self.animating || self.animating && self.isGrowing()) {
        items = self.getItems();
        for (int i = 0; i < items.length; i++) {
          itemIndex = (self.getSelectedIndex() + 1 + i) % items.length;
          items[itemIndex].paint(g);
        }
      }
    } else {
      if (self.overflow) {
        // In list mode an overflowing menu gets a 7-pixel-wide strip to the right of its box.
        g.setColor(0xff1f282c);
        g.fillRect(self.getX() + self.getWidth() + 2,
            self.getY(), 7, self.getHeight2());
      }
      super.paint(g);
    }
  }

  public static void loadSprites(int controlType) {
    if (RingMenu.sprites[1] == null) {
      RingMenu.sprites[1] = RaceGame.createSprite(46);
      RingMenu.sprites[2] = RaceGame.createSprite(30);
    }
    switch (controlType) {
      case 17:
      case 27:
        RingMenu.sprites[0] = RaceGame.createSprite(108);
        break;
      default:
        break;
    }
  }

  public static void releaseSprites(int controlType) {
    switch (controlType) {
      case 17:
      case 27:
        RingMenu.sprites[0] = null;
        break;
      default:
        break;
    }
  }

  /**
   * Rounds to nearest with exact halves going down: 720/7 gives 103 (remainder 6), 5/2 gives 2.
   */
  private static int divideRounded(int dividend, int divisor) {
    int result;
    result = dividend / divisor;
    if (dividend % divisor > divisor / 2) {
      result++;
    }
    return result;
  }

  private boolean isGrowing() {
    RingMenu self;
    self = this;
    if (self.radiusStep > 0) {
      return true;
    }
    return false;
  }

  public final void setItemData(int[] data, int itemIndex) {
    RingMenu self;
    self = this;
    ((ToggleItem) self.getItems()[itemIndex].getCell(0))
        .setFrames(data);
  }

  public final void resetLayout() {
    RingMenu self;
    self = this;
    self.animating = false;
    self.ringItems = null;
    self.setCenter(self.centerX, self.centerY);
  }

  public final boolean isIdle() {
    RingMenu self;
    self = this;
    if (!self.animating && !self.spinning) {
      return true;
    }
    return false;
  }

  public final boolean isAnimating() {
    return this.animating;
  }

  /**
   * Ignored while spinning or resizing, so a step cannot start before the last one ends.
   */
  public final void handleKey(int key) {
    RingMenu self;
    self = this;
    if (!self.spinning && !self.animating) {
      switch (key) {
        case 50:
        case 52:
        case 85:
        case 88:
          self.stepBackward();
          return;
        case 54:
        case 56:
        case 86:
        case 87:
          self.stepForward();
          return;
      }
    }
  }

  public final void stepForward() {
    RingMenu self;
    self = this;
    if (!self.ringMode) {
      super.stepForward();
      return;
    }
    self.direction = -1;
    int newIndex;
    // Wraps past the end: with 5 items, index 4 moves to 0.
    newIndex = (self.getSelectedIndex() + 1) % self.getItems().length;
    self.setSelectedIndex(newIndex);
  }

  public final void stepBackward() {
    RingMenu self;
    self = this;
    if (!self.ringMode) {
      super.stepBackward();
      return;
    }
    self.direction = 1;
    int newIndex;
    // Adding the length keeps the operand non-negative, so index 0 of 5 moves to 4.
    newIndex = (self.getSelectedIndex() + self.getItems().length - 1)
        % self.getItems().length;
    self.setSelectedIndex(newIndex);
  }

  public final void setItemsWithTitle(final String[] items, final String title,
      final int width, final Font f, final Theme theme,
      final int justify) {
    RingMenu self;
    self = this;
    self.ringMode = false;
    super.setItemsWithTitle(items, title, width, f, theme, justify);
  }

  public final void setupRing(final ToggleItem[] items, final int radius,
      final String[] labels, String title, int titleHeight, final Font f,
      final Theme theme) {
    RingMenu self;
    self = this;
    int centerX;
    centerX = self.centerX;
    int centerY;
    centerY = self.centerY;
    CellGroup[] itemCells;
    if (title != null) {
      self.setText(title, 1, f, theme, 65);
    }
    self.radius = radius;
    // labels sets the item count, so items needs at least as many elements; each cell is a square
    // with side getAltWidth.
    itemCells = new CellGroup[labels.length];
    self.labels = labels;
    int idx;
    for (idx = 0; idx < itemCells.length; idx++) {
      items[idx].setLabel(labels[idx]);
      itemCells[idx] = new CellGroup(items[idx].getAltWidth(),
          new ItemPart[] { items[idx] });
      itemCells[idx].resize(items[idx].getAltWidth(),
          items[idx].getAltWidth());
    }
    if (self.ringMode) {
      self.ringItems = self.getItems();
      if (self.ringItems != null) {
        self.animating = true;
        // Starts the swap: with radius 80 the step is -16, so the old cells reach radius 0 after
        // five refreshes and the new ones are back at 80 after five more.
        self.currentRadius = self.radius;
        self.radiusStep = -self.radius / 5;
        self.startAngle = self.restAngle;
      }
      // Old selection, read before the item set is replaced.
      self.startIndex = self.getSelectedIndex();
    }
    if (self.getItems() != null) {
      self.setSelectedIndex(0);
    }
    self.setItems(itemCells, 2);
    if (self.ringMode && self.ringItems != null) {
      self.ringItems[0].setAlpha(2);
      self.ringItems[self.startIndex].setAlpha(1);
    }
    self.setSelectedIndex(0);
    self.setCenter(centerX, centerY);
    for (idx = 0; idx < itemCells.length; idx++) {
      // New cells start stacked on the center, where the grow animation begins.
      itemCells[idx].setOrigin(
          self.centerX - itemCells[idx].getCell(0).getWidth() / 2,
          self.centerY - itemCells[idx].getCell(0).getHeight() / 2);
    }
    self.direction = 0;
    self.restAngle = 0;
    self.targetAngle = 0;
    self.spinning = false;
    // Degrees turned per refresh, one sixth of a slice: 4 items give 15, so one step takes six
    // refreshes.
    self.stepAngle = 360 / itemCells.length / 6;
    // Ring mode is set last, so the setSelectedIndex calls above run with the earlier mode.
    self.ringMode = true;
  }

  public final int getCenterY() {
    return this.centerY;
  }

  public final int getHeight2() {
    RingMenu self;
    self = this;
    if (self.ringMode) {
      // Ring diameter plus half the first cell: radius 80 and a 40-pixel cell give 180. Needs
      // items to be set.
      return (self.radius << 1)
          + self.getItems()[0].getCell(0).getHeight() / 2;
    }
    return super.getHeight2();
  }

  public final int getWidth() {
    RingMenu self;
    self = this;
    if (self.ringMode) {
      return (self.radius << 1)
          + self.getItems()[0].getCell(0).getWidth() / 2;
    }
    return super.getWidth();
  }

  public final int getRadius() {
    return this.radius;
  }

  public final void setItemValue(int itemIndex, int cellIndex, Object label) {
    RingMenu self;
    self = this;
    if (self.ringMode) {
      // Keeps the label array and the item's own label in step.
      self.labels[itemIndex] = (String) label;
      ((ToggleItem) self.getItems()[itemIndex].getCell(cellIndex))
          .setLabel((String) label);
      return;
    }
    super.setItemValue(itemIndex, cellIndex, label);
  }

  /**
   * Computes one point per cell on the circle of the given radius into ringPoints, then sets each
   * cell's origin so its first cell is centered on its point, the selected one 2 pixels lower.
   */
  private void layoutItems(CellGroup[] cells, int centerX, int centerY, int radius,
      int startAngle) {
    int count = cells.length;
    final ObjectVector points = this.ringPoints;

    startPoint.set(centerX, centerY);
    endPoint.set(centerX, centerY + radius);
    this.ringTransform.set(startPoint, endPoint);

    int idx;
    // keep one point per item
    if (count != this.ringPoints.elementCount) {
      if (count > this.ringPoints.elementCount) {
        while (this.ringPoints.elementCount != count) {
          this.ringPoints.addElement(new Point());
        }
      } else if (this.ringPoints.elementCount > count) {
        this.ringPoints.setSize(count);
      }
    }

    for (idx = 0; idx < count; idx++) {
      // Slice angles are rounded per item, not accumulated: 7 items get 0, 51, 103, 154, 206, 257
      // and 309, and startAngle plus 90 is added before rotating.
      int sliceAngle = divideRounded(idx * 360, count);
      this.ringTransform.rotateBy(sliceAngle + startAngle + 90);
      final Point temp = (Point) points.elementAt(idx);
      temp.set(centerX + this.ringTransform.xInt(), centerY
          + this.ringTransform.yInt());

      // At rest, a point landing on the center column above the center is moved to exactly radius
      // pixels above it.
      if (!this.spinning && !this.animating && temp.getX() == this.centerX
          && temp.getY() < this.centerY && temp.getY() != this.centerY - this.radius) {
        temp.set(this.centerX, this.centerY - this.radius);
      }
    }

    // snap points that differ by at most 2 pixels vertically
    if (!this.animating && !this.spinning && radius == this.radius) {
      // Runs only at rest and full radius; each point is checked against every point, itself
      // included, and one lying 1 or 2 pixels lower than another takes its y, so 102 becomes 100;
      // later checks see moved values.
      for (idx = 0; idx < count; idx++) {
        int offset = 0;
        this.endPoint = (Point) points.elementAt(idx);
        for (int nextIdx = 0; nextIdx < count; nextIdx++) {
          offset = idx + nextIdx;
          Point nextPoint = (Point) points.elementAt(offset % count);
          int dy = this.endPoint.getY() - nextPoint.getY();
          if (dy <= 2 && dy > 0) {
            this.endPoint.set(this.endPoint.getX(), nextPoint.getY());
          }
        }
      }
    }

    for (idx = 0; idx < cells.length; idx++) {
      Point itemPos = (Point) this.ringPoints.elementAt(idx);
      if (idx == this.getSelectedIndex()) {
        cells[idx].setOrigin(itemPos.getX()
            - cells[idx].getCell(0).getWidth() / 2, itemPos.getY()
            - cells[idx].getCell(0).getHeight() / 2 + 2);
      } else {
        cells[idx].setOrigin(itemPos.getX()
            - cells[idx].getCell(0).getWidth() / 2, itemPos.getY()
            - cells[idx].getCell(0).getHeight() / 2);
      }
    }
  }

  public final void setCenter(int x, int y) {
    RingMenu self = this;
    CellGroup[] items = self.getItems();
    self.centerX = x;
    self.centerY = y;
    // While the shrink or grow animation runs, refresh does the layout instead.
    if (items != null && !self.animating) {
      self.layoutItems(items, x, y, self.radius, self.restAngle);
    }
  }

  public final void layout(int newWidth, int newHeight) {
    super.layout(newWidth, newHeight);
    if (this.ringMode) {
      setCenter((int) (newWidth + newWidth * (Geometry.isqrt(2L) >> 6)),
          (int) (newHeight + newHeight * (Geometry.isqrt(2L) >> 6)));
    }
  }

  public final void disableRing(boolean flag) {
    RingMenu self;
    self = this;
    self.ringMode = false;
  }

  public final void setItems(CellGroup[] cells, int style) {
    super.setItems(cells, style);
    int idx;
    int verticalPos;
    int ringBarHeight;
    // Overflow means the cells' heights plus 5-pixel gaps exceed getHeight2: three 30-pixel cells
    // need 100. Null cells give -5.
    ringBarHeight = this.getHeight2();
    verticalPos = 0;
    if (cells != null) {
      for (idx = 0; idx < cells.length; idx++) {
        verticalPos += cells[idx].getHeight() + 5;
      }
    }
    verticalPos -= 5;
    this.overflow = verticalPos > ringBarHeight;
  }

  /**
   * Ends any spin and jumps to item 0, since direction is cleared before the selection changes.
   */
  public final void finishSpin(int index, boolean flag) {
    RingMenu self;
    self = this;
    self.spinning = false;
    self.direction = 0;
    self.setSelectedIndex(0);
  }

  public final void setSelectedIndex(int itemIndex) {
    RingMenu self;
    self = this;
    super.setSelectedIndex(itemIndex);
    if (self.ringMode) {
      // The target is n minus the selected index slices, rounded like layoutItems' slices so the
      // selected cell turns to slice 0. With 7 items and index 2: 51 times 5 is 255, plus
      // divideRounded(15, 7) = 2 gives 257, and 103 + 257 = 360. Index 0 gives 360.
      int stepDegrees = 360 / self.getItems().length;
      int idx = self.getItems().length - self.getSelectedIndex();
      self.targetAngle = stepDegrees * idx;
      int remAngle = 360 % self.getItems().length;
      int remainder = idx * remAngle;
      self.targetAngle += RingMenu.divideRounded(remainder,
          self.getItems().length);
      // With no direction the ring jumps at once; otherwise refresh turns restAngle toward
      // targetAngle.
      if (self.direction == 0) {
        self.restAngle = self.targetAngle;
      } else {
        self.spinning = true;
      }
      self.setCenter(self.centerX, self.centerY);
    }
  }

  public final void setPosition(int x, int y) {
    RingMenu self;
    self = this;
    if (!self.ringMode) {
      super.setPosition(x, y);
    }
  }

  public final void setTextWithTitle(final String content, final String title,
      final int width, final Font f, final Theme theme, final int justify) {
    RingMenu self;
    self = this;
    self.ringMode = false;
    super.setTextWithTitle(content, title, width, f, theme, justify);
  }

  public final void refresh() {
    RingMenu self;
    self = this;
    if (self.ringMode) {
      if (self.spinning) {
        // Forward steps add stepAngle; backward ones subtract it after adding 360 so the angle
        // stays between 0 and 359.
        if (self.direction > 0) {
          self.restAngle = (self.restAngle + self.stepAngle) % 360;
        }
        if (self.direction < 0) {
          self.restAngle = (self.restAngle + 360 + self.direction
              * self.stepAngle) % 360;
        }
        // Stops once within one step of the target taken mod 360, snapping to it. With 4 items
        // going from index 0 to 1, the angle runs 345, 330, 315, 300, 285, 270 and stops after six
        // refreshes.
        if (Geometry.absInt(
            self.restAngle - self.targetAngle % 360) < self.stepAngle) {
          self.restAngle = self.targetAngle;
          self.spinning = false;
          self.direction = 0;
        }
        self.layoutItems(self.getItems(), self.centerX,
            self.centerY, self.radius, self.restAngle);
      }
      if (self.animating) {
        if (self.isGrowing()) {
          self.currentRadius += self.radiusStep;
          self.layoutItems(self.getItems(), self.centerX,
              self.centerY, self.currentRadius, self.restAngle);
        } else {
          self.currentRadius += self.radiusStep;
          self.layoutItems(self.ringItems, self.centerX,
              self.centerY, self.currentRadius, self.startAngle);
          // Reaching radius 0 reverses the step, so the next refresh starts growing the new cells.
          if (self.currentRadius <= 0) {
            self.radiusStep = -self.radiusStep;
          }
        }
        // Growth ends at full radius with a final layout, which also enables the snapping passes,
        // and the old cells are dropped.
        if (self.isGrowing()
            && self.currentRadius >= self.radius) {
          self.animating = false;
          self.layoutItems(self.getItems(), self.centerX,
              self.centerY, self.radius, self.restAngle);
          self.ringItems = null;
        }
      }
    } else {
      super.refresh();
    }
  }
}
