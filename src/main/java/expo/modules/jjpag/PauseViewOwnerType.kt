/*
 * Returns the KType of JjPagView, the type the pause body casts its argument to.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PauseViewOwnerType : () -> KType {
  override fun invoke(): KType {
    return typeOf<JjPagView>()
  }
}
