/*
 * Name-keyed lookup of the functions, properties and fields of a Java class. EmptyMemberScope
 * answers every query with an empty set, an empty list or null.
 */
package app.reflect

interface MemberScope {
    fun getFunctionNames(): Set<Name>
    fun getPropertyNames(): Set<Name>
    fun getFieldNames(): Set<Name>

    /**
     * Returns null when no property has that name.
     */
    fun getProperty(name: Name): JavaProperty?
    fun getFunctions(name: Name): Collection<JavaMethod>
    fun getField(name: Name): JavaField?

    object EmptyMemberScope: MemberScope {
        override fun getFunctionNames(): Set<Name> = setOf()
        override fun getPropertyNames(): Set<Name> = setOf()
        override fun getFieldNames(): Set<Name> = setOf()

        override fun getProperty(name: Name): JavaProperty? = null
        override fun getFunctions(name: Name): Collection<JavaMethod> = listOf()
        override fun getField(name: Name): JavaField? = null
    }
}
