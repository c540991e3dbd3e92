package unnamed;

// Stand-in for the "More Games" catalogue, an advertising service that is not rebuilt here.
// It lists the titles of the /moregames resource on a plain screen and closes on any key;
// it opens no connection and makes no request.
public final class Resources
{
	private Object[] fonts;
	private TextBuffer[] titles = new TextBuffer[0];
	private boolean started;
	private boolean open;
	private int shown;

	public final void setFonts(Object[] f)
	{
		fonts = f;
	}

	// One title a line
	public final void load(byte[] data)
	{
		int count = 0;

		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == '\n')
			{
				count++;
			}
		}

		titles = new TextBuffer[count];

		for (int i = 0, at = 0; i < count; i++)
		{
			int end = at;

			while (data[end] != '\n')
			{
				end++;
			}

			titles[i] = new TextBuffer().appendString(new String(data, at, end - at));
			at = end + 1;
		}
	}

	public final void start()
	{
		started = true;
	}

	public final boolean hasSoftKeys()
	{
		return started && titles.length > 0;
	}

	public final void loadResource(String screen)
	{
		open = true;
		shown = 0;
	}

	public final boolean isReady()
	{
		return open;
	}

	// Reveals one more title each step
	public final void load()
	{
		if (shown < titles.length)
		{
			shown++;
		}
	}

	public final void draw(Graphics2 g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 160);

		ImageUtil.setGraphics(g);
		ImageUtil.setFont(fonts[0]);

		for (int i = 0; i < shown; i++)
		{
			ImageUtil.drawText(titles[i], 64, 10 + i * 10, 17);
		}
	}

	public final void keyPressed(int key)
	{
		open = false;
	}
}
