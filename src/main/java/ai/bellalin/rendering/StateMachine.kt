/*
 * Holds a current state and a table from (state, action) pairs to target states, filled once by a
 * Setup through a TransitionBuilder in create. Actions go through machine.canAdmit, which consults
 * the table and moves the state.
 */
package ai.bellalin.rendering

/**
 * A finite state machine over states S and actions A. The state changes only along the transitions
 * its [Setup] defines; every change is reported to the transition callback given to [create].
 */
class StateMachine<S, A> private constructor(
    private var state: S,
    private val onTransition: () -> Unit
) {

    /**
     * Adding the same (from, action) pair twice keeps the later target.
     */
    private val transitions = HashMap<Pair<S, A>, S>()

    /**
     * Admits actions into the machine.
     */
    val machine = Machine()

    fun current(): S = state

    inner class Machine {

        /**
         * When (current state, action) is a defined transition the machine moves to its target
         * state, calls the transition callback and returns true. Otherwise the state stays and
         * false is returned.
         */
        @Synchronized
        fun canAdmit(action: A): Boolean {
            val target = transitions[Pair(state, action)] ?: return false
            state = target
            // The callback runs under the Machine's lock after state is updated, so current()
            // inside it already returns the new state.
            onTransition()
            return true
        }
    }

    class TransitionBuilder<S, A> internal constructor(private val transitions: MutableMap<Pair<S, A>, S>) {

        fun addTransition(from: S, action: A, to: S) {
            transitions[Pair(from, action)] = to
        }
    }

    /**
     * Defines the transitions of one kind of machine.
     */
    interface Setup<S, A> {
        fun defineTransitions(builder: TransitionBuilder<S, A>)
    }

    companion object {

        /**
         * Starts in [initial] with the transitions [setup] defines; [onTransition] runs after each
         * change of state.
         */
        fun <S, A> create(initial: S, setup: Setup<S, A>, onTransition: () -> Unit): StateMachine<S, A> {
            val stateMachine = StateMachine<S, A>(initial, onTransition)
            // The builder writes directly into this machine's table; with the constructor private,
            // create is the only way to get a machine.
            setup.defineTransitions(TransitionBuilder(stateMachine.transitions))
            return stateMachine
        }
    }
}
