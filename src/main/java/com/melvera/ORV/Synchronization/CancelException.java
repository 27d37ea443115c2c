/*
 * Checked exception with no fields, thrown when a synchronization is cancelled.
 */
package com.melvera.ORV.Synchronization;

class CancelException extends Exception
{
}
