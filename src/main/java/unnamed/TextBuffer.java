/*
 * Holds a growable char array with a length kept apart from its capacity, appended to from
 * strings, ints and other buffers and read one char at a time; ImageUtil fills it with texts,
 * measures it and draws it. insert splices text in at the first '%', so a text can carry a slot
 * for a name or number.
 */
package unnamed;

// The game's mutable text
public final class TextBuffer
{
	// Marks where insert() puts its text
	private static final char PLACEHOLDER = '%';

	private char[] chars;
	private int length;

	public TextBuffer()
	{
		this(32);
	}

	public TextBuffer(int capacity)
	{
		chars = new char[capacity];
	}

	public final int length()
	{
		return length;
	}

	public final void setLength(int n)
	{
		if (n > chars.length)
		{
			// Growth at least doubles the capacity: 32 asked for 40 becomes 64; only the first
			// length chars are copied.
			char[] grown = new char[Math.max(n, chars.length << 1)];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}

		length = n;
	}

	public final char charAt(int i)
	{
		return chars[i];
	}

	public final void setChar(int i, char c)
	{
		chars[i] = c;
	}

	public final TextBuffer append(TextBuffer tb)
	{
		int n = length;
		int added = tb.length;

		setLength(n + added);
		System.arraycopy(tb.chars, 0, chars, n, added);

		return this;
	}

	public final TextBuffer append(int value)
	{
		return appendString(String.valueOf(value));
	}

	public final TextBuffer appendString(String s)
	{
		int n = length;

		setLength(n + s.length());
		s.getChars(0, s.length(), chars, n);

		return this;
	}

	public final TextBuffer copy()
	{
		// The copy's capacity equals its length, leaving no spare room.
		TextBuffer tb = new TextBuffer(length);

		return tb.append(this);
	}

	// Replaces the placeholder with the given text
	public final TextBuffer insert(TextBuffer tb)
	{
		int at = 0;

		// Only the first placeholder is replaced; without one the text is unchanged.
		while (at < length && chars[at] != PLACEHOLDER)
		{
			at++;
		}

		if (at < length)
		{
			// The tail skips the placeholder itself: "Hi %!" with "Bob" keeps "!" and becomes "Hi
			// Bob!".
			TextBuffer tail = new TextBuffer(length - at);
			tail.length = length - at - 1;
			System.arraycopy(chars, at + 1, tail.chars, 0, tail.length);

			length = at;
			append(tb);
			append(tail);
		}

		return this;
	}

	public final TextBuffer insertString(String s)
	{
		return insert(new TextBuffer(s.length()).appendString(s));
	}
}
