/*
 * Returns the KType of String, the type the view scale mode setter takes.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ViewScaleModeType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
