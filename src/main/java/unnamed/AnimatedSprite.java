/*
 * Plays a MIDP Sprite's frame sequence at a fixed number of ticks per frame, counting finished
 * cycles and stopping after a set count. Every constructor centers the reference pixel, so any
 * position given here or to paintAt names the sprite's center. Playback begins stopped: start()
 * must run before advance(), called once per tick, moves any frame. paint and paintAt draw the
 * current frame, but when alwaysVisible is false they draw only once per requestPaint. A static
 * helper turns a String into UTF-8 bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite {
	private Point position = null;
	/**
	 * 1 means playing and 2 stopped; a new sprite is stopped until start(), and advance sets 2
	 * again after repeatCount cycles.
	 */
	private int state = 2;
	private Sprite sprite;
	private int tick;
	private int cycles;
	private int frame;
	private int frameTicks;
	private int frameCount;
	private int repeatCount;
	private int loopFrame;
	private boolean alwaysVisible;
	private boolean pendingPaint;
	private boolean hidden;

	public AnimatedSprite(final Sprite sprite, final int repeatCount,
			final int frameTicks) {
		this.sprite = sprite;
		this.sprite.defineReferencePixel(this.sprite.getWidth() / 2,
				this.sprite.getHeight() / 2);
		this.frameTicks = frameTicks;
		this.frameCount = this.sprite.getFrameSequenceLength();
		this.repeatCount = repeatCount;
		this.loopFrame = -1;
		this.alwaysVisible = true;
		resetPlayback();
	}

	public AnimatedSprite(final Sprite sprite, final Point position,
			final int i, final int frameTicks) {
		this.position = position;
		this.sprite = sprite;
		this.sprite.defineReferencePixel(this.sprite.getWidth() / 2,
				this.sprite.getHeight() / 2);
		this.sprite.setRefPixelPosition(position.getX(), position.getY());
		this.frameTicks = frameTicks;
		this.frameCount = this.sprite.getFrameSequenceLength();
		this.repeatCount = 1;
		this.loopFrame = -1;
		this.alwaysVisible = true;
		resetPlayback();
	}

	public AnimatedSprite(final Sprite sprite, final int x, final int y,
			final int repeatCount, final int frameTicks,
			final boolean alwaysVisible) {
		this.position = new Point(x, y, 1);
		this.sprite = sprite;
		this.sprite.defineReferencePixel(this.sprite.getWidth() / 2,
				this.sprite.getHeight() / 2);
		this.sprite.setRefPixelPosition(x, y);
		this.frameTicks = frameTicks;
		this.frameCount = this.sprite.getFrameSequenceLength();
		this.repeatCount = repeatCount;
		this.loopFrame = -1;
		this.alwaysVisible = alwaysVisible;
		resetPlayback();
	}

	public AnimatedSprite(final Sprite sprite, final int i, final int j,
			final int k) {
		this.sprite = sprite;
		this.sprite.defineReferencePixel(this.sprite.getWidth() / 2,
				this.sprite.getHeight() / 2);
		this.frameTicks = 3;
		this.frameCount = this.sprite.getFrameSequenceLength();
		// The cycle count starts at 0 and only counts up, so it does not reach -1, and with wrap
		// frame 3 this sprite keeps looping frames 3 to the end while playing.
		this.repeatCount = -1;
		this.loopFrame = 3;
		this.alwaysVisible = true;
		resetPlayback();
	}

	public AnimatedSprite() {
	}

	private void resetPlayback() {
		this.cycles = 0;
		// Starting at -1 makes the first frame change one call later than the rest: with
		// frameTicks 3, tick runs -1, 0, 1, 2, 3, so four advance calls, then three per frame
		// after that.
		this.tick = -1;
		this.frame = 0;
		this.hidden = false;
	}

	public final boolean isPlaying() {
		if (this.state == 1) {
			return true;
		}
		return false;
	}

	public final int getFrame() {
		return this.frame;
	}

	public final void start() {
		resetPlayback();
		this.state = 1;
	}

	/**
	 * Rewinds the counters and shows frame 1 at once; state is untouched, so a stopped sprite
	 * stays stopped and a playing one continues from frame 1.
	 */
	public final void restart(final int animationType) {
		resetPlayback();
		this.frame = 1;
		this.sprite.setFrame(frame);
	}

	/**
	 * Needs a position, which only the constructors taking a Point or x and y set. Halves are
	 * integer: center (100, 50) and size 21 by 10 give (90, 45) to (110, 55). paintAt moves the
	 * sprite but not this stored position.
	 */
	public final Point[] getBounds() {
		final int px = this.position.getX();
		final int py = this.position.getY();
		final int left = px - this.sprite.getWidth() / 2;
		final int top = py - this.sprite.getHeight() / 2;
		final int right = px + this.sprite.getWidth() / 2;
		final int bottom = py + this.sprite.getHeight() / 2;
		final Point topleft = new Point(left, top);
		final Point bottomright = new Point(right, bottom);
		return new Point[] { topleft, bottomright };
	}

	public final void advance() {
		if (!isPlaying()) {
			return;
		}

		this.tick++;
		if (this.tick >= this.frameTicks) {
			this.tick = 0;
			if (this.loopFrame == -1) {
				this.frame++;
				if (this.frame == this.frameCount) {
					this.frame = 0;
				}

			} else {
				this.frame++;
				if (this.frame == this.frameCount) {
					this.frame = this.loopFrame;
				}

			}
			sprite.setFrame(frame);
			// A cycle counts whenever the sequence reaches frame 0 or the wrap frame, including
			// the first pass. With frameCount 4, loopFrame -1 and repeatCount 1, frames go 1, 2,
			// 3, 0 and playback stops showing frame 0.
			if (this.frame == 0
					|| (this.loopFrame != -1 && this.frame == loopFrame)) {
				this.cycles++;
				// stop once the requested number of cycles has been played
				if (this.cycles == this.repeatCount) {
					this.state = 2;
				}
			}
		}
	}

	public final void requestPaint() {
		this.pendingPaint = true;
	}

	public final void paintAtPoint(final Graphics g, final Point p) {
		paintAt(g, p.getX(), p.getY());
	}

	public final void paint(final Graphics g) {
		// Each requestPaint allows one draw here; clearing the flag makes later calls draw nothing
		// until the next request.
		if (!this.alwaysVisible) {
			if (!this.pendingPaint) {
				return;
			}
			this.pendingPaint = false;
		}
		if (!this.hidden)
			this.sprite.paint(g);
	}

	public final void paintAt(final Graphics g, final int x, final int y) {
		if (!this.alwaysVisible) {
			if (!this.pendingPaint) {
				return;
			}
			this.pendingPaint = false;
		}
		if (!this.hidden) {
			this.sprite.setRefPixelPosition(x, y);
			this.sprite.paint(g);
		}
	}

	/**
	 * Encodes each char on its own as one to three bytes, so each half of a surrogate pair gets
	 * its own three-byte form; 'é' (233) becomes 0xC3 0xA9. A null string throws inside the try,
	 * is caught and printed, and an empty array is returned.
	 */
	public static byte[] encodeUtf8(String s) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int ch;
			final int sz = s.length();
			for (int i = 0; i < sz; i++) {
				ch = 0;
				ch |= (s.charAt(i) & 0xffff);
				if (ch >= 0 && ch < 128) {
					bos.write((byte) ch);
				} else if (ch > 127 && ch < 2048) {
					// first 5 bits, 110xxxxx = 0xc0
					bos.write((byte) (0xc0 | ((ch >>> 6) & 0x1f)));
					// Last 6 bits. 10xxxxxx = 0x80
					bos.write((byte) (0x80 | (ch & 0x3f)));

				} else if (ch > 2047 && ch < 65536) {
					// 4 bits - 1110xxxx = 0xe0
					bos.write((byte) (0xe0 | ((ch >>> 12) & 0xf)));
					// mid 6 bits - 10xxxxxx = 0x80
					bos.write((byte) (0x80 | ((ch >>> 6) & 0x3f)));
					// last 6 bits 10xxxxxx = 0x80
					bos.write((byte) (0x80 | (ch & 0x3f)));
				} else if (ch > 65535 && ch < 1048575) {
					// 3 bits - 11110xxx = 0xf0
					bos.write((byte) (0xf0 | ((ch >>> 18) & 0x7)));
					// 6 bits - 10xxxxxx = 0x80
					bos.write((byte) (0x80 | ((ch >>> 12) & 0x3f)));
					// 6 bits - 10xxxxxx = 0x80
					bos.write((byte) (0x80 | ((ch >>> 6) & 0x3f)));
					// 6 bits - 10xxxxxx = 0x80
					bos.write((byte) (0x80 | (ch & 0x3f)));
				}
			}
			bos.flush();
		} catch (final java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return bos.toByteArray();
	}
}
