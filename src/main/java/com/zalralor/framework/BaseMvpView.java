package com.zalralor.framework;

/**
 * The view side of a screen, which its presenter talks to.
 */
public interface BaseMvpView {
}
