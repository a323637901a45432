package screens

/**
 * A screen that shows one step of a flow, as the shared onboarding observers update it. The
 * screens themselves are not part of this tree.
 */
interface StepScreen {
    fun updateStep(step: StepModel.Step?)

    companion object {
        @JvmStatic
        fun updateStep(screen: StepScreen, step: StepModel.Step?) {
            screen.updateStep(step)
        }
    }
}
