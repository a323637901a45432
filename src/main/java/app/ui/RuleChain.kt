package app.ui

/**
 * Alert rules asked in turn, the one with the highest count first: the first that has a say
 * (anything but Active without settings) decides the item's alert state.
 */
class RuleChain<T>(vararg lookups: SettingsLookup<T>?) : SettingsLookup<T> {
    private val rules: List<SettingsLookup<T>> =
        lookups.filterNotNull().flatMap { if (it is RuleChain<T>) it.rules else listOf(it) }.sortedByDescending { it.count }

    override val count: Int
        get() = rules.maxOfOrNull { it.count } ?: 0

    /**
     * A chain of these rules and the other ones.
     */
    fun merge(other: SettingsLookup<T>?): RuleChain<T> = RuleChain(this, other)

    override fun getState(item: T): AlertState {
        for (rule in rules) {
            val state = rule.getState(item)
            if (state !is AlertState.Active || state.settings != null) {
                return state
            }
        }
        return AlertState.Active(null)
    }

    override fun findSettings(item: T): AlertSettings? = getState(item).settings
}

/**
 * The alert rules in force for incoming messages; a plug-in merges its own into the current ones
 * and puts the result back.
 */
class AlertRules<T>(private var rules: SettingsLookup<T>) {
    @Synchronized
    fun current(): SettingsLookup<T> = rules

    @Synchronized
    fun update(rules: SettingsLookup<T>) {
        this.rules = rules
    }
}
