/*
 * Manages the binding to an XML-processing framework service and the exchange of request XML with
 * it, leaving to subclasses how the component is found, how the binder is wrapped and how XML is
 * sent. bind asks the subclass for a component and binds to it; onConnected and onDisconnected
 * attach and clear the binder; submitXml sends XML only while a binder is held; unbind releases
 * the binding in every state. The connected flag records an accepted bind request, while
 * isServiceConnected reports whether a binder is held, and the two can differ.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.commands.CertificateManager;

public abstract class MxServiceConnector {
    /**
     * Set when bindService accepts the request, before any binder has arrived, and cleared on
     * disconnect, on unbind, or when a submit finds no binder.
     */
    protected boolean connected = false;
    protected String tag = "MxNamespace";
    protected String boundName = null;

    public MxServiceConnector(String tag) {
        this.tag = tag;
    }

    public abstract ComponentName findComponent(Context context);

    public abstract String sendXml(String xml) throws RemoteException;
    public abstract void attachBinder(IBinder binder);
    public abstract boolean isServiceConnected();
    public abstract boolean isMxInitDone() throws RemoteException;
    public abstract void clearBinder();

    public boolean onDisconnected(ComponentName name) {
        Logger.debug(tag, "onServiceDisconnected");
        clearBinder();
        connected = false;

        return true;
    }

    /**
     * Returns true only if the subclass could wrap the given binder into its service interface;
     * the connected flag is left unchanged here.
     */
    public boolean onConnected(ComponentName name, IBinder service) {
        boolean ok = false;

        Logger.debug(tag, "onServiceConnected");
        attachBinder(service);

        if (isServiceConnected()) {
            Logger.debug(tag, "Mx framework service is connected");
            ok = true;
        } else {
            Logger.debug(tag, "Mx framework service is not connected");
        }

        return ok;
    }

    /**
     * Returns true when the bind request was accepted, not when the service is ready; the binder
     * arrives later through onConnected. Any exception from setting the component or binding is
     * logged and reported as false.
     */
    public boolean bind(Context context, ServiceConnection serviceConnection) {
        boolean ok = false;

        Logger.debug(tag, "init");
        Intent intent = new Intent();
        ComponentName componentName = findComponent(context);
        if (componentName == null) {
            Logger.debug(tag, "No MX component found");
        } else {
            Logger.debug(tag, "MX component found = " + componentName.getShortClassName());
            try {
                intent.setComponent(componentName);
                if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    Logger.debug(tag, "Binding successful");
                    connected = true;
                    ok = true;
                } else {
                    Logger.debug(tag, "Binding failed");
                }
            } catch (Exception e) {
                Logger.debug(tag, "Binding exception " + e.toString());
            }
        }

        return ok;
    }

    /**
     * Returns null without calling the service when no binder is held; the request and reply are
     * logged with the certificate manager's sensitive keys masked.
     */
    public String submitXml(String xml) throws RemoteException {
        String result = null;

        Logger.debug(tag, "submitXml");

        if (isServiceConnected()) {
            Logger.debug(tag, "Mx framework service is connected");

            Logger.debug(tag + ": Submitted xml = " + Logger.maskSensitive(xml, CertificateManager.sensitiveKeys));
            result = sendXml(xml);
            Logger.debug(tag + ": Result xml = " + Logger.maskSensitive(result, CertificateManager.sensitiveKeys));
        } else {
            Logger.debug(tag, "Mx framework service is not connected");
            connected = false;
        }

        return result;
    }

    public boolean unbind(Context context, ServiceConnection serviceConnection) {
        boolean ok = false;

        Logger.debug(tag, "term");
        // The result tells whether a live connection was being torn down, not whether unbinding
        // succeeded.
        if (connected && isServiceConnected()) {
            Logger.debug(tag, "Mx framework service is connected, unbinding");
            ok = true;
        }
        // The binding stays registered after a disconnect or before the connection arrives, so
        // it is released in every state.
        safeUnbind(context, serviceConnection);
        connected = false;

        return ok;
    }

    private void safeUnbind(Context context, ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Logger.verbose(tag, "safeUnbindService() failed ", e);
        }
    }
}
