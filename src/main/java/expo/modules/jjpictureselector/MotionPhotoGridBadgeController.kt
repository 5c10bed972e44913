/*
 * Overlays a live-photo badge on image cells of the picture selector grid, probing each image off
 * the main thread and preferring the extractor's cached answer. bind() finds the grid's
 * RecyclerView and, by reflection, the fragment's adapter, then hooks child attach, scroll and
 * adapter-data events, which all lead into updateBadgeForChild. A probe runs on the pool and posts
 * its result back to the main looper, where it is applied only if the cell still carries the same
 * key tag. pendingBadgeKeys stops the same media from being probed twice at once. unbind(), also
 * run when the fragment's view is destroyed, detaches everything, hides the badges and shuts the
 * pool down.
 */
package expo.modules.jjpictureselector

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelectorFragment
import com.luck.picture.lib.adapter.PictureImageGridAdapter
import com.luck.picture.lib.entity.LocalMedia
import java.util.concurrent.Executors

/**
 * 给宫格列表中的图片项叠加「实况照片」角标。
 * 异步探测是否为实况照片，并优先使用缓存结果避免重复解析。
 */
class MotionPhotoGridBadgeController(
    private val fragment: PictureSelectorFragment,
    private val rootView: View
) : DefaultLifecycleObserver {
    private val context: Context = rootView.context
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most two probes run at once; further requests wait in the pool's queue.
     */
    private var executor = Executors.newFixedThreadPool(2)
    /**
     * Keys whose probe is queued or running. A key stays here until the probe's main-thread
     * callback removes it.
     */
    private val pendingBadgeKeys = mutableSetOf<String>()

    private var recyclerView: RecyclerView? = null
    private var adapter: PictureImageGridAdapter? = null
    /**
     * released is what posted probe callbacks check, so results that arrive after unbind are
     * dropped.
     */
    private var bound = false
    private var released = false

    private val childAttachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            updateBadgeForChild(view)
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            // Clearing the tag lets the next attach evaluate this view afresh. It also makes any
            // in-flight result for this view fail the tag check.
            view.setTag(R.id.jj_live_photo_badge, null)
            setBadgeVisible(view, false)
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Runs on every scroll frame. It stays cheap because cached media and cells already
            // waiting on a probe return early.
            updateVisibleBadges()
        }
    }

    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        // Posting defers the sweep until after the current notification returns.
        override fun onChanged() = postUpdateVisibleBadges()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = postUpdateVisibleBadges()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = postUpdateVisibleBadges()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = postUpdateVisibleBadges()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = postUpdateVisibleBadges()
    }

    /**
     * If the recycler or mAdapter is missing, bind returns with bound still false, so a later call
     * can retry.
     */
    fun bind() {
        if (bound) return

        val list = rootView.findViewById<RecyclerView>(com.luck.picture.lib.R.id.recycler) ?: return
        val gridAdapter = getPictureImageGridAdapter() ?: return
        bound = true
        released = false
        // unbind() shut the earlier pool down; a bind after it probes on a new one.
        if (executor.isShutdown) executor = Executors.newFixedThreadPool(2)
        recyclerView = list
        adapter = gridAdapter

        // Observing the view lifecycle makes onDestroy call unbind.
        fragment.viewLifecycleOwner.lifecycle.addObserver(this)
        list.addOnChildAttachStateChangeListener(childAttachListener)
        list.addOnScrollListener(scrollListener)
        gridAdapter.registerAdapterDataObserver(adapterDataObserver)
        postUpdateVisibleBadges()
    }

    fun unbind() {
        if (!bound) return
        bound = false
        released = true
        // Drops result callbacks not yet run. list.post sweeps are not removed, but they return
        // early once recyclerView is null.
        mainHandler.removeCallbacksAndMessages(null)
        recyclerView?.removeOnChildAttachStateChangeListener(childAttachListener)
        recyclerView?.removeOnScrollListener(scrollListener)
        runCatching { adapter?.unregisterAdapterDataObserver(adapterDataObserver) }
        runCatching { fragment.viewLifecycleOwner.lifecycle.removeObserver(this) }
        synchronized(pendingBadgeKeys) {
            pendingBadgeKeys.clear()
        }
        // This must run before recyclerView is nulled, because updateVisibleBadges reads it.
        updateVisibleBadges(shouldHideOnly = true)
        recyclerView = null
        adapter = null
        // Interrupts running probes. Their posted results are still rejected by the released
        // check.
        executor.shutdownNow()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        unbind()
    }

    private fun postUpdateVisibleBadges() {
        val list = recyclerView ?: return
        list.post { updateVisibleBadges() }
    }

    private fun updateVisibleBadges(shouldHideOnly: Boolean = false) {
        val list = recyclerView ?: return
        for (index in 0 until list.childCount) {
            val child = list.getChildAt(index)
            if (shouldHideOnly) {
                child.setTag(R.id.jj_live_photo_badge, null)
                setBadgeVisible(child, false)
            } else {
                updateBadgeForChild(child)
            }
        }
    }

    /**
     * Non-image or unmapped cells are hidden, and cached answers are applied at once. Otherwise
     * the badge is hidden, the cell is tagged with the key, and a probe is scheduled.
     */
    private fun updateBadgeForChild(child: View) {
        val badge = child.findViewById<ImageView>(R.id.jj_live_photo_badge) ?: return
        val media = mediaForChild(child)
        if (media == null || media.mimeType?.startsWith("image/") != true) {
            child.setTag(R.id.jj_live_photo_badge, null)
            badge.visibility = View.GONE
            return
        }
        val key = badgeKey(media)
        val cached = MotionPhotoExtractor.cachedHasMotionPhoto(media)
        if (cached != null) {
            child.setTag(R.id.jj_live_photo_badge, key)
            badge.visibility = if (cached) View.VISIBLE else View.GONE
            return
        }
        // A scroll over a cell already waiting on this key returns here, so scrolling never
        // resubmits its probe.
        if (child.getTag(R.id.jj_live_photo_badge) == key) return
        child.setTag(R.id.jj_live_photo_badge, key)
        badge.visibility = View.GONE
        val shouldSchedule = synchronized(pendingBadgeKeys) {
            pendingBadgeKeys.add(key)
        }
        // add is false when a probe for the same key is already pending, as with two cells showing
        // one media. This cell then stays hidden.
        if (!shouldSchedule) return
        executor.execute {
            val hasMotionPhoto = MotionPhotoExtractor.hasMotionPhoto(context, media)
            mainHandler.post {
                synchronized(pendingBadgeKeys) {
                    pendingBadgeKeys.remove(key)
                }
                if (released || !bound || !fragment.isAdded || fragment.view == null) return@post
                // While the probe ran, the cell may have been recycled for other media, or
                // detached and cleared.
                if (child.getTag(R.id.jj_live_photo_badge) == key) {
                    badge.visibility = if (hasMotionPhoto) View.VISIBLE else View.GONE
                }
                // Re-evaluates every visible cell now that this probe has finished.
                updateVisibleBadges()
            }
        }
    }

    private fun setBadgeVisible(child: View, isVisible: Boolean) {
        child.findViewById<ImageView>(R.id.jj_live_photo_badge)?.let {
            it.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    private fun mediaForChild(child: View): LocalMedia? {
        val list = recyclerView ?: return null
        val gridAdapter = adapter ?: return null
        val adapterPosition = list.getChildAdapterPosition(child)
        if (adapterPosition == RecyclerView.NO_POSITION) return null

        // The camera cell takes adapter position 0. So position 5 maps to data index 4, and
        // position 0 maps to -1, which getOrNull turns into null.
        val mediaPosition = if (gridAdapter.isDisplayCamera) adapterPosition - 1 else adapterPosition
        return gridAdapter.data?.getOrNull(mediaPosition)
    }

    private fun badgeKey(media: LocalMedia): String {
        return "${media.id}|${MotionPhotoExtractor.sourceUriFor(media)}|${media.mimeType}|${media.fileName}"
    }

    /**
     * Reads the fragment's private adapter field. Any reflection failure yields null, so bind
     * quits.
     */
    private fun getPictureImageGridAdapter(): PictureImageGridAdapter? = runCatching {
        val field = PictureSelectorFragment::class.java.getDeclaredField("mAdapter")
        field.isAccessible = true
        field.get(fragment) as? PictureImageGridAdapter
    }.getOrNull()
}
