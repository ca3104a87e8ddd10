package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One step of an ActionSequence. In the stream each action is a kind byte followed by its own
 * fields: 0 CollectAction, 1 ItemAction, 2 PlayAnimAction, 3 WaitAction, 4 ActorAction.
 */
public abstract class Action {

    /** Readies the action for another run of its sequence. */
    public void init() {
    }

    public static Action load(DataInputStream input) throws IOException {
        switch (input.readByte()) {
            case 0:
                return new CollectAction(input.readShort(), input.readShort());
            case 1:
                return new ItemAction(input.readShort());
            case 2:
                return new PlayAnimAction(input.readShort(), input.readShort(), input.readShort());
            case 3:
                return new WaitAction(input.readShort());
            case 4:
                return new ActorAction(input.readShort(), input.readShort());
            default:
                throw new IOException("action kind");
        }
    }
}
