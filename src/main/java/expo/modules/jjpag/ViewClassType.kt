/*
 * Returns the KType of JjPagView, the view class the view setters act on.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ViewClassType : () -> KType {
  override fun invoke(): KType {
    return typeOf<JjPagView>()
  }
}
