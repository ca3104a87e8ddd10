/*
 * Draws a character status panel on every update. It shows a backdrop, the player's name, an
 * animated figure, the level, hp/max, mp/max and exp/needed pairs, and a column of eight stat
 * values. The cursor sits on the row given by the owner's subIndex, and a text box shows that
 * row's description. After drawing, up and down keys move subIndex within 0..7 with wraparound,
 * and key state -1111102 clears the owner's highlight. All positions are offsets from the owner's
 * map origin taken from the owner's layout getters. update always returns 0, and any exception is
 * only printed.
 */
package unnamed;

import core.GameView;
import javax.microedition.lcdui.game.Layer;

final class SkillDescriptionPanel implements Scene {
    private final BattleController owner;
    private String[] descriptions;
    private Sprite2 backdrop;
    private TextBox descriptionBox;

    SkillDescriptionPanel(BattleController owner) {
        this.owner = owner;
        // Indexed by the owner's subIndex. This panel only reaches entries 0..7, which line up
        // with the eight stat values drawn in order from attack to getBlockChance.
        descriptions = new String[]{"Sức tấn công bao gồm cả vũ khí được trang bị.", "Sức mạnh phòng thủ bao gồm áo giáp được trang bị.", "Sức mạnh cơ bản của nhân vật. Liên quan đến thiệt hại của việc tấn công đối phương.", "Sự bảo vệ cơ bản của vai trò. Nó có liên quan đến việc chống lại sát thương của kẻ thù.", "Ảnh hưởng đến tỷ lệ chính xác.", "Ảnh hưởng đến tỷ lệ chí mạng", "Ảnh hưởng đến tỷ lệ né tránh", "Ảnh hưởng đến tỷ lệ kháng sát thương.", "Tỷ lệ tấn công thuộc tính băng của nhân vật.", "Khả năng tấn công thuộc tính lửa của nhân vật.", "", "Khả năng tấn công thuộc tính độc của nhân vật."};
        backdrop = Sprite2.load("1", GameView.interfacePath);
        // One text line high (font height + 2), 160 px wide, placed 10 px in from the map's left
        // edge and 25 px above the bottom of the grid; it has no owning Scene.
        descriptionBox = new TextBox((Scene) null, BattleController.getMapX(owner) + 10, BattleController.getMapY(owner) + BattleController.getMap(owner).grid.getHeight() - 25, 160, owner.graphics.getFont().getHeight() + 2, 0);
    }

    public final byte update() {
        try {
            SkillDescriptionPanel panel = this;
            // The backdrop is drawn first so that every later element paints over it.
            this.backdrop.setPosition(BattleController.getMapX(panel.owner), BattleController.getMapY(panel.owner));
            panel.backdrop.draw(panel.owner.graphics, 0, 0);
            Player player;
            panel.owner.graphics.setColor(255, 0, 0);
            panel.owner.graphics.drawString((player = panel.owner.state).name, BattleController.getMapX(panel.owner) + 15, BattleController.getMapY(panel.owner) + 50, 20);
            // Advancing by GameView.frameDelta every update keeps the figure's animation running
            // while the panel is open.
            BattleController.getFigure(panel.owner).advance(GameView.frameDelta);
            BattleController.getFigure(panel.owner).setPosition(BattleController.getMapX(panel.owner) + 30, BattleController.getMapY(panel.owner) + 65);
            BattleController.getFigure(panel.owner).draw(panel.owner.graphics, 0, 0);
            // Level sits at a fixed offset (30, 40). The three pairs below share a row each: the
            // current value at the getLabelY x offset, its maximum at the getPanelY x offset, and
            // rows spaced by getSpacing from getTextY.
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + 30, BattleController.getMapY(panel.owner) + 40, ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), (player = panel.owner.state).level, (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getLabelY(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getTextY(panel.owner), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), (player = panel.owner.state).hp, (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getPanelY(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getTextY(panel.owner), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getMaxHp(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getLabelY(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getTextY(panel.owner) + BattleController.getSpacing(panel.owner), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), (player = panel.owner.state).mp, (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getPanelY(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getTextY(panel.owner) + BattleController.getSpacing(panel.owner), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), (player = panel.owner.state).maxMp2, (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getLabelY(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getTextY(panel.owner) + BattleController.getSpacing(panel.owner) * 2, ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), (player = panel.owner.state).exp, (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getPanelY(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getTextY(panel.owner) + BattleController.getSpacing(panel.owner) * 2, ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), (player = panel.owner.state).expNeeded, (byte) 0);
            ((Layer) BattleController.getCursorSprite(panel.owner)).setPosition(BattleController.getMapX(panel.owner) + 78, BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + BattleController.getSubIndex(panel.owner) * BattleController.getCellWidth(panel.owner) + (BattleController.getSubIndex(panel.owner) >= 2 ? 5 : 0));
            // The cursor Y uses the same rule as the stat column: rowHeight + subIndex*cellWidth,
            // plus 5 px from row 2 on. For example, rowHeight 60, cellWidth 12 and subIndex 3 give
            // 60+36+5 = 101.
            BattleController.getCursorSprite(panel.owner).paint(panel.owner.graphics);
            // The HUD is drawn before the stat column, so the eight values paint over it.
            panel.owner.drawHud(panel.owner.graphics);
            BattleController controller = panel.owner;
            panel = this;
            // The backdrop's frame is set to 0 after this update's draw, so the next update draws
            // frame 0.
            panel.backdrop.setFrame(0);
            // The eight stat values share the getBarX column; rows 0 and 1 sit directly at
            // rowHeight and rowHeight+cellWidth, and rows 2 to 7 carry the extra 5 px gap that the
            // cursor formula also applies.
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getAttack(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + BattleController.getCellWidth(panel.owner), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getDefense(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + 5 + (BattleController.getCellWidth(panel.owner) << 1), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getBaseAttack(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + 5 + BattleController.getCellWidth(panel.owner) * 3, ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getBaseDefense(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + 5 + (BattleController.getCellWidth(panel.owner) << 2), ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getHitRate(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + 5 + BattleController.getCellWidth(panel.owner) * 5, ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getCritRate(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + 5 + BattleController.getCellWidth(panel.owner) * 6, ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getDefenseBonus(), (byte) 0);
            Drawing.drawValue(panel.owner.graphics, BattleController.getNumberSprite(panel.owner), BattleController.getMapX(panel.owner) + BattleController.getBarX(panel.owner), BattleController.getMapY(panel.owner) + BattleController.getRowHeight(panel.owner) + 5 + BattleController.getCellWidth(panel.owner) * 7, ((Layer) BattleController.getNumberSprite(panel.owner)).getWidth(), panel.owner.state.getBlockChance(), (byte) 0);
            // This colour is still current when the text box paints, so the description uses it.
            panel.owner.graphics.setColor(55, 24, 24);
            // The text follows subIndex as read before this update's key handling, so a change
            // made below shows on the next update.
            panel.descriptionBox.setText(panel.descriptions[BattleController.getSubIndex(panel.owner)]);
            panel.descriptionBox.advance(panel.owner.graphics);
            panel.descriptionBox.paintAt(panel.owner.graphics, 0, 0);
            SkillDescriptionPanel handler = this;
            // Up/down move the selection through rows 0..7, wrapping around
            if (BattleController.isHighlighted(owner) && BattleController.getKeyState(handler.owner) != 35) {
                if (BattleController.getKeyState(handler.owner) == 2) {
                    // The returned value is treated as the updated index, so moving up from 0
                    // gives -1, which becomes 7, and moving down from 7 gives 8, which becomes 0.
                    if (BattleController.decrementSubIndex(handler.owner) < 0) {
                        BattleController.setSubIndex(handler.owner, (byte) 7);
                    }
                } else if (BattleController.getKeyState(handler.owner) == 64) {
                    if (BattleController.incrementSubIndex(handler.owner) > 7) {
                        BattleController.setSubIndex(handler.owner, (byte) 0);
                    }
                } else if (BattleController.getKeyState(handler.owner) == -1111102 && BattleController.isHighlighted(handler.owner)) {
                    // Clearing the highlight returns focus to the owner, which stops key handling
                    // here until it is set again.
                    BattleController.clearHighlight(handler.owner, false);
                    BattleController.setKeyState(handler.owner, 0);
                }
            }
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }

        // The result never depends on what the panel drew or handled.
        return 0;
    }
}
