package com.zalralor.framework;

/**
 * The presenter of a screen. It holds its view only while the screen lives.
 */
public class BaseMvpPresenter<V extends BaseMvpView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    /**
     * Null once the screen is gone.
     */
    public V getView() {
        return view;
    }
}
