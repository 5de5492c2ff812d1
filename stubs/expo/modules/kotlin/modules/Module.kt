// Stand-in for Expo's Module base class (expo-modules-core), which is not served as a compiled
// artifact. The host sets appContext and reads definition() to call the functions by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  var appContext = AppContext()

  abstract fun definition(): ModuleDefinition
}
