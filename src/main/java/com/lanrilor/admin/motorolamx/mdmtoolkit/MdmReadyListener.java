/*
 * Called by MdmReadyReceiver from a worker thread; getName feeds its log messages.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

public interface MdmReadyListener {
    void onMdmReady();

    String getName();
}
