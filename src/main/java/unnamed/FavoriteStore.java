/*
 * Stores each favorite place as its own record, and the record ID serves as the place's id. add
 * returns the ID that addRecord assigns, update overwrites the record of place.id, delete removes
 * a record by ID, and load reads all records into model.favorites in ascending ID order. A record
 * holds two ints for the tile position, then name, phone and the four address parts as UTF
 * strings. Failures are logged, never thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the favorite places in a RecordStore, one record each; the record ID is the favorite's
 * ID.
 */
public final class FavoriteStore
{
	private static final String STORE = "gTrakerFavorites";
	private AppModel model;

	public FavoriteStore(AppModel model)
	{
		this.model = model;
	}

	/**
	 * Fills model.favorites in record order.
	 */
	public final synchronized void load()
	{
		RecordStore store = RecordStoreUtil.openStore(STORE);
		try
		{
			// With no filter and no comparator, the enumeration's order is unspecified, so the IDs
			// are collected and sorted first.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			int ids[] = new int[records.numRecords()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = records.nextRecordId();
			records.destroy();
			// sorted so that the favorites keep the order they were added in
			for (int i = 1; i < ids.length; i++)
				for (int j = i; j > 0 && ids[j - 1] > ids[j]; j--)
				{
					// Insertion sort: IDs 3, 1, 2 become 1, 2, 3. Record IDs grow with each add,
					// so ascending ID is the order of adding.
					int t = ids[j];
					ids[j] = ids[j - 1];
					ids[j - 1] = t;
				}
			// load appends without clearing model.favorites, so it expects that list to be empty
			// beforehand.
			for (int i = 0; i < ids.length; i++)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(ids[i])));
				// Java evaluates arguments left to right, so the reads consume tileX, tileY, name,
				// phone and the four address parts in exactly the order toBytes writes them.
				model.favorites.addElement(new FavoritePlace(ids[i], in.readInt(), in.readInt(), in.readUTF(), in.readUTF(),
						new PostalAddress(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF())));
			}
		}
		catch (Exception e)
		{
			// A bad record ends the loop; places read before it stay in the list.
			Log.error("OmniDB", "> load favorites - " + e);
		}
		finally
		{
			RecordStoreUtil.closeStore(store);
		}
	}

	/**
	 * @return the new favorite's ID
	 */
	public final synchronized int add(FavoritePlace place)
	{
		return write(place, true);
	}

	public final synchronized void update(FavoritePlace place)
	{
		write(place, false);
	}

	public final synchronized void delete(int id)
	{
		RecordStore store = RecordStoreUtil.openStore(STORE);
		try
		{
			store.deleteRecord(id);
		}
		catch (Exception e)
		{
			Log.error("OmniDB", "> delete favorite - " + e);
		}
		finally
		{
			RecordStoreUtil.closeStore(store);
		}
	}

	private int write(FavoritePlace place, boolean add)
	{
		RecordStore store = RecordStoreUtil.openStore(STORE);
		try
		{
			byte data[] = toBytes(place);
			if (add)
				return store.addRecord(data, 0, data.length);
			// place.id must name an existing record from an earlier add or load; otherwise
			// setRecord throws and write returns 0.
			store.setRecord(place.id, data, 0, data.length);
			return place.id;
		}
		catch (Exception e)
		{
			Log.error("OmniDB", "> write favorite - " + e);
			// Record IDs start at 1, so 0 tells the caller of add that nothing was stored.
			return 0;
		}
		finally
		{
			RecordStoreUtil.closeStore(store);
		}
	}

	private static byte[] toBytes(FavoritePlace place) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(place.tileX);
		out.writeInt(place.tileY);
		out.writeUTF(place.name);
		out.writeUTF(place.phone);
		// writeUTF cannot take null, so every address part must be non-null for the place to be
		// written.
		out.writeUTF(place.address.address);
		out.writeUTF(place.address.city);
		out.writeUTF(place.address.state);
		out.writeUTF(place.address.country);
		return bytes.toByteArray();
	}
}
