/*
 * Seven constants naming adapter enable and disable stages and device bonding states.
 */
package com.brabevia.kmlib.enumt;

public enum AdapterInfo
{
    AdapterEnabling, AdapterEnabled, AdapterDisabling, AdapterDisabled,
    DeviceBonding, DeviceBonded, DeviceUnbonded
    
}
