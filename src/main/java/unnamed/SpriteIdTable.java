package unnamed;

// Resource ids of the sprite images; the index of an id is its image cache slot.
public interface SpriteIdTable
{
	/**
	 * Thirteen entries, matching the 13 slots per bank in SpriteData.imageCache.
	 */
	static final short[] spriteIds = { 17, 5, 7, 2, 3, 4, 6, 9, 13, 11, 12, 14, 15 };
}
