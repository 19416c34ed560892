/*
 * Creates its presenter by reflection in onCreate. The second type argument of the direct
 * superclass names the presenter class, which needs a public constructor that takes App. The
 * fragment is attached as the view and detached in onDestroy, which stops the presenter's pending
 * work.
 */
package com.elsanor.mobifitnessdemo.ui.common

import android.os.Bundle
import com.elsanor.mobifitnessdemo.App
import com.elsanor.mobifitnessdemo.mvp.presenter.BasePresenter
import java.lang.reflect.ParameterizedType

/** A design screen with a presenter of type [P], made for it from its second type argument. */
abstract class DesignMvpFragment<V, P : BasePresenter<V>> : DesignFragment() {
    lateinit var presenter: P

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Works only when the concrete fragment directly extends DesignMvpFragment with concrete
        // type arguments; otherwise the cast fails.
        val presenterClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<P>
        presenter = presenterClass.getConstructor(App::class.java).newInstance(app)
        presenter.attachView(this as V)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
