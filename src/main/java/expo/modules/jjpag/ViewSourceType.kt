/*
 * Returns the KType of String, the type the view source setter takes.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ViewSourceType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
