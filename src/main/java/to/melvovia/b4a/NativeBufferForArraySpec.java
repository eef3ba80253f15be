/*
 * Declares the Java contract for the BufferForArray module, and every method blocks the JavaScript
 * caller until it returns. Write methods take a ReadableMap named self, an offset, a length and a
 * string to encode as UTF-8, UTF-16, hex or Base64. The toString methods decode the same kind of
 * region back to text. All numbers are doubles, matching JavaScript numbers.
 */
package to.melvovia.b4a;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeBufferForArraySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "BufferForArray";

  public NativeBufferForArraySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // This key equals BufferForArrayPackage.NAME, under which the module info is registered, so
    // both must be changed together or lookup by name fails.
    return NAME;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double writeUTF8(ReadableMap self, double offset, double length, String value);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double writeUTF16(ReadableMap self, double offset, double length, String value);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double writeHex(ReadableMap self, double offset, double length, String value);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double writeBase64(ReadableMap self, double offset, double length, String value);

  /**
   * Unlike the other methods, this one takes only the string and no buffer map, offset or length.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double byteLengthUTF8(String str);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String toStringUTF8(ReadableMap self, double offset, double length);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String toStringUTF16(ReadableMap self, double offset, double length);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String toStringHex(ReadableMap self, double offset, double length);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String toStringBase64(ReadableMap self, double offset, double length);
}
