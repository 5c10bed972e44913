// Stand-in for Expo's module runtime (expo-modules-core): lets a view take CSS props.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() {
  definition.usesCSSProps = true
}
