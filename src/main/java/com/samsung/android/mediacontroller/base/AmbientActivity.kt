/*
 * Base activity that supplies Wear ambient-mode callbacks and forwards each callback to an
 * overridable hook. The controller exists only after attachAmbientController runs, so isAmbient
 * stays false until a subclass calls it. Each instance registers with MediaControlApp in onCreate
 * and unregisters in onDestroy. Both calls use a key built from its name plus its hashCode, so two
 * live instances never share a key.
 */
package com.samsung.android.mediacontroller.base

import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.wear.ambient.AmbientModeSupport

import com.samsung.android.mediacontroller.MediaControlApp

open class AmbientActivity : FragmentActivity(), AmbientModeSupport.AmbientCallbackProvider {

    /**
     * The lazy delegate makes getAmbientCallback return the same callback object on every call.
     */
    private val ambientCallbackImpl: AmbientModeSupport.AmbientCallback by lazy {
        AmbientCallbackImpl()
    }
    private var ambientController: AmbientModeSupport.AmbientController? = null

    val isAmbient: Boolean
        get() = ambientController?.isAmbient ?: false


    override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback = ambientCallbackImpl

    open fun getActivityName(): String = "BaseActivity"

    /**
     * This replaces any earlier controller, and isAmbient reads whichever controller was stored
     * last.
     */
    fun attachAmbientController() {
        ambientController = AmbientModeSupport.attach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MediaControlApp.onContextCreated(getActivityName() + hashCode())
    }

    override fun onDestroy() {
        // Unregistration runs before super.onDestroy and uses the same key built in onCreate.
        MediaControlApp.onContextDestroyed(getActivityName() + hashCode())
        super.onDestroy()
    }

    /**
     * The parameter is nullable here, although the callback always passes a non-null bundle.
     */
    open fun onEnterAmbient(ambientDetails: Bundle?) {
    }

    open fun onExitAmbient() {

    }

    fun onOffloadInvalidated() {

    }

    open fun onAmbientUpdate() {

    }

    /**
     * It is an inner class so it can reach the activity's hooks. Each override runs the library's
     * default first, then the hook.
     */
    private inner class AmbientCallbackImpl : AmbientModeSupport.AmbientCallback() {

        override fun onAmbientOffloadInvalidated() {
            super.onAmbientOffloadInvalidated()
            this@AmbientActivity.onOffloadInvalidated()
        }

        override fun onEnterAmbient(ambientDetails: Bundle) {
            super.onEnterAmbient(ambientDetails)
            this@AmbientActivity.onEnterAmbient(ambientDetails)
        }

        override fun onExitAmbient() {
            super.onExitAmbient()
            this@AmbientActivity.onExitAmbient()
        }

        override fun onUpdateAmbient() {
            super.onUpdateAmbient()
            this@AmbientActivity.onAmbientUpdate()
        }
    }
}
