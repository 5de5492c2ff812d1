// Stand-in for Expo's module definition DSL (expo-modules-core), which is not served as a compiled
// artifact. It records the module's name and each function by name, so that the host calls them
// with JS-like arguments: strings, booleans, and numbers as Double.
package expo.modules.kotlin.modules

class ModuleDefinition(bloque: ModuleDefinition.() -> Unit) {
  var nombre = ""
  val funciones = LinkedHashMap<String, (List<Any?>) -> Any?>()

  init { bloque() }

  fun Name(nombre: String) { this.nombre = nombre }

  fun <R> Function(nombre: String, cuerpo: () -> R) { funciones[nombre] = { cuerpo() } }

  // Members win over extensions, so a lambda with no declared parameter takes the form above.
  @Suppress("UNCHECKED_CAST")
  fun <P0, R> ModuleDefinition.Function(nombre: String, cuerpo: (P0) -> R) {
    funciones[nombre] = { a -> cuerpo(a[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, R> ModuleDefinition.Function(nombre: String, cuerpo: (P0, P1) -> R) {
    funciones[nombre] = { a -> cuerpo(a[0] as P0, a[1] as P1) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, R> ModuleDefinition.Function(nombre: String, cuerpo: (P0, P1, P2) -> R) {
    funciones[nombre] = { a -> cuerpo(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  /** Calls a function as JS does: by name, with its arguments in order. */
  fun llamar(nombre: String, vararg args: Any?): Any? =
    (funciones[nombre] ?: throw IllegalArgumentException("sin función $nombre"))(args.toList())
}
