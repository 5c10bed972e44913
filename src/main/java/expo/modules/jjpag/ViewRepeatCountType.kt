/*
 * Returns the KType of Int, the type the view repeat count setter takes.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ViewRepeatCountType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
