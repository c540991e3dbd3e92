/*
 * Forwards each call unchanged to the LCDUI Graphics held in graphics, which must be set before
 * any call. The only added rule is the fixed 6-pixel corner arcs of the round boxes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Drawing on the canvas; the canvas sets graphics before each paint
public final class Graphics2
{
	public Graphics graphics;

	public final void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}

	public final void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h)
	{
		graphics.drawRect(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	/**
	 * anchor takes the LCDUI anchor bits, so 20 (TOP 16 plus LEFT 4) places the image's top-left
	 * corner at x, y.
	 */
	public final void drawBitmap(Bitmap bitmap, int x, int y, int anchor)
	{
		graphics.drawImage(bitmap.image, x, y, anchor);
	}

	// Box with rounded corners
	public final void fillRoundRect(int x, int y, int w, int h)
	{
		graphics.fillRoundRect(x, y, w, h, 6, 6);
	}

	public final void drawRoundRect(int x, int y, int w, int h)
	{
		graphics.drawRoundRect(x, y, w, h, 6, 6);
	}
}
