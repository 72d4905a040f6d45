/*
 * Lays out a row of ItemPart cells from left to right within a given width and paints them clipped
 * to the row's rectangle. The constructor sizes percentage cells from the row width and sets every
 * cell's height to the largest span; paint then places each cell at a running x from the origin
 * set by setOrigin, which is 0, 0 until called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CellGroup
{
  private int originX;

  private int originY;

  private int width;

  private int height;

  private ItemPart[] cells;
  
  public ItemMenu owner;

  public CellGroup(int width, ItemPart[] cells)
  {
    this.width = width;
    this.cells = cells;

    int maxSpan = 0;
    for (int i = 0; i < this.cells.length; ++i)
    {
      // Only percentages from 1 to 100 resize a cell: with a row width of 240, a 25 percent cell
      // gets width 60.
      if (this.cells[i].getPercent() > 0 && this.cells[i].getPercent() <= 100)
      {
        this.cells[i].setSize(width * this.cells[i].getPercent() / 100, -1);
      }
      if (cells[i].getSpan() > maxSpan)
        maxSpan = cells[i].getSpan();
      this.cells[i].owner = this;
    }
    // If no span is above zero the height stays 0, since resize ignores non-positive sizes.
    this.resize(this.width, maxSpan);
  }

  public final int getOriginX()
  {
    return this.originX;
  }

  public final int getOriginY()
  {
    return this.originY;
  }

  public final int getWidth()
  {
    return this.width;
  }

  public final int getHeight()
  {
    return this.height;
  }

  public final void resize(int width, int height)
  {
    if (width > 0)
      this.width = width;
    if (height > 0)
      this.height = height;
    for (int i = 0; i < cells.length; ++i)
      cells[i].setSize(-1, this.height);
  }

  public final void setOrigin(int x, int y)
  {
    this.originX = x;
    this.originY = y;
  }

  public final void setEnabled(boolean state)
  {
    for (int i = 0; i < cells.length; ++i)
      cells[i].setEnabled(state);
  }

  public final void setAlpha(int value)
  {
    for (int i = 0; i < cells.length; ++i)
      cells[i].setState(value);
  }

  public final ItemPart[] getCells()
  {
    return this.cells;
  }

  public final ItemPart getCell(int index)
  {
    return this.cells[index];

  }

  public final void paint(Graphics g)
  {
    int buff_x = g.getClipX();
    int buff_y = g.getClipY();
    int buff_width = g.getClipWidth();
    int buff_height = g.getClipHeight();


    // clipRect narrows the caller's clip; the extra pixel keeps the right and bottom edges
    // drawable, and the saved clip is restored after the loop.
    g.clipRect(this.originX, originY, width + 1, height + 1);
    int cell_x = originX;
    for (int i = 0; i < cells.length; ++i)
    {
      cells[i].setPosition(cell_x, originY);
      cells[i].paint(g);
      cell_x += cells[i].getWidth();
    }
    g.setClip(buff_x, buff_y, buff_width, buff_height);
  }

}
