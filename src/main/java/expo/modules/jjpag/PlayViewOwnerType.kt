/*
 * Returns the KType of JjPagView, the type the play body casts its argument to.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PlayViewOwnerType : () -> KType {
  override fun invoke(): KType {
    return typeOf<JjPagView>()
  }
}
