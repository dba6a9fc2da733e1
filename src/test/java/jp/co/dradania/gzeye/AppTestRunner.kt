package jp.co.dradania.gzeye

import android.content.pm.PackageManager
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as Android starts an app: the manifest's content providers are installed before
 * App.onCreate (Robolectric otherwise creates them on first use, robolectric#8461), bindService
 * binds the real services the manifest declares, and the phone has Bluetooth LE hardware when the
 * app starts (App.onCreate creates its Bluetooth client only then).
 */
open class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        System.setProperty("robolectric.bindRealServices", "true")
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        @Suppress("UNCHECKED_CAST")
        (sandbox.robolectricClassLoader.loadClass("org.robolectric.shadows.ShadowPackageManager").getDeclaredField("systemFeatureList")
                .apply { isAccessible = true }.get(null) as MutableMap<String, Boolean>)[PackageManager.FEATURE_BLUETOOTH_LE] = true
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
