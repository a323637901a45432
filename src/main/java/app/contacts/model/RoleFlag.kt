/*
 * User roles as distinct single bits, so one rank Int can hold several roles at once.
 */
package app.contacts.model

enum class RoleFlag {
    ROLE_OWNER { override val mask: Int get() = 0x01 },
    ROLE_MODER { override val mask: Int get() = 0x02 },
    ROLE_TRUST { override val mask: Int get() = 0x04 },
    ROLE_GUEST { override val mask: Int get() = 0x08 },
    ROLE_RONLY { override val mask: Int get() = 0x10 },
    ROLE_SONLY { override val mask: Int get() = 0x20 },
    ROLE_MUTED { override val mask: Int get() = 0x40 },
    ROLE_ADMIN { override val mask: Int get() = 0x80 },
    ROLE_DISPATCHER { override val mask: Int get() = 0x100 };

    /**
     * Roles combine with or and are tested with and: owner plus admin is 0x81, and 0x81 and 0x02
     * is zero, so that rank has no moderator role.
     */
    abstract val mask: Int
}
