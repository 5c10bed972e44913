/*
 * Adds a motion-photo layer to the picture selector's preview pager. When an image page is
 * selected, its paired video is looked up on a background thread, and if one is found a play
 * button appears over the preview. Tapping the button plays the video muted on a TextureView
 * scaled to fit. Tapping the video, reaching its end, an error, or pausing the fragment's view
 * stops playback and shows the button again. Every page change bumps a request token so that late
 * results for older pages are dropped, and unbind, which also runs when the view is destroyed,
 * detaches everything and shuts down the executor.
 */
package expo.modules.jjpictureselector

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2
import com.luck.picture.lib.PictureSelectorPreviewFragment
import com.luck.picture.lib.entity.LocalMedia
import java.util.concurrent.Executors
import kotlin.math.roundToInt

internal class MotionPhotoPreviewController(
    private val fragment: PictureSelectorPreviewFragment,
    private val rootView: View
) : DefaultLifecycleObserver {
    private val context = rootView.context
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Incremented on every page selection and on unbind; a posted extraction result is applied
     * only if the token it captured still equals this value.
     */
    private var requestToken = 0
    /**
     * Null while extraction is pending or when the page has no paired video, and that makes
     * stopPlayback hide the whole overlay instead of showing the button.
     */
    private var currentPair: MotionPhotoPair? = null
    private var bound = false
    private var released = false
    /**
     * Set when play is requested before the texture's surface exists, so that
     * onSurfaceTextureAvailable can start the player later; cleared once the player starts or
     * playback stops.
     */
    private var pendingPlay = false
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null

    /**
     * Not clickable itself, so only its children take touches.
     */
    private val overlay = FrameLayout(context).apply {
        visibility = View.GONE
        isClickable = false
    }

    private val textureView = TextureView(context).apply {
        visibility = View.GONE
        isClickable = true
        setOnClickListener {
            stopPlayback(showPlayButton = true)
        }
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                // The surface can arrive after the texture is made visible; starting only while
                // pendingPlay holds skips requests that were cancelled in between.
                if (pendingPlay) {
                    currentPair?.let { startPlayer(it, surfaceTexture) }
                }
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            }

            // The player and the Surface wrapping this texture are released first; returning true
            // tells TextureView to release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                releasePlayer()
                return true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }
    }

    private val playButton = ImageButton(context).apply {
        visibility = View.GONE
        contentDescription = "播放 Live 图"
        setImageResource(R.drawable.jj_live_photo_play_button)
        background = null
        minimumWidth = 0
        minimumHeight = 0
        setPadding(0, 0, 0, 0)
        scaleType = ImageView.ScaleType.FIT_XY
        setOnClickListener {
            currentPair?.let { play(it) }
        }
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            showForPosition(position)
        }
    }

    /**
     * Does nothing if already bound; if rootView is not a ViewGroup, bound stays false so a later
     * call can retry.
     */
    fun bind() {
        if (bound) {
            return
        }

        val parent = rootView as? ViewGroup ?: return
        bound = true
        released = false
        overlay.addView(
            textureView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        )
        overlay.addView(playButton, createPlayButtonLayoutParams())
        // The title bar has zero height before layout, so the params are rebuilt after layout to
        // pick up its measured height.
        rootView.post {
            playButton.layoutParams = createPlayButtonLayoutParams()
        }
        addOverlayTo(parent)
        fragment.viewLifecycleOwner.lifecycle.addObserver(this)
        fragment.viewPager2.registerOnPageChangeCallback(pageChangeCallback)
        // The current page is handled right away instead of waiting for a selection change.
        showForPosition(fragment.viewPager2.currentItem)
    }

    fun unbind() {
        if (!bound) {
            return
        }

        bound = false
        released = true
        // Bumping the token and clearing the handler queue discard queued results; anything posted
        // later is dropped by the released check.
        requestToken += 1
        mainHandler.removeCallbacksAndMessages(null)
        stopPlayback(showPlayButton = false)
        // Guarded because the fragment's pager or view lifecycle may no longer be reachable during
        // teardown.
        runCatching {
            fragment.viewPager2.unregisterOnPageChangeCallback(pageChangeCallback)
        }
        runCatching {
            fragment.viewLifecycleOwner.lifecycle.removeObserver(this)
        }
        (overlay.parent as? ViewGroup)?.removeView(overlay)
        executor.shutdownNow()
    }

    override fun onPause(owner: LifecycleOwner) {
        stopPlayback(showPlayButton = true)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        unbind()
    }

    private fun addOverlayTo(parent: ViewGroup) {
        // Insert right after the first child so the remaining children stay on top.
        val insertIndex = 1.coerceAtMost(parent.childCount)
        if (parent is ConstraintLayout) {
            // MATCH_CONSTRAINT plus all four parent constraints makes the overlay fill the
            // ConstraintLayout.
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
            parent.addView(overlay, insertIndex, params)
        } else {
            parent.addView(
                overlay,
                insertIndex,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    private fun createPlayButtonLayoutParams(): FrameLayout.LayoutParams {
        // Falls back to 48dp when the title bar is missing or not yet measured.
        val titleHeight = rootView.findViewById<View>(R.id.title_bar)?.height?.takeIf { it > 0 }
            ?: context.dp(48f)
        // At density 3 this gives a 174x72 px button with a 42 px left margin; with the fallback
        // title height of 144 px, the top margin is 186 px.
        return FrameLayout.LayoutParams(
            context.dp(58f),
            context.dp(24f),
            Gravity.TOP or Gravity.START
        ).apply {
            leftMargin = context.dp(14f)
            topMargin = titleHeight + context.dp(14f)
        }
    }

    private fun showForPosition(position: Int) {
        // Pre-increment, so the token captured for this request equals the new current value.
        val token = ++requestToken
        // Clearing the pair first makes stopPlayback hide the overlay entirely until a new result
        // arrives.
        currentPair = null
        stopPlayback(showPlayButton = false)
        // Missing items and non-image pages stop here with the overlay hidden.
        val media = fragment.adapter?.getItem(position) ?: return
        if (!media.isPreviewImage()) {
            return
        }
        executor.execute {
            // Runs off the main thread and may return null when no paired video is found.
            val pair = MotionPhotoExtractor.extract(context, media)
            mainHandler.post {
                // Drop results that belong to an older page or a detached fragment.
                if (released || token != requestToken || !fragment.isAdded || fragment.view == null) {
                    return@post
                }
                displayPair(pair)
            }
        }
    }

    private fun displayPair(pair: MotionPhotoPair?) {
        currentPair = pair
        if (pair == null) {
            hideOverlay()
            return
        }

        overlay.visibility = View.VISIBLE
        textureView.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    private fun play(pair: MotionPhotoPair) {
        pendingPlay = true
        overlay.visibility = View.VISIBLE
        playButton.visibility = View.GONE
        textureView.visibility = View.VISIBLE
        // If the surface is not ready, pendingPlay lets the texture listener start playback later.
        if (textureView.isAvailable) {
            textureView.surfaceTexture?.let { startPlayer(pair, it) }
        }
    }

    private fun startPlayer(pair: MotionPhotoPair, surfaceTexture: SurfaceTexture) {
        // Any previous player and Surface are released before new ones are created.
        releasePlayer()
        pendingPlay = false
        val playerSurface = Surface(surfaceTexture)
        surface = playerSurface
        val player = MediaPlayer()
        mediaPlayer = player
        // A paired video that can't be opened (deleted, unreadable) releases the player and shows
        // the play button again.
        if (runCatching { player.setDataSource(context, Uri.parse(pair.pairedVideoUri)) }.isFailure) {
            stopPlayback(showPlayButton = true)
            return
        }
        player.setSurface(playerSurface)
        player.isLooping = false
        player.setVolume(0f, 0f)
        player.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
            resizeTexture(videoWidth, videoHeight)
        }
        // Playback starts only once asynchronous preparation finishes.
        player.setOnPreparedListener { preparedPlayer ->
            preparedPlayer.start()
        }
        player.setOnCompletionListener {
            stopPlayback(showPlayButton = true)
        }
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            stopPlayback(showPlayButton = true)
            true
        }
        player.prepareAsync()
    }

    private fun stopPlayback(showPlayButton: Boolean) {
        pendingPlay = false
        releasePlayer()
        textureView.visibility = View.GONE
        // Without a current pair there is nothing to replay, so the overlay is fully hidden.
        if (showPlayButton && currentPair != null) {
            overlay.visibility = View.VISIBLE
            playButton.visibility = View.VISIBLE
        } else {
            hideOverlay()
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.run {
            // Listeners are cleared before stop so no late callback re-enters stopPlayback during
            // teardown; release is guarded separately so it still runs if stop throws in the
            // player's current state.
            runCatching {
                setOnPreparedListener(null)
                setOnCompletionListener(null)
                setOnErrorListener(null)
                stop()
            }
            runCatching { release() }
        }
        mediaPlayer = null
        surface?.release()
        surface = null
    }

    private fun hideOverlay() {
        overlay.visibility = View.GONE
        textureView.visibility = View.GONE
        playButton.visibility = View.GONE
    }

    private fun resizeTexture(videoWidth: Int, videoHeight: Int) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return
        }

        val containerWidth = overlay.width
        val containerHeight = overlay.height
        // The overlay has no size before layout, so the resize is retried after the next layout
        // pass.
        if (containerWidth <= 0 || containerHeight <= 0) {
            overlay.post { resizeTexture(videoWidth, videoHeight) }
            return
        }

        // Fits the video inside the overlay: a 1920x1080 video in a 1080x1920 overlay gives scale
        // min(0.5625, 1.78) = 0.5625 and a centred 1080x608 texture.
        val scale = minOf(
            containerWidth.toFloat() / videoWidth,
            containerHeight.toFloat() / videoHeight
        )
        textureView.layoutParams = FrameLayout.LayoutParams(
            (videoWidth * scale).roundToInt().coerceAtLeast(1),
            (videoHeight * scale).roundToInt().coerceAtLeast(1),
            Gravity.CENTER
        )
    }

    private fun LocalMedia.isPreviewImage(): Boolean {
        // A null mimeType counts as not an image.
        return mimeType?.startsWith("image/") == true
    }

    private fun Context.dp(value: Float): Int {
        // Rounds to whole pixels; for example, 14dp at density 2.625 is 36.75, which becomes 37
        // px.
        return (value * resources.displayMetrics.density).roundToInt()
    }
}
