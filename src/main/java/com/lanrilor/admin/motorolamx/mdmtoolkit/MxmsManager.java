package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.commands.MxVersion;

import java.util.Map;

/**
 * Manager that encapsulates the interactions between the MX services and LanriLor
 * This class uses a singleton pattern
 */
public class MxmsManager {
    @SuppressLint("StaticFieldLeak")
    private static MxmsManager instance = null;
    /**
     * Keyed by name, so adding a second listener under the same name replaces the first.
     * notifyListeners uses 0 for connected, 1 for unbound and 2 for disconnected.
     */
    private final Map<String, MxmsListener> listeners = new ArrayMap<>();
    private final Context context;
    private MxServiceConnector framework;
    /**
     * Passes binder events to whichever MxServiceConnector is current, then tells the listeners.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            Logger.info("MxMs connected");
            framework.onConnected(componentName, binder);
            notifyListeners(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.info("MxMs disconnected");
            framework.onDisconnected(componentName);
            notifyListeners(2);
        }
    };

    private MxmsManager(Context ctx) {
        context = ctx;
    }

    /**
     * Initialize the MxmsManager so that it can be used as a singleton instance.
     *
     * @param ctx Context
     * @return MxmsManager
     */
    public synchronized static MxmsManager initialize(Context ctx) {
        // Calls after the first ignore ctx; the first context is kept for the life of the process.
        if (instance == null) {
            instance = new MxmsManager(ctx);
        }
        return instance;
    }

    /**
     * Null listeners are skipped, and a state code other than 0, 1 or 2 does nothing.
     */
    private void notifyListeners(int state) {
        for (MxmsListener listener : listeners.values()) {
            if (listener != null) {
                switch (state) {
                    case 2:
                        listener.onDisconnected();
                        break;
                    case 1:
                        listener.onUnbound();
                        break;
                    case 0:
                        listener.onConnected();
                        break;
                }
            }
        }
    }

    /**
     * Retrieve the singleton instance of the MxmsManager. Note that the MxmsManager must be
     * initialized before it can be used.
     *
     * @return MxmsManager
     */
    public synchronized static MxmsManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MXMS should be initialized before use.");
        }
        return instance;
    }

    /**
     * Remove a listener for service connect, disconnect and unbind events
     *
     * @param name Name of Listener
     */
    public synchronized void removeListener(String name) {
        listeners.remove(name);
    }

    /**
     * Add a listener for service connect, disconnect and unbind events
     *
     * @param name     Name of listener
     * @param listener MxmsListener
     */
    public synchronized void addListener(String name, MxmsListener listener) {
        listeners.put(name, listener);
    }

    /**
     * Bind to MXMS unless it is already bound
     *
     * @return boolean return True if the binding successful, false otherwise
     */
    public boolean bind() {
        // Returns true at once if already bound. Otherwise it builds a new default connection and
        // falls back to the 4.x connection if that one fails to bind.
        if (framework == null || !framework.connected) {
            boolean isBinding;
            framework = new MxmfConnector();
            isBinding = framework.bind(context, connection);

            if (!isBinding) {
                isBinding = bindToMxmf4x();
            }

            return isBinding;
        }
        return true;
    }

    private boolean bindToMxmf4x() {
        // If binding fails, framework is left null, so isBound stays false and the next bind()
        // starts over.
        framework = new MxFrameworkConnector();
        if (!framework.bind(context, connection)) {
            framework = null;
            return false;
        }
        return true;
    }

    /**
     * Submit an XML operation to the framework
     *
     * @param xml XML to be submitted to the device framework
     * @return String return If MDM service call is successful, returns the response xml from service,
     * null otherwise.
     */
    public String submit(String xml) {
        // Returns null both when not bound and on a remote failure. ResultParser reports empty
        // output as a failure.
        try {
            if (isBound()) {
                return framework.submitXml(xml);
            }
        } catch (RemoteException e) {
            // A RemoteException leaves the connection unusable, so it is dropped and listeners get
            // state 2 and can rebind.
            Log.e("MXMS", "Framework Service connection interrupted.", e);
            framework.unbind(context, connection);
            framework.clearBinder();
            notifyListeners(2);
        }
        return null;
    }

    /**
     * Unbind MXMS
     *
     * @return true if the MXMS service is unbound
     */
    public boolean unbind() {
        // Listeners hear onUnbound and are then all removed, so they get no later events. This
        // method always returns true.
        notifyListeners(1);
        listeners.clear();
        if (framework != null) {
            framework.unbind(context, connection);
        }
        return true;
    }

    /**
     * @return Framework version
     */
    public String getVersion() {
        return new MxVersion().getVersion();
    }

    /**
     * @return True if connected to the framework and able to submit XML operations, False otherwise
     */
    public boolean isBound() {
        try {
            // All three checks must pass. A remote failure during a check counts as not bound.
            return framework != null && framework.isServiceConnected() && framework.isMxInitDone();
        } catch (RemoteException e) {
            // Ignore exception
        }
        return false;
    }
}
