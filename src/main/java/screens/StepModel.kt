package screens

/**
 * The steps a StepScreen shows.
 */
interface StepModel {
    interface Step
}
