/*
 * Supplies the pieces a biometric sign-in runs on, built over the framework's android.app
 * fragments and android.hardware.biometrics. HostActivity keeps one object per class in
 * viewModels, so ViewModelProviderCompat hands every BiometricFragment of one activity the same
 * BiometricViewModel, and that model is the only state they share. The fragment reads the
 * executor, callback, prompt info and crypto object from the model, so all four must be set before
 * showPrompt runs, whether it is called directly or through a posted ShowPromptTask.
 * BiometricAuthenticatorCallback turns the prompt's success or error into the resumption of a
 * waiting coroutine.
 */
package unnamed

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal typealias CryptoObject = BiometricPrompt.CryptoObject
internal typealias AuthResult = BiometricPrompt.AuthenticationResult

internal class HostActivity : Activity() {
    /**
     * Keyed by class, one object each, living as long as this activity instance, so a recreated
     * activity starts with an empty map.
     */
    val viewModels = HashMap<Class<*>, Any>()

    fun fragmentStack(): FragmentManager? = fragmentManager
}

/**
 * allowStateLoss is ignored; the framework call runs queued transactions at once and must be made
 * on the main thread.
 */
internal fun FragmentManager.executePending(allowStateLoss: Boolean) = executePendingTransactions()

// The framework's fragment manager has no postponed transactions to force.
internal fun FragmentManager.flushPostponed() = Unit

/**
 * The transaction is begun at construction and can be committed once, so each add-and-commit needs
 * a new instance.
 */
internal class FragmentTransactionCompat(stack: FragmentManager) {
    private val transaction = stack.beginTransaction()

    /**
     * op is ignored; the tag is what lets the fragment be found again with findFragmentByTag.
     */
    fun addFragment(containerId: Int, fragment: Fragment, tag: String, op: Int) {
        transaction.add(containerId, fragment, tag)
    }

    fun commit(allowStateLoss: Boolean, reorderingAllowed: Boolean) {
        transaction.setReorderingAllowed(reorderingAllowed)
        // commit throws IllegalStateException once the activity has saved its state, while
        // commitAllowingStateLoss goes ahead and risks losing the change on restore.
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }
}

internal class ViewModelProviderCompat(private val activity: HostActivity) {
    /**
     * The first call for a class builds it through its no-argument constructor and stores it, and
     * later calls give back that same object; a class with no such constructor makes
     * getDeclaredConstructor throw NoSuchMethodException.
     */
    fun <T : Any> get(cls: Class<T>): T =
        cls.cast(activity.viewModels.getOrPut(cls) { cls.getDeclaredConstructor().newInstance() })
}

internal class BiometricViewModel {
    var executor: Executor? = null
    var callback: BiometricPrompt.AuthenticationCallback? = null
    var promptInfo: PromptInfo? = null
    var cryptoObject: CryptoObject? = null
    var negativeText: String? = null
    var awaitingResult = false
    var delayingPrompt = false
}

internal class PromptInfo(val title: String, val negativeButtonText: String, val allowedAuthenticators: Int)

internal object AuthenticatorTypes {
    /**
     * A bit test: BIOMETRIC_STRONG alone gives false, and BIOMETRIC_STRONG or DEVICE_CREDENTIAL
     * gives true.
     */
    fun allowsDeviceCredential(authenticators: Int) =
        authenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL != 0
}

internal object Errors {
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}

internal class AuthenticationFailedException(message: String, val code: Int) : Exception(message)

internal class BiometricCallbackHandler(val context: Context)

/** Either the sign-in request (activity, executor, prompt info) or, made from a handler, the manager. */
internal class BiometricAuthenticator(val first: Any?, val second: Any?, val third: Any?) {
    constructor(handler: BiometricCallbackHandler) : this(handler.context, null, null)

    /**
     * Works only when first is a Context, else ClassCastException; the sign-in form qualifies too,
     * as its first is the activity.
     */
    fun canAuthenticate(authenticators: Int) =
        (first as Context).getSystemService(BiometricManager::class.java)!!.canAuthenticate(authenticators)
}

/**
 * Each outcome resumes the continuation, so a second success or error after the first makes resume
 * throw IllegalStateException; a rejected but retryable attempt keeps the base class's empty
 * onAuthenticationFailed and leaves the prompt open.
 */
internal class BiometricAuthenticatorCallback(
    authenticator: BiometricAuthenticator,
    private val continuation: Continuation<Any?>,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: AuthResult) = continuation.resume(result)

    override fun onAuthenticationError(code: Int, message: CharSequence) =
        continuation.resumeWithException(AuthenticationFailedException(message.toString(), code))
}

internal class BiometricFragment : Fragment() {
    /**
     * Looked up on every access, so it throws a NullPointerException while the fragment is
     * detached and a ClassCastException in an activity other than HostActivity.
     */
    val viewModel: BiometricViewModel get() = ViewModelProviderCompat(hostActivity()!!).get(BiometricViewModel::class.java)
    val handler = Handler(Looper.getMainLooper())

    fun hostActivity() = activity as HostActivity?

    fun allowsDeviceCredential() = Build.VERSION.SDK_INT <= 28 && AuthenticatorTypes.allowsDeviceCredential(viewModel.promptInfo!!.allowedAuthenticators)

    fun confirmCredential() {
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        // The description is left null; the keyguard's answer comes back to the fragment under
        // request code 1.
        startActivityForResult(keyguard!!.createConfirmDeviceCredentialIntent(viewModel.promptInfo!!.title, null), 1)
    }

    fun showPrompt() {
        val model = viewModel
        val info = model.promptInfo!!
        val executor = model.executor!!
        val callback = model.callback!!
        // The negative button is routed into the callback as BIOMETRIC_ERROR_NEGATIVE_BUTTON, so a
        // cancel takes the same path as any prompt error, and the promptInfo, executor, callback
        // and cryptoObject read above must all be non-null or this throws.
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle(info.title)
            .setNegativeButton(info.negativeButtonText, executor) { _, _ ->
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, info.negativeButtonText)
            }
            .build()
        prompt.authenticate(model.cryptoObject!!, CancellationSignal(), executor, callback)
    }
}

internal class ShowPromptTask(private val fragment: BiometricFragment) : Runnable {
    override fun run() = fragment.showPrompt()
}
