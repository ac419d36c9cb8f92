/*
 * Adapter power transitions and device bonding states as seven constants.
 */
package app.state;

public enum AdapterState
{
	AdapterEnabling,
	AdapterEnabled,
	AdapterDisabling,
	AdapterDisabled,
	DeviceBonding,
	DeviceBonded,
	DeviceUnbonded
}
