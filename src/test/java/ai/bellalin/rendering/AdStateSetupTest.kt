/*
 * Checks the ad state machine exhaustively. For every state and action pair, it builds a fresh
 * machine starting in AVAILABLE, walks pathTo to reach the state, and then offers the action.
 * allowed is the full transition table. Any pair missing from it must be refused, leave the state
 * unchanged and not call the listener. Each listed pair must move to its target state and call the
 * listener exactly once.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.BellalinRenderView.AdAction
import ai.bellalin.rendering.BellalinRenderView.AdAction.AD_CLOSE
import ai.bellalin.rendering.BellalinRenderView.AdAction.AD_EXPAND
import ai.bellalin.rendering.BellalinRenderView.AdAction.AD_LOAD_FINISHED
import ai.bellalin.rendering.BellalinRenderView.AdAction.AD_LOAD_STARTED
import ai.bellalin.rendering.BellalinRenderView.AdAction.AD_RESIZE
import ai.bellalin.rendering.BellalinRenderView.AdState
import org.junit.Assert.assertEquals
import org.junit.Test

class AdStateSetupTest {

    /** How the ad reaches each state from AVAILABLE. */
    private val pathTo = mapOf(
        AdState.AVAILABLE to listOf(),
        AdState.LOADING to listOf(AD_LOAD_STARTED),
        AdState.DEFAULT to listOf(AD_LOAD_STARTED, AD_LOAD_FINISHED),
        AdState.EXPANDED to listOf(AD_LOAD_STARTED, AD_LOAD_FINISHED, AD_EXPAND),
        AdState.RESIZED to listOf(AD_LOAD_STARTED, AD_LOAD_FINISHED, AD_RESIZE),
        AdState.HIDDEN to listOf(AD_LOAD_STARTED, AD_LOAD_FINISHED, AD_CLOSE)
    )

    /**
     * Any state and action pair not listed here must be refused; RESIZED with AD_RESIZE is listed,
     * so a resized ad may be resized again.
     */
    private val allowed = mapOf(
        (AdState.AVAILABLE to AD_LOAD_STARTED) to AdState.LOADING,
        (AdState.LOADING to AD_LOAD_FINISHED) to AdState.DEFAULT,
        (AdState.DEFAULT to AD_EXPAND) to AdState.EXPANDED,
        (AdState.DEFAULT to AD_RESIZE) to AdState.RESIZED,
        (AdState.DEFAULT to AD_CLOSE) to AdState.HIDDEN,
        (AdState.EXPANDED to AD_CLOSE) to AdState.DEFAULT,
        (AdState.RESIZED to AD_EXPAND) to AdState.EXPANDED,
        (AdState.RESIZED to AD_RESIZE) to AdState.RESIZED,
        (AdState.RESIZED to AD_CLOSE) to AdState.DEFAULT
    )

    @Test
    fun onlyTheDefinedTransitionsAreAdmittedAndEachIsReported() {
        for (state in AdState.values()) for (action in AdAction.values()) {
            var reported = 0
            // A new machine for each pair keeps earlier transitions out of the next case; the
            // lambda counts listener calls.
            val machine = StateMachine.create(AdState.AVAILABLE, AdStateSetup) { reported++ }
            pathTo.getValue(state).forEach { assertEquals(true, machine.machine.canAdmit(it)) }
            assertEquals(state, machine.current())
            // before excludes the reports caused by walking the path, for example two for DEFAULT:
            // load started, then load finished.
            val before = reported

            val target = allowed[state to action]
            // The state and action form the assertion message, so a failure names the exact pair.
            assertEquals("$state + $action", target != null, machine.machine.canAdmit(action))
            assertEquals("$state + $action", target ?: state, machine.current())
            assertEquals("$state + $action", if (target != null) before + 1 else before, reported)
        }
    }
}
