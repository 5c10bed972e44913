/*
 * Returns the KType of JjPagView, the type the progress body casts args[0] to.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object SetProgressOwnerType : () -> KType {
  override fun invoke(): KType {
    return typeOf<JjPagView>()
  }
}
