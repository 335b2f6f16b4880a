/*
 * Runs the whole game as a MIDlet. startApp builds the canvas, starts the first load and runs the
 * first frame. After that, run reschedules itself through Display.callSerially, with at least 100
 * ms between frames. Each frame, run picks pendingState from, in order, the loading thread, the
 * splash images, pause, the transition panel, Ui, the menu stack and gameplay. handleEvent,
 * handleKeyEvent and paint all switch on that same value, so input and drawing follow the state
 * chosen for the frame. handleCommand executes integer commands whose high nibble picks a group;
 * loader results, delayed actions and menus all feed into it. Settings are a byte array read
 * lazily from record 0.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class HG extends MIDlet implements Runnable
{
	/** Instance of the MIDlet. */
	public static HG instance = null;
	
	/** Time in milliseconds elapsed while not paused. */
	public static int elapsedTime = 0;
	
	/** Main canvas. */
	private static Canvas canvas;
	
	/** Reference to the loading thread. */
	private static LoadTask loadingThread;
	/**
	 * Set once by startApp so that later startApp calls, such as after a pause, do nothing;
	 * cleared by destroyApp so run stops rescheduling itself.
	 */
	private static boolean running;
	private static boolean paused;
	
	/** Transient, current state of the gameplay. */
	private static int	pendingState;
	/**
	 * Gameplay sub-screen (0, 1, 2 or 3) during play; during startup it also counts which
	 * "/s<n>.png" splash image is showing, and paint uses it as a colour index there.
	 */
	private static int	screenId;
	
	private static Image splashImage;
	private static int splashTimer;
	/**
	 * Command that handleCommand runs when splashTimer reaches zero in gameplay state 0, which
	 * makes splashTimer double as a delay timer.
	 */
	private static int splashAction;
	
	/** Transition animation values. */
	private static byte moveDirection = 0;
	/**
	 * Command run once the rising transition panel is fully open; -1 when none is pending.
	 */
	private static int transitionCommand = -1;
	private static int scrollPos = 0;
	/**
	 * Frame count of the current transition: scrollPos moves one step per frame between 0 and this
	 * value.
	 */
	private static int scrollSize = 0;
	
	/**
	 * Menu stack; indices 0..topScreen are in use and the array grows by one slot when full.
	 */
	private static MenuForm[] screens = new MenuForm[2];
	
	/**
	 * Lowest stack index that paint must draw: the nearest opaque menu at or below the top, or 0.
	 */
	private static byte visibleScreen = -1;
	private static byte topScreen = -1;
	
	public static boolean	isSoundPlayable;
	
	/** Set once startApp has read the canvas size; GameCore.layoutBoard waits for it. */
	public static boolean initialized;
	
	/** Digits typed while paused, four bits each. */
	private static long keyHistory;
	
	/**
	 * When not -1, run forces pendingState 9, a black wait screen, ahead of every other state.
	 */
	private static int		nextState = -1;
	
	/** Settings kept in the record store. */
	private static byte[] settings = null;
	/**
	 * Snapshot made by backupSettings so that command 0x1003 can undo edits.
	 */
	private static byte[] settingsBackup = null;
	
	/**
	 * Returns one settings byte. On the first call it reads the array from record 0: a size byte,
	 * then that many bytes. A missing or unreadable record gives a fresh 15-byte array filled with
	 * the default values below. An index outside the array throws.
	 */
	public static byte readSetting(int index)
	{
		if (settings == null)
		{
			if (GameRandom.recordExists(0))
			{
				try
				{
					final DataInputStream stream = GameRandom.openInput(0);
					final byte size = stream.readByte();
					// Never smaller than 15 bytes, so indices 0..14 are valid even when the stored
					// record is shorter.
					settings = new byte[size < 15 ? 15 : size];
					stream.read(settings, 0, size);
				}
				catch (Throwable e) {settings = null; }
			}
			
			// Reached with null both when no record exists and when the read failed, because the
			// catch above resets the array.
			if (settings == null)
			{
				settings = new byte[15];
				
				settings[6] = 1;
				settings[7] = 0;
				settings[9] = 1;
				settings[11] = 10;
				settings[10] = 1;
				settings[13] = 0;
				settings[12] = 3;
				settings[8] = 1;
				settings[1] = 1;
				settings[2] = 0;
				settings[0] = 0;
			}
		}
		
		return settings[index];
	}
	
	/**
	 * Changes only the in-memory copy; saveSettings must run to persist it. The readSetting call
	 * is there only to force the lazy load.
	 */
	public static void writeSetting(int index, int value)
	{
		if (settings == null)
		{
			readSetting(index);
		}
		settings[index] = (byte) value;
	}
	
	/**
	 * Writes the same layout readSetting expects: a length byte of 15, then the first 15 bytes.
	 * Any failure, including settings still being null, is swallowed and nothing is saved.
	 */
	public static void saveSettings()
	{
		try
		{
			final DataOutputStream stream = GameRandom.openOutput(0);
			stream.write(15);
			stream.write(settings, 0, 15);
			GameRandom.closeOutput();
		}
		catch (Throwable e) {}
	}
	
	/**
	 * Copies the current settings so the 0x1003 cancel command can restore them later; settings
	 * must already be loaded.
	 */
	public static void backupSettings()
	{
		if (settingsBackup == null)
		{
			settingsBackup = new byte[15];
		}
		System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
	}
	
	/**
	// Constructor.
	*/
	public HG()
	{
		instance = this;
	}

	//----------------------------------------------------------------------
	
	/**
	// MIDP method.
	*/
	protected final void startApp()
	{
		// MIDP calls startApp again after pauseApp; running is still true then, so the reset below
		// happens only once and resuming is left to handleEvent.
		if (!running)
		{
			running = true;
			
			isSoundPlayable		= false;
			elapsedTime			= 0;
			canvas				= null;
			
			loadingThread		= null;
			paused				= false;
			
			pendingState		= -1;	
			screenId 			= -1;
			
			splashImage = null;
			splashTimer = 0;
			splashAction = -1;
			
			moveDirection 		= 0;						//no transition
			transitionCommand 		= -1;	
			scrollPos 			= 0;
			scrollSize 			= 0;
			screens 			= new MenuForm[2];
			
			visibleScreen = -1;
			topScreen = -1;
			
			keyHistory = 0l;
			
			try 
			{
				// The canvas is created by class name; if this or the display setup throws, the
				// app is destroyed, and run then stops after one frame because running is false.
				canvas = (Canvas) Class.forName("GameCanvas").newInstance();
				
				Display.getDisplay(this).setCurrent(canvas);
				
				// Draw's screen size is filled in before initialized is set, so
				// GameCore.layoutBoard sees real dimensions.
				Draw.screenWidth = canvas.getWidth();
				Draw.screenHeight = canvas.getHeight();
				
				initialized = true;
			}
		    catch (Exception e) 
			{
		    	destroyApp(true);
		    }
		    // Load mode 0 also shows the first splash image. run is called directly on this thread
		    // for the first frame; callSerially drives every later frame.
		    startLoading(0, 0, -1);
		    run();
		}
	}

	//---------------------------------------------------------------------------
	
	/**
	// MIDP method.
	*/
	protected final void destroyApp(boolean unconditional)
	{
		running = false;
		notifyDestroyed();
	}

	//---------------------------------------------------------------------------
	
	/**
	// MIDP method.
	*/
	public final void pauseApp()
	{
		setPaused(true);
	}

	//---------------------------------------------------------------------------
	
	/**
	// Pauses or resumes the MIDlet.
	*/
	
	private static void setPaused(boolean paused)
	{
		// Acts only on a real change. Pausing clears pendingState so the next frame selects state
		// 2, and clears the typed digits so a code must be entered in full during one pause.
		if (HG.paused != paused)
		{
			HG.paused = paused;
			if (paused)
			{
				pendingState = -1;
				Cache.onPause();
				keyHistory = 0l;
			}
			else
			{
				Cache.onResume();
			}
		}
	}
	
	/**
	 * Switches the gameplay sub-screen. Screen 0 lays out the board. Screen 3 first moves focus
	 * off a dead focused player. Every switch empties the menu stack and sets pendingState to -1
	 * so run picks a new state.
	 */
	public static void changeScreen(int screenId)
	{
		HG.screenId = screenId;
		switch(screenId)
		{
		case 0:
			GameCore.layoutBoard();
			break;
		case 3:
			if (GameCore.players[GameCore.focusPlayer].isDead())
			{
				GameCore.focusPrev();
			}
			GameCore.startFocus();
			break;
		}
		
		int i = screens.length;
		while (--i >= 0)
		{
			screens[i] = null;
		}
		visibleScreen = -1;
		topScreen = -1;
		pendingState = -1;
	}
	
	public static boolean hasPointer()
	{
		return canvas.hasPointerEvents();
	}
	
	public static int getScreenId()
	{
		return screenId;
	}
	
	/**
	 * With a menu already open, the requested menu id is queued as an event on the top menu
	 * instead of being stacked; only an empty stack gets a new MenuForm pushed.
	 */
	private static void queueScreen(int id, int selection)
	{
		if (topScreen != -1)			//there exist a menu
		{
			screens[topScreen].queueEvent(id, selection, true);
			Commands.refresh();
		}
		else
		{
			pushScreen(new MenuForm(id));
		}
	}
	
	/**
	// Push the menu at the top of stack.
	//
	// Stack push algorithm:
	// if the item is full, a bigger array is alloced, and all menu group are copied to the new array.
	// after adding the new menu group to top, set the visible menu to be the next opaque menu.
	// finally, reset the animation state. This can ensure the menu is correctly rendered.
	//
	*/
	public static final void pushScreen(MenuForm menu)
	{
		// Example: with a 2-slot array and topScreen 1, a 3-slot array is made, the two menus are
		// copied and the new one goes into index 2.
		if (topScreen + 1 == screens.length)
		{
			final MenuForm[] menus = new MenuForm[screens.length + 1];
			System.arraycopy(screens, 0, menus, 0, screens.length);
			screens = menus;
		}
		
		screens[++topScreen] = menu;
		
		visibleScreen = topScreen;
		// Walks down from the new top to the nearest opaque menu, stopping at 0, so paint starts
		// there and draws everything above it.
		while (!screens[visibleScreen].opaque && visibleScreen > 0)
		{
			visibleScreen--;
		}
		
		menu.setVisible(true);	
		
		Commands.refresh();
		// Resetting to -1 makes the current frame's run choose the menu state again right away.
		pendingState = -1;
	}
	
	public static final boolean hasScreen()
	{
		if (topScreen > -1)
		{
			return true;
		}
		return false;
	}
	
	public static final MenuForm currentScreen()
	{
		if (topScreen > -1)
		{
			return screens[topScreen];
		}
		return null;
	}
	
	/**
	// Pop a menu from the top of stack.
	//
	// Stack pop algorithm:
	// pop the item from top.
	// search for the opaque item in stack, and set visible menu to it.
	// finally, reset the animation state. This can ensure the menu is correctly rendered.
	*/
	public static final void popScreen()
	{
		// Popping an empty stack removes nothing but still recomputes visibleScreen as -1. The
		// loop below checks visibleScreen > 0 first, so it never indexes -1.
		if (topScreen > -1)
		{
			screens[topScreen] =  null;
			topScreen--;
		}
		
		visibleScreen = topScreen;
		while (visibleScreen > 0 && !screens[visibleScreen].opaque)
		{
			visibleScreen--;
		}
		
		// The menu now on top is shown again, and the softkeys are refreshed to match it.
		if (topScreen > -1)
		{
			screens[topScreen].setVisible(true);
		}
		
		Commands.refresh();
		pendingState = -1;
	}
	
	/**
	 * Mode 0 also starts the splash sequence: it shows "/s0.png" for 3000 ms, which is 30 frames,
	 * and sets screenId to 0 as the image counter; a missing image silently skips the splash.
	 * While loadingThread is set, run stays in state 5. When the thread ends, run feeds its result
	 * and param into handleCommand.
	 */
	private static void startLoading(int mode, int param, int backState)
	{
		if (mode == 0)
		{
			try
			{
				splashImage = Image.createImage("/s0.png");
				splashTimer = 3000;
				screenId = 0;
			}
			catch (Exception e) {}
		}
		
		Cache.stopSound();
		loadingThread = new LoadTask(mode, param, backState);
		loadingThread.start();
		pendingState = -1;
	}
	
	
	/**
	 * Called by the loader with its progress; yielding gives the display thread a chance to paint
	 * the progress bar.
	 */
	public static void setLoadProgress(int progress)
	{
		if (loadingThread != null)
		{
			loadingThread.progress = progress;
			Thread.yield();
		}
	}
	
	/**
	// Execute a command.
	*/
	public static void handleCommand(int cmd, int param)
	{
		// -1 means no command. Example: 0x4011 splits into type 0x4000 and command 0x11 = 17,
		// which opens menu 17 through queueScreen. Any exception ends the command quietly.
		if (cmd == -1)
		{
			return;
		}
		
		final int type = cmd & 0xf000;
		final int command = cmd & 0xfff;
		
		try
		{
			switch (type)
			{
	        case 0x1000:			//menu operations
	        	// Inside this group the full value is compared, not the masked command.
	        	switch (cmd)
	        	{
	        	// Applies the edited options: each item of kind 204 stores value item[7] into the
	        	// setting index item[5], and kinds without an index (-1) are skipped. The settings
	        	// are then saved and the menu goes back.
	        	case 0x1002:
	        		final MenuForm menu = currentScreen();
	        		int count = menu.getDepth();
	        		while (--count >= 0)
	        		{
	        			final int[] item = menu.getItem(count);
	        			if (item[0] == 204 && item[5] != -1)
	        			{
	        				writeSetting(item[5], item[7]);
	        			}
	        		}
	        		Cache.flush();
	        		readSetting(7);
	        		saveSettings();
	        		menu.goBack();
		       	break;
	        	
	        	case 0x1003:
	        		// Restores the snapshot from backupSettings and drops it, so a later cancel
	        		// needs a new backup.
	        		System.arraycopy(settingsBackup, 0, settings, 0, settingsBackup.length);
	        		settingsBackup = null;
	        		Cache.flush();
	        		readSetting(7);
	        		currentScreen().goBack();
	        		
	        	break;
	        	
	        	case 0x1005:
	        		if (topScreen != -1)
	        		{
	        			screens[topScreen].goBack();
	        		}
	        	break;
	        	
	        	case 0x1007:
	        	break;
	        	
	        	case 0x1008:
	        	break;
	        	
	        	case 0x1004:
	        		instance.destroyApp(false);
	        	return;
	        	
	        	// End of the splash sequence: the splash image is released, the saved game state
	        	// is loaded and the first menu is pushed.
	        	case 0x1801:
	        		splashImage = null;
	        		GameCore.loadState();
	        		pushScreen(new MenuForm(20));
	        	break;
	        	}
	        	break;
	        	
	        case 0x2000:		//mission loading
	        	// The low twelve bits become the load mode, with param passed through.
	        	startLoading(command, param, -1);
	        return;
	        
	        case 0x4000:		//open menu
	        	queueScreen(command, param);
	        break;
	        
	        case 0x3000:
	        	changeScreen(command);
	        return;
	        
	        case 0x5000:
	        	MenuForm subMenu;
	        	// Builds a menu from its id and parameter instead of from the constructor that
	        	// takes an id.
	        	subMenu = new MenuForm();
	        	subMenu.init(command, param);
	        	pushScreen(subMenu);
	        break;
	        
	        case 0x6000:
	        	Ui.onAction(command, param);
	        return;
	        	
	        default:
	        	// Reached by commands below 0x1000 and by unmatched high nibbles. A top menu of
	        	// type 3 is closed first, whichever case follows.
	        	if (hasScreen() && currentScreen().type == 3)
	        	{
	        		popScreen();
	        	}
	        	
	        	MenuForm menu;
	        	switch (cmd)
	        	{
	        	case 2:
	        		startLoading(2, param, 0x3000);
	        	return;
	        	
	        	// Example: with stageIndex 2, menu 10 is shown and nothing loads; with stageIndex
	        	// 0, param becomes 0 and falls into case 3, which sets stage 0 and starts it
	        	// below.
	        	case 4:
	        		if (GameCore.stageIndex != 0)
	        		{
	        			pushScreen(new MenuForm(10));
	        			return;
	        		}
	        		param = 0;
	        		
	        		//no return. allow to fall through to next case.
	        		
	        	case 3:
	        		GameCore.stageIndex = (byte) param;
	        	break;
	        	
	        	case 5:
	        		GameCore.clearPendingUnlock();
	        		GameCore.saveState();
	        		currentScreen().setVisible(true);
	        	return;
	        	
	        	case 7:
	        	break;
	        	
	        	case 8:
	        		// After the pop, queueScreen pushes menu 41 if the stack is empty, or queues
	        		// it on the new top menu.
	        		popScreen();
	        		queueScreen(41, -1);
	        	return;
	        	
	        	case 9:
	        		popScreen();
	        		queueScreen(0, -1);
	        	return;
	        	
	        	case 10:
	        		// Two menus are closed before the result screen is shown.
	        		popScreen();
	        		popScreen();
	        		GameCore.showResultScreen(false, true);
	        	return;
	        	
	        	case 11:
	        		// Rebuilds the current menu's event queue, so the menus it leads to are
	        		// replaced rather than added.
	        		menu = currentScreen();
	        		menu.clear();
	        		menu.queueEvent(0, -1, false);
	        		menu.queueEvent(8, -1, true);
	        	return;
	        	
	        	case 12:
	        		menu = currentScreen();
	        		menu.clear();
	        		menu.queueEvent(0, -1, false);
	        		menu.queueEvent(8, -1, true);
	        		menu.queueEvent(11 + GameCore.getBaseMode(), -1, true);
	        	return;
	        	
	        	case 14:
	        		// A positive setting 0 is reset to 0, together with settings 1 and 2 set to 1
	        		// and 0, before Cache.load(0).
	        		if (readSetting(0) > 0)
	        		{
	        			writeSetting(0, 0);
	        			writeSetting(1, 1);
	        			writeSetting(2, 0);
	        		}
	        		currentScreen().queueEvent(0, -1, false);
	        		Cache.load(0);
	        	return;
	        	
	        	case 15:
	        		writeSetting(0, 1);
	        		writeSetting(1, 0);
	        		writeSetting(2, 0);
	        		currentScreen().queueEvent(0, -1, false);
	        	return;
	        	
	        	default:
	        	return;
	        	}
	        	
	        	// start the selected stage, asking first for some stage kinds when there is progress
	        	switch (LevelData.levels[GameCore.stageIndex][0])
	        	{
	        	// For stage kinds 2 to 4 with existing progress, menu 17 is opened with selection
	        	// 6 instead of loading. Otherwise the stage loads in mode 2, and the loader
	        	// returns to command 0x3000, which is changeScreen(0).
	        	case 2:
	        	case 3:
	        	case 4:
	        		if (GameCore.isProgressed())
	        		{
	        			queueScreen(17, 6);
	        			return;
	        		}
	        	break;
	        	}
	        	
	        	startLoading(2, 6, 0x3000);
	        return;
			}
		}
		catch (Throwable e) {}
	}

	/**
	 * Input is routed by the state run chose for the current frame. Event type 1 toggles pause in
	 * game, menu and paused states. The result tells the caller whether the event was consumed; it
	 * is false on any exception.
	 */
	public static boolean handleEvent(int eventType, boolean down, boolean longPress)
	{
		boolean accepted = false;
		
		try
		{
			switch (pendingState)
			{
		case 0:		//game
			if (eventType == 1)
			{
				setPaused(true);
				return true;
			}
			final int key = eventType;
			boolean handled = false;
            
            switch (screenId)
            {
            case 0:
            	// GameCore handles the key first; the keys below then override the result.
            	handled = GameCore.handleKey(key, down);
            	
            	switch (key)
            	{
            	case 7:
            		// The upgrade screen opens only when the current player has upgrade bits and
            		// is alive.
            		if (GameCore.currentPlayer.upgradeBits != 0 && !GameCore.currentPlayer.isDead())
            		{
            			changeScreen(2);
            			GameCore.unlockAchievement(12);
            		}
            		handled = true;
            	break;
            	
            	case 9:
            		GameCore.currentPlayer.useSkill(0, -1);
            		handled = true;
            	break;
            	case 10:
            		GameCore.currentPlayer.useSkill(1, -1);
            		handled = true;
            	break;
            	// Skill slots 2 and 3 need a target, so the slot is stored and screen 3 lets the
            	// player pick one; key 6 on screen 3 then applies it to focusPlayer.
            	case 11:
            		if (GameCore.currentPlayer.canUseSkill(2))
            		{
            			GameCore.selectedSlot = 2;
            			changeScreen(3);
            			handled = true;
            		}
            	break;
            	case 12:
            		if (GameCore.currentPlayer.canUseSkill(3))
            		{
            			GameCore.selectedSlot = 3;
            			changeScreen(3);
            			handled = true;
            		}
            	break;
            	}
            	
            break;
            case 2:
            	switch (key)
            	{
            	case 2:
            		changeScreen(0);
            		handled = true;
            	break;
            	
            	case 3:
            		GameCore.nextSelected();
            		handled = true;
            	break;
            	
            	case 4:
            		GameCore.prevSelected();
            		handled = true;
            	break;
            	
            	case 5:
            		//start the transition animation, then run the command
            		transitionCommand = 0x5012;
            		moveDirection = 1;
            		scrollSize = SplashRenderer.getOffset(0, moveDirection);
            		scrollPos = 0;
            		pendingState = -1;
            		handled = true;
            	break;
            	
            	case 6:
            		if (GameCore.currentPlayer.canUseSkill(GameCore.selectedSlot))
            		{
            			switch (GameCore.selectedSlot)
            			{
            			case 0:
            			case 1:
            				GameCore.currentPlayer.useSkill(GameCore.selectedSlot, -1);
            				changeScreen(0);
            			break;
            			
            			case 2:
            			case 3:
            				changeScreen(3);
            				GameCore.unlockAchievement(13);
            			break;
            			}
            		}
            		else
            		{
            			// Example: an unusable slot shows screen 1, and if no delay is running,
            			// 300 ms later (3 frames of state 0) command 0x3002 switches back to
            			// screen 2.
            			changeScreen(1);
            			if (splashTimer == 0)		//delay showing
            			{
            				splashTimer = 300;
            				splashAction = 0x3002;
            			}
            		}
            		handled = true;
            	break;
            	
            	case 7:
            	case 8:
            		changeScreen(0);
            		handled = true;
            	break;
            	
            	case 9:
            		GameCore.currentPlayer.useSkill(0, -1);
            		handled = true;
            	break;
            	case 10:
            		GameCore.currentPlayer.useSkill(1, -1);
            		handled = true;
            	break;
            	case 11:
            		if (GameCore.currentPlayer.canUseSkill(2))
            		{
            			GameCore.selectedSlot = 2;
            			changeScreen(3);
            			handled = true;
            		}
            	break;
            	case 12:
            		if (GameCore.currentPlayer.canUseSkill(3))
            		{
            			GameCore.selectedSlot = 3;
            			changeScreen(3);
            			handled = true;
            		}
            	break;
            	}
            	
            break;
            case 3:
            	switch (key)
            	{
            	case 3:
            		GameCore.focusNext();
            		handled = true;
            	break;
            	
            	case 4:
            		GameCore.focusPrev();
            		handled = true;
            	break;
            	
            	case 6:
            		GameCore.currentPlayer.useSkill(GameCore.selectedSlot, GameCore.focusPlayer);
                	changeScreen(0);
            		handled = true;
            	break;
            	
            	case 7:
            	case 8:
                	changeScreen(0);
            		handled = true;
            	break;
            	}
            break;
			}
			
			// Key 8 opens menu 19 only when no sub-screen consumed it.
			if (!handled)
			{
				switch (key)
				{
				case 8:
					queueScreen(19, -1);
				break;
				}
			}
			
			return handled;
			
		case 1:		//menu
			if (eventType == 1)
			{
				setPaused(true);
				return true;
			}
			
			
			accepted = screens[topScreen].onEvent(eventType, down, longPress);
			
		break;
		
		case 3:		//transition
			if (eventType == 0)
			{
				// A short press skips the animation. While rising, the pending command runs at
				// once, and the panel is then removed without falling back down.
				if (!longPress)
				{
					if (moveDirection == 1)
					{
						handleCommand(transitionCommand, 0);
					}
					moveDirection = 0;
					accepted = true;
				}
			}
		break;
		
		case 2:		//paused
			if (eventType == 1)
			{
				setPaused(false);
				return true;
			}
			
			// Event types 13 to 22 are digits 0 to 9. Each digit is shifted in as one hexadecimal
			// nibble, so the 64-bit history keeps only the last 16 digits. The history is compared
			// against fixed values to trigger debug actions.
			if ((eventType >= 13) && (eventType <= 22))
			{
				final long digit;
				digit = ((keyHistory << 4) | (eventType - 13));
				keyHistory = digit;
				
				if (digit == 2457085495L)
				{
					GameCore.resetUnlocks();
				}
				
				//trigger random cells
				if (digit == 32253297747L)
				{
					int range = 10;
					while (--range >= 0)
					{
						// Up to ten attempts, each picking a cell from two GameRandom.nextInt(6)
						// coordinates; positions without a cell are skipped.
						final short[] cell = GameCore.getCell(GameRandom.nextInt(6), GameRandom.nextInt(6));
						if (cell != null)
						{
							GameCore.triggerCell(cell);
						}
					}
				}
				
				if (digit == 427318L)
				{
					//deal 666 damage to the other players
					for (int i = 4; --i >= 1;)
					{
						if (GameCore.players[i] != null)
						{
							GameCore.players[i].takeDamage(666, 0);
						}
					}
				}
				
				if (digit == 70408025L)		//set max health
				{
					GameCore.currentPlayer.health = GameCore.currentPlayer.maxHealth;
				}
				
				if (digit == 119826265L)
				{
					// Players 3, 2 and 1 get slot-3 charge of 6000, 4000 and 2000, then use that
					// skill on player 0.
					for (int i = 4; --i >= 1;)
					{
						final Player player;
						if ((player = GameCore.players[i]) != null)
						{
							player.charges[3] = i * 2000;
							player.useSkill(3, 0);
						}
					}
				}
				
				if (digit == 3352419L)
				{
					GameCore.showResultScreen(true, true);
				}
				
				if (digit == 18054L)
				{
					final MenuForm screen = new MenuForm();
					
					// Builds a menu with one entry per level, labelled by text id 200 plus the
					// level's kind, and pushes it.
					for (int i = 0; i < LevelData.levels.length; i++)
					{
						screen.addItem(201, 200 + LevelData.levels[i][0], 3, i);
					}
					
					pushScreen(screen);
				}
				
				if (digit == 287265L)
				{
					for (int i = 4; --i >= 0;)
					{
						GameCore.currentPlayer.charges[i] = 2000;
					}
				}
				
				if (digit == 287266L)
				{
					for (int i = 4; --i >= 0;)
					{
						GameCore.currentPlayer.charges[i] = 4000;
					}
				}
				
				if (digit == 287267L)
				{
					for (int i = 4; --i >= 0;)
					{
						GameCore.currentPlayer.charges[i] = 6000;
					}
				}
				
			}
		break;
		
		case 8:		//splash
			// Event 0 ends the current splash image; the next frame loads the following one.
			if (eventType == 0)
			{
				splashTimer = 0;
			}
		break;
				
		case 10:
			accepted = Ui.handleKey(eventType, longPress);
		break;
			}
		}
		catch (Throwable e) {}
		
		return accepted;
	}

	/**
	 * Only the gameplay board receives navigation events; it always returns false, even when the
	 * event was used.
	 */
	public static boolean handleKeyEvent(int eventType)
	{
		try 
		{
			switch (pendingState)
			{
			case 0:
				switch (screenId)
				{
				case 0:
					GameCore.handleNavigation(eventType);
				break;
				}
				
			break;
			}
		}
		catch (Throwable e) {}
			
		return false;
	}
	
	/**
	 * Replaces the drawing area Draw uses, for example after a canvas size change.
	 */
	public static void setViewport(int width, int height)
	{
		Draw.screenWidth  = width;
		Draw.screenHeight = height;
	}

	//---------------------------------------------------------------------------
	
	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(Exception e) {};
	}
	
	/**
	 * End time of the previous frame's pacing sleep; it is compared with the next frame's start.
	 */
	private long lastFrameTime = System.currentTimeMillis();
	private long frameStartTime = System.currentTimeMillis();
	
	/**
	 * One frame. Example: a frame starting 40 ms after the last one sleeps 60 ms, so frames are at
	 * least 100 ms apart. Next comes state selection, then per-state updates, then rescheduling.
	 * States 0, 6 and 7 are kept until something resets pendingState to -1; every other state is
	 * chosen again each frame.
	 */
	public final void run()
	{
		try
		{
			 // Force a 100 ms delay between animation frames
		    frameStartTime = System.currentTimeMillis();
		    final long elapsed = frameStartTime - lastFrameTime;
		    if (elapsed < 100)
		    {
		      sleep(100 - elapsed);
		    }
		    lastFrameTime = System.currentTimeMillis();
			 
			selectState:
			if (nextState != -1)
			{
				pendingState = 9;
			}
			else
			if (pendingState != 0 && pendingState != 6 && pendingState != 7)
			{
				if (loadingThread != null)
				{
					pendingState = 5;		//loading
				}
				else if (splashImage != null)
				{
					// Each frame takes 100 ms off the splash timer. At zero, the next numbered
					// image is loaded, "/s1.png" after "/s0.png". The first missing image ends the
					// splash through command 0x1801, and the break skips the rest of selection.
					splashTimer -= 100;
					if (splashTimer <= 0)
					{
						splashTimer = 3000;
						
						try
						{
							splashImage = Image.createImage("/s" + (++screenId) + ".png");
						}
						catch (Exception e)
						{
							splashImage = null;
							screenId = -1;
							handleCommand(0x1801, 0);
							break selectState;
						}
					}
					pendingState = 8;
				}
				else if (paused)
				{
					pendingState = 2;
				}
				else if (moveDirection != 0)
				{
					pendingState = 3;
				}
				else if (Ui.isActive())
				{
					pendingState = 10;
				}
				else if (topScreen != -1)
				{
					pendingState = 1;
				}
				else
				{
					pendingState = 0;
				}
			}
			
			if (!paused)
			{
				// Advances a fixed 100 ms per unpaused frame, not by the real time measured above.
				elapsedTime += 100;
			}
			
			
			Commands.tick();
			switch (pendingState)
			{
				case 0:
					// Counts down a delay set by handleEvent and runs its command once, when the
					// timer reaches zero.
					if (splashTimer != 0)
					{
						splashTimer -= 100;
						if (splashTimer <= 0)
						{
							splashTimer = 0;
							handleCommand(splashAction, 0);
						}
					}
					
					if (screenId == 3)
					{
						GameCore.tickFocus();
					}
					
			        GameCore.update();
				break;
				
				case 5:
					// Waits until the loader has finished, then runs the command it produced with
					// its parameter and unpauses.
					if (loadingThread != null && !loadingThread.isAlive())
					{
						handleCommand(loadingThread.result, loadingThread.param);
						setPaused(false);
						loadingThread = null;
					}
				break;
				
				case 10:
					Ui.update();
				break;
				
				case 3:
					// Example: with scrollSize 5, the command runs on the frame where scrollPos
					// reaches 6. The panel then shrinks from the size given for direction -1 until
					// scrollPos goes below 0, which ends the transition.
					scrollPos += moveDirection;
					if (moveDirection == 1)
					{
						if (scrollPos > scrollSize)
						{
							handleCommand(transitionCommand, 0);
							transitionCommand = -1;
							moveDirection = -1;
							scrollSize = SplashRenderer.getOffset(0, moveDirection);
							scrollPos = scrollSize;
						}
					}
					else if (scrollPos < 0)
					{
						moveDirection = 0;	
					}
					
				break;
					
			}
			Thread.yield();
		}
		catch (Throwable e) {}
		if (running)
		{
			// callSerially runs the next frame after the requested repaint is serviced. A
			// pendingState of -1, left by a command during this frame, runs the frame again at
			// once so a state is chosen first.
			if (pendingState != -1)
			{
				Display.getDisplay(this).callSerially(this);
				canvas.repaint();
			}
			else
			{
				run();
			}
		}
	}
	
	//--------------------------------------------------------------------
	
	public static void paint(Graphics g)
	{
		// Draws whatever state run chose for the current frame; states 4 and 6 draw nothing, and
		// any exception ends drawing for the frame.
		try
		{
		switch (pendingState)
		{
		case 6:
		return;

		case 4:
		return;
			
		case 2:		//paused
		{
			Draw.fillScreen(g, Draw.color(9));
			Draw.drawImage(g, Draw.screenWidth / 2, 0, 0);
			
			final String content = new StringBuffer().append(Strings.get(262)).append('\n').append('\n').append(Strings.get(263)).append(' ').append(Commands.getKeyLabel(1, -1)).append('\n').append('\n').toString();
			
			final String[] lines = Strings.wrapLines(content, Draw.getFont(1), Draw.screenWidth - 10);
			
			final int firstLine = Draw.frameHeight(0);
			final int lastLine = Draw.screenHeight - firstLine;
			final int lineSpacing = Draw.fontHeight(1);
			final int lineStep = Draw.fontHeight(1);
			
			int y = firstLine + (lastLine + (lines.length - 1) * lineSpacing) / 2;
			
			int i = lines.length;
			while (--i >= 0)
			{
				Draw.drawString(g, Draw.screenWidth / 2, y, lines[i], 1, 3, 0, 16768256, 16768256);
				y -= lineStep;
			}
		}
		break;
		
		case 9:	//wait state
			Draw.fillScreen(g, 0);
		break;
		
		case 8:
			// The background colour is picked by screenId, which counts the splash images here.
			Draw.fillScreen(g, Draw.color(screenId));
			g.drawImage(splashImage, Draw.screenWidth / 2, Draw.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		break;
		
		case 0:
		case 1:
		case 3:
		case 7:
			// With no menu, only the game scene is drawn, plus any transition panel below.
			if (topScreen == -1)					//no screen
			{
				SplashRenderer.paintScreen(g);
			}
			else
			{
				if (screens[visibleScreen].opaque)	//if the first visible menu is opaque
				{
					final MenuForm back = screens[visibleScreen];
					switch (back.type)
					{
					case 4:
						Draw.fillScreen(g, Draw.color(9));
						Draw.drawImage(g, Draw.screenWidth / 2, 0, 0);
						Draw.drawFrame(g, back.x, back.y, back.width, Draw.screenHeight - back.y, 11, 28, -1);
					break;
					
					case 5:
					case 6:
					{
						Draw.fillScreen(g, Draw.color(9));
						Draw.drawImage(g, Draw.screenWidth / 2, 0, 0);
						Draw.drawFrame(g, back.x, back.y, back.width, Draw.screenHeight - back.y, 11, 28, -1);
						
						// Four 19 px slots. The first slot is current - 1 clamped to
						// 0..itemCount-4. Example: type 6 has six items, so current 5 starts at
						// min(4, 2) = 2 and shows items 2 to 5. The current slot is raised 1 px
						// with a marker, and its arrows are hidden at the ends of the list.
						final int current = back.getItem(0)[3];
						final int first = current - 1;
						final int titleHeight = Draw.frameHeight(11);
						int x = back.x;
						final int y = back.y - titleHeight - 19;
						final int itemCount = back.type == 5 ? 7 : 6;
						int index = Math.min(Math.max(first, 0), itemCount - 4);
						Draw.drawImage(g, x - 3, y - 3, 120);
						
						//four visible items, the current one raised with arrows beside
						int n = 0;
						while (n < 4)
						{
							final int itemX = x;
							int itemY = y;
							if (index == current)
							{
								Draw.drawImage(g, x + (19 - Draw.frameWidth(121)) / 2, y + 19 - Draw.frameHeight(121), 121);
								itemY--;
								if (index != 0)
								{
									Draw.drawFrame(g, back.x - 5, y + 9, 8, back.getArrowFrame() == 0 ? 5 : 9, 10);
								}
								if (index != itemCount - 1)
								{
									Draw.drawFrame(g, back.x + 76 + 5, y + 9, 8, back.getArrowFrame() == 0 ? 6 : 10, 6);
								}
							}
							Draw.drawFrame(g, itemX, itemY, GameCore.hasFlagA(index) ? 9 : 10, index);
							n++;
							index++;
							x += 19;
						}
					}
					break;
					
					case 7:
					{
						Draw.fillScreen(g, Draw.color(9));
						Draw.drawImage(g, Draw.screenWidth / 2, 0, 0);
						Draw.drawFrame(g, back.x, back.y, back.width, Draw.screenHeight - back.y, 11, 28, -1);
						
						// Same strip for eight entries, with the selection in setting 14. Each
						// entry's frame is 124 + 2 * index, plus 1 when hasFlagB is false; for
						// example, index 3 uses 130 or 131.
						final byte current = readSetting(14);
						final int first = current - 1;
						final int titleHeight = Draw.frameHeight(11);
						int x = back.x;
						final int y = back.y - titleHeight - 19;
						final int start = Math.min(Math.max(first, 0), 4);
						Draw.drawImage(g, x - 3, y - 3, 120);
						
						int n = 0;
						int index = start;
						while (n < 4)
						{
							final int itemX = x;
							int itemY = y;
							if (index == current)
							{
								Draw.drawImage(g, x + (19 - Draw.frameWidth(121)) / 2, y + 19 - Draw.frameHeight(121), 121);
								itemY--;
								if (index != 0)
								{
									Draw.drawFrame(g, back.x - 5, y + 9, 8, back.getArrowFrame() == 0 ? 5 : 9, 10);
								}
								if (index != 7)
								{
									Draw.drawFrame(g, back.x + 76 + 5, y + 9, 8, back.getArrowFrame() == 0 ? 6 : 10, 6);
								}
							}
							Draw.drawFrame(g, itemX, itemY, 124 + (index << 1) + (GameCore.hasFlagB(index) ? 0 : 1), index == current ? 2 : 0, 20);
							n++;
							index++;
							x += 19;
						}
					}
					break;
					
					default:
						Draw.fillScreen(g, Draw.color(9));
						Draw.drawImage(g, Draw.screenWidth, Draw.screenHeight, 2);
						Draw.drawImage(g, Draw.screenWidth / 2, 0, 0);
					break;
					}
				}
				else
				{
					// A non-opaque base menu is drawn over the game scene.
					SplashRenderer.paintScreen(g);
				}
				
				//for each items after the first visible menu, render them
				for (int i = visibleScreen; i <= topScreen; i++)
				{
					final MenuForm menu = screens[i];
					final String title;
					if ((title = menu.getTitle()) != null)
					{
						//title bar made of tiles, wide enough for the text
						final int tileWidth = Draw.frameWidth(1);
						final int textWidth = Draw.getFont(0).stringWidth(title);
						// The bar width is rounded to whole tiles. Example: 8 px tiles, text 37 px
						// and a 176 px screen give min(39, 152) = 39, then (39 + 8) / 8 * 8 = 40.
						// So left is 68 and right is 100, giving five middle tiles with end caps
						// at 60 and 108.
						final int barWidth = (Math.min(textWidth + 2, Draw.screenWidth - tileWidth * 3) + tileWidth) / tileWidth * tileWidth;
						final int left = (Draw.screenWidth - barWidth) / 2;
						final int right = Draw.screenWidth - left - tileWidth;
						for (int x = left; x <= right; x += tileWidth)
						{
							Draw.drawFrame(g, x, 0, 1, 1);
						}
						Draw.drawFrame(g, left - tileWidth, 0, 1, 0);
						Draw.drawFrame(g, right + tileWidth, 0, 1, 2);
						menu.drawTitle(g, left, barWidth, Draw.frameHeight(1) - 4, Draw.color(10), Draw.color(11));
					}
					
					// Types 8 to 10 draw the game underneath their content. Type 9 shifts the
					// skill bar so it sits just above its frame.
					switch (menu.type)
					{
					case 3:
						g.setColor(Draw.color(9));
						Draw.fillRect(g, 0, 0, Draw.screenWidth, Draw.screenHeight);
						Draw.drawFrame(g, menu.x, menu.y, menu.width, menu.height, 11, 28, -1);
					break;
					
					case 8:
						GameCore.paint(g);
					break;
					
					case 9:
					{
						GameCore.paint(g);
						Draw.drawFrame(g, menu.x, menu.y, menu.width, Draw.screenHeight - menu.y, 11, 28, -1);
						final int offset = menu.y - Draw.screenHeight - Draw.frameHeight(11);
						g.translate(0, offset);
						GameCore.drawSkillBar(g);
						g.translate(0, -offset);
					}
					break;
					
					case 10:
						GameCore.paint(g);
						Draw.drawFrame(g, menu.x, menu.y, menu.width, Draw.screenHeight - menu.y, 11, 28, -1);
					break;
					}
					
					menu.drawContent(g);
				}
					
				//finally draw the arrows and softkeys of the top menu
				final MenuForm top = screens[topScreen];
				Draw.resetClip(g);
				if (top.showNextArrow)
				{
					Draw.drawFrame(g, Draw.screenWidth / 2 + 2, Draw.screenHeight, 8, 8);
				}
				if (top.showPrevArrow)
				{
					Draw.drawFrame(g, Draw.screenWidth / 2 - 2 - Draw.frameWidth(8), Draw.screenHeight, 8, 7);
				}
				if (top.leftCommand != -1)
				{
					Draw.drawFrame(g, 0, Draw.screenHeight, 4, 0, 36);
					Draw.drawFrame(g, 1, Draw.screenHeight, 8, top.leftIcon);
				}
				if (top.rightCommand != -1)
				{
					Draw.drawFrame(g, Draw.screenWidth, Draw.screenHeight, 4, 1, 40);
					Draw.drawFrame(g, Draw.screenWidth - Draw.frameWidth(8) - 1, Draw.screenHeight, 8, top.rightIcon);
				}
			}
			
			//if transition animation, draw the rising panel
			if (moveDirection != 0)
			{
				final int pos = scrollPos;
				final int size = scrollSize;
				final int left = Draw.frameWidth(11) + 5 + 2;
				final int panelWidth = Draw.screenWidth - (left << 1);
				// Scaled in integer steps: screenHeight / 2 first, then * pos / size. Example: 200
				// px, size 10 and pos 5 give 100 * 5 / 10 - 4 = 46, so the panel top is at 154.
				final int panelHeight = Draw.screenHeight / 2 * pos / size - 4;
				final int panelTop = Draw.screenHeight - panelHeight;
				GameCore.paint(g);
				Draw.drawFrame(g, left, panelTop, panelWidth, panelHeight, 11, 28, -1);
				final int offset = panelTop - Draw.screenHeight - Draw.frameHeight(11);
				g.translate(0, offset);
				GameCore.drawSkillBar(g);
				g.translate(0, -offset);
			}
			
		break;
		
		case 5:
			if (loadingThread != null)
			{
				// Shows the loader's mode and the last progress value it reported through
				// setLoadProgress.
				SplashRenderer.drawProgress(g, loadingThread.mode, loadingThread.progress);
			}
		break;
		
		case 10:
			Ui.draw(g);
		break;
		}
		}
		catch (Throwable e) {}
	}
	
	//--------------------------------------------------------------------
	
	public static Image getSplashImage()
	{
		// Null once the splash sequence has ended or an image failed to load.
		return splashImage;
	}
}
