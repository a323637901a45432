package selection

/**
 * Told of the value chosen in a list (ChatItemSelectListener: a history row).
 */
interface SelectListener {
    fun onSelect(value: Any)
}
