/*
 * A single-method unit of work. LegacyHistoryMover implements it to move history storage.
 */
package app.history2

interface Task2 {
    fun run()
}
