/*
 * Registers an Expo module named JjPag that gives JavaScript two native view types, passing each
 * prop and async call straight to a method on that view instance. The first view takes a source,
 * playback props, four animation events and play, pause, stop and setProgress commands. The second
 * adds renderScale and frame-caching props but registers only a play command.
 */
package expo.modules.jjpag

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class JjPagModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JjPag")

    View(JjPagView::class) {
      // The URL string is handed unchanged to loadPAGFile each time the prop is set.
      Prop("source") { view: JjPagView, url: String ->
        view.loadPAGFile(url)
      }

      Prop("autoPlay") { view: JjPagView, autoPlay: Boolean ->
        view.setAutoPlay(autoPlay)
      }

      Prop("repeatCount") { view: JjPagView, count: Int ->
        view.setRepeatCount(count)
      }

      Prop("scaleMode") { view: JjPagView, scaleMode: String ->
        view.setScaleMode(scaleMode)
      }

      // Only this first view declares events; the image view below registers none.
      Events("onAnimationStart", "onAnimationEnd", "onAnimationRepeat", "onAnimationCancel")

      AsyncFunction("play") { view: JjPagView ->
        view.play()
      }

      AsyncFunction("pause") { view: JjPagView ->
        view.pause()
      }

      AsyncFunction("stop") { view: JjPagView ->
        view.stop()
      }

      // The progress value arrives as a Double, and no range check is made here.
      AsyncFunction("setProgress") { view: JjPagView, progress: Double ->
        view.setProgress(progress)
      }
    }

    View(JjPagImageView::class) {
      Prop("source") { view: JjPagImageView, url: String ->
        view.setPath(url)
      }

      Prop("autoPlay") { view: JjPagImageView, autoPlay: Boolean ->
        view.setAutoPlay(autoPlay)
      }

      Prop("repeatCount") { view: JjPagImageView, count: Int ->
        view.setRepeatCount(count)
      }

      // JS numbers arrive as Double; the view narrows the value to Float for the renderer.
      Prop("renderScale") { view: JjPagImageView, scale: Double ->
        view.setRenderScale(scale)
      }

      Prop("cacheAllFramesInMemory") { view: JjPagImageView, cache: Boolean ->
        view.setCacheAllFramesInMemory(cache)
      }

      Prop("scaleMode") { view: JjPagImageView, scaleMode: String ->
        view.setScaleMode(scaleMode)
      }

      // No pause, stop or setProgress command is registered for the image view.
      AsyncFunction("play") { view: JjPagImageView ->
        view.play()
      }
    }
  }
}
