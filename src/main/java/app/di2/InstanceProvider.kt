/*
 * A Provider that returns the same value, fixed at construction, on every get.
 */
package app.di2

import javax.inject.Provider

class InstanceProvider<T>(private val value: T) : Provider<T> {

    override fun get(): T = value

}
