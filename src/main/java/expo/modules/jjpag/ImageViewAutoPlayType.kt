/*
 * Returns the KType of Boolean, the type the image view autoplay setter takes.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ImageViewAutoPlayType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
