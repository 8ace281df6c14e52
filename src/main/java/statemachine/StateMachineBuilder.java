/*
 * Holds one mutable StateConfig per state in a hash map, created on first request through state()
 * and read by StateMachine through the package-private find, which never creates one. States and
 * triggers are map and set keys, so they need consistent equals and hashCode.
 */
package statemachine;

import actions.StateAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Describes the states of a {@link StateMachine}: for each state its super-state, the triggers it
 * ignores, the trigger that leads to each next state and the action run on entering it.
 */
public class StateMachineBuilder<S, T> {
    private final Map<S, StateConfig<S, T>> states = new HashMap<>();

    /**
     * The configuration of one state; asking twice for the same state returns the same one.
     */
    public StateConfig<S, T> state(S state) {
        StateConfig<S, T> config = states.get(state);
        if (config == null) {
            config = new StateConfig<>();
            states.put(state, config);
        }
        return config;
    }

    /**
     * Returns null for a state never configured, which ends a super-state walk.
     */
    StateConfig<S, T> find(S state) {
        return states.get(state);
    }

    public static class StateConfig<S, T> {
        /**
         * Left null, the lookup walk stops at this state.
         */
        private S superState;
        private final Set<T> ignored = new HashSet<>();
        private final Map<T, S> transitions = new HashMap<>();
        private StateAction action;

        /**
         * Triggers this state neither ignores nor handles are looked up in the super-state.
         */
        public StateConfig<S, T> superState(S state) {
            superState = state;
            return this;
        }

        public StateConfig<S, T> ignore(T trigger) {
            // A trigger that is both ignored and given a transition here is ignored, since fire
            // checks ignores first.
            ignored.add(trigger);
            return this;
        }

        public StateConfig<S, T> transitionTo(T trigger, S state) {
            // A later call with the same trigger replaces the earlier target.
            transitions.put(trigger, state);
            return this;
        }

        /**
         * The action runs each time a transition enters this state.
         */
        public StateConfig<S, T> withAction(StateAction action) {
            // Replaces any earlier action, so each state has at most one.
            this.action = action;
            return this;
        }

        S getSuperState() {
            return superState;
        }

        boolean ignores(T trigger) {
            return ignored.contains(trigger);
        }

        S targetOf(T trigger) {
            return transitions.get(trigger);
        }

        StateAction getAction() {
            return action;
        }
    }
}
