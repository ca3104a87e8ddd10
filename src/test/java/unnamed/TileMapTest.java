package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import core.Phone;

/** Tile lookup and bounds of the first scene's map, as collision and the camera read them. */
public class TileMapTest {
    @Test
    public void tilesAndBoundsFollowTheMapOrigin() throws Exception {
        Phone.start();
        assertNull(TileMap.load("none", "/animation/map/", 0, 0));
        TileMap map = TileMap.load("m1", "/animation/map/", 16, 32);
        assertEquals(640, map.grid.getWidth());
        assertEquals(656, map.bounds.getRight());
        assertEquals(672, map.bounds.getBottom());
        TileMap walls = map.layers[map.layers.length - 2];
        assertEquals(walls, map.activeLayer);
        // The border ring blocks, the inside is free, outside the layer reads 0.
        assertEquals(1, walls.getTileAt(16, 32));
        assertEquals(0, walls.getTileAt(15, 32));
        assertEquals(0, walls.getTileAt(16 + 16, 32 + 16));
        assertEquals(1, walls.getTileAt(16 + 639, 32 + 639));
        assertEquals(2, map.grid.getTileAt(16 + 100, 32 + 100));
        Sprite2 rock = map.bounds.objects[0];
        assertEquals(336, rock.x);
        assertEquals(32, rock.width);
        TileMap frame = TileMap.load("frame.map", "/animation/interface1/", 0, 0);
        assertEquals(176, frame.grid.getWidth());
        assertEquals(208, frame.grid.getHeight());
    }
}
