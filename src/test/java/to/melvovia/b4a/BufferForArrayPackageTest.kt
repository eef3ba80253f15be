/*
 * Checks that the package's module info provider registers exactly one module, BufferForArray, as
 * a lazily created C++ TurboModule that cannot override another, and that getModule returns no JVM
 * instance for it.
 */
package to.melvovia.b4a

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BufferForArrayPackageTest {
  @Test
  fun registersBufferForArrayAsCxxTurboModuleWithNoJavaInstance() {
    val pkg = BufferForArrayPackage()
    val infos = pkg.reactModuleInfoProvider.getReactModuleInfos()

    // getValue throws if the spec's name is missing, so the test fails here before the key-set
    // check.
    val info = infos.getValue(NativeBufferForArraySpec.NAME)
    assertEquals(setOf("BufferForArray"), infos.keys)
    assertEquals("BufferForArray", info.name())
    assertEquals("BufferForArray", info.className())
    assertTrue(info.isCxxModule)
    assertTrue(info.isTurboModule)
    assertFalse(info.needsEagerInit())
    assertFalse(info.canOverrideExistingModule())
    // Robolectric supplies the Application that the bridge context needs.
    assertNull(pkg.getModule(NativeBufferForArraySpec.NAME, BridgeReactContext(RuntimeEnvironment.getApplication())))
  }
}
