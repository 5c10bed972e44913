/*
 * Returns the KType of String, the type the image view path setter takes.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ImageViewPathType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
