/*
 * Supplies the Kotlin KType of Double whenever this function object is invoked.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoublePropType : () -> KType {
  override fun invoke(): KType =
    typeOf<Double>()
}
