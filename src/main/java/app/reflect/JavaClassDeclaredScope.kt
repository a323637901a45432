/*
 * Exposes a JavaClass's methods, fields and members as a MemberScope, keeping only those that
 * memberFilter accepts. Methods also pass through functionFilter. The lookup maps are built once
 * at construction. Function and field name sets are rebuilt on every call, while property names
 * come from the prebuilt map.
 */
package app.reflect

class JavaClassDeclaredScope(
    private val jClass: JavaClass,
    private val memberFilter: (JavaMember) -> Boolean
): MemberScope {
    // Skips toString(), hashCode() and equals(Object) when modifiers.isStatic holds
    private val functionFilter = { it: JavaMethod -> memberFilter(it) && !(it.modifiers.isStatic && when (it.name.asString()) {
        "toString", "hashCode" -> it.valueParameters.isEmpty()
        "equals" -> it.valueParameters.firstOrNull()?.type?.let { type -> (type as? JavaClassifierType)?.classifier as? JavaClass }?.fqName?.asString() == "java.lang.Object"
        else -> false
    }) }

    /**
     * Overloads sharing a name stay together in one list, in the order the methods are listed.
     */
    private val functionsByName: Map<Name, List<JavaMethod>> = jClass.methods.asSequence().filter(functionFilter).groupBy { it.name }

    /**
     * associateBy keeps only the last field when two fields share a name.
     */
    private val fieldsByName: Map<Name, JavaField> = jClass.fields.asSequence().filter(memberFilter).associateBy { it.name }

    private val propertiesByName = jClass.members.filter(memberFilter).associateBy { it.name }

    override fun getFunctionNames(): Set<Name> = jClass.methods.asSequence().filter(functionFilter).mapTo(mutableSetOf()) { it.name }
    override fun getFieldNames(): Set<Name> = jClass.fields.asSequence().filter(memberFilter).mapTo(mutableSetOf()) { it.name }
    override fun getPropertyNames(): Set<Name> = propertiesByName.keys

    override fun getProperty(name: Name): JavaProperty? = propertiesByName[name]
    override fun getFunctions(name: Name): Collection<JavaMethod> = functionsByName[name].orEmpty()
    override fun getField(name: Name): JavaField? = fieldsByName[name]
}
