/*
 * Draws a three-entry options list (save, music volume, leave) inside the owner's map area on
 * every update and, in the same call, acts on the owner's pending key state. The selection lives
 * in selectedIndex and wraps within 0..2. Each handled key is reset with setKeyState(owner, 0), so
 * one press acts once. The volume entry also shows a bar graph and changes the music volume in
 * steps of 16 through the game screen's scene. update always returns 0, and any exception is only
 * printed.
 */
package unnamed;

import core.GameView;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

final class OptionsMenu implements Scene {
    private final BattleController owner;
    private String[] menuLabels;
    private byte selectedIndex;
    private Sprite volumeSprite;
    private Sprite volumeBar;

    public OptionsMenu(BattleController owner) {
        this.owner = owner;
        menuLabels = new String[]{"Save", "Music volume", "Leave game"};
        selectedIndex = 0;
        volumeSprite = Drawing.loadSprite("/images/volume.png");
        Image barImage = Drawing.loadImage("/images/volume_bar.png");
        // The bar image is cut into 6 equal-width frames, one per bar, which matches the largest
        // step (6) that the right key allows.
        volumeBar = new Sprite(barImage, barImage.getWidth() / 6, barImage.getHeight());
    }

    public final byte update() {
        try {
            OptionsMenu menu = this;

            int i;
            for (i = 0; i < menu.menuLabels.length; ++i) {
                // Rows are only marked as selected while the owner is highlighted; otherwise every
                // row uses the idle or grey colour.
                if (i == menu.selectedIndex && BattleController.isHighlighted(menu.owner)) {
                    // While Stage.saveLocked is set, Save stays grey even when selected. Pressing
                    // it then only shows "Cannot save".
                    if (menu.selectedIndex == 0 && Stage.saveLocked) {
                        owner.graphics.setColor(100, 100, 100);
                    } else {
                        owner.graphics.setColor(32, 10, 0);
                    }
                } else if (i == 0 && Stage.saveLocked) {
                    owner.graphics.setColor(100, 100, 100);
                } else {
                    owner.graphics.setColor(136, 91, 65);
                }

                // Centres a block four digit-widths wide in the grid, for example grid width 176
                // and digit width 8 give an offset of (176-32)/2 = 72; rows sit 18 px apart from
                // mapY+72, and anchor 20 is Graphics.TOP|LEFT.
                owner.graphics.drawString(menu.menuLabels[i], BattleController.getMapX(menu.owner) + (BattleController.getMap(menu.owner).grid.getWidth() - (Drawing.getDigitWidth(menu.owner.graphics) << 2)) / 2, BattleController.getMapY(menu.owner) + 72 + i * 18, 20);
            }

            ((Layer) BattleController.getCursorSprite(menu.owner)).setPosition(BattleController.getMapX(menu.owner) + (BattleController.getMap(menu.owner).grid.getWidth() - (Drawing.getDigitWidth(menu.owner.graphics) << 2)) / 2 - 10, BattleController.getMapY(menu.owner) + 74 + menu.selectedIndex * 18);
            // The cursor was just placed 10 px left of the labels and 2 px below the selected
            // row's top, so it follows selectedIndex.
            BattleController.getCursorSprite(menu.owner).paint(menu.owner.graphics);
            OptionsMenu current;
            short bars;
            if (menu.selectedIndex == 1) {
                current = menu;
                ((Layer) menu.volumeSprite).setPosition((GameView.screenWidth - ((Layer) menu.volumeSprite).getWidth()) / 2, (GameView.screenHeight - ((Layer) menu.volumeSprite).getHeight()) / 2);
                menu.volumeSprite.paint(menu.owner.graphics);
                // One bar per 16 volume units
                bars = (short) (MidiPlayer.musicVolume / 16);

                // Bar i uses frame i and sits 37 px into the volume sprite plus i times (bar width
                // + 1), for example volume 64 gives 4 bars, frames 0 to 3.
                for (i = 0; i < bars; ++i) {
                    menu.volumeBar.setFrame(i);
                    ((Layer) menu.volumeBar).setPosition(((Layer) menu.volumeSprite).getX() + 37 + i * (((Layer) menu.volumeBar).getWidth() + 1), ((Layer) menu.volumeSprite).getY() + 2);
                    menu.volumeBar.paint(menu.owner.graphics);
                }
            }

            current = this;
            if (BattleController.isHighlighted(owner)) {
                // Key state 2 moves the selection up and 64 moves it down, each wrapping between 0
                // and 2.
                if (BattleController.getKeyState(current.owner) == 2) {
                    --current.selectedIndex;
                    if (current.selectedIndex < 0) {
                        current.selectedIndex = 2;
                    }

                    BattleController.setKeyState(current.owner, 0);
                } else if (BattleController.getKeyState(current.owner) == 64) {
                    ++current.selectedIndex;
                    if (current.selectedIndex > 2) {
                        current.selectedIndex = 0;
                    }

                    BattleController.setKeyState(current.owner, 0);
                } else if (BattleController.getKeyState(current.owner) == 256) {
                    // Fire does nothing on the volume entry; the volume changes only with key
                    // states 32 and 4.
                    switch (current.selectedIndex) {
                        case 0:
                            if (Stage.saveLocked) {
                                current.owner.showMessage("Cannot save");
                            } else if (BattleController.getGameScreen(current.owner).saveGame("arpg")) {
                                current.owner.showMessage("Saved");
                            } else {
                                current.owner.showMessage("Save failed");
                            }
                            break;
                        case 1:
                        default:
                            break;
                        // Leaving sets finished and ends the game screen before switching
                        // GameView.screenState to 2.
                        case 2:
                            current.owner.finished = true;
                            BattleController.getGameScreen(current.owner).finish();
                            GameView.screenState = 2;
                    }

                    BattleController.setKeyState(current.owner, 0);
                } else if (BattleController.getKeyState(current.owner) == 32) {
                    if (current.selectedIndex == 1) {
                        // Raises by one step of 16 and caps at step 6, for example volume 90 gives
                        // step 5, then 6, and the new volume is 96; the value passed on is always
                        // a multiple of 16.
                        int step = MidiPlayer.musicVolume / 16;
                        ++step;
                        if (step >= 7) {
                            step = 6;
                        }

                        BattleController.getGameScreen(current.owner).scene.setMusicVolume(step << 4);
                    }

                    BattleController.setKeyState(current.owner, 0);
                } else if (BattleController.getKeyState(current.owner) == 4) {
                    if (current.selectedIndex == 1) {
                        // Lowers by one step and stops at 0, for example volume 20 gives step 1,
                        // then 0, and the new volume is 0.
                        int step = MidiPlayer.musicVolume / 16;
                        --step;
                        if (step < 0) {
                            step = 0;
                        }

                        BattleController.getGameScreen(current.owner).scene.setMusicVolume(step << 4);
                    }

                    BattleController.setKeyState(current.owner, 0);
                } else if (BattleController.getKeyState(current.owner) == -1111102) {
                    BattleController.setKeyState(current.owner, 0);
                    if (BattleController.isHighlighted(current.owner)) {
                        // This key state gives focus back to the owner by clearing its highlight,
                        // after which this menu no longer acts on keys or marks the selected row.
                        BattleController.clearHighlight(current.owner, false);
                        BattleController.setKeyState(current.owner, 0);
                    }
                }
            }
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }

        // The result never depends on what happened in the menu.
        return 0;
    }
}
