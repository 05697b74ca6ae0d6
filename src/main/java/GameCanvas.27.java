import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	////////////////////////////////////////////////////////////////////////////////////////////////
	public static long frameDelta;
	private static long blinkTime;
	private static int cursorX2;
	private static int lowThreshold 		= 2457;
	private static int cacheSize 		= 4096;
	private static boolean paused 			= false;
	private static boolean fadeEdges 			= false;
	public static int result;
	private static int currentLevel;
	public static int selectedIndex3;
	public static int activeIndex;
	public static int columnSel;
	public static int[][] grid;
	public static int cursorY3;
	private static int boxX;
	private static int boxY;
	private static int boxW;
	private static int clipH;
	private static int hoverIndex;
	private static int cursorX4;
	private static int markerIndex;
	private static int cursorY;
	private static int colStart;
	private static int colEnd;
	private static int accuracy;
	private static int demoState;
	private static long checksum;
	private static long playStartMillis;
	private static int startYear;
	private static int startMonth;
	private static int startDay;
	private static int[] bonusQueue;
	private static int pageCount;
	private static int lineCount;
	private static int hintState;
	private static boolean exitRequested;
	private static boolean highlightActive;
	private static long holdStart;
	private static boolean inputLocked;
	private static int modeB;
	private static int[][] menuTable;
	public static int screenId;
	private static String dateLine;
	private static String messageB;
	private static int cooldown;
	private static RecordStore recordStore;
	private static RecordEnumeration recordEnumeration;
	private static int[][] cellTable;
	private static byte[] saveData;
	private static int[] pendingCells;
	private static int[] pendingRows;
	private static int pendingCount;
	private static int[][] spawnTable;
	private static boolean needsRedraw2;
	private static boolean needsLayout;
	public static int[] levelRows;
	private static boolean actionPending;
	private static boolean fireHeld;
	private static boolean buttonsDirty;
	private static Vector buttons2;
	private static Button pendingEvent;
	private static boolean exitRequested2;
	private static boolean downHeld;
	private static boolean flagC;
	private static boolean cheatEnabled;
	private static boolean tapHandled;

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void pushMessage(
		String message)
	{
		// The first message goes to dateLine and later ones overwrite messageB. cooldown counts
		// every call.
		if (cooldown == 0)
		{
			dateLine = message;
		}

		else
		{
			messageB = message;
		}

		++cooldown;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void initSaveData()
	{
		// Bytes 398, 399 and 690 survive a reset. Everything else starts from zero except the
		// defaults below.
		byte byte0 = 0;
		byte byte1 = 0;
		checksum = 0;
		playStartMillis = System.currentTimeMillis();

		if (saveData != null)
		{
			byte0 = saveData[398];
			byte1 = saveData[399];
		}

		byte byte2 = 0;

		if (saveData != null)
		{
			byte2 = saveData[690];
		}

		saveData = new byte[1000];
		saveData[336] = 2;
		saveData[341] = 2;
		saveData[346] = 2;
		saveData[351] = 2;
		saveData[356] = 2;
		saveData[372] = 2;
		saveData[86] = 70;
		saveData[94] = 100;
		saveData[395] = 0;
		saveData[398] = byte0;
		saveData[399] = byte1;
		saveData[690] = byte2;

		for (int i = 0; i < 105; ++i)
		{
			saveData[i + 404] = 7;
		}

		stampDate();
		loadHighScores();

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void stampDate()
	{
		TimeZone timezone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timezone);
		int year = calendar.get(1);
		int month = calendar.get(2);
		int day = calendar.get(5);
		int hour = to24Hour(calendar.get(10), calendar.get(9));
		int minute = calendar.get(12);

		// This must run before the stored date below is overwritten: checkDateStatus compares
		// today with the previously saved date, so moving it after the writes would always see the
		// same day.
		checkDateStatus();

		ScaleUtil.writeShort(saveData, 330, year);
		saveData[332] = (byte)month;
		saveData[333] = (byte)day;
		saveData[334] = (byte)hour;
		saveData[335] = (byte)minute;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	// Converts a 12-hour clock value and its AM/PM flag to a 24-hour value.
	private static int to24Hour(
		int hour,
		int ampm)
	{
		int result;

		// For example, hour 3 with ampm 1 gives 15, and 12 with ampm 0 gives 0.
		if (hour == 12 && ampm == 1)
		{
			result = hour;
		}

		else if (hour == 12 && ampm == 0)
		{
			result = 0;
		}

		else if (ampm == 1)
		{
			result = hour + 12;
		}

		else
		{
			result = hour;
		}

		return result;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int checkDateStatus()
	{
		TimeZone timezone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timezone);
		// Coarse day ordinal used only to compare order, not to count days. Calendar months are
		// zero-based, matching the stored byte at 332.
		int n1 = calendar.get(1) * 365 + calendar.get(2) * 30 + calendar.get(5);
		int n2 = ScaleUtil.readShort(saveData, 330) * 365 + saveData[332] * 30 + saveData[333];
		int n3;

		// A clock set back zeroes the budget at 372. A later day refills it to 2. The same day
		// keeps what is left.
		if (n1 < n2)
		{
			n3 = 0;
			saveData[372] = 0;
		}

		else if (n1 > n2)
		{
			n3 = 2;
			saveData[372] = 2;
		}

		else
		{
			n3 = saveData[372];
		}

		return n3;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int readLevelScore(
		int level,
		int i)
	{
		// Three shorts per level from offset 102. Level 2, i 1 reads offset 102 + 12 + 2 = 116.
		return ScaleUtil.readShort(saveData, 102 + level * 6 + (i << 1));
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int findLevelIndex()
	{
		for (int i = 0; i < menuTable[5].length / 3; ++i)
		{
			// menuTable[5] holds triples whose second value is matched. No match returns 0, the
			// same as the first entry.
			if (currentLevel == menuTable[5][i * 3 + 1])
			{
				return i;
			}
		}

		return 0;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int readRank(
		int level,
		int i)
	{
		// Same layout as readLevelScore, starting at offset 282.
		return ScaleUtil.readShort(saveData, 282 + level * 6 + (i << 1));
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void writeStat(
		int index,
		int value)
	{
		// Shorts from offset 317. Index 3 lands at 323.
		ScaleUtil.writeShort(saveData, 317 + (index << 1), value);

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static int readSlot(
		int index)
	{
		return ScaleUtil.readShort(saveData, 317 + (index << 1));
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void pausePlayback()
	{
		// Ring of 8 slots of five shorts each, starting at offset 3, with the count at 83. When
		// full, slots 1..7 shift down one and the newest goes into slot 7 (offset 73).
		if (saveData[83] >= 8)
		{
			saveData[83] = 8;

			for (int i = 0; i < 7; ++i)
			{
				System.arraycopy(saveData, 3 + (i + 1) * 10, saveData, 3 + i * 10, 10);
			}

			for (int i = 0; i < 5; ++i)
			{
				ScaleUtil.writeShort(saveData, 3 + (saveData[83] - 1) * 10 + (i << 1), bonusQueue[i]);
			}
		}

		else
		{
			for (int i = 0; i < 5; ++i)
			{
				ScaleUtil.writeShort(saveData, 3 + saveData[83] * 10 + (i << 1), bonusQueue[i]);
			}

			++saveData[83];
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean isLocked()
	{
		// True only while the counter at 327 is still 0.
		return 0 == saveData[327];
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void loadHighScores()
	{
		bonusQueue = new int[5];

		for (int i = 0; i < 5; ++i)
		{
			// An empty history reads slot 0. Otherwise it reads the newest slot, count - 1.
			if (saveData[83] == 0)
			{
				bonusQueue[i] = ScaleUtil.readShort(saveData, 3 + saveData[83] * 10 + (i << 1));
			}

			else
			{
				bonusQueue[i] = ScaleUtil.readShort(saveData, 3 + (saveData[83] - 1) * 10 + (i << 1));
			}
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean isCompleted(
		int i)
	{
		return 2 == saveData[i + 336];
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean isUnlocked2(
		int i)
	{
		return saveData[i + 336] >= 1;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean hasReachedStage()
	{
		return saveData[327] >= 5;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean collectPendingUnlocks()
	{
		// Entry states at 336..370 are 0 for locked, 1 for earned but not shown, and 2 for shown.
		// At most saveData[372] entries move from 1 to 2 per day.
		checkDateStatus();

		if (saveData[372] == 0)
		{
			pendingCount = 0;

			return false;
		}

		pendingCount = 0;

		for (int i = 0; i < 35; ++i)
		{
			if (saveData[i + 336] == 1)
			{
				saveData[i + 336] = 2;

				if (i < 25)
				{
					pendingCells[pendingCount] = cellTable[i / 5][i % 5];
					pendingRows[pendingCount] = i / 5;
				}

				else
				{
					// Equals row i / 5 and column i % 5, the same as the branch above. For
					// example, i = 27 gives row 5, column 2.
					pendingCells[pendingCount] = cellTable[5 + (i - 25) / 5][(i - 25) % 5];
					pendingRows[pendingCount] = 5 + (i - 25) / 5;
				}

				++pendingCount;
				--saveData[372];

				if (saveData[372] == 0)
				{
					break;
				}
			}
		}

		// Saves even when nothing changed, so the refreshed date is stored.
		saveProgress(true);

		return pendingCount > 0;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void advanceProgress()
	{
		// Runs at most once while needsRedraw2 stays true.
		if (needsRedraw2)
		{
			return;
		}

		needsRedraw2 = true;
		int i;
		int j;
		int j2;

		if (modeB == 0)
		{
			if (saveData[327] < 26)
			{
				for (i = 0; i < 5; ++i)
				{
					for (j = 0; j < 4; ++j)
					{
						if (
							spawnTable[j][i] == saveData[327] && !isUnlocked2(i * 5 + j + 1)
						)
						{
							saveData[336 + i * 5 + j + 1] = 1;
						}
					}
				}
			}

			if (saveData[327] < 26)
			{
				++saveData[327];
			}
		}

		if (modeB == 1)
		{
			// Offsets 361 + n and 366 + n are entries 25 + n and 30 + n, which keeps them
			// consistent with isUnlocked2.
			if (saveData[328] < 5 && !isUnlocked2(25 + saveData[328]))
			{
				saveData[361 + saveData[328]] = 1;
			}

			if (saveData[328] < 5)
			{
				++saveData[328];
			}
		}

		if (modeB == 2)
		{
			if (saveData[329] < 5 && !isUnlocked2(30 + saveData[329]))
			{
				saveData[366 + saveData[329]] = 1;
			}

			if (saveData[329] < 5)
			{
				++saveData[329];
			}
		}

		loadHighScores();

		for (j2 = 0; j2 < bonusQueue.length; ++j2)
		{
			// Each of the five scores marks entries 1..4 of its row at thresholds 250, 450, 650
			// and 850. Column 0 is never set here.
			if (bonusQueue[j2] > 250 && !isUnlocked2(j2 * 5 + 1))
			{
				saveData[336 + j2 * 5 + 1] = 1;
			}

			if (bonusQueue[j2] > 450 && !isUnlocked2(j2 * 5 + 2))
			{
				saveData[336 + j2 * 5 + 2] = 1;
			}

			if (bonusQueue[j2] > 650 && !isUnlocked2(j2 * 5 + 3))
			{
				saveData[336 + j2 * 5 + 3] = 1;
			}

			if (bonusQueue[j2] > 850 && !isUnlocked2(j2 * 5 + 4))
			{
				saveData[336 + j2 * 5 + 4] = 1;
			}
		}

		saveProgress(true);

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void resetProgress()
	{
		needsLayout = !needsLayout;

		for (int i = 0; i < 35; ++i)
		{
			saveData[i + 336] = 2;
		}

		// 5 makes hasReachedStage true.
		saveData[327] = 5;

		saveProgress(true);

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	// Writes the save record when update is true, otherwise reads it back into saveData.
	private static void saveProgress(
		boolean update)
	{
		try
		{
			recordStore = RecordStore.openRecordStore("BC3", true);
			// The enumeration is taken before addRecord and is not kept updated, so on a fresh
			// store neither branch below sees the new record and the just-added initial data
			// stands.
			recordEnumeration = recordStore.enumerateRecords(null, null, false);

			if (!recordEnumeration.hasNextElement())
			{
				initSaveData();
				recordStore.addRecord(saveData, 0, saveData.length);
			}

			if (update)
			{
				stampDate();
				// Accumulated play time: checksum plus the milliseconds since playStartMillis was
				// set.
				ScaleUtil.writeLong(saveData, 681, checksum + System.currentTimeMillis() - playStartMillis);

				if (recordEnumeration.hasNextElement())
				{
					int id = recordEnumeration.nextRecordId();
					recordStore.setRecord(id, saveData, 0, saveData.length);
				}
			}

			else
			{
				if (recordEnumeration.hasNextElement())
				{
					int id = recordEnumeration.nextRecordId();
					recordStore.getRecord(id, saveData, 0);

					startYear = ScaleUtil.readShort(saveData, 330);
					startMonth = saveData[332];
					startDay = saveData[333];

					// A stored year of 0 means no date was ever saved, so today is used as the
					// start date.
					if (startYear == 0)
					{
						TimeZone timezone = TimeZone.getDefault();
						Calendar calendar = Calendar.getInstance(timezone);
						startYear = calendar.get(1);
						startMonth = calendar.get(2);
						startDay = calendar.get(5);
					}

					stampDate();
					loadHighScores();
				}
			}

			recordStore.closeRecordStore();
			recordEnumeration.destroy();
			recordStore = null;
			recordEnumeration = null;
		}

		catch (Exception exception)
		{
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	protected final void pointerPressed(
		int x,
		int y)
	{
		if (inputLocked)
		{
			return;
		}

		if (screenId == 70)
		{
			TouchPanel.onPress(x, y);

			return;
		}

		Button button;

		// Scanned from the last added button down, so the most recently added one under the
		// pointer wins and only that one is handled.
		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			button = (Button)buttons2.elementAt(i);

			if (button.contains(x, y))
			{
				if (button.x == 203)
				{
					exitRequested2 = true;
				}

				if (button.x == 204)
				{
					downHeld = true;
				}

				if (button.x == 205)
				{
					flagC = true;
				}

				if (button.x == 206)
				{
					cheatEnabled = true;
				}

				// 201 and 202 start a hold timed from holdStart instead of queuing pendingEvent.
				if (button.x == 201)
				{
					exitRequested = true;
					holdStart = blinkTime;

					return;
				}

				else if (button.x == 202)
				{
					highlightActive = true;
					holdStart = blinkTime;

					return;
				}

				if (button.x == 209)
				{
					cursorX2 = 1;
					result = 1;
					handleCommand(11);
				}

				if (button.x == 210)
				{
					cursorX2 = -1;
					result = -1;
					handleCommand(11);
				}

				pendingEvent = button;

				return;
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	protected final void pointerReleased(
		int x,
		int y)
	{
		if (screenId == 70)
		{
			TouchPanel.onRelease(x, y);

			return;
		}

		fireHeld = true;

		Button button;

		// Unlike press, the loop does not stop at a hit, so every button is visited.
		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			button = (Button)buttons2.elementAt(i);

			if (button.contains(x, y))
			{
				if (
					button.x != 203 &&
					button.x != 204 &&
					button.x != 205 &&
					button.x != 206
				)
				{
					if (button.x == 201 || button.x == 202)
					{
						inputLocked = true;
					}

					else
					{
						actionPending = true;
					}

					if (
						screenId == 55 ||
						screenId == 56 ||
						screenId == 54 ||
						button.x == 2049 ||
						button.x == 516
					)
					{
						actionPending = false;
					}
				}

				tapHandled = true;

				if (screenId == 69 && button.x == 203)
				{
					exitRequested2 = false;
				}
			}

			else
			{
				// Simulates a fire press once for each button the pointer is not over.
				if (screenId == 57 && button.x != 201 && hintState != 2)
				{
					keyPressed(-5);
					keyReleased(-5);
					actionPending = false;
				}
			}
		}

		if (
			screenId == 3 ||
			screenId == 12 ||
			screenId == 11 ||
			screenId == 61 ||
			screenId == 68
		)
		{
			keyPressed(-5);
			keyReleased(-5);
			actionPending = true;
			clearButtons();
		}

		if (screenId == 37 && !tapHandled)
		{
			keyPressed(-5);
			keyReleased(-5);
		}

		if (
			screenId == 60 ||
			screenId == 45 ||
			screenId == 25 ||
			screenId == 44 ||
			screenId == 59
		)
		{
			// A single page always advances with KEY_NUM5, even when a button was hit.
			if (pageCount == 1)
			{
				tapHandled = false;
			}

			if (!tapHandled)
			{
				keyPressed(53);
				keyReleased(53);
			}
		}

		if (screenId == 53)
		{
			if (lineCount < 2)
			{
				tapHandled = false;
			}

			if (!tapHandled)
			{
				keyPressed(53);
				keyReleased(53);
			}
		}

		if (screenId == 58 && hintState != 1)
		{
			keyPressed(-5);
			keyReleased(-5);
			actionPending = true;
			clearButtons();
		}

		// Reset so the next release starts unhandled.
		tapHandled = false;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	protected final void pointerDragged(
		int x,
		int y)
	{
		if (inputLocked)
		{
			return;
		}

		if (screenId == 70)
		{
			TouchPanel.onDrag(x, y);

			return;
		}

		// Any drag clears a pending action. Dragging onto 201 or 202 starts a hold just as a press
		// does.
		actionPending = false;

		Button button;

		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			button = (Button)buttons2.elementAt(i);

			if (button.contains(x, y))
			{
				if (button.x == 201)
				{
					exitRequested = true;
					holdStart = blinkTime;

					return;
				}

				else if (button.x == 202)
				{
					highlightActive = true;
					holdStart = blinkTime;

					return;
				}

				if (
					screenId == 2 ||
					screenId == 51 ||
					screenId == 50 ||
					screenId == 13 ||
					screenId == 40 ||
					screenId == 57 ||
					screenId == 67 ||
					screenId == 73
				)
				{
					pendingEvent = button;
				}
			}

			else
			{
				if (button.x >= 201)
				{
					actionPending = false;
				}
			}
		}

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void addButton(
		int x,
		int y,
		int w,
		int h,
		int id,
		boolean enabled)
	{
		Button button;

		if (id == 201 || id == 202 || id == 207)
		{
			button = new Button(x, y, w, h, id, enabled);
		}

		else
		{
			button = new Button(x, y, w, h, id, enabled);
		}

		buttons2.addElement(button);
		// Any earlier hit is dropped so it cannot refer to an outdated set of buttons.
		pendingEvent = null;

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void clearButtons()
	{
		buttonsDirty = false;
		buttons2.removeAllElements();

		return;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void removeButtonsOfKind(
		int kind)
	{
		// Removes only the most recently added button with that value, then stops.
		for (int i = buttons2.size() - 1; i >= 0; --i)
		{
			Button button = (Button)buttons2.elementAt(i);

			if (button.x == kind)
			{
				buttons2.removeElementAt(i);

				break;
			}
		}

		return;
	}
}
