/*
 * Supplies an Android VpnService.Builder to code that has no direct access to the service
 * instance.
 */
package com.prinofen.netbridge;

import android.net.VpnService;

public interface VpnBuilderProvider {
    VpnService.Builder getBuilder();
}
