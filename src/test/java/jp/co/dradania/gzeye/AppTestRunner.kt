package jp.co.dradania.gzeye

import android.content.pm.PackageManager
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as Android starts an app: the manifest's content providers are installed before
 * App.onCreate (Robolectric otherwise creates them on first use, robolectric#8461), bindService
 * binds the real services the manifest declares, and, for bluetoothLe, the phone has Bluetooth LE
 * hardware when the app starts (App.onCreate creates its Bluetooth client only then). Each test runs in a sandbox of
 * its own, so it starts as a new process: without the singletons an earlier test's app made.
 */
open class AppTestRunner @JvmOverloads constructor(testClass: Class<*>, private val bluetoothLe: Boolean = false) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass("process." + method.name).build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        System.setProperty("robolectric.bindRealServices", "true")
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        @Suppress("UNCHECKED_CAST")
        if (bluetoothLe) (sandbox.robolectricClassLoader.loadClass("org.robolectric.shadows.ShadowPackageManager").getDeclaredField("systemFeatureList")
                .apply { isAccessible = true }.get(null) as MutableMap<String, Boolean>)[PackageManager.FEATURE_BLUETOOTH_LE] = true
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
