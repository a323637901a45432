package app.core2

/**
 * Where an upsell screen was opened from; createIntent takes it.
 */
enum class UpsellOrigin {
    FROM_ADD_ACCOUNT,
    FROM_OPTIONS,
    FROM_SELDEZO_WORK_SIGNIN,
    FROM_CONSUMER_SIGNIN
}
