/*
 * Returns the KType of JjPagImageView, the view class the image setters act on.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ImageViewClassType : () -> KType {
  override fun invoke(): KType {
    return typeOf<JjPagImageView>()
  }
}
