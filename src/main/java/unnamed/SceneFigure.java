package unnamed;

/**
 * What a stage follows and scripts: the sprite that sequences move when they target the scene
 * (index -2), and the point the camera centres on.
 */
public interface SceneFigure {

    Sprite2 getSprite();

    int getTargetX();

    int getTargetY();
}
