/*
 * Returns the KType of Boolean, the type the view autoplay setter takes.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ViewAutoPlayType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
