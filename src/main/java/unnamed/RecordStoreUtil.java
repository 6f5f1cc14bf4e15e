/*
 * Wraps opening, closing and deleting MIDP record stores so that failures are logged under the
 * "OmniDB" tag instead of thrown. openStore creates the store when it is absent and returns null
 * on any failure, so callers must check the result before passing it to closeStore.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Perform utility operations on RecordStore
 */
public class RecordStoreUtil
{

	/**
	 * Open a RecordStore
	 */
	public static RecordStore openStore(String storeName)
	{
		RecordStore store = null;
		try
		{
			// open store.If not existed,create it
			store = RecordStore.openRecordStore(storeName, true);
		}
		catch (RecordStoreFullException rsFullEx)
		{
			// The full and not-found catches come before RecordStoreException because both are its
			// subclasses; a broader catch placed first would make them unreachable and fail to
			// compile.
			Log.error("OmniDB", "> open - RecordStoreFullException: " + rsFullEx.getMessage());
		}
		catch (RecordStoreNotFoundException rsNotFoundEx)
		{
			Log.error("OmniDB", " > open - RecordStoreNotFoundException: " + rsNotFoundEx.getMessage());
		}
		catch (RecordStoreException rsEx)
		{
			Log.error("OmniDB", "> open - RecordStoreException: " + rsEx.getMessage());
		}
		catch (Exception ex)
		{
			Log.error("OmniDB", "> open - Exception: " + ex.getMessage());
		}
		return store;
	}

	/**
	 * Close RecordStore
	 */
	public static void closeStore(RecordStore store)
	{
		try
		{
			// A null store throws NullPointerException here, which none of the catch clauses below
			// handle.
			store.closeRecordStore();
		}
		catch (RecordStoreNotOpenException rsNotOEx)
		{
			Log.error("OmniDB", "> close - RecordStoreNotOpenException: " + rsNotOEx.getMessage());
		}
		catch (RecordStoreException rsEx)
		{
			Log.error("OmniDB", "> close - RecordStoreException: " + rsEx.getMessage());
		}
	}

	/**
	 * Delete RecordStore
	 */
	public static void deleteStore(String storeName)
	{
		try
		{
			// Deleting a name that has no store logs the not-found case and returns normally.
			RecordStore.deleteRecordStore(storeName);
		}
		catch (RecordStoreFullException rsFullEx)
		{
			Log.error("OmniDB", "> reset - RecordStoreFullException: " + rsFullEx.getMessage());
		}
		catch (RecordStoreNotFoundException rsNotFoundEx)
		{
			Log.error("OmniDB", " > reset - RecordStoreNotFoundException: " + rsNotFoundEx.getMessage());
		}
		catch (RecordStoreException rsEx)
		{
			Log.error("OmniDB", "> reset - RecordStoreException: " + rsEx.getMessage());
		}
		catch (Exception ex)
		{
			Log.error("OmniDB", "> reset - Exception: " + ex.getMessage());
		}
	}
}
