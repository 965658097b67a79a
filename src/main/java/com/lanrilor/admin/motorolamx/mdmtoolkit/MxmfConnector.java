/*
 * Connects to a framework service found by a package wildcard, forwards request XML through its
 * getCapability call, and answers the readiness check from the service's "IsMxmfInitDone" setting.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mx.quademex.IMxFrameworkService;

public class MxmfConnector extends MxServiceConnector {
    private IMxFrameworkService service = null;

    public MxmfConnector() {
        super("MXMS-Symbol");
    }

    @Override
    public ComponentName findComponent(Context context) {
        // "com......mxmf" parses into prefix "com", an empty middle and suffix "mxmf", matching
        // installed packages that start with "com" and end with "mxmf".
        return ComponentLocator.ComponentFinder.findLaunchComponent(context, "com......mxmf", "MxFrameworkService");
    }

    @Override
    public String sendXml(String xml) throws RemoteException {
        String result = null;

        if (isServiceConnected()) {
            result = service.getCapability(xml);
        }

        return result;
    }

    @Override
    public void attachBinder(IBinder binder) {
        service = IMxFrameworkService.Stub.asInterface(binder);
    }

    @Override
    public boolean isServiceConnected() {
        return (service != null);
    }

    @Override
    public boolean isMxInitDone() throws RemoteException {
        // A binder must be attached first. Empty or "true" counts as ready. Traced: "false" gives
        // false; "a:true" fails parseBoolean but splits into two parts whose second is not
        // "false", so gives true; "a:false" gives false.
        String stateStr = service.getSetting("IsMxmfInitDone");
        boolean result = true;

        if (!TextUtils.isEmpty(stateStr)) {
            if (!Boolean.parseBoolean(stateStr)) {
                result = false;

                // The response may follow the pattern "value:state".
                // If the pattern is matched then check the state part for "false".
                String[] substrings = stateStr.split(":");
                if (substrings.length == 2 && !substrings[1].equals("false")) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void clearBinder() {
        service = null;
    }
}
