/*
 * Zero-argument function object yielding typeOf String each time it runs.
 */
package expo.modules.aliyunoss

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object InlinedAsyncFunctionStringType2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
