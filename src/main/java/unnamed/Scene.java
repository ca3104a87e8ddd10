package unnamed;

/**
 * One of the five game-menu screens. BattleController calls update() once per pass, after it has
 * drawn the frame map and before it draws the soft keys.
 */
interface Scene
{
    /** Draws the screen and handles at most one key; the result is always 0. */
    byte update();
}
