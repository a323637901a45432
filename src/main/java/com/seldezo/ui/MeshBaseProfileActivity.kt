/*
 * Base profile screen that builds its views in onCreate, reveals them in response to events, and
 * binds the contact picture through ContactViews. Subclasses supply the helper, the view setup,
 * the profile reset, the texts, and how the toolbar, actions and info rows are shown or hidden.
 * binding and helper are lateinit, so nothing here may run before onCreate. Images passed to
 * onLoaded are acquired before being posted to the application, and the companion method releases
 * an image after showing it.
 */
package com.seldezo.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.ViewGroup
import com.ibnux.banten.banten.shared.databinding.ActivityMeshProfileBinding
import events.Event
import app.profile2.LoadCallback
import app.profile2.ReferencedResource
import app.chat.DispatchTask4

abstract class MeshBaseProfileActivity<Helper: ProfileEditorBase> : SeldezoActivity(),
    LoadCallback,
    ContactViews.ScrollInfoProvider {
    private lateinit var binding: ActivityMeshProfileBinding

    /**
     * Last rectangle given to setRect, returned as initialRect; null until setRect is called.
     */
    private var visibleRect: Rect? = null

    lateinit var helper: Helper
        private set

    /**
     * Codes 1, 2, 22 and 23 show the toolbar, reset the profile and show the actions, and only
     * code 1 then saves through the helper again. Code 7 refreshes the picture and info rows
     * instead of showing actions, 69 only shows the toolbar, and any other code goes to the
     * superclass.
     */
    final override fun showItem(event: Event) {
        when (event.code) {
            1 -> {
                showProfileToolbar()

                resetProfile()
                showProfileActions()

                helper.save(
                    MeshProfileUpdateCallback(this@MeshBaseProfileActivity),
                    MeshProfileRefreshAction(this@MeshBaseProfileActivity)
                )
            }
            2 -> {
                showProfileToolbar()

                resetProfile()
                showProfileActions()
            }
            7 -> {
                showProfileToolbar()

                resetProfile()
                refreshProfile()
            }
            69 -> {
                showProfileToolbar()
            }
            22,
            23 -> {
                showProfileToolbar()

                resetProfile()
                showProfileActions()
            }
            else -> {
                super.showItem(event)
            }
        }
    }

    final override val initialRect: Rect?
        get() = visibleRect

    /**
     * The part of the window left visible (by the keyboard, for example).
     */
    final override val currentRect: Rect
        get() = Rect().also { window.decorView.getWindowVisibleDisplayFrame(it) }

    final override val isLayoutReady: Boolean
        get() = isAlive()

    final override fun setRect(rect: Rect?) {
        visibleRect = rect
    }

    /**
     * The isAlive guard drops results that arrive after the activity has finished, so no reference
     * is acquired for them.
     */
    override fun onLoaded(
        callback: Any?,
        tag: Int,
        name: String,
        image: ReferencedResource
    ) {
        // Check if this task still makes sense
        if (!isAlive()) {
            return
        }

        // Show the image
        image.acquire()
        SeldezoBaseApplication.getInstance().post(DispatchTask4(this, image, 2))
    }

    final override fun onFailed(callback: Any?, tag: Int, name: String) {
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        binding = ActivityMeshProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        helper = createHelper()

        // Do we have initialised app?
        if (!helper.hasChannel) {
            log.info("(ZWPROFILE) App is still initializing, closing")
            // Returning right after finish skips all the setup below, so initViews and onLoaded
            // never run when the helper has no channel.
            finish()
            return
        }

        with(binding) {
            // The toolbar, info rows and actions all start hidden, and showItem reveals them
            // later.
            setToolbarVisible(profileToolbar, false)

            helper.save(
                MeshProfileUpdateCallback(this@MeshBaseProfileActivity),
                MeshProfileRefreshAction(this@MeshBaseProfileActivity)
            )

            scroll.setEvents(ScrollLayoutListener(this@MeshBaseProfileActivity, scroll, profilePictureWrapper))

            refreshProfilePicture()

            setInfoRowsVisible(infoRows, false)

            initViews()

            setProfileActionsVisible(profileActions, false)
        }

        // Runs last, after initViews, so subclasses set texts on fully built views.
        onLoaded()
    }

    /**
     * The helper property already has a JVM getter named getHelper, so this function is renamed to
     * helperOf on the JVM to avoid a signature clash.
     */
    @JvmName("helperOf")
    fun getHelper(): Helper = helper

    protected open fun refreshProfilePicture() {
        binding.profilePicture.apply {
            clearTiles()

            // With profile images disabled, the plain contact image is bound. Otherwise the avatar
            // binding also receives this activity, which implements both LoadCallback and the
            // scroll info interface.
            if (!helper.settings.profileImagesEnabledEntry().value) {
                ContactViews.bindContactImage(
                    helper.account,
                    this,
                    isNightMode,
                )
            } else {
                ContactViews.bindContactAvatar(
                    helper.account,
                    this,
                    isNightMode,
                    this@MeshBaseProfileActivity
                )
            }
        }
    }

    internal fun refreshProfile() {
        refreshProfilePicture()

        binding.infoRows.apply {
            setInfoRowsVisible(this, true)
        }
    }

    protected fun setProfileImage(image: ReferencedResource?, resetPictures: Boolean) {
        // Clearing and setting one tile first makes the image fill a single tile. Without
        // resetPictures, the existing tile layout is kept.
        if (resetPictures) {
            binding.profilePicture.apply {
                clearTiles()
                setTileCount(1)
            }
        }

        binding.profilePicture.setOnlyTileIcon(image, null)
    }

    abstract fun createHelper(): Helper

    abstract fun initViews()

    abstract fun resetProfile()

    /**
     * Called at the end of onCreate, once the views exist; sets their texts.
     */
    abstract override fun onLoaded()

    internal fun showProfileToolbar() {
        binding.profileToolbar.apply {
            setToolbarVisible(this, true)
        }
    }

    protected fun showProfileActions() {
        binding.profileActions.apply {
            setProfileActionsVisible(this, true)
        }
    }

    abstract fun setToolbarVisible(toolbar: ViewGroup, visible: Boolean)

    abstract fun setProfileActionsVisible(container: ViewGroup, visible: Boolean)

    abstract fun setInfoRowsVisible(infoRows: ViewGroup, visible: Boolean)

    companion object {
        @JvmStatic
        fun showImageAndRelease(activity: MeshBaseProfileActivity<*>, image: ReferencedResource) {
            // The image is released even when the activity is no longer alive, so the caller's
            // reference is dropped whether or not the image was shown.
            if (activity.isAlive()) {
                activity.binding.profilePicture.setOnlyTileIcon(image, null)
            }
            image.release()
        }
    }
}
