import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

// Random numbers for the game and the record store "HG" (record 0 settings, record 1 progress).
public final class GameRandom
{
	private static final Random random = new Random();
	
	private static ByteArrayOutputStream buffer;
	private static int bufferRecord;
	
	/** A number in [0, n). */
	public static int nextInt(int n)
	{
		return (random.nextInt() & 0x7fffffff) % n;
	}
	
	/** A number in [a, b], both included. */
	public static int range(int a, int b)
	{
		return a + nextInt(b - a + 1);
	}
	
	/** The index of a random set bit of mask. */
	public static int randomBit(int mask)
	{
		int count = 0;
		for (int i = 0; i < 32; i++)
		{
			if ((mask & 1 << i) != 0)
			{
				count++;
			}
		}
		int pick = nextInt(count);
		int i = 0;
		while ((mask & 1 << i) == 0 || --pick >= 0)
		{
			i++;
		}
		return i;
	}
	
	/** A number in [0, n), lower values likelier: the smaller of two draws. */
	public static int randomWeighted(int n)
	{
		return Math.min(nextInt(n), nextInt(n));
	}
	
	/** Record ids in the store are the record numbers plus one. */
	public static boolean recordExists(int record)
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("HG", false);
			final boolean exists = record < store.getNumRecords() && store.getRecordSize(record + 1) > 0;
			store.closeRecordStore();
			return exists;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static DataInputStream openInput(int record) throws Exception
	{
		final RecordStore store = RecordStore.openRecordStore("HG", false);
		final byte[] data = store.getRecord(record + 1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	
	public static DataOutputStream openOutput(int record)
	{
		bufferRecord = record;
		buffer = new ByteArrayOutputStream();
		return new DataOutputStream(buffer);
	}
	
	/** Writes the buffered record, adding empty records before it where they are missing. */
	public static void closeOutput() throws Exception
	{
		final byte[] data = buffer.toByteArray();
		final RecordStore store = RecordStore.openRecordStore("HG", true);
		while (store.getNumRecords() <= bufferRecord)
		{
			store.addRecord(null, 0, 0);
		}
		store.setRecord(bufferRecord + 1, data, 0, data.length);
		store.closeRecordStore();
		buffer = null;
	}
}
