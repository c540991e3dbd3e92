package unnamed;

// What the canvas holds of the running game
public final class GameContext
{
	public GameEngine engine;
}
