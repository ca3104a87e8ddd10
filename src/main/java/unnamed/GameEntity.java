package unnamed;

/**
 * A thing that takes part in the scene's fighting (every Actor).
 */
public interface GameEntity {
}
