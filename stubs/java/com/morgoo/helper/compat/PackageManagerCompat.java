/*
 * Stand-in for DroidPlugin's PackageManagerCompat (com.morgoo.helper.compat), not served: the
 * install flag that PluginManager.installPackage takes to replace an installed plugin.
 */
package com.morgoo.helper.compat;

public class PackageManagerCompat {

    public static final int INSTALL_REPLACE_EXISTING = 0x00000002;
}
