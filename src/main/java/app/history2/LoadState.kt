/*
 * Four named states; no values or behavior are attached here.
 */
package app.history2

enum class LoadState {
    OFF,
    UNAVAILABLE,
    LOADING,
    ERROR
}
