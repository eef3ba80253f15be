/*
 * Registers a module named BufferForArray with React Native through the provider map, marked as a
 * C++ TurboModule that is not eagerly initialized and cannot override an existing module of the
 * same name. The Java lookup supplies nothing, so the module must come from the native side.
 */
package to.melvovia.b4a;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class BufferForArrayPackage extends BaseReactPackage {

  public static String NAME = "BufferForArray";

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      Map<String, ReactModuleInfo> map = new HashMap<>();
      map.put(NAME, new ReactModuleInfo(
              NAME,
              NAME,
              false, // canOverrideExistingModule
              false, // needsEagerInit
              true, // isCxxModule
              true // isTurboModule
      ));
      return map;
    };
  }

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactApplicationContext) {
    // Returns null for every requested name, including BufferForArray.
    return null;
  }
}
