/*
 * Returns the KType of Double, the type the progress value is converted to.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object SetProgressValueType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}
