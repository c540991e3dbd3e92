package unnamed;

// Byte size of each resource by id (data files "/N", images "/N.png")
public interface Renderable
{
	static final int[] sizes =
	{
		4875, 291, 115, 115, 114, 117, 117, 115, 1044, 115, 2139,
		118, 118, 114, 118, 115, 233, 114, 68, 52, 60, 76
	};
}
