/*
 * Connects to a framework service found by a package wildcard and forwards request XML to its
 * processRequest call, using the binder that the base class attaches and clears.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.motorolasolutions.emdk.mxframework.MxFrameworkService;

public class MxFrameworkConnector extends MxServiceConnector {
    private MxFrameworkService service = null;

    public MxFrameworkConnector() {
        super("MXMS-Moto");
    }

    @Override
    public ComponentName findComponent(Context context) {
        // The pattern splits into prefix "com", an empty middle and suffix "emdk.mxframework", so
        // the first installed package that starts with "com" and ends with "emdk.mxframework" is
        // used; the service name matters only when that package has no launch component.
        return ComponentLocator.ComponentFinder.findLaunchComponent(context, "com......emdk.mxframework", "MxFrameworkService");
    }

    @Override
    public String sendXml(String xml) throws RemoteException {
        String result = null;

        if (isServiceConnected()) {
            result = service.processRequest(xml);
        }

        return result;
    }

    @Override
    public void attachBinder(IBinder binder) {
        service = MxFrameworkService.Stub.asInterface(binder);
    }

    @Override
    public boolean isServiceConnected() {
        return (service != null);
    }

    @Override
    public boolean isMxInitDone() {
        // No readiness check is made for this service; it always reports ready.
        return true;
    }

    @Override
    public void clearBinder() {
        service = null;
    }
}
