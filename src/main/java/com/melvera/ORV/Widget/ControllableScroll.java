/*
 * Operations a scrollable view exposes so that an external scroll bar can drive it.
 */
package com.melvera.ORV.Widget;

public interface ControllableScroll
{	
	public void scrollVerticalTo(int value);
	
	public void keyScrollUp();
	
	public void keyScrollDown();
}
