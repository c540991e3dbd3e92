package unnamed;

import javax.microedition.lcdui.Image;

// An image loaded from the resources
public final class Bitmap
{
	final Image image;

	Bitmap(Image image)
	{
		this.image = image;
	}
}
