/*
 * Base for navigation destinations that keeps its inflated view between view recreations, so
 * returning to the fragment shows the same view. The first onViewCreated runs initView and
 * initData. Later ones call onViewReCreated and initData again, so data is refreshed on every
 * return.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class BaseNavigationFragment : Fragment() {

    /**
     * Kept on the fragment instance, so it survives view destruction and tells onViewCreated
     * whether the view was already initialised.
     */
    private var isNavigationViewInit = false
    private var lastView: View? = null

    @LayoutRes
    abstract fun getLayoutId(): Int

    @CallSuper
    protected open fun onViewReCreated(view: View, savedInstanceState: Bundle?) {
    }

    @CallSuper
    protected open fun initView(view: View) {
    }

    @CallSuper
    protected open fun initData() {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //缓存View，重建时复用
        if (lastView == null) {
            lastView = inflater.inflate(getLayoutId(), container, false)
        }
        return lastView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!isNavigationViewInit) {
            super.onViewCreated(view, savedInstanceState)
            // Posted to the view's queue, so initView runs after onViewCreated has returned rather
            // than during it.
            view.post { initView(view) }
            initData()
            isNavigationViewInit = true
        } else {
            onViewReCreated(view, savedInstanceState)
            initData()
        }
    }
}
