package unnamed;

/**
 * One tile of a stage's grid, known by its top-left pixel.
 */
public final class Cell {

    public short pixelX;
    public short pixelY;
    private Stage stage;

    public Cell(Stage stage, short pixelX, short pixelY) {
        this.stage = stage;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

    /** Free when something standing in this tile would not collide (Actor.checkCollisionAt). */
    final boolean isFree() {
        return Actor.checkCollisionAt(this.stage, this.pixelX, this.pixelY, this.stage.tileWidth, this.stage.tileHeight) == 0;
    }

    /** The neighbour dx, dy tiles away, or null outside the grid. */
    final Cell next(int dx, int dy) {
        return this.stage.getCellAt(this.pixelX + dx * this.stage.tileWidth, this.pixelY + dy * this.stage.tileHeight);
    }
}
