package unnamed;

// Byte size of each resource by id
public interface Renderable
{
	static final int[] sizes = { 0, 291 };
}
