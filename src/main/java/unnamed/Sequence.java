package unnamed;

/**
 * A script an entity runs (ActionSequence). The entity keeps it with the state it belongs to, the
 * event that starts it, the state the entity takes after it, and whether the entity's body is
 * hidden (walked through) in that state.
 */
public abstract class Sequence {

    public byte state;
    public byte event;
    public byte nextState;
    public boolean hidden;

    public abstract void reset(Stage stage);

    public abstract void run(Stage stage, SceneEntity actor);
}
