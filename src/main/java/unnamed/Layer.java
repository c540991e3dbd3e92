package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Resources by numeric id: data resource N is the file "/N", image N is "/N.png"
public final class Layer
{
	public final InputStream openStream(int id)
	{
		return getClass().getResourceAsStream("/" + id);
	}

	public static Bitmap loadBitmap(int id)
	{
		try
		{
			return new Bitmap(Image.createImage("/" + id + ".png"));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
