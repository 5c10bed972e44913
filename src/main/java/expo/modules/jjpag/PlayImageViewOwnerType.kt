/*
 * Returns the KType of JjPagImageView, the type the image play body casts to.
 */
package expo.modules.jjpag

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PlayImageViewOwnerType : () -> KType {
  override fun invoke(): KType {
    return typeOf<JjPagImageView>()
  }
}
