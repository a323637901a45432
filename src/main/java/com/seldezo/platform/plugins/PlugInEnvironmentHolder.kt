package com.seldezo.platform.plugins

import com.seldezo.plugins.PlugInEnvironment

/**
 * Access to an instance of PlugInEnvironment.
 */
object PlugInEnvironmentHolder {
	/**
	 * A single instance, created on first access and shared by all callers.
	 */
	val environment: PlugInEnvironment = PlugInEnvironmentImpl()
}
