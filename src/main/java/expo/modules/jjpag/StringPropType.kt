package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Function object that returns the KType of String on each call.
 */
internal object StringPropType : () -> KType {
  override fun invoke(): KType =
    typeOf<String>()
}
