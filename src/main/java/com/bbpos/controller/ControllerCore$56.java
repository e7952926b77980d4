/*
 * Runnable that calls callbacks.dispatch on whatever thread runs it, ignoring its argument.
 */
package com.bbpos.controller;

final class ControllerCore$56
implements Runnable {

    ControllerCore$56(ControllerCore controllerCore) {
    }

    @Override
    public final void run() {
        ControllerCore.callbacks.dispatch();
    }
}
