/*
 * Loads the chosen language's texts into a symbol table and an id-indexed text table, and draws
 * text with a bitmap font by clipping one glyph cell of a sheet at a time. loadHeader must run
 * before setLanguage, which reads the text resource from the chosen language folder; getText and
 * getSymbolText then fill a caller's TextBuffer. createFont builds the metrics that setFont makes
 * current, and setGraphics supplies the painter; measuring, layout and drawing all use that shared
 * font and painter, so both must be set first. layout fills a short array of line bounds that
 * drawLayout reads back.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Languages, texts and the bitmap font
public final class ImageUtil
{
	// lcdui anchors
	private static final int HCENTER = 1;
	private static final int RIGHT = 8;
	private static final int TOP = 16;
	private static final int BOTTOM = 32;
	private static final int BASELINE = 64;

	// Texts with ids up to this one come from the symbol set
	private static final int LAST_SYMBOL = 3;

	public static MIDlet midlet;

	/**
	 * Language folder names from the header, indexed by the language number.
	 */
	private static String[] languages;
	private static int language;
	private static String[] symbols;
	private static String[] texts;

	private static Font font;
	private static Graphics2 painter;

	private static int style;
	private static int options;
	private static int mode;

	private ImageUtil()
	{
	}

	// The language header: one language folder a line
	public static void loadHeader(byte[] data)
	{
		languages = split(data);
	}

	public static void setLanguage(int index)
	{
		language = index;

		// Each line of the text resource is a numeric id, a tab, then the text.
		String[] lines = split(readResource("/" + getLanguagePath() + "text"));
		// The first pass finds the highest id so texts can be sized to hold it; ids missing from
		// the file stay null and read back as empty.
		int last = 0;

		for (int i = 0; i < lines.length; i++)
		{
			last = Math.max(last, textId(lines[i]));
		}

		// Symbol ids are shifted by two, so this array holds ids -2 to 3.
		symbols = new String[LAST_SYMBOL + 3];
		texts = new String[last + 1];

		for (int i = 0; i < lines.length; i++)
		{
			int id = textId(lines[i]);
			// Everything after the first tab is the text, later tabs included.
			String text = lines[i].substring(lines[i].indexOf('\t') + 1);

			if (id <= LAST_SYMBOL)
			{
				symbols[id + 2] = text;
			}
			else
			{
				texts[id] = text;
			}
		}
	}

	public static String getLanguagePath()
	{
		return languages[language];
	}

	public static TextBuffer getText(int id, TextBuffer tb)
	{
		// Ids past the table, like ids absent from the file, give an empty buffer.
		return copyText(id < texts.length ? texts[id] : null, tb);
	}

	/**
	 * The set is handed out untyped; getSymbolText casts it back to the array.
	 */
	public static Object getSymbolSet()
	{
		return symbols;
	}

	public static TextBuffer getSymbolText(Object set, int id, TextBuffer tb)
	{
		return copyText(((String[]) set)[id + 2], tb);
	}

	private static TextBuffer copyText(String text, TextBuffer tb)
	{
		// Clearing first leaves only this text in the caller's buffer and reuses its storage.
		tb.setLength(0);

		if (text != null)
		{
			tb.appendString(text);
		}

		return tb;
	}

	private static int textId(String line)
	{
		return Integer.parseInt(line.substring(0, line.indexOf('\t')));
	}

	private static String[] split(byte[] data)
	{
		String all;
		Vector lines = new Vector();

		try
		{
			// A platform without UTF-8 throws UnsupportedEncodingException, an IOException, and
			// the text is decoded with the default encoding instead.
			all = new String(data, "UTF-8");
		}
		catch (IOException e)
		{
			all = new String(data);
		}

		// A trailing newline adds no empty last line because the loop ends once at reaches the
		// length; empty lines inside the text stay as empty strings.
		for (int at = 0; at < all.length(); )
		{
			int end = all.indexOf('\n', at);

			if (end < 0)
			{
				end = all.length();
			}

			// A carriage return before the newline is dropped, so CRLF files split the same as LF
			// ones.
			lines.addElement(all.substring(at, end > at && all.charAt(end - 1) == '\r' ? end - 1 : end));
			at = end + 1;
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);

		return result;
	}

	private static byte[] readResource(String path)
	{
		try
		{
			return Layer.readAll(ImageUtil.class.getResourceAsStream(path));
		}
		catch (IOException e)
		{
			// A read failure yields no bytes, so split then returns no lines.
			return new byte[0];
		}
	}

	// Font

	public static Bitmap loadBitmap(String path) throws IOException
	{
		return new Bitmap(Image.createImage(path));
	}

	// A bitmap font: the glyph sheet and its metrics (see small_font.rff)
	private static final class Font
	{
		Bitmap sheet;
		int glyphHeight;
		int lineHeight;
		int ascent;
		int firstChar;
		int[] glyphX;
		int[] advance;
	}

	public static Object createFont(Bitmap sheet, byte[] metrics)
	{
		Font f = new Font();
		// Metrics are five header bytes, then three bytes per glyph: a big-endian 16-bit x offset
		// into the sheet and an advance; with 3 glyphs that is 14 bytes.
		int count = metrics[4] & 0xFF;

		f.sheet = sheet;
		// These three header values are read as signed bytes, while the first char and the count
		// are unsigned.
		f.glyphHeight = metrics[0];
		f.lineHeight = metrics[1];
		f.ascent = metrics[2];
		f.firstChar = metrics[3] & 0xFF;
		f.glyphX = new int[count];
		f.advance = new int[count];

		for (int i = 0, at = 5; i < count; i++, at += 3)
		{
			f.glyphX[i] = (metrics[at] & 0xFF) << 8 | metrics[at + 1] & 0xFF;
			f.advance[i] = metrics[at + 2] & 0xFF;
		}

		return f;
	}

	public static void setFont(Object f)
	{
		font = (Font) f;
	}

	public static int getLineHeight()
	{
		return font.lineHeight;
	}

	public static int getAscent()
	{
		return font.ascent;
	}

	// Glyph of a character; characters the font lacks show as '?'
	private static int glyph(char c)
	{
		// The fallback index is only valid if the font covers '?'.
		int i = c - font.firstChar;

		if (i < 0 || i >= font.advance.length)
		{
			i = '?' - font.firstChar;
		}

		return i;
	}

	public static int measure(TextBuffer tb)
	{
		return textWidth(tb, 0, tb.length());
	}

	public static int textWidth(TextBuffer tb, int start, int len)
	{
		int w = 0;

		for (int i = start; i < start + len; i++)
		{
			w += font.advance[glyph(tb.charAt(i))];
		}

		return w;
	}

	public static Graphics2 createPainter()
	{
		return new Graphics2();
	}

	public static void setGraphics(Graphics2 g)
	{
		painter = g;
	}

	public static void drawText(TextBuffer tb, int x, int y, int anchor)
	{
		drawChars(tb, 0, tb.length(), x, y, anchor);
	}

	// Draws chars [start, end) of the text; without a vertical anchor y is the middle of the ascent
	private static void drawChars(TextBuffer tb, int start, int end, int x, int y, int anchor)
	{
		int w = textWidth(tb, start, end - start);

		if ((anchor & HCENTER) != 0)
		{
			// Centred: a 30-pixel text at x 100 starts at 85.
			x -= w >> 1;
		}
		else if ((anchor & RIGHT) != 0)
		{
			x -= w;
		}

		if ((anchor & BOTTOM) != 0)
		{
			y -= font.lineHeight;
		}
		else if ((anchor & BASELINE) != 0)
		{
			y -= font.ascent;
		}
		else if ((anchor & TOP) == 0)
		{
			// With ascent 8, a y of 50 puts the glyph tops at 46.
			y -= font.ascent >> 1;
		}

		// The clip is saved so each glyph can be clipped to its own cell and the clip restored
		// afterwards.
		javax.microedition.lcdui.Graphics g = painter.graphics;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for (int i = start; i < end; i++)
		{
			int n = glyph(tb.charAt(i));

			g.clipRect(x, y, font.advance[n], font.glyphHeight);
			// Shifting the sheet left by the glyph's offset lines that glyph up with x: offset 40
			// at x 10 draws the sheet at -30, and only columns 40 onward show inside the cell.
			painter.drawBitmap(font.sheet, x - font.glyphX[n], y, TOP | 4);
			g.setClip(clipX, clipY, clipW, clipH);

			x += font.advance[n];
		}
	}

	// Word-wraps the text: lines[0] is the line count, then a start and end index for each line
	public static void layout(TextBuffer tb, short[] lines, int maxWidth, short breakChar)
	{
		int count = 0;
		int start = 0;
		int length = tb.length();

		// Stops when the array has no room for another start/end pair: a length of 7 holds three
		// lines.
		while (start < length && 2 * count + 2 < lines.length)
		{
			int end = start;
			int lastSpace = -1;
			int w = 0;

			while (end < length && tb.charAt(end) != breakChar)
			{
				w += font.advance[glyph(tb.charAt(end))];

				// The end > start check keeps at least one character per line even when that
				// character is wider than maxWidth.
				if (w > maxWidth && end > start)
				{
					break;
				}

				if (tb.charAt(end) == ' ')
				{
					lastSpace = end;
				}

				end++;
			}

			int next = end;

			// Only a line cut by width backs up to its last space; a line ending at the break char
			// or at the end of the text keeps its end. With width 20 and 5-pixel glyphs, "ab cd"
			// overflows at d and backs up to the space, giving [0,2) and then [3,5).
			if (end < length && tb.charAt(end) != breakChar && lastSpace > start)
			{
				end = lastSpace;
				next = lastSpace;
			}

			lines[2 * count + 1] = (short) start;
			lines[2 * count + 2] = (short) end;
			count++;

			// One break char or space after a line is skipped so the next line does not start with
			// it.
			start = next < length && (tb.charAt(next) == breakChar || tb.charAt(next) == ' ') ? next + 1 : next;
		}

		lines[0] = (short) count;
	}

	// Draws lines first..first+count-1 (numbered from 1) one line height apart
	public static void drawLayout(TextBuffer tb, short[] lines, int first, int count, int x, int y, int anchor)
	{
		for (int i = first; i < first + count; i++)
		{
			drawChars(tb, lines[2 * i - 1], lines[2 * i], x, y, anchor);
			y += font.lineHeight;
		}
	}

	// Settings kept for the text painter

	public static void setStyle(int s)
	{
		style = s;
	}

	public static void enableOption(int option)
	{
		options |= option;
	}

	public static void setMode(int m)
	{
		mode = m;
	}

	public static void releaseAll()
	{
		mode = 0;
	}
}
