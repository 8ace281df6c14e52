package actions;

/**
 * Work a state machine runs when it enters a state.
 */
public interface StateAction {
    void run();
}
