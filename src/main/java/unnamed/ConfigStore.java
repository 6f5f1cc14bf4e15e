/*
 * Persists the model's settings as a single record. save serializes the fields with
 * DataOutputStream in a fixed order, and load reads them back in that same order into the model.
 * Each call opens the store, works on record 1 and closes it again. Both methods are synchronized
 * on this instance, so a load and a save on one instance never run at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the model's settings in the first record of a RecordStore.
 */
public final class ConfigStore
{
	private AppModel model;

	public ConfigStore(AppModel model)
	{
		this.model = model;
	}

	/**
	 * The tracker and the agent of one suite keep their settings apart.
	 */
	private String storeName()
	{
		// The agent has no tracker, so model.tracker must already be set before the first load or
		// save; otherwise a tracker reads and writes the agent's store.
		return model.tracker != null ? "gTrakerSettings" : "gAgentSettings";
	}

	public final synchronized void load()
	{
		RecordStore store = RecordStoreUtil.openStore(storeName());
		try
		{
			// An empty store means a first run: the model keeps its initial values, such as
			// refreshRate 60.
			if (store.getNumRecords() == 0)
				return;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// The reads must mirror save field for field. A new setting has to be added at the
			// same position in both methods, or every later field is read from the wrong bytes.
			model.accountId = in.readUTF();
			model.userName = in.readUTF();
			model.phoneName = in.readUTF();
			model.phoneNumber = in.readUTF();
			model.refreshRate = in.readInt();
			model.distance = in.readInt();
			model.trackRefreshRate = in.readInt();
			model.zoomLevel = in.readInt();
			model.mapType = in.readInt();
			model.mapModeSetting = in.readInt();
			model.temperatureUnit = in.readInt();
			model.trafficRange = in.readInt();
			model.weatherDays = in.readInt();
			model.languageIndex = in.readInt();
			model.trackMe = in.readBoolean();
			model.registered = in.readBoolean();
			model.activated = in.readBoolean();
			model.termsAccepted = in.readBoolean();
		}
		catch (Exception e)
		{
			// A short or damaged record stops reading at the failing field. Fields read before it
			// keep the stored values; the rest keep what the model already had.
			Log.error("OmniDB", "> load - " + e);
		}
		finally
		{
			RecordStoreUtil.closeStore(store);
		}
	}

	public final synchronized void save()
	{
		RecordStore store = RecordStoreUtil.openStore(storeName());
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(model.accountId);
			out.writeUTF(model.userName);
			out.writeUTF(model.phoneName);
			out.writeUTF(model.phoneNumber);
			out.writeInt(model.refreshRate);
			out.writeInt(model.distance);
			out.writeInt(model.trackRefreshRate);
			out.writeInt(model.zoomLevel);
			out.writeInt(model.mapType);
			out.writeInt(model.mapModeSetting);
			out.writeInt(model.temperatureUnit);
			out.writeInt(model.trafficRange);
			out.writeInt(model.weatherDays);
			out.writeInt(model.languageIndex);
			out.writeBoolean(model.trackMe);
			out.writeBoolean(model.registered);
			out.writeBoolean(model.activated);
			out.writeBoolean(model.termsAccepted);
			byte data[] = bytes.toByteArray();
			// The first save adds the record, which takes ID 1 in a new store; later saves
			// overwrite that same record, which is the one load reads.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		}
		catch (Exception e)
		{
			Log.error("OmniDB", "> save - " + e);
		}
		finally
		{
			RecordStoreUtil.closeStore(store);
		}
	}
}
