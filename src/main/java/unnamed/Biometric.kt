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
    val viewModels = HashMap<Class<*>, Any>()

    fun fragmentStack(): FragmentManager? = fragmentManager
}

internal fun FragmentManager.executePending(allowStateLoss: Boolean) = executePendingTransactions()

// The framework's fragment manager has no postponed transactions to force.
internal fun FragmentManager.flushPostponed() = Unit

internal class FragmentTransactionCompat(stack: FragmentManager) {
    private val transaction = stack.beginTransaction()

    fun addFragment(containerId: Int, fragment: Fragment, tag: String, op: Int) {
        transaction.add(containerId, fragment, tag)
    }

    fun commit(allowStateLoss: Boolean, reorderingAllowed: Boolean) {
        transaction.setReorderingAllowed(reorderingAllowed)
        if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }
}

internal class ViewModelProviderCompat(private val activity: HostActivity) {
    fun <T : Any> get(cls: Class<T>): T =
        cls.cast(activity.viewModels.getOrPut(cls) { cls.getDeclaredConstructor().newInstance() })
}

internal class BiometricViewModel {
    var d: Executor? = null
    var e: BiometricPrompt.AuthenticationCallback? = null
    var f: PromptInfo? = null
    var g: CryptoObject? = null
    var k: String? = null
    var n = false
    var p = false
}

internal class PromptInfo(val title: String, val negativeButtonText: String, val allowedAuthenticators: Int)

internal object AuthenticatorTypes {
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

    fun canAuthenticate(authenticators: Int) =
        (first as Context).getSystemService(BiometricManager::class.java)!!.canAuthenticate(authenticators)
}

internal class BiometricAuthenticatorCallback(
    authenticator: BiometricAuthenticator,
    private val continuation: Continuation<Any?>,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: AuthResult) = continuation.resume(result)

    override fun onAuthenticationError(code: Int, message: CharSequence) =
        continuation.resumeWithException(AuthenticationFailedException(message.toString(), code))
}

internal class BiometricFragment : Fragment() {
    val p0: BiometricViewModel get() = ViewModelProviderCompat(l()!!).get(BiometricViewModel::class.java)
    val o0 = Handler(Looper.getMainLooper())

    fun l() = activity as HostActivity?

    fun a0() = Build.VERSION.SDK_INT <= 28 && AuthenticatorTypes.allowsDeviceCredential(p0.f!!.allowedAuthenticators)

    fun c0() {
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        startActivityForResult(keyguard!!.createConfirmDeviceCredentialIntent(p0.f!!.title, null), 1)
    }

    fun h0() {
        val model = p0
        val info = model.f!!
        val executor = model.d!!
        val callback = model.e!!
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle(info.title)
            .setNegativeButton(info.negativeButtonText, executor) { _, _ ->
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, info.negativeButtonText)
            }
            .build()
        prompt.authenticate(model.g!!, CancellationSignal(), executor, callback)
    }
}

internal class ShowPromptTask(private val fragment: BiometricFragment) : Runnable {
    override fun run() = fragment.h0()
}
