package unnamed;

/**
 * Builds the scripted figure a stage opens with. A scene id is a character index, as GameScreen's
 * playerCharacterId is; ids of 0 and below name none.
 */
public final class SceneLoader {

    public static SceneFigure loadFigure(String id) {
        int index = Integer.parseInt(id);
        return index > 0 ? Player.load(null, index) : null;
    }
}
