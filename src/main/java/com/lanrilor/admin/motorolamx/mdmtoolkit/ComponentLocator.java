package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class ComponentLocator {
    static class ComponentFinder {

        // Finds the first installed package whose name equals "packageName" or matches it as a
        // "..." wildcard pattern. The package's launch component is returned if it has one;
        // otherwise a component is built from the package name and the service name.
        static ComponentName findLaunchComponent(Context context, String packageName, String serviceName) {
            ComponentName component = null;

            if (packageName != null) {
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> pkgs = pm.getInstalledPackages(PackageManager.GET_SERVICES);

                for (PackageInfo pkg : pkgs) {
                    if (packageName.equalsIgnoreCase(pkg.packageName) || matchesPackage(packageName, pkg.packageName)) {

                        // Prefer the component of the package's launch intent.
                        Intent intent = pm.getLaunchIntentForPackage(pkg.packageName);
                        if (intent != null) {
                            component = intent.getComponent();
                            if (component != null) {
                                break;
                            }
                        }

                        // Otherwise construct a component using the package name plus the
                        // service name.
                        if (pkg.packageName != null && serviceName != null) {
                            component = new ComponentName(pkg.packageName, pkg.packageName + "." + serviceName);
                        }
                        break;
                    }
                }
            }

            return component;
        }

        // This splits a "..." tokenized packageName into three fields:
        // the part before the first "...", the part between the first and second "...",
        // and the part after the second "...".
        // Without any "..." the whole name is the middle field.
        //
        // Note: The fields are empty if they don't exist for the specific name.
        static String[] parsePattern(String packageName) {
            String[] splits = {"", packageName, ""};

            if (packageName == null) {
                splits = null;
            } else {
                int index = packageName.indexOf("...");
                if (index != -1) {
                    splits[0] = packageName.substring(0, index);
                    splits[1] = packageName.substring(index + 3);
                    index = splits[1].indexOf("...");
                    if (index != -1) {
                        splits[2] = splits[1].substring(index + 3);
                        splits[1] = splits[1].substring(0, index);
                    }
                }
            }

            return splits;
        }

        // This checks whether the package name "expression" matches the wildcard
        // "..." tokenized pattern "packageName": it must start with the first field,
        // contain the middle field and end with the last field.
        static boolean matchesPackage(String packageName, String expression) {

            boolean match = false;

            if (expression != null) {
                String[] wildCardPackage = parsePattern(packageName);
                match = (wildCardPackage != null);
                if (wildCardPackage != null) {
                    if ((wildCardPackage[0].length() > 0) && (!expression.startsWith(wildCardPackage[0]))) {
                        match = false;
                    } else if ((wildCardPackage[1].length() > 0) && (!expression.contains(wildCardPackage[1]))) {
                        match = false;
                    } else if ((wildCardPackage[2].length() > 0) && (!expression.endsWith(wildCardPackage[2]))) {
                        match = false;
                    }
                }
            }

            return match;
        }
    }
}
