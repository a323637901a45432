/*
 * Holds one lazily created PlugInManager and exposes it under several interface types. The manager
 * is built on first use through getServices, getManager or any ServiceAccessor property, and every
 * path returns that same instance. ServiceAccessor's notifications come instead from the
 * environment kept by PlugInEnvironmentHolder.
 */
package com.seldezo.platform.plugins

import app.dialogs.ActivityHandler
import app.dialogs.AlertProvider
import app.dialogs.CountSource
import app.dialogs.EventSink
import app.dialogs.StatusFlowSource
import app.dialogs.StatusSource

object PlugInServices {
	private val lazyServices = lazy { PlugInManager() }

	@JvmStatic val instance = ServiceAccessor()

	@JvmStatic fun getServices(): PlugInManager = lazyServices.value

	@JvmStatic fun getManager() = getServices()

	/**
	 * The accessor, as the notification dialog reaches the notifications through it.
	 */
	@get:JvmName("getAccessor") val services: ServiceAccessor get() = instance

	class ServiceAccessor {
		/**
		 * Each read goes to the shared lazy value, so an accessor holds no manager of its own.
		 */
		private val services: PlugInManager get() = lazyServices.value
		val analytics: StatusSource get() = services
		val engine: ActivityHandler get() = services
		val client: PlugInHost get() = services
		val uiHost: EventSink get() = services
		val custom: StatusFlowSource get() = services
		val service: CountSource get() = services
		val runtime: AlertProvider get() = services
		/** The app's one notification center, kept by the plug-in environment. */
		val notifications: app.dialogs.NotificationFactory get() = PlugInEnvironmentHolder.environment.notifier
	}
}
