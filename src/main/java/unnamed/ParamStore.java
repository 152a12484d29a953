/*
 * Keeps one shared set of settings objects and moves them to and from three slots of a
 * RecordDatabase: slot 0 holds primary, slot 1 options and slot 2 extras. load must run first,
 * because it creates primary and options, keeps the given extras object and opens the database
 * that save writes back through.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ParamStore
{
	public ReaderSettings primary = null;
	public FeedSettings options = null;
	private SettingsStore extras = null;
	private RecordDatabase records = null;
	private static ParamStore instance;

	public static ParamStore getInstance()
	{
		if(instance == null)
			{
			instance = new ParamStore();
			}
		return instance;
	}

	/**
	 * Returns false when the database has fewer than three records or when any slot fails to read.
	 * Each slot is read in its own try, so one failure still lets the others load, and an unread
	 * object keeps its freshly constructed state.
	 */
	public final boolean load(Repository repository, String path, SettingsStore extraSettings)
	{
		boolean ok = true;
		this.primary = new ReaderSettings();
		this.options = new FeedSettings();
		this.extras = extraSettings;

		String title = "PARAMETER_PAR";
		records = new RecordDatabase(repository, path, title, "MPAR", null);

		// Requires all three slots, so at least three records.
		if(records.getCount() > EXTRAS_RECORD)
			{
			try
				{
				DataInputStream reader = new DataInputStream(new ByteArrayInputStream(records.getRecord(PRIMARY_RECORD)));
				this.primary.readFrom(reader);
				}
			catch(Exception ex)
				{
				ok = false;
				}
				try
					{
					DataInputStream reader = new DataInputStream(new ByteArrayInputStream(records.getRecord(OPTIONS_RECORD)));
					this.options.read(reader);
					}
				catch(Exception ex)
					{
					ok = false;
					}
					try
						{
						DataInputStream reader = new DataInputStream(new ByteArrayInputStream(records.getRecord(EXTRAS_RECORD)));
						this.extras.load(reader);
						}
					catch(Exception ex)
						{
						ok = false;
						}
			}
		else
			{
			ok = false;
			}
			return ok;
	}

	/**
	 * Serialises each object into its own buffer. A slot that already exists is overwritten and a
	 * missing one is appended; the writes go in slot order 0, 1, 2, and records.save() runs once
	 * at the end. An IOException from a writer leaves that final save unrun.
	 */
	public final void save() throws IOException
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		this.primary.writeTo(stream);

		if(records.getCount() > PRIMARY_RECORD)
			{
			records.setRecord(bytes.toByteArray(), PRIMARY_RECORD);
			}
		else
			{
			records.addRecord(bytes.toByteArray());
			}
		bytes = new ByteArrayOutputStream();
		stream = new DataOutputStream(bytes);
		this.options.write(stream);

		if(records.getCount() > OPTIONS_RECORD)
			{
			records.setRecord(bytes.toByteArray(), OPTIONS_RECORD);
			}
		else
			{
			records.addRecord(bytes.toByteArray());
			}
		bytes = new ByteArrayOutputStream();
		stream = new DataOutputStream(bytes);
		this.extras.save(stream);

		if(records.getCount() > EXTRAS_RECORD)
			{
			records.setRecord(bytes.toByteArray(), EXTRAS_RECORD);
			}
		else
			{
			records.addRecord(bytes.toByteArray());
			}
		records.save();
		}
	private static final int PRIMARY_RECORD = 0;
	private static final int OPTIONS_RECORD = 1;
	private static final int EXTRAS_RECORD = 2;
}
