package com.quanotra.EML.Outdoor;

/**
* It is used to store trip items in the list.
*/
public interface TripItemList {

 	/**
 	  * Return UUID of List item at index
 	  * @param index of item in list
 	  * @return String containing UUID
 	  */
 	public String GetListItemUUID(int index);

 	/**
 	  * Return Alias of List item at index
 	  * @param index of item in list
 	  * @return String containing Alias
 	  */
 	public String GetListItemAlias(int index);

 	/**
 	  * Return Type of List item at index
 	  * @param index of item in list
 	  * @return String containing Type
 	  */
	public String GetListItemType(int index);

 	/**
 	  * Return UgdsID (Id in Database) of List item at index
 	  * @param index of item in list
 	  * @return UgdsID 
 	  */
 	public int GetListItemUgdsID(int index);

 	/**
 	  * Return List item count
 	  * @return item count
 	  */
	public int GetListItemCount();
}
