/*
 * Loads a layered tile map from a resource and draws it against a camera offset. The root map's
 * layers are TileMap objects that each hold a tile sheet, a tile grid and child sprites, while
 * bounds is a separate TileMap that holds only a rectangle and blocking objects. On a layer,
 * drawTiles records the screen position that the children are then drawn against, so it must run
 * before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A tile map read from path + file: its layers (each a TileMap of tiles with child sprites),
 * the active layer that actors walk on, grid (the bottom layer, which spans the map) and bounds
 * (the map rectangle with its blocking objects). Layers are drawn from last to first.
 */
public class TileMap {
    public TileMap[] layers;
    public TileMap activeLayer;
    public TileMap grid;
    public TileMap bounds;
    public Sprite2[] children;
    public Sprite2[] objects;
    private int left;
    private int top;
    private int width;
    private int height;
    /** Screen position of the last drawing. */
    private int x;
    private int y;
    private Image image;
    /**
     * Row-major, one byte per tile: 0 is empty and n draws sheet tile n - 1.
     */
    private byte[] tiles;
    private int cols;
    private int tileWidth;
    private int tileHeight;

    /** Reads path + file with the map's top-left corner at x, y; null when missing. */
    public static TileMap load(String file, String path, int x, int y) {
        try {
            InputStream stream = TileMap.class.getResourceAsStream(path + file);
            if (stream == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(stream);
            TileMap map = new TileMap();
            map.left = x;
            map.top = y;
            // Stream: a layer-count byte, then per layer a UTF image name (empty for none), shorts
            // for offset, cols, rows and tile size, cols * rows tile bytes, and a child count with
            // a UTF name and two shorts for each child.
            map.layers = new TileMap[in.readByte()];
            for (int i = 0; i < map.layers.length; i++) {
                TileMap layer = map.layers[i] = new TileMap();
                String image = in.readUTF();
                if (!image.equals("")) {
                    layer.image = Image.createImage(path + image);
                }
                layer.left = x + in.readShort();
                layer.top = y + in.readShort();
                layer.cols = in.readShort();
                int rows = in.readShort();
                layer.tileWidth = in.readShort();
                layer.tileHeight = in.readShort();
                layer.width = layer.cols * layer.tileWidth;
                layer.height = rows * layer.tileHeight;
                layer.tiles = new byte[layer.cols * rows];
                in.readFully(layer.tiles);
                layer.children = new Sprite2[in.readShort()];
                for (int k = 0; k < layer.children.length; k++) {
                    layer.children[k] = Sprite2.load(in.readUTF(), path);
                    // Child positions are kept as read, not offset by x and y, because draw places
                    // children against the layer's screen position.
                    layer.children[k].setPosition(in.readShort(), in.readShort());
                }
            }
            // After the layers come a byte index of the active layer, then bounds as four shorts
            // plus an object count, with four shorts for each object.
            map.activeLayer = map.layers[in.readByte()];
            map.grid = map.layers[map.layers.length - 1];
            map.bounds = new TileMap();
            map.bounds.left = x + in.readShort();
            map.bounds.top = y + in.readShort();
            map.bounds.width = in.readShort();
            map.bounds.height = in.readShort();
            map.bounds.objects = new Sprite2[in.readShort()];
            for (int i = 0; i < map.bounds.objects.length; i++) {
                Sprite2 object = map.bounds.objects[i] = new Sprite2();
                object.setPosition(x + in.readShort(), y + in.readShort());
                object.width = in.readShort();
                object.height = in.readShort();
            }
            in.close();
            return map;
        } catch (Exception e) {
            System.out.println("Map " + path + file + ": " + e);
            return null;
        }
    }

    public int getLeft() {
        return this.left;
    }

    public int getTop() {
        return this.top;
    }

    public int getRight() {
        return this.left + this.width;
    }

    public int getBottom() {
        return this.top + this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /** The tile value under the map point px, py; 0 outside the layer. */
    public int getTileAt(int px, int py) {
        if (px < this.left || py < this.top || px >= this.getRight() || py >= this.getBottom()) {
            return 0;
        }
        // With left and top 0, 16 by 16 tiles and 10 cols, point (35, 20) lies in row 20 / 16 = 1
        // and col 35 / 16 = 2, so it reads index 1 * 10 + 2 = 12.
        return this.tiles[(py - this.top) / this.tileHeight * this.cols + (px - this.left) / this.tileWidth];
    }

    /** A map draws its layers from last to first; a layer draws its tiles, then its children. */
    public void draw(Graphics g, int cameraX, int cameraY, long delta) {
        if (this.layers != null) {
            for (int i = this.layers.length - 1; i >= 0; i--) {
                this.layers[i].draw(g, cameraX, cameraY, delta);
            }
            return;
        }
        this.drawTiles(g, cameraX, cameraY, delta);
        // Runs after drawTiles, so this.x and this.y hold this frame's position; each child is
        // advanced by delta before it is drawn.
        for (int i = 0; i < this.children.length; i++) {
            if (this.children[i] != null) {
                this.children[i].advance(delta);
                this.children[i].draw(g, this.x, this.y);
            }
        }
    }

    /** Draws the layer's tiles on screen, leaving its children to the caller. */
    public void drawTiles(Graphics g, int cameraX, int cameraY, long delta) {
        // Set before the image check, so a layer without a sheet still gives its children and
        // getX/getY a current position.
        this.x = this.left + cameraX;
        this.y = this.top + cameraY;
        if (this.image == null) {
            return;
        }
        int perRow = this.image.getWidth() / this.tileWidth;
        // Skips columns wholly left of the screen: x = -40 with 16-wide tiles gives column 2,
        // whose left edge is at -8.
        int firstCol = Math.max(0, -this.x / this.tileWidth);
        int firstRow = Math.max(0, -this.y / this.tileHeight);
        // One past the last column the clip reaches: a clip ending at 240 with x = -40 gives 280 /
        // 16 + 1 = 18, capped at cols; the +1 keeps a partly shown column.
        int lastCol = Math.min(this.cols, (g.getClipX() + g.getClipWidth() - this.x) / this.tileWidth + 1);
        int lastRow = Math.min(this.tiles.length / this.cols, (g.getClipY() + g.getClipHeight() - this.y) / this.tileHeight + 1);
        for (int row = firstRow; row < lastRow; row++) {
            for (int col = firstCol; col < lastCol; col++) {
                // Bytes are signed, so only stored values 1..127 give tile >= 0 and are drawn.
                int tile = this.tiles[row * this.cols + col] - 1;
                if (tile >= 0) {
                    g.drawRegion(this.image, tile % perRow * this.tileWidth, tile / perRow * this.tileHeight,
                            this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, this.x + col * this.tileWidth,
                            this.y + row * this.tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
