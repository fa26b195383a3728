/*
 * Registers the ad lifecycle with the state machine builder. An ad goes from AVAILABLE through
 * LOADING to DEFAULT. From DEFAULT it can expand, resize or close to HIDDEN, and closing from
 * EXPANDED or RESIZED returns to DEFAULT.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.BellalinRenderView.AdAction
import ai.bellalin.rendering.BellalinRenderView.AdState

internal object AdStateSetup : StateMachine.Setup<AdState, AdAction> {

    override fun defineTransitions(builder: StateMachine.TransitionBuilder<AdState, AdAction>) {
        builder.addTransition(AdState.AVAILABLE, AdAction.AD_LOAD_STARTED, AdState.LOADING)
        builder.addTransition(AdState.LOADING, AdAction.AD_LOAD_FINISHED, AdState.DEFAULT)
        builder.addTransition(AdState.DEFAULT, AdAction.AD_EXPAND, AdState.EXPANDED)
        builder.addTransition(AdState.DEFAULT, AdAction.AD_RESIZE, AdState.RESIZED)
        builder.addTransition(AdState.DEFAULT, AdAction.AD_CLOSE, AdState.HIDDEN)
        builder.addTransition(AdState.EXPANDED, AdAction.AD_CLOSE, AdState.DEFAULT)
        builder.addTransition(AdState.RESIZED, AdAction.AD_EXPAND, AdState.EXPANDED)
        builder.addTransition(AdState.RESIZED, AdAction.AD_CLOSE, AdState.DEFAULT)
        // Resizing an already resized ad stays in RESIZED. No transition is registered out of
        // HIDDEN, and EXPANDED has only AD_CLOSE.
        builder.addTransition(AdState.RESIZED, AdAction.AD_RESIZE, AdState.RESIZED)
    }
}
