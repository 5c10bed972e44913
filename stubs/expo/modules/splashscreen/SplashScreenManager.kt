// Stand-in for expo-splash-screen's SplashScreenManager: there is no system splash screen to keep here,
// so hide() only records that the app asked for it.
package expo.modules.splashscreen

object SplashScreenManager {
  var hidden = false
    private set

  fun hide() {
    hidden = true
  }
}
