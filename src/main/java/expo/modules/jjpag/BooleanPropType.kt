/*
 * Supplies the Kotlin KType of Boolean whenever this function object is invoked.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanPropType : () -> KType {
  override fun invoke(): KType =
    typeOf<Boolean>()
}
