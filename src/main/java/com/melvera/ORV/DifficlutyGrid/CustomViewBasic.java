/*
 * Contract for difficulty grid cells: a byte value, fill state, enablement, change notifier.
 */
package com.melvera.ORV.DifficlutyGrid;

interface CustomViewBasic
{
	public boolean isFilled();
	public byte getValue();
	public void setValue(byte val);
	public void setEnableInternal( boolean enable );
	public void setChangeNotification( DifficultyGridInterfaces changeNotifier );
}
