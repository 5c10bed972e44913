/*
 * Returns the KType of JjPagView, the type the stop body casts its argument to.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StopViewOwnerType : () -> KType {
  override fun invoke(): KType {
    return typeOf<JjPagView>()
  }
}
