/*
 * Receives MxmsManager binding events: connected, unbound through unbind(), and disconnected.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

public interface MxmsListener {
    void onConnected();

    void onUnbound();

    void onDisconnected();
}
