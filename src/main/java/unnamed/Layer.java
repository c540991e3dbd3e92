package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Resources by numeric id: data resource N is the file "/N", image N is "/N.png"
public final class Layer
{
	public final InputStream openStream(int id)
	{
		return getClass().getResourceAsStream("/" + id);
	}

	// All the bytes of a stream, which is closed
	static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];

		for (int n = is.read(chunk); n > 0; n = is.read(chunk))
		{
			out.write(chunk, 0, n);
		}

		is.close();

		return out.toByteArray();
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
