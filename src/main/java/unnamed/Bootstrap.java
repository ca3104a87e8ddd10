package unnamed;

import core.GameScreen;

/**
 * What a new game sets up first: the one data loader, and no drops left from an earlier game.
 */
public final class Bootstrap {

    public Bootstrap() {
        Game.battleLoader = new BattleDataLoader();
        GameScreen.items.removeAllElements();
        GameScreen.itemPositions.removeAllElements();
    }
}
