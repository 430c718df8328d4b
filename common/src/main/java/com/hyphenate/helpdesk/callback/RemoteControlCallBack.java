/*
 * Declares one callback method through which desktop sharing is requested.
 */
package com.hyphenate.helpdesk.callback;

public interface RemoteControlCallBack {

    /**
     * share desktop
     */
    void shareDeskTop();
}
