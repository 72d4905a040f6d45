/*
 * Draws a loading indicator: a line of text followed by animated dots, with a bar under it that
 * either fills by percentage or shows a sliding knob. The constructor measures the text with the
 * system font or with the text renderer, and grows the box until both fit. setAlignment turns
 * anchor flags into offsets, and setPosition, animateKnob and paint all add those offsets to the
 * anchor point. start launches a thread that changes the dot count every third of a second until
 * progress reaches 100, and paint reads that count; the caller drives animateKnob and paint on its
 * own schedule.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ProgressBar implements Runnable {
   /**
    * Layout selector for paint, where 1 draws text, dots and bar; the constructor sets 1, and
    * start launches the dot thread only in that state.
    */
   private int state;
   public int anchorX,
         anchorY,
         width;
   private int height;
   /**
    * 1 draws a bar filled in proportion to progress; any other value draws the knob that
    * animateKnob moves.
    */
   public int style;
   /**
    * knobX is the knob's centre in screen x; direction is +1 or -1, and animateKnob multiplies it
    * by 6 pixels per step.
    */
   private int knobWidth,
         knobX, direction;
   private int textColor = 0xFF000000, borderColor = 0xFF000000, fillColor = 0xFF17A9E7;
   public Font font;
   private Theme textRenderer;
   /**
    * offsetX and offsetY are zero or negative shifts from the anchor to the box's top-left corner,
    * derived from alignFlags and the current size.
    */
   private int renderMode,
         offsetX, offsetY, alignFlags;
   private StringBuffer text;
   // volatile: the dot thread spins until another thread sets the progress to 100
   private volatile int padding = 5,
         progress;
   /**
    * Number of dots drawn after the text, from 0 to 3; the dot thread writes it and paint reads
    * it.
    */
   private int dotCount;
   private long lastTick;
   /**
    * Measured only in the constructor.
    */
   private int textWidth, ellipsisWidth, dotWidth, textHeight;

   public ProgressBar(int width, int height,
         int style,
         String text,
         int rendererType,
         Font _font,
         Theme _textRenderer) {
      this.width = width;
      this.height = height;
      this.style = style;
      state = 1;
      this.text = new StringBuffer(text);
      font = _font;
      textRenderer = _textRenderer;
      renderMode = rendererType;
      // 1 = system font, otherwise the bitmap text renderer
      if (renderMode == 1) {
         textWidth = font.stringWidth(this.text.toString());
         ellipsisWidth = font.stringWidth("...");
         dotWidth = font.stringWidth(".");
         textHeight = font.getHeight();
      } else {
         textWidth = textRenderer.stringWidth(this.text.toString());
         ellipsisWidth = textRenderer.stringWidth("...");
         dotWidth = textRenderer.stringWidth(".");
         textHeight = textRenderer.getHeight();
      }
      setAlignment(Graphics.TOP | Graphics.LEFT);
      // Grow to fit the text and the bar
      if (width < textWidth + ellipsisWidth + 2 * padding ||
            height < 3 * padding + 2 * textHeight) {
         resize(
               Math.max(width, textWidth + ellipsisWidth + 2 * padding),
               Math.max(height, 3 * padding + 2 * textHeight)
               );
      }
      // Uses the width argument, so the knob keeps the requested size even when resize has widened
      // the box.
      knobWidth = width / 6;
      direction = 1;
   }

   public final void start() {
      // Progress is cleared first so that the loop in run starts; each call made in state 1 starts
      // one more thread.
      progress = 0;
      if (state == 1) {
         (new Thread(this)).start();

      }
   }

   public final void resetKnob() {
      // Puts the knob's left edge padding pixels inside the box's left side.
      knobX = (anchorX + offsetX) + padding + knobWidth / 2;
      direction = 1;
   }

   public final void setColors(int text, int border, int fill) {
      textColor = text;
      borderColor = border;
      fillColor = fill;
   }

   public final void resize(int width, int height) {
      this.width = width;
      this.height = height;
      // Alignment runs again because centred, right and bottom offsets depend on the size, and
      // setPosition then re-places the knob from the new offset.
      setAlignment(alignFlags);
      setPosition(anchorX, anchorY);
   }

   public void setPosition(int x, int y) {
      anchorX = x;
      anchorY = y;
      knobX = (anchorX + offsetX) + padding + knobWidth / 2;
   }

   public final void setAlignment(int alignmentFlags) {
      offsetX = 0;
      offsetY = 0;

      if ((alignmentFlags & Graphics.HCENTER) != 0) {
         // With width 82 and HCENTER, offsetX is -41, so the anchor marks the middle of the box.
         offsetX = -(width >> 1);
      } else if ((alignmentFlags & Graphics.RIGHT) != 0) {
         offsetX = -width;
      }
      if ((alignmentFlags & Graphics.VCENTER) != 0) {
         offsetY = -(height >> 1);
      } else if ((alignmentFlags & Graphics.BOTTOM) != 0) {
         offsetY = -height;
      }
      alignFlags = alignmentFlags;
   }

   public final boolean setProgress(int value, String message) {
      // The dot thread stops once the value reaches 100 or more, and paint scales the fill by
      // value/100, so 0 to 100 spans the bar.
      progress = value;

      return false;
   }

   public void animateKnob() {
      int top, min, alignMargin = padding;
      // Each limit lies 3 pixels inside the padded edge. With box left 0, width 120 and padding 5,
      // the knob centre bounces between 8 + half its width and 112 minus half its width.
      top = anchorX + offsetX + width - alignMargin - 3;
      min = (anchorX + offsetX) + alignMargin + 3;
      knobX += direction * 6;
      if (direction > 0) {
         if (knobX + knobWidth / 2 > top) {
            knobX = top - knobWidth / 2;
            direction = -direction;
         }
      } else {
         if (knobX - knobWidth / 2 < min) {
            knobX = min + knobWidth / 2;
            direction = -direction;
         }
      }
   }

   public void paint(Graphics g) {
      switch (state) {
            case 1: {
            g.setFont(font);
            g.setColor(textColor);

            // The centring also counts ellipsisWidth, so the text stays in place as 0 to 3 dots
            // appear after it.
            int x = (width - textWidth - ellipsisWidth) / 2;
            // main text
            drawText(g, text.toString(), anchorX + offsetX + x, anchorY + offsetY + padding, 0,
                  renderMode);
            // dots
            int i = 0;
            int sx = x + textWidth;
            while (i < dotCount) {
               drawText(g, ".", anchorX + offsetX + sx + (dotWidth * i), anchorY + offsetY + padding,
                     0, renderMode);
               i++;
            }

            int barWidth = width - padding * 2;
            int barHeight = textHeight;
            // The bar sits one padding below the text line and is as tall as the text.
            int barY = anchorY + offsetY + padding * 2 + barHeight;

            // Bar outline
            g.setColor(borderColor);
            g.drawRect(anchorX + offsetX + padding, barY,
                  barWidth, barHeight);
            if (style == 1) {
               g.setColor(fillColor);

               // The fill is inset 2 pixels inside the outline. With barWidth 72 and progress 50
               // it is 69 * 50 / 100 = 34 pixels wide; multiplying before dividing keeps the
               // integer result from dropping to 0.
               g.fillRect(anchorX + offsetX + padding + 2, barY + 2,
                     (barWidth - 3) * progress / 100, (barHeight - 3));
            } else {
               g.setColor(fillColor);
               g.fillRect(knobX - knobWidth / 2, barY + 2, knobWidth, (barHeight - 3));
            }
         }
         break;

            case 2: {
            // the progress bar
            int x = width - ((FrameSprite) null).getWidth() >> 1;
            int y = height - ((FrameSprite) null).getHeight() >> 1;
            ((FrameSprite) null).setPosition(anchorX + offsetX + x, anchorY + offsetY + y);
            ((FrameSprite) null).paint(g);

            // Draw borders
            g.setColor(borderColor);
            g.drawRect(anchorX + offsetX + x - 1, anchorY + offsetY + y - 1,
                  ((FrameSprite) null).getWidth() + 1, ((FrameSprite) null).getHeight() + 1);

            // Repaint the other part
            int filled = progress * ((FrameSprite) null).getWidth() / 100;
            g.setColor(fillColor);
            g.fillRect(anchorX + offsetX + x + filled,
                  anchorY + offsetY + y,
                  ((FrameSprite) null).getWidth() - filled,
                  ((FrameSprite) null).getHeight());

            // Draw progress text
            drawText(g, text.toString(),
                  (((FrameSprite) null).getX()) + (((FrameSprite) null).getWidth() >> 1),
                  (((FrameSprite) null).getY()) + (((FrameSprite) null).getHeight() >> 1),
                  Graphics.VCENTER | Graphics.HCENTER,
                  2);
         }
         break;
      }
   }

   public final void drawText(Graphics g, String s, int x, int y, int alignmentFlags, int TYPE) {
      if (TYPE == 2) {
         textRenderer.drawText(g, s, x, y, alignmentFlags);
      } else if (TYPE == 1) {
         g.setFont(font);
         g.drawString(s, x, y + com.lannolor.agave.Screen.getSceneId(), alignmentFlags);
      }
   }

   public void run() {
      while (progress < 100) {
         // lastTick starts at 0, so the first pass adds a dot at once; after that dotCount goes 1,
         // 2, 3, 0 in steps of more than 333 ms.
         if (System.currentTimeMillis() - lastTick > 333) {
            dotCount++;
            dotCount %= 4;
            lastTick = System.currentTimeMillis();
         }
      }
   }
}
