/*
 * Declares one shared constant table of four integer codes, which any class in the package can
 * read through this interface.
 */
package unnamed;

public interface KeyCodeTable
{
	static final int[] keyCodes = { 24, 18, 22, 20 };
}
