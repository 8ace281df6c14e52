/*
 * Walks the builder's configurations from the current state up through its super-states. canFire
 * asks whether any level ignores or handles a trigger, and fire applies the first ignore or
 * transition it meets. The only mutable state is the current state, changed in fire.
 */
package statemachine;

import actions.StateAction;

import java.util.Locale;

/**
 * A hierarchical state machine over the states a {@link StateMachineBuilder} describes. A trigger
 * is handled by the current state or, failing that, by its super-states in turn; a trigger that
 * none of them ignores or handles is an error.
 */
public class StateMachine<S, T> {
    private final StateMachineBuilder<S, T> builder;
    private S state;

    public StateMachine(S initialState, StateMachineBuilder<S, T> builder) {
        this.state = initialState;
        this.builder = builder;
    }

    public S currentState() {
        return state;
    }

    public boolean canFire(T trigger) {
        // Mirrors fire's walk without side effects; the walk ends at a state with no
        // configuration, so super-state chains must not loop.
        for (StateMachineBuilder.StateConfig<S, T> config = builder.find(state); config != null;
                config = builder.find(config.getSuperState())) {
            if (config.ignores(trigger) || config.targetOf(trigger) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the state the trigger leads to and then runs that state's action, so an action
     * that fires the next trigger already sees the new state.
     *
     * @throws IllegalStateException when the current state does not accept the trigger
     */
    public void fire(T trigger) {
        for (StateMachineBuilder.StateConfig<S, T> config = builder.find(state); config != null;
                config = builder.find(config.getSuperState())) {
            // At each level an ignore beats a transition, but a lower level's transition beats a
            // higher level's ignore.
            if (config.ignores(trigger)) {
                return;
            }
            S next = config.targetOf(trigger);
            if (next != null) {
                state = next;
                StateMachineBuilder.StateConfig<S, T> entered = builder.find(next);
                // The target need not be configured; in that case no action runs.
                StateAction action = entered != null ? entered.getAction() : null;
                if (action != null) {
                    action.run();
                }
                return;
            }
        }
        // The message names the state where the walk began, which this path leaves unchanged.
        throw new IllegalStateException(String.format(Locale.US,
                "Trigger %s is not accepted in state %s", trigger, state));
    }
}
