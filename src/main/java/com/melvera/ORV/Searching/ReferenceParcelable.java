/*
 * Passes an object between components in the same process by reference: writeToParcel puts only a
 * Binder into the parcel, and reading a local Binder back yields that same instance, whose outer
 * object is returned with its content unchanged.
 */
package com.melvera.ORV.Searching;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

public class ReferenceParcelable implements Parcelable 
{
	  public static final Creator<ReferenceParcelable> CREATOR =
	          new Creator<ReferenceParcelable>() 
	          {
	              @Override
	              public ReferenceParcelable createFromParcel(Parcel source) 
	              {
	            	  ReferenceParcelable result = null;
	                  try 
	                  {
	                	  // A Binder that is not this process's ReferenceBinder fails the cast;
	                	  // the exception is swallowed and null is returned.
	                	  result = ((ReferenceBinder)source.readStrongBinder()).get();
	                  }
	                  catch (ClassCastException e) 
	                  {
	                  }
	                  return result;
	              }
	              @Override
	              public ReferenceParcelable[] newArray(int size) 
	              {
	                  return new ReferenceParcelable[size];
	              }
	          };
	
	public final Object content;
    private final ReferenceBinder referenceBinder = new ReferenceBinder();

    public ReferenceParcelable(Object content) 
    {
        this.content = content;
    }
    
    @Override public int describeContents() 
    {
        return 0;
    }

    @Override 
    public void writeToParcel(Parcel dest, int flags) 
    {
        dest.writeStrongBinder(referenceBinder);
    }
    
    @SuppressWarnings("unchecked")
	public <V> V get() 
    {
          // Unchecked cast to whatever type the caller expects.
          return (V)content;
    }

    private class ReferenceBinder extends Binder 
    {
        ReferenceParcelable get() 
        {
            return ReferenceParcelable.this;
        }
    }
}
