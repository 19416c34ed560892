/*
 * Keeps a nullable view and one CompositeSubscription of running work. Callbacks reach the view
 * through view?. because an answer can arrive after detachView. detachView also clears the
 * subscriptions, so pending answers are dropped.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter

import com.elsanor.mobifitnessdemo.App
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

/** Holds the attached view; what it asked for stops when the view detaches. */
abstract class BasePresenter<V>(protected val app: App) {
    protected var view: V? = null
        private set
    private val subscriptions = CompositeSubscription()

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
        // clear, unlike unsubscribe, leaves the composite usable, so the presenter can be attached
        // again and start new requests.
        subscriptions.clear()
    }

    /** Asks the club's server and hands the answer, or its error, to the main thread. */
    protected fun <T> request(call: () -> T, onError: (Throwable) -> Unit, onResult: (T) -> Unit) =
        keep(Observable.fromCallable(call).observeOn(AndroidSchedulers.mainThread()).subscribe(onResult, onError))

    /**
     * Every subscription kept here ends on detachView, including the status polling of subclasses.
     */
    protected fun keep(subscription: Subscription) = subscription.also { subscriptions.add(it) }
}
