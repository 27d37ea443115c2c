/*
 * Runnable that holds one controller and, when run, passes a static accessor's result for that
 * controller back into the controller's own method.
 */
package com.crashlytics.android;

final class ControllerTask implements Runnable {
    
    private v controller;
    
    ControllerTask(v controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.a(v.access$8600(controller, f.a));
    }
}
