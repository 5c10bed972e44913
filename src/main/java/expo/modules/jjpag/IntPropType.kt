/*
 * Supplies the Kotlin KType of Int whenever this function object is invoked.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntPropType : () -> KType {
  override fun invoke(): KType =
    typeOf<Int>()
}
