import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound: one MMAPI player per sound id from /snd<id>.mid; a sound that can't be made stays silent.
public final class Cache
{
	private static final Player[] players = new Player[33];
	private static final boolean[] loops = new boolean[33];
	
	/** The looped sound now playing, or -1. */
	private static int music = -1;
	
	public static void load(int first)
	{
		for (int id = first; id < players.length; id++)
		{
			create(id);
		}
		loops[3] = loops[4] = loops[5] = loops[6] = loops[8] = true;
	}
	
	private static void create(int id)
	{
		if (players[id] == null)
		{
			try
			{
				final InputStream in = Cache.class.getResourceAsStream("/snd" + id + ".mid");
				players[id] = Manager.createPlayer(in, "audio/midi");
				players[id].realize();
			}
			catch (Throwable e)
			{
				players[id] = null;
			}
		}
	}
	
	public static void prepare()
	{
		for (int id = players.length; --id >= 0;)
		{
			prefetch(id);
		}
	}
	
	private static void prefetch(int id)
	{
		try
		{
			players[id].prefetch();
		}
		catch (Throwable e) {}
	}
	
	public static void loadGroup(int id)
	{
		create(id);
		prefetch(id);
	}
	
	public static void unload(int id)
	{
		if (players[id] != null)
		{
			players[id].close();
			players[id] = null;
		}
	}
	
	private static boolean enabled(int id)
	{
		return HG.isSoundPlayable && HG.readSetting(0) == 0 && (!loops[id] || HG.readSetting(1) != 0);
	}
	
	/** Starts a sound from the beginning; a looped one becomes the current music. */
	public static void playSound(int id)
	{
		if (loops[id])
		{
			music = id;
		}
		if (players[id] == null || !enabled(id))
		{
			return;
		}
		try
		{
			final Player player = players[id];
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops[id] ? -1 : 1);
			player.start();
		}
		catch (Throwable e) {}
	}
	
	public static void playMusic(int id)
	{
		if (id == music)
		{
			return;
		}
		stop(music);
		music = id;
		if (id != -1)
		{
			loops[id] = true;
			playSound(id);
		}
	}
	
	/** A missing player, or no music (-1), has nothing to stop. */
	private static void stop(int id)
	{
		try
		{
			players[id].stop();
		}
		catch (Throwable e) {}
	}
	
	public static void stopSound()
	{
		for (int id = players.length; --id >= 0;)
		{
			stop(id);
		}
	}
	
	/** Applies settings 0 and 1: stops the music, or starts it again. */
	public static void flush()
	{
		onPause();
		onResume();
	}
	
	public static void onPause()
	{
		stop(music);
	}
	
	public static void onResume()
	{
		if (music != -1)
		{
			playSound(music);
		}
	}
	
	public static void setFlag(int id, boolean loop)
	{
		loops[id] = loop;
	}
	
	public static boolean getFlag(int id)
	{
		return loops[id];
	}
}
