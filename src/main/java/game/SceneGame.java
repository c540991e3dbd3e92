/*
 * Runs the main play scene. init reads a packed data resource into tables, update advances a game
 * clock at one game minute per 1000 ms, handleKeys routes input by state and sub-scene, and paint
 * redraws only the regions whose drawFlags bits are set, clearing each bit once drawn. advanceTime
 * does most of the simulation: each game minute it fires one-shot triggers kept in sceneFlags,
 * checks goals, moves the numbered timers, runs six characters' daily schedules and tracks job
 * attendance. The player moves a cursor between the slots of the current location; rebuildSchedule
 * fills slotData from slotTable, and computeRoute must run after it to find the cursor's
 * neighbours. Many fields are static and so shared by every instance, and init must load the
 * tables before any other method runs.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Bitmap;
import unnamed.GameEngine;
import unnamed.Graphics2;
import unnamed.Layer;
import unnamed.Scene;
import unnamed.SpriteData;
import unnamed.TextBuffer;

public final class SceneGame extends Scene {
	//{{{ Flag helpers
	private static void setSceneFlag(int flag) {
		// sceneFlags holds one-shot trigger bits and pending-event bits that advanceTime tests; it
		// is static, written first by saveState, zeroed only by resetGame and replaced by
		// loadState.
		sceneFlags |= flag;
	}

	private static boolean hasSceneFlag(int flag) {
		if ((sceneFlags & flag) != 0)
			return true;
		return false;
	}

	private static void addDrawFlags(int flags) {
		// Bits of drawFlags select what paint redraws: 1 clock, 2 slot name, 4 soft keys, 8 timer
		// bars, 16 timer icons, 32 status background, 64 map background, 128 island, 256 slot
		// icons, 512 cursor, 1024 money, 2048 message box, 4096 lists and popups. Passing -1 sets
		// every bit for a full redraw, and 1920 stands for island, icons, cursor and money.
		drawFlags |= flags;
	}

	private static void clearDrawFlags(int flags) {
		// Each painter clears its own bit after drawing, so a region is redrawn once per request
		// rather than on every frame.
		drawFlags &= ~flags;
	}
	//}}}
	//{{{ Clock helpers
	private int getMinuteOfDay() {
		// gameMinutes counts minutes since the game began, and a day has 1440 of them; for example
		// 10000 gives minute 1360 of the day.
		return gameMinutes % 1440;
	}

	private int getDayOfWeek() {
		// Day index 0 to 6, used as a bit position in work-day masks and as an index into
		// dayNameIds; 10000 minutes is day 6, since 10000 / 1440 = 6.
		return gameMinutes / 1440 % 7;
	}
	//}}}
	//{{{ Constructor
	/**
	 * Constructs a new 'SceneGame' and loads the icon sheet.
	 *
	 * @param engine The game manager.
	 */
	public SceneGame(GameEngine engine) {
		super(engine);

		// The sheet is static and read by drawIsoTile, which cuts 16x8 tiles out of it.
		iconSheet = Layer.loadBitmap(16);
	}
	//}}}
	//{{{ destroy()
	/**
	 * Disposes the scene.
	 */
	public final void destroy() {
		// Drops the static sheet reference, so the next constructor loads it again.
		GameEngine.unloadImages(4344, -1);

		iconSheet = null;
	}
	//}}}
	//{{{ pause()
	/**
	 * Opens the pause menu when the game is interrupted.
	 */
	public final void pause() {
		// State 4 is the running state. An interruption during play opens the pause menu, and if
		// the menu is already open a full redraw is forced so that it reappears intact.
		if (state == 4 && !pauseOpen) {
			addDrawFlags(-1);
			openPauseMenu();
		}

		if (pauseOpen)
			addDrawFlags(-1);
	}
	//}}}
	//{{{ openPauseMenu()
	/**
	 * Opens the pause menu.
	 */
	private void openPauseMenu() {
		// Starts at the top-level list (state 0) with its selection reset to the first entry; bit
		// 4 redraws the soft keys on the next paint.
		pauseOpen = true;
		pauseMenuState = 0;
		menuItems[2] = 0;

		addDrawFlags(4);
		engine.setSoftKeys(4, 16);
	}
	//}}}
	//{{{ closePauseMenu()
	/**
	 * Closes the pause menu.
	 */
	private void closePauseMenu() {
		// Leaving the menu returns to scene 1, the cursor-on-map scene, whose setScene branch also
		// restores the map soft keys.
		pauseOpen = false;
		pauseMenuState = 0;

		addDrawFlags(-1);

		setScene(1);
	}
	//}}}
	//{{{ processKeysPauseMenu(int, int)
	/**
	 * Processes keys for the pause menu.
	 *
	 * @param pKeys The pressed keys.
	 * @param softKey The soft key pressed.
	 */
	private void processKeysPauseMenu(int pKeys, int softKey) {
		GameEngine engine = this.engine;

		// State 4 is the inventory list built by the item 51 branch below. Its back, select and
		// scroll keys are handled separately because its selection lives in menuSelection, not
		// menuItems.
		if (pauseMenuState == 4) {
			short[] menuSel = this.menuSelection;

			// Lists keep the selected index at [2] and their entries from [5], so 5 + [2] is the
			// selected entry; menuItems, menuChoices and menuBuffer use the same layout.
			int choiceIndex = 5 + menuSel[2];

			if (isKeyAction(pKeys, softKey, 0, 4)) {
				pauseMenuState = 0;
				engine.setSoftKeys(4, 16);

				addDrawFlags(-1);
				return;
			}
			// Select opens the ingredient view (state 5) only when the highlighted entry is a
			// decoration id from 102 to 112; plain ingredients do nothing.
			if (isKeyAction(pKeys, softKey, 4128, 16)) {
				if (isDecorationId(menuSel[choiceIndex])) {
					pauseMenuState = 5;
					engine.setSoftKeys(4, 0);
					return;
				}
			} else if (engine.updateList(menuSel, pKeys)) {
				if (isDecorationId(menuSel[5 + menuSel[2]]))
					engine.setSoftKeys(4, 16);
				else
					engine.setSoftKeys(4, 0);

				addDrawFlags(4096);
			}
			return;
		}

		// States 7, 8 and 9 are yes/no message boxes handled at the end; every other state goes
		// through this block.
		if (pauseMenuState != 7 && pauseMenuState != 9 &&
		                pauseMenuState != 8) {
			if (isPopupOpen()) {
				processPopupKeys(pKeys, softKey);

				addDrawFlags(-1);
				return;
			}

			// Back key.
			if (isKeyAction(pKeys, softKey, 0, 4)) {
				// Back from the top list leaves the pause menu; from any sub-view it returns to
				// the top list and resets the goal-list scroll.
				if (!isPopupOpen() && pauseMenuState == 0) {
					closePauseMenu();
					return;
				}
				setPopup(-1);
				pauseMenuState = 0;

				addDrawFlags(-1);
				this.menuScroll = 0;
				return;
			}

			// Select menu item.
			if (isKeyAction(pKeys, softKey, 4128, 16)) {
				int choiceIndex = 5 + menuItems[2];

				// The ids switched on are those init built the pause list from: 27 closes the
				// menu, 49, 48 and 47 open views 1, 2 and 3, 51 builds the inventory, 50 opens the
				// goal list (view 6), 21 and 22 open popups, and 29, 30 and 32 ask for
				// confirmation in states 8, 9 and 7.
				switch (menuItems[choiceIndex]) {
				case 21:
					setPopup(0);
					addDrawFlags(-1);
					return;
				case 22:
					addDrawFlags(-1);
					setPopup(1);
					engine.setSoftKeys(4, 0);
					return;
				case 27:
					closePauseMenu();
					return;
				case 29:
					addDrawFlags(-1);

					this.pauseMenuState = 8;
					engine.setSoftKeys(64, 32);

					showMessage(256);
					return;
				case 30:
					addDrawFlags(-1);

					this.pauseMenuState = 9;
					engine.setSoftKeys(64, 32);

					showMessage(31);
					return;
				case 32:
					addDrawFlags(-1);

					this.pauseMenuState = 7;
					engine.setSoftKeys(64, 32);

					showMessage(33);
					break;
				case 47:
					this.pauseMenuState = 3;

					addDrawFlags(4);
					engine.setSoftKeys(4, 0);
					return;
				case 48:
					this.pauseMenuState = 2;

					addDrawFlags(4);
					engine.setSoftKeys(4, 0);
					return;
				case 49:
					this.pauseMenuState = 1;

					addDrawFlags(4);
					engine.setSoftKeys(4, 0);
					return;
				case 50:
					this.pauseMenuState = 6;

					engine.setSoftKeys(4, 0);
					return;
				case 51: {
					short[] menuSel = this.menuSelection;
					byte[] ingredients = this.ingredientCounts;

					boolean changed = false;

					// Rebuilds the inventory each time it is opened: one entry per held
					// ingredient, then each owned decoration, and the placeholder 192 when neither
					// exists. paint compares menuSelection[5] with 192 to skip the count column.
					GameEngine.initListRows(menuSel, 51, 10);

					// Add inventory.
					for (int i = 0; i < ingredients.length; i++)
						if (ingredients[i] > 0) {
							GameEngine.addListItem(menuSel, itemTable[i][0]);
							changed = true;
						}

					// Add decorations.
					for (int i = 0; i < recipeTable.length; i++)
						if (hasDecoration(i)) {
							GameEngine.addListItem(menuSel, recipeTable[i][1]);
							changed = true;
						}

					if (!changed)
						GameEngine.addListItem(menuSel, 192);

					GameEngine.clampList(menuSel);

					this.pauseMenuState = 4;

					addDrawFlags(4);
					// menuSelection[5] is the first entry, which is the one highlighted after the
					// rebuild.
					engine.setSoftKeys(4, isDecorationId(this.menuSelection[5]) ?
					                   16 : 0);
					return;
				}
				default:
					break;
				}
				return;
			}

			// View 6 scrolls the goal list by one goal per key press. paint sets lastGoalShown
			// when the last goal fits on screen, which stops further scrolling, and the scroll is
			// also capped at three goals before the end.
			if (pauseMenuState == 6) {
				// Scrolling in text list box.
				if (isKeyAction(pKeys, softKey, 8196, 0)) {
					menuScroll = Math.max(0, menuScroll - 1);
					return;
				}
				if (isKeyAction(pKeys, softKey, 16640, 0) && !lastGoalShown) {
					menuScroll = Math.min(menuScroll + 1, goalTable.length - 3);
					return;
				}
			} else if (pauseMenuState == 0 && engine.updateList(menuItems, pKeys)) {
				addDrawFlags(4096);
			}
			return;
		}

		// Handle dismissing text boxes.
		if (isKeyAction(pKeys, softKey, 4128, 32)) {
			// On confirmation, states 8 and 9 save first. States 7 and 9 then leave this scene
			// through changeState(2) with scene 1 and argument -1, while state 8 only closes the
			// menu and play continues.
			if (pauseMenuState == 9 || pauseMenuState == 8)
				engine.saveGame();

			if (pauseMenuState != 8) {
				this.nextScene = 1;
				this.nextArg = -1;
				changeState(2);
				return;
			}
			closePauseMenu();
			return;
		}
		// Declining returns to the top pause list without acting.
		if (isKeyAction(pKeys, softKey, 0, 64)) {
			engine.setSoftKeys(4, 16);
			addDrawFlags(4096);
			this.pauseMenuState = 0;
		}
	}
	//}}}
	//{{{ advanceTime(int)
	/**
	 * Advances time by the specified milliseconds.
	 *
	 * @param delta The delta time to advance.
	 */
	private void advanceTime(int delta) {
		// 1000 ms = 1 game minute.
		this.clockMillis += delta;
		// Whole minutes are taken out of clockMillis and the remainder is kept. The test is
		// strict, so exactly 1000 ms waits for the next call; for example 2350 ms gives 2 minutes
		// and leaves 350.
		if (this.clockMillis > 1000) {
			int minutes = this.clockMillis / 1000;
			this.clockMillis -= minutes * 1000;

			// The clock stands still in scenes 7, 8 and 9 and in timed scenes, but the catch-up
			// block at the end still runs for those minutes.
			if (this.scene != 7 && this.scene != 8 &&
			                this.scene != 9 && !isSceneTimed(this.scene)) {
				// t1 and t2 bound the stretch of time this call covers, so the window checks below
				// fire once when a given minute is crossed, even when many minutes pass at once.
				int t1 = this.gameMinutes;
				this.gameMinutes += minutes;
				addDrawFlags(1);
				int t2 = this.gameMinutes;

				//{{{ Check triggers.
				if (!hasSceneFlag(1)) {
					// At most one branch of this chain runs per call. The leading branches are
					// one-shot triggers that set their own bit so they never repeat; bits 4096,
					// 2097152, 131072, 524288 and 1048576 are pending events set elsewhere and
					// cleared here once handled.
					setSceneFlag(1);
					showMessage(226);
					setScene(9);
				} else if (!hasSceneFlag(2)) {
					setSceneFlag(2);
					showMessage(227);
					setScene(9);
				} else if (!hasSceneFlag(512)) {
					setSceneFlag(512);
					showMessage(235);
					setScene(9);
				} else if (!hasSceneFlag(4)) {
					setSceneFlag(4);
					showMessage(228);
					setScene(9);
				} else if (!hasSceneFlag(8)) {
					setSceneFlag(8);
					showMessage(229);
					setScene(9);
				} else if (!hasSceneFlag(16)) {
					setSceneFlag(16);
					showMessage(230);
					setScene(9);
				} else if (!hasSceneFlag(32) && isTimerInRange(3)) {
					setSceneFlag(32);
					showMessage(231);
					setScene(9);
				} else if (!hasSceneFlag(64) && findCharacterAtDoor() >= 0) {
					setSceneFlag(64);
					showMessage(232);
					setScene(9);
				} else if (!hasSceneFlag(128) && isTimerInRange(0)) {
					setSceneFlag(128);
					showMessage(233);
					setScene(9);
				} else if (!hasSceneFlag(1024) && this.money < 300 &&
				           this.currentJob == -1) {
					setSceneFlag(1024);
					showMessage(236);
					setScene(9);
				} else if (!hasSceneFlag(65536) && this.money < 300 &&
				           this.currentJob == -1 && this.locationId == 0) {
					setSceneFlag(65536);
					showMessage(265);
					setScene(9);
				} else if (hasSceneFlag(4096)) {
					// setScene sets this bit when timed scene 4 ends. One of two items is granted
					// for free, and flag 2097152 makes the next minute raise skill 1; handleKeys
					// will not open the pause menu while that flag is set.
					sceneFlags &= ~0x1000;

					if (engine.randomRange(0, 1) == 0) {
						applyItemEffect(73, false);
						showNamedMessage(204, 73);
					} else {
						applyItemEffect(75, false);
						showNamedMessage(204, 75);
					}
					setScene(9);
					setSceneFlag(2097152);
				} else if (hasSceneFlag(2097152)) {
					sceneFlags &= ~0x200000;

					increaseSkill(1);
				} else if (hasSceneFlag(131072)) {
					sceneFlags &= ~0x20000;

					switch (this.currentAction) {
					case 54:
						increaseSkill(2);
						break;
					case 55:
						increaseSkill(3);
						break;
					default:
						break;
					}
				} else if (!hasSceneFlag(262144) && this.allGoalsDone) {
					setSceneFlag(262144);
					showMessage(306);
					setScene(9);
				} else if (hasSceneFlag(524288)) {
					sceneFlags &= ~0x80000;

					showMessage(182);
					setScene(9);
				} else if (hasSceneFlag(1048576)) {
					sceneFlags &= ~0x100000;

					applyWorkResult(false);
				}
				//}}}

				// Work start / end.
				int start = getJobStartTime();
				// Raises the reminder flag when this call crossed the minute one hour before the
				// start but not the start itself. For a start of 540, a step from minute 479 to
				// 481 crosses 480 and sets it.
				if (isWorkingNow() && isTimeInWindow(t1, t2, start - 60) &&
				                !isTimeInWindow(t1, t2, start) &&
				                !hasSceneFlag(524288))
					setSceneFlag(524288);
				// If the start minute is crossed while the player is not doing action 52, the
				// missed-work flag is set and handled on a later minute.
				if (isWorkingNow() && isTimeInWindow(t1, t2, start) &&
				                this.currentAction != 52 &&
				                !hasSceneFlag(1048576))
					setSceneFlag(1048576);

				// Change day.
				if (isTimeInWindow(t1, t2, 1)) {
					// The day rolls over when minute 1 is crossed, with wrapping handled by
					// isTimeInWindow. From stage 2 on, a new job is offered each day; the offer
					// may be -1 when chooseRandomJob finds none.
					if (this.progressStage > 1)
						this.offeredJob = chooseRandomJob();

					// Clearing jobPending makes a job accepted the previous day count from today.
					this.jobPending = false;

					// Let the progress decay towards zero.
					int[] progress = this.slotProgress;
					// Each character's progress moves 256 toward zero per day and snaps to zero
					// inside that band: 1000 becomes 744, -300 becomes -44 and 200 becomes 0.
					for (int i = 0; i < 6; i++)
						if (progress[i] >= 256)
							progress[i] -= 256;
						else if (progress[i] <= -256)
							progress[i] += 256;
						else
							progress[i] = 0;

					// Upgrades offered yesterday may be offered again, except those still held in
					// upgradeFlags.
					this.offeredUpgrades = this.upgradeFlags;
				}

				//{{{ 'Goal achieved' messages.
				if (!isSceneTimed(this.scene) && this.scene != 9) {
					// Goals are checked once per game minute outside timed scenes and message
					// boxes. The loop stops at the first newly reached goal, so at most one goal
					// is completed and announced per call.
					short message = -1;
					int length = this.goalTable.length;
					for (int i = 0; i < length; i++) {
						boolean complete;

						// Completed goals are skipped; each case below tests its own condition on
						// the current state.
						if (isGoalCompleted(i)) {
							complete = false;
						} else {
							boolean reached = false;
							switch (i) {
							case 0:
								reached = (this.statusBits & 2) > 0;
								break;
							case 1:
								reached = (this.statusBits & 4) > 0;
								break;
							case 2:
								reached = this.decorationFlags != 0;
								break;
							case 3:
								reached = this.activeTaskFlag;
								break;
							case 4:
								reached = false;
								// Goal 4 is reached when any skill is at level 1 or more, that is
								// 65536 raw points.
								for (int j = 0; j < this.skillCount; j++)
									if (getSkillLevel(j) >= 1)
										reached = true;
								break;
							case 5: {
								reached = false;
								int index;
								if (this.menuMode == 2 && (index = getSelectedCharacter()) != -1)
									reached = isWorkItem(this.slotKinds[index]);
								break;
							}
							case 6:
								// Goal 6 uses the raw value, so any points at all in skill 0
								// count.
								reached = this.skillLevels[0] > 0;
								break;
							case 7:
								reached = this.jobSelected;
								break;
							case 8:
								reached = this.jobLevel >= 1;
								break;
							case 9:
								reached = false;
								for (int j = 0; j < this.slotKinds.length; j++)
									if (this.slotKinds[j] == 8)
										reached = true;
								break;
							case 10:
								reached = this.buffedFlag;
								break;
							case 11: {
								int count = 0;
								for (int j = 0; j < this.slotKinds.length; j++)
									if (this.slotKinds[j] == 5 ||
									                this.slotKinds[j] == 6)
										count++;
								reached = count >= 1;
								break;
							}
							case 12: {
								reached = false;
								int index;
								if (this.menuMode == 1 && (index = getSelectedCharacter()) != -1)
									reached = isWorkItem(this.slotKinds[index]);
								break;
							}
							case 13: {
								int count = 0;
								for (int j = 0; j < this.slotKinds.length; j++)
									if (isWorkItem(this.slotKinds[j]))
										count++;
								// Goal 13 needs all six characters in kinds 2 to 6, the range
								// isWorkItem accepts.
								reached = count >= 6;
								break;
							}
							case 14:
								reached = this.jobLevel == 2 || this.jobLevel == 5;
								break;
							case 15:
								reached = true;
								// Goal 15 needs every skill at level 5, the cap increaseSkill
								// enforces.
								for (int j = 0; j < this.skillLevels.length; j++)
									if (getSkillLevel(j) < 5)
										reached = false;
								break;
							default:
								break;
							}

							complete = reached;
						}

						if (complete) {
							short goalMessage;
							if (!isGoalCompleted(i)) {
								// Marks the goal as done and takes its text id for the
								// announcement.
								this.completedGoals |= 1 << i;
								goalMessage = goalTable[i][0];
							} else
								goalMessage = -1;

							message = goalMessage;
							if (goalMessage != -1)
								break;
						}
					}

					if (message != -1) {
						// The announcement is text 238 followed by the goal's own text.
						TextBuffer text = engine.beginText();

						engine.appendText(238);
						engine.appendText(message);

						showText(text);
						engine.playSound(3);

						setScene(9);
					}

					// allGoalsDone is recomputed until flag 262144 is set, which happens once the
					// trigger that tests it has shown its message.
					if (!hasSceneFlag(262144)) {
						this.allGoalsDone = true;
						for (int i = 0; i < length; i++)
							if (!isGoalCompleted(i)) {
								this.allGoalsDone = false;
								break;
							}
					}
				}
				//}}}

				// Advance the progress stage once its goals are done.
				if (this.progressStage < 4) {
					// stageGoalMasks[n] holds the goal bits of stage n + 1: 31 is goals 0 to 4,
					// 480 is goals 5 to 8 and 7680 is goals 9 to 12. Only indexes 0 to 2 are read,
					// because the stage stops rising at 4. The stage also caps which jobs
					// chooseRandomJob can offer.
					int mask = stageGoalMasks[this.progressStage - 1];
					if ((this.completedGoals & mask) == mask)
						this.progressStage++;
				}

				//{{{ Advance timers.
				int[] timerValues = SceneGame.timers;

				int action = this.currentAction;
				int remaining = this.actionTimer;
				short activeTimer = -1;
				if (action != -1)
					activeTimer = actionTable[action][1];

				// Every timer except the one driven by the current action changes by its
				// per-minute rate and is floored at 0; its warning shows when the next step would
				// take it below 1400. timers is static, so every instance shares these values.
				for (int i = 0; i < timers.length; i++)
					if (i != activeTimer) {
						timerValues[i] += timerRules[i][2];
						if (timerValues[i] < 0)
							timerValues[i] = 0;

						if (isTimerInRange(i)) {
							showMessage(timerRules[i][0]);
							setScene(9);
						}
					}

				// The driven timer rises by the action's rate, and reaching 4000 ends the action
				// at the cap. Otherwise actionTimer counts minutes down and the action ends when
				// it reaches 0; a negative actionTimer lets the action run until the cap.
				if (action != -1) {
					short rate = actionTable[action][3];
					timerValues[activeTimer] += rate;

					if (timerValues[activeTimer] >= 4000) {
						timerValues[activeTimer] = 4000;
						this.currentAction = -1;

						addDrawFlags(1920);
					} else if (remaining > 0)
						this.actionTimer--;
					else if (remaining == 0) {
						this.currentAction = -1;

						addDrawFlags(1920);
					}
				}

				// Only the first empty timer among 0, 1 and 2 is acted on. An empty timer 1 starts
				// timed scene 2, whose end in setScene refills it; an empty timer 2 quarters timer
				// 3 (a shift by 2) and refills itself to 4000.
				if (isTimerExpired(0)) {
					showMessage(211);
					setScene(9);
				} else if (isTimerExpired(1)) {
					setScene(2);
				} else if (isTimerExpired(2)) {
					timers[3] = timers[3] >> 2;
					timers[2] = 4000;

					showMessage(251);
					setScene(9);
				}

				// Flag 2048 remembers that timer 4 or 5 is empty, so message 253 shows once per
				// emptying; the flag clears when both timers are above zero again.
				if (hasSceneFlag(2048)) {
					if (!isTimerExpired(4) && !isTimerExpired(5))
						sceneFlags &= ~0x800;
				} else if (isTimerExpired(4) || isTimerExpired(5)) {
					setSceneFlag(2048);
					showMessage(253);
					setScene(9);
				}

				addDrawFlags(8);
				//}}}

				//{{{ Advance the other characters.
				if (this.scene != 9) {
					// Runs the six characters' schedules. taskTimeWindows has six values per
					// character: a name text id, the first and last awake minute, the work start
					// and end minutes, and a work-day bitmask. For character 0 the awake range is
					// 480 to 1200.
					int minute = getMinuteOfDay();
					int day = getDayOfWeek();

					for (int i = 0; i < 6; i++) {
						int base = i * 6;
						switch (taskStates[i]) {
						case 0:
						case 3:
						case 4:
						case 5:
						case 6:
							// A character in state 4 leaves once timer 3 has run out.
							if (taskStates[i] == 4 && timers[3] == 0) {
								setTaskState(i, 0);

								showMessage(252);
								setScene(9);
								break;
							}
							// Inside the awake range a character may go to work or else carries on
							// in its current state; outside it, the code further down sends it to
							// sleep.
							if (minute <= taskTimeWindows[base + 2] &&
							                minute >= taskTimeWindows[base + 1]) {
								if (minute > taskTimeWindows[base + 3] &&
								                minute < taskTimeWindows[base + 4] &&
								                (taskTimeWindows[base + 5] & 1 << day) != 0) {
									logMessage(i, " going to work.");

									setTaskState(i, 2);
									break;
								}
								// taskTimers goes below zero once the 180 or 15 minutes set by
								// setTaskState have passed. That ends the current visit or wait,
								// or turns state 6 into knocking (state 5).
								switch (taskStates[i]) {
								case 0:
									if (taskTimers[i] < 0) {
										// Only one character knocks at a time: if one is already
										// at the door, the bored character visits a random home
										// instead.
										if (findCharacterAtDoor() >= 0) {
											logMessage(i, " bored at home. Going to someone's house.");

											setTaskState(i, 3);
										} else {
											logMessage(i, " bored at home. Knocking on player's door.");

											setTaskState(i, 5);
										}
									}
									break;
								case 3:
								case 4:
									if (taskTimers[i] < 0) {
										logMessage(i, " bored visiting. Going home.");

										setTaskState(i, 0);
									}
									break;
								case 5:
									if (taskTimers[i] < 0) {
										logMessage(i, " bored waiting. Going home.");

										setTaskState(i, 0);
									}
									break;
								case 6:
									if (taskTimers[i] < 0)
										setTaskState(i, 5);
									break;
								default:
									break;
								}
								break;
							}
							logMessage(i, " going to sleep.");

							setTaskState(i, 1);
							break;
						case 1:
							// A sleeper wakes only strictly inside the awake range, so it stays
							// asleep on the boundary minutes themselves.
							if (minute > taskTimeWindows[base + 1] &&
							                minute < taskTimeWindows[base + 2]) {
								logMessage(i, " has woken up.");

								setTaskState(i, 0);
							}
							break;
						case 2:
							if (minute > taskTimeWindows[base + 4]) {
								logMessage(i, " going home from work.");

								setTaskState(i, 0);
							}
							break;
						default:
							break;
						}

						// Relocates the character when none of the bits in 0x2f are set in its
						// timer before the decrement: 144 and 64 qualify, 180 does not. As the
						// timer counts down one minute per call, this moves an idle character from
						// time to time.
						int timer = taskTimers[i];
						if (timer == (timer & ~0x2f))
							relocateCharacter(i);
						taskTimers[i] -= minutes;
					}

					// effectTimer counts the +/- marker down in game minutes; once it is at or
					// below zero, the background bit makes the map repaint without the marker.
					if (this.effectTimer > 0)
						this.effectTimer -= minutes;
					if (this.effectTimer <= 0)
						// Clear the '+/-' sign.
						addDrawFlags(64);
				}
				//}}}
			}

			//{{{ Catch up passive timers.
			if (minutes > 1) {
				// When one call covers more than a minute, the timers other than 2 get rate *
				// minutes more, on top of the single-step change above when the clock was running.
				// Timer 0 changes five times as fast during scene 2: a rate of -2 over 30 minutes
				// gives -300 instead of -60. Timers 4 and 5 are floored at 0, the others at 100.
				int i = timers.length;
				while (--i >= 0) {
					if (i != 2) {
						short rate = timerRules[i][2];

						if (i == 0 && this.scene == 2)
							timers[i] += rate * minutes * 100 / 20;
						else
							timers[i] += rate * minutes;

						if (i != 4 && i != 5) {
							if (timers[i] < 100)
								timers[i] = 100;
							continue;
						}
						if (timers[i] < 0)
							timers[i] = 0;
					}
				}
			}
			//}}}
		}
	}
	//}}}
	//{{{ isTimeInWindow(int, int, int)
	/**
	 * Returns whether the time passed from 'from' to 'to' covers 'time'
	 * (minutes of day, wrapping at midnight).
	 */
	private boolean isTimeInWindow(int from, int to, int time) {
		// Tests whether minute time lies in (from, to] after reducing both ends to the minute of
		// the day; a step from 479 to 481 covers 480 and 481 but not 479.
		int begin = from % 1440;
		int end = to % 1440;

		// A step across midnight is split into (begin, 1439] and (0, end]. The middle call covers
		// (0, 0], which is always empty, so minute 0 itself never matches; the day change in
		// advanceTime tests minute 1.
		if (end < begin) {
			// Passed midnight.
			if (!isTimeInWindow(begin, 1439, time) &&
			                !isTimeInWindow(0, 0, time) &&
			                !isTimeInWindow(0, end, time))
				return false;
			return true;
		}

		if (begin < time && time <= end)
			return true;
		return false;
	}
	//}}}
	//{{{ countOccupiedSlots()
	private int countOccupiedSlots() {
		// Kind 0 is the starting value set by resetGame, so this counts the characters whose kind
		// has moved off it.
		int count = 0;
		for (int i = 0; i < slotKinds.length; i++)
			if (slotKinds[i] != 0)
				count++;
		return count;
	}
	//}}}
	//{{{ advanceSlot()
	private void advanceSlot(int slotType) {
		// Acts only when a character slot (types 47 to 52) is selected.
		int index = getSelectedCharacter();
		if (index == -1)
			return;

		// Determine if enough progress points to change the slot.
		int progress = this.slotProgress[index];

		byte currentSlotType = this.slotKinds[index];
		short currentThreshold = activityTable[currentSlotType][1];
		short nextThreshold = activityTable[slotType][1];
		// The character moves to slotType when its progress has reached that kind's threshold and
		// either it has fallen below its current kind's threshold or the new threshold is not
		// lower. With 2000 for the current kind and 4000 for the next, progress 4500 switches.
		// With 4000 current and 2000 next, progress 3000 switches back down while 5000 stays.
		if (progress >= nextThreshold &&
		                (progress < currentThreshold ||
		                 progress >= currentThreshold &&
		                 currentThreshold <= nextThreshold))
			this.slotKinds[index] = (byte) slotType;
	}
	//}}}
	//{{{ isTimerInRange()
	/**
	 * Returns whether the timer drops below the warning level
	 * on its next tick.
	 */
	private static boolean isTimerInRange(int timer) {
		// Looks one step ahead: true when the timer is still at or above 1400 but its per-minute
		// rate would take it below. 1405 with a rate of -10 qualifies, and a non-negative rate
		// never does.
		int time = timers[timer];
		short rate = timerRules[timer][2];

		if (1400 <= time && 1400 > time + rate)
			return true;
		return false;
	}
	//}}}
	//{{{ isTimerExpired()
	private static boolean isTimerExpired(int timer) {
		// The timer code floors timers at 0, so <= 0 means empty.
		if (timers[timer] <= 0)
			return true;
		return false;
	}
	//}}}
	//{{{ prepareMenu()
	private boolean prepareMenu(int id, int title) {
		// Builds a fresh 18-entry list into menuChoices. Callers read menuChoices afterwards, and
		// the return value tells whether anything was left after filtering.
		short[] menu = new short[18];
		GameEngine.initList(menu, title);

		int index = getSelectedCharacter();
		if (index != -1) {
			byte type = this.slotKinds[index];
			// Menu 15, which character slots reach through getSlotMenu, is replaced by one of
			// menus 16 to 25 chosen by the selected character's kind, so the actions offered
			// depend on the kind; kinds outside 0 to 9 keep menu 16.
			int source = 16;
			switch (type) {
			case 0:
				source = 16;
				break;
			case 1:
				source = 17;
				break;
			case 2:
				source = 18;
				break;
			case 3:
				source = 19;
				break;
			case 4:
				source = 20;
				break;
			case 5:
				source = 21;
				break;
			case 6:
				source = 22;
				break;
			case 7:
				source = 23;
				break;
			case 8:
				source = 24;
				break;
			case 9:
				source = 25;
				break;
			default:
				break;
			}
			menuData[15] = menuData[source];
		}

		// Each menu byte is an action index; the list shows that action's text id unless
		// isActionBlocked hides it.
		for (int i = 0; i < menuData[id].length; i++) {
			byte action = menuData[id][i];

			short choice = actionTable[action][0];
			if (!isActionBlocked(action))
				GameEngine.addListItem(menu, choice);
		}

		this.menuChoices = menu;
		if (menu[0] > 0)
			return true;
		return false;
	}
	//}}}
	//{{{ isActionBlocked()
	private boolean isActionBlocked(int action) {
		boolean blocked;

		// Hides actions that cannot apply now; any action not listed here is always shown.
		switch (action) {
		case 0:
			blocked = getSlotMenu(selectedSlot) != 7;
			break;
		case 1:
			blocked = countCraftableDecorations() == 0;
			break;
		case 13:
			blocked = this.locationId != 0 && this.locationId != 20 &&
			          this.locationId != 21;
			break;
		case 21:
			blocked = findCharacterAtDoor() == -1 || this.locationId != 0;
			break;
		case 34:
		case 59:
			blocked = countOccupiedSlots() == 0;
			break;
		case 44:
			blocked = countOccupiedSlots() == 0 ||
			          countOccupiedSlots() == 1 && this.locationId != 0;
			break;
		case 51:
			blocked = this.locationId == 0;
			break;
		case 52: {
			// Minutes left until work starts, or -1.
			int remaining;
			// Work (action 52) is offered only in the hour up to the start. At minute 500 with a
			// start of 540, remaining is 40; at minute 600 it is -1 and the action is hidden.
			if (this.currentJob != -1 && isWorkingNow()) {
				int minute = getMinuteOfDay();
				int start = getJobStartTime();
				remaining = start >= minute && start - minute <= 60 ?
				            start - minute : -1;
			} else
				remaining = -1;

			blocked = remaining == -1;
			// At locations 20 and 21 only job 0 or job 1, respectively, can be worked.
			if (!blocked && (this.locationId == 20 && this.currentJob != 0 ||
			                 this.locationId == 21 && this.currentJob != 1))
				blocked = true;
			break;
		}
		case 53:
			blocked = !hasTrait(0) || isTimerExpired(4) ||
			          isTimerExpired(5);
			break;
		case 54:
		case 55:
		case 56:
			blocked = isTimerExpired(4) || isTimerExpired(5);
			break;
		case 57:
			blocked = this.progressStage == 1 && this.currentJob != -1;
			break;
		case 66:
			blocked = this.upgradePurchased ||
			          !isGoalCompleted(15) || !isGoalCompleted(14);
			break;
		case 67:
			// Action 67 appears only when actions 34, 59, 57 and 66 are all hidden.
			blocked = !isActionBlocked(34) || !isActionBlocked(59) ||
			          !isActionBlocked(57) || !isActionBlocked(66);
			break;
		default:
			blocked = false;
			break;
		}

		return blocked;
	}
	//}}}
	//{{{ buildMenu()
	private void buildMenu(int id) {
		// Fills the shared menuBuffer with a shop list; handleKeys calls this again after buying a
		// decoration or special item, so the bought entry disappears.
		short[] menu = this.menuBuffer;
		switch (id) {
		case 0:
			GameEngine.initListRows(menu, 304, 10);

			for (int i = 0; i < this.itemTable.length; i++) {
				short item;
				// The general shop skips items 3, 7, 21 and 24, which only lists 1 and 2 sell. It
				// also skips a decoration already owned (item index i maps to decoration bit i -
				// 19) and a special item whose trait i - 30 is already held.
				if (i != 7 && i != 21 && i != 3 && i != 24 &&
				                (isDecorationId(item = this.itemTable[i][0]) ?
				                 !hasDecoration(i - 19) :
				                 !isSpecialItem(item) || !hasTrait(i - 30)))
					GameEngine.addListItem(menu, item);
			}
			break;
		case 1:
			GameEngine.initListRows(menu, 261, 10);

			if (!hasDecoration(5))
				GameEngine.addListItem(menu, this.itemTable[24][0]);
			GameEngine.addListItem(menu, this.itemTable[3][0]);
			break;
		case 2:
			GameEngine.initListRows(menu, 262, 10);

			if (!hasDecoration(2))
				GameEngine.addListItem(menu, this.itemTable[21][0]);
			GameEngine.addListItem(menu, this.itemTable[7][0]);
			break;
		default:
			break;
		}
		GameEngine.clampList(menu);
	}
	//}}}
	//{{{ buildTargetLists()
	private void buildTargetLists() {
		// Builds three parallel action lists with one entry per character that has a kind and does
		// not live at the current location: 45 + i goes to its home, while 35 + i and 60 + i
		// target it. They replace menus 30, 4 and 5.
		int count = countOccupiedSlots();

		// The first list is one entry shorter away from location 0, which assumes exactly one
		// listed character lives at the current location.
		byte[] list1 = new byte[count - (this.locationId == 0 ? 0 : 1)];
		byte[] list2 = new byte[count];
		byte[] list3 = new byte[count];

		int j = 0;
		for (int i = 0; i < 6; i++)
			if (this.slotKinds[i] != 0 &&
			                this.locationId != this.taskLocationTable[i][0]) {
				list1[j] = (byte) (i + 45);
				list2[j] = (byte) (i + 35);
				list3[j] = (byte) (i + 60);
				j++;
			}

		menuData[30] = list1;
		menuData[4] = list2;
		menuData[5] = list3;
	}
	//}}}
	//{{{ findMenuAction()
	private int findMenuAction(int name) {
		// Maps a displayed text id back to the action index in the current menu; the first match
		// wins and -1 means none.
		byte[][] menus = menuData;

		int length = menus[this.currentMenu].length;
		for (int i = 0; i < length; i++) {
			byte action = menus[this.currentMenu][i];
			if (name == actionTable[action][0])
				return action;
		}

		return -1;
	}
	//}}}
	//{{{ chooseRandomJob()
	private int chooseRandomJob() {
		int id = -1;

		// Only the first progressStage jobs can be offered, so stage 1 offers only job 0.
		int max = Math.min(progressStage, jobTable.length);

		// Makes up to max random draws and keeps the first job that is not the current one. The
		// job lost most recently is accepted only once more than a day (1440 minutes) has passed.
		// If every draw fails, the result is -1.
		for (int i = 0; i < max; i++) {
			int job;
			if ((job = engine.randomRange(0, max - 1)) != this.currentJob &&
			                (job != this.lastJob ||
			                 this.gameMinutes - this.lastJobTime > 1440)) {
				id = job;
				break;
			}
		}

		return id;
	}
	//}}}
	//{{{ getSkillLevel()
	private int getSkillLevel(int index) {
		// Skills are 16.16 fixed point and the level is the high half: 98304 is level 1, halfway
		// to 2, and the cap 327680 is level 5.
		return this.skillLevels[index] >> 16;
	}
	//}}}
	//{{{ increaseSkill()
	private void increaseSkill(int index) {
		// Training is refused while timer 4 or 5 is empty; either way a message is shown and the
		// message box opens.
		if (!isTimerExpired(4) && !isTimerExpired(5)) {
			int[] skills = this.skillLevels;

			int skill;
			// Already maxed out.
			if ((skill = getSkillLevel(index)) == 5)
				return;

			// The gain depends on the current level: column skillCostBase + level of this skill's
			// row, which init loads as columns 1 to 5, one per level 0 to 4.
			int gain = this.skillCosts[index][this.skillCostBase + skill];
			skills[index] += gain;
			if (skills[index] > 327680)
				skills[index] = 327680;

			// Message 209 at the cap, 208 when the level went up, 207 otherwise.
			if (skills[index] == 327680)
				showMessage(209);
			else if (getSkillLevel(index) > skill)
				showMessage(208);
			else
				showMessage(207);
		} else
			showMessage(253);

		setScene(9);
	}
	//}}}
	//{{{ isGoalCompleted()
	private boolean isGoalCompleted(int bit) {
		if ((this.completedGoals & 1 << bit) != 0)
			return true;
		return false;
	}
	//}}}
	//{{{ tryPurchaseUpgrade()
	private void tryPurchaseUpgrade() {
		// Upgrades are not redeemed during timed scenes; setScene calls this after some timed
		// scenes end, by which point the scene is already 1.
		if (isSceneTimed(this.scene))
			return;

		int location = this.locationId;
		int upgrade = -1;
		int reward = 0;
		int item = -1;

		// Each upgrade bit pays out at one place. Bits 16 and 32 with action 0 at locations 10 and
		// 13 give 50, bits 64 and 128 with action 16 at locations 7 and 18 give 100, and bits 1 to
		// 8 with actions 45 to 48 give an item.
		switch (this.currentAction) {
		case 0:
			if (location == 10) {
				upgrade = 16;
				reward = 50;
				break;
			}
			if (location == 13) {
				upgrade = 32;
				reward = 50;
			}
			break;
		case 16:
			if (location == 7) {
				upgrade = 64;
				reward = 100;
				break;
			}
			if (location == 18) {
				upgrade = 128;
				reward = 100;
			}
			break;
		case 45:
			upgrade = 1;
			item = 87;
			break;
		case 46:
			upgrade = 2;
			item = 88;
			break;
		case 47:
			upgrade = 4;
			item = 73;
			break;
		case 48:
			upgrade = 8;
			item = 74;
			break;
		default:
			break;
		}

		if (upgrade != -1 && isUpgradeSet(upgrade)) {
			GameEngine engine = this.engine;

			this.money += reward;
			if (item != -1)
				applyItemEffect(item, false);

			// The bit is known to be set, so the exclusive-or clears it and the upgrade is spent.
			this.upgradeFlags ^= upgrade;

			TextBuffer text = engine.beginText();

			// The text is 216, the upgrade's own text and 217, followed by either the item's text
			// or the amount.
			engine.appendText(216);
			engine.appendText(mapBitToCode(upgrade));
			engine.appendText(217);
			if (item != -1)
				engine.appendText(item);
			else
				engine.appendMoney(reward);

			showText(text);

			setScene(9);
		}
	}
	//}}}
	//{{{ isUpgradeSet()
	private boolean isUpgradeSet(int bit) {
		if ((this.upgradeFlags & bit) != 0)
			return true;
		return false;
	}
	//}}}
	//{{{ isWorkItem()
	private static boolean isWorkItem(int slot) {
		// Kinds 2 to 6 count; goals 5, 12 and 13 and the upgrade offers use this test.
		if (slot != 2 && slot != 3 && slot != 4 && slot != 5 && slot != 6)
			return false;
		return true;
	}
	//}}}
	//{{{ mapBitToCode()
	private static int mapBitToCode(int bit) {
		// One text id per upgrade bit, 218 to 225 for bits 1 to 128; any other value gives -1.
		switch (bit) {
		case 1:
			return 218;
		case 2:
			return 219;
		case 4:
			return 220;
		case 8:
			return 221;
		case 16:
			return 222;
		case 32:
			return 223;
		case 64:
			return 224;
		case 128:
			return 225;
		default:
			return -1;
		}
	}
	//}}}
	//{{{ getSlotMenu()
	private int getSlotMenu(int slot) {
		// slotData holds four ints per slot (type, x, y and an extra value), so slot << 2 indexes
		// its type, and up to 20 slots fit in 80 ints. The result is a menuData index; -1 means
		// the slot has no menu and handleKeys runs its activity directly.
		switch (this.slotData[slot << 2]) {
		case 1:
		case 6:
			return 11;
		case 2:
		case 7:
			return 31;
		case 5:
			return 9;
		case 8:
			return 8;
		case 11:
			return 12;
		case 12:
		case 24:
		case 25:
		case 27:
		case 37:
			return 6;
		case 14:
		case 58:
			return 3;
		case 15:
		case 30:
			return 29;
		case 17:
		case 42:
			return 28;
		case 19:
		case 46:
			return 27;
		case 20:
		case 34:
			return 0;
		case 21:
		case 39:
			return 26;
		case 23:
		case 36:
			return 7;
		case 28:
		case 31:
			return 2;
		case 29:
		case 35:
			return 1;
		case 40:
			return 14;
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			return 15;
		case 59:
		case 60:
			return 10;
		default:
			return -1;
		}
	}
	//}}}
	//{{{ findSlotByType()
	private int findSlotByType(int type) {
		// Returns the first slot of the given type at the current location, or -1.
		int offset = 0, slot = 0;

		while (offset < 80) {
			if (this.slotData[offset] == type)
				return slot;

			offset += 4;
			slot++;
		}

		return -1;
	}
	//}}}
	//{{{ runActivityStep()
	private void runActivityStep() {
		// next becomes activeSlot, the slot that gets the player marker in drawIsland; unless a
		// branch changes it, that is the slot just used.
		int next = selectedSlot;
		int base = selectedSlot << 2;
		int type = this.slotData[base];
		int action = this.currentAction;

		boolean keepSchedule = false;

		// Dispatches on the selected slot's type and then on currentAction, which
		// processKeysGameInteract set before the call; handleKeys calls this with action -1 for
		// slots without a menu.
		switch (type) {
		case 1:
			switch (action) {
			case 0:
				keepSchedule = true;
				break;
			case 58:
				buildMenu(2);
				setScene(7);
				break;
			default:
				break;
			}
			break;
		case 2:
			showMessage(noticeMessageIds[this.engine.randomRange(0, noticeMessageIds.length - 1)]);
			setScene(9);
			break;
		case 5:
		case 8:
			// Action 52 here starts timed scene 3, whose end in setScene pays the work day; any
			// other action starts scene 10.
			if (action == 52)
				setScene(3);
			else
				setScene(10);
			// keepSchedule leaves slotData untouched at the end, so the selected slot stays valid
			// while a timed scene runs.
			keepSchedule = true;
			break;
		case 6:
			switch (action) {
			case 0:
				keepSchedule = true;
				break;
			case 58:
				buildMenu(1);
				setScene(7);
				break;
			default:
				break;
			}
			break;
		case 7:
			showMessage(cardMessageIds[this.engine.randomRange(0, cardMessageIds.length - 1)]);
			setScene(9);
			break;
		case 11:
			// Returns to location 0 through timed scene 6; the cursor is placed on a slot of type
			// 60, or of type 59 if there is none.
			this.menuMode = 0;
			setScene(6);

			this.locationId = 0;
			// rebuildSchedule must come before findSlotByType, and computeRoute after the cursor
			// moves, because both read the new slotData.
			rebuildSchedule();
			if ((selectedSlot = findSlotByType(60)) == -1)
				selectedSlot = findSlotByType(59);
			computeRoute();
			next = selectedSlot;
			break;
		case 15:
			next = findSlotByType(24);
			break;
		case 18:
		case 38:
			next = findSlotByType(37);
			break;
		case 19:
		case 46:
			// Actions 2 to 12 are recipe actions (recipe index + 2, as built by the recipe menu in
			// processKeysGameInteract), and each one spends that recipe's ingredients.
			switch (this.currentAction) {
			case 2:
				consumeIngredients(0);
				break;
			case 3:
				consumeIngredients(1);
				break;
			case 4:
				consumeIngredients(2);
				break;
			case 5:
				consumeIngredients(3);
				break;
			case 6:
				consumeIngredients(4);
				break;
			case 7:
				consumeIngredients(5);
				break;
			case 8:
				consumeIngredients(6);
				break;
			case 9:
				consumeIngredients(7);
				break;
			case 10:
				consumeIngredients(8);
				break;
			case 11:
				consumeIngredients(9);
				break;
			case 12:
				consumeIngredients(10);
				break;
			default:
				break;
			}
			break;
		case 28:
		case 31:
			if (action != 16 && action != 15)
				break;
			setScene(2);
			break;
		case 30:
			next = findSlotByType(12);
			break;
		case 32:
		case 33:
		case 53:
		case 54:
			// Move to the connected location.
			this.locationId = this.slotData[base + 3];
			// The new location comes from the slot's extra value; the cursor then lands on the
			// paired slot type there, 32 with 53 and 33 with 54.
			rebuildSchedule();
			if (type == 32)
				selectedSlot = findSlotByType(53);
			else if (type == 33)
				selectedSlot = findSlotByType(54);
			else if (type == 54)
				selectedSlot = findSlotByType(33);
			else if (type == 53)
				selectedSlot = findSlotByType(32);
			computeRoute();
			next = selectedSlot;
			break;
		case 40:
			switch (action) {
			case 57:
				if (this.offeredJob != -1) {
					// With a job on offer, its name is shown and the yes/no box of kind 0 opens;
					// otherwise message 255 is shown.
					showNamedMessage(179, jobTable[this.offeredJob][0]);
					openSubMenu(0);
					break;
				}
				showMessage(255);
				setScene(9);
				break;
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65: {
				// Actions 60 to 65 target characters 0 to 5; a character that is at home moves
				// into state 6, which turns into knocking 15 minutes later.
				int worker = getActionCharacter();
				if (tryStartTask(worker)) {
					setTaskState(worker, 6);
					this.activeTaskFlag = true;
				}
				break;
			}
			case 66:
				showMessage(254);
				openSubMenu(2);
				break;
			default:
				break;
			}
			break;
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			if (action == 22) {
				int index;
				if ((index = getSelectedCharacter()) != -1) {
					int offer;
					// An upgrade may be offered only when randomPercent returns 30 or less.
					if (this.engine.randomPercent() <= 30) {
						byte kind = this.slotKinds[index];

						// Upgrades the occupied slots can offer.
						int candidates = 0;
						// Each character among the first four that has a kind adds some upgrade
						// bits, and the selected character's mask then keeps only some of them.
						// With characters 0 and 1 active the candidates are 65 | 0x12 = 0x53, and
						// for character 1 the mask 0x48 leaves 0x40, so bit 64 is drawn.
						byte[] kinds = this.slotKinds;
						if (kinds[0] != 0)
							candidates = 65;
						if (kinds[1] != 0)
							candidates |= 0x12;
						if (kinds[2] != 0)
							candidates |= 0x84;
						if (kinds[3] != 0)
							candidates |= 0x18;

						switch (index) {
						case 0:
							candidates &= 0x14;
							break;
						case 1:
							candidates &= 0x48;
							break;
						case 2:
							candidates &= 0x21;
							break;
						case 3:
							candidates &= 0x82;
							break;
						default:
							break;
						}

						int bit = -1;
						if (candidates > 0) {
							// Draws random bits from 1 to 128 until one is a candidate; candidates
							// only contain bits in that range, so a non-zero set always ends the
							// loop.
							while (((bit = 1 << this.engine.randomRange(0, 7)) & candidates) == 0) {
							}
						}

						// The draw becomes an offer only if the upgrade is not held, was not
						// offered today, and the character's kind is 2 to 6.
						if (bit != -1 && !isUpgradeSet(bit) &&
						                (this.offeredUpgrades & bit) == 0 &&
						                isWorkItem(kind))
							offer = bit;
						else
							offer = -1;
					} else
						offer = -1;

					this.offeredUpgrade = offer;
					if (this.offeredUpgrade != -1) {
						GameEngine engine = this.engine;
						TextBuffer text = engine.beginText();
						engine.appendText(239);
						showText(text.append(engine.allocText(mapBitToCode(this.offeredUpgrade))));

						engine.playSound(2);
						// The yes/no box of kind 1 records the offer in offeredUpgrades whether it
						// is accepted or declined.
						openSubMenu(1);
					}
				}
				break;
			}
			if (action != 33 && action != 26)
				break;
			this.engine.vibrate(600);
			break;
		case 59:
		case 60:
			switch (action) {
			case 21:
				// Action 21 moves the character at the door to the player's location;
				// isActionBlocked hides the action unless one is there.
				setTaskState(findCharacterAtDoor(), 4);
				break;
			case 45:
			case 46:
			case 47:
			case 48:
			case 51:
				// Timed scene 5 adds 30 minutes when it ends. Actions 45 to 48 move to a
				// character's home only if tryStartTask accepts; action 51 returns to location 0.
				setScene(5);

				if (action == 51)
					this.locationId = 0;
				else if (tryStartTask(action - 45)) {
					this.locationId = this.taskLocationTable[action - 45][0];
					this.jobSelected = true;
				}

				rebuildSchedule();
				if ((selectedSlot = findSlotByType(60)) == -1)
					selectedSlot = findSlotByType(59);
				computeRoute();
				next = selectedSlot;
				break;
			case 49:
				if (tryStartTask(4)) {
					// Characters 4 and 5 are reached through a yes/no box of kind 4; phase tells
					// the message box which of the two places to go to.
					showMessage(263);
					openSubMenu(4);
					this.phase = 1;
				}
				break;
			case 50:
				if (tryStartTask(5)) {
					showMessage(264);
					openSubMenu(4);
					this.phase = 2;
				}
				break;
			case 53:
				// Timed scene 4 ends with flag 4096, which grants an item and then a skill step.
				setScene(4);
				keepSchedule = true;
				break;
			case 58:
				buildMenu(0);
				setScene(7);
				break;
			case 68:
				showMessage(263);
				openSubMenu(4);
				this.phase = 1;
				break;
			case 69:
				showMessage(264);
				openSubMenu(4);
				this.phase = 2;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// Every action from 1 to 12 also trains skill 0.
		switch (this.currentAction) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			increaseSkill(0);
			break;
		default:
			break;
		}

		// Rebuilding reloads the slots and characters for the current location, which may have
		// changed above.
		if (!keepSchedule)
			rebuildSchedule();

		this.activeSlot = next;

		// 1984 adds the background bit to the usual map bits, so the whole map is repainted.
		addDrawFlags(1984);
	}
	//}}}
	//{{{ setScheduleEntry()
	private void setScheduleEntry(int slot, int type) {
		// Only the type is replaced; position and extra value stay, so a placeholder slot keeps
		// its place on the map.
		this.slotData[slot << 2] = type;
	}
	//}}}
	//{{{ relocateCharacter()
	private void relocateCharacter(int worker) {
		byte[] locations = SceneGame.taskLocations;
		byte[][] types = this.taskLocationTable;

		// Find the location group the worker is in.
		int type;
		// Finds the group of locations that contains the character's current place; characters 4
		// and 5 get no group and never move.
		findType: {
			if (worker != 4 && worker != 5) {
				int oldLocation = worker == -1 ? this.locationId : taskLocations[worker];

				for (int i = 0; i < types.length; i++)
					for (int j = 0; j < types[i].length; j++)
						if (oldLocation == types[i][j]) {
							type = i;
							break findType;
						}
				type = -1;
			} else
				type = -1;
		}

		if (locations[worker] != -1 && type != -1) {
			// Move to another location of the same group.
			int index = engine.randomRange(0,
			                               this.taskLocationTable[type].length - 1);
			byte target;
			// Location 4 is reachable only after the purchase; otherwise the character stays where
			// it is.
			if ((target = this.taskLocationTable[type][index]) == 4 &&
			                !this.upgradePurchased)
				target = locations[worker];

			byte old = locations[worker];
			locations[worker] = target;

			// The map needs rebuilding only when the player is at the old place or the new one.
			if (this.locationId == old || this.locationId == target) {
				rebuildSchedule();
				computeRoute();
			}

			// Only a character leaving the player's location is announced, with its name and text
			// 249.
			if (old != target && old == this.locationId) {
				// activityIcons stores a pair per slot type, sprite id then name text id, and
				// characters use types 47 to 52; since + binds tighter than <<, (worker + 47 << 1)
				// + 1 is that character's name.
				showNamedMessage(this.activityIcons[(worker + 47 << 1) + 1], 249);
				setScene(9);
			}
		}
	}
	//}}}
	//{{{ setCharacterLocation()
	private void setCharacterLocation(int type, int location) {
		// type is a slot type from 47 to 52; taskLocations is indexed by character, and -1 keeps
		// the character off every map.
		byte old = taskLocations[type - 47];
		taskLocations[type - 47] = (byte) location;

		if (location == this.locationId || old == this.locationId) {
			rebuildSchedule();
			computeRoute();
		}
	}
	//}}}
	//{{{ getSelectedCharacter()
	private int getSelectedCharacter() {
		int character = -1;

		int kind;
		// Slot types 47 to 52 are the six characters; any other selected slot gives -1.
		if ((kind = this.slotData[selectedSlot << 2] - 47) == 0 || kind == 1 ||
		                kind == 2 || kind == 3 || kind == 4 || kind == 5)
			character = kind;

		return character;
	}
	//}}}
	//{{{ getActionCharacter()
	private int getActionCharacter() {
		// Actions 35 to 40 and 60 to 65 each target one character, 0 to 5.
		switch (this.currentAction) {
		case 35:
		case 60:
			return 0;
		case 36:
		case 61:
			return 1;
		case 37:
		case 62:
			return 2;
		case 38:
		case 63:
			return 3;
		case 39:
		case 64:
			return 4;
		case 40:
		case 65:
			return 5;
		default:
			return -1;
		}
	}
	//}}}
	//{{{ tryStartTask()
	private boolean tryStartTask(int id) {
		boolean start = false;

		int taskState = taskStates[id];
		// The first of a character's six schedule values is its name text.
		int name = taskTimeWindows[id * 6];
		int message = -1;

		// Only a character at home and awake (state 0) can be engaged; any other state cancels the
		// current action and shows a message naming the character.
		switch (taskState) {
		case 0:
			start = true;
			break;
		case 1:
			message = 243;
			break;
		case 2:
		case 3:
		case 6:
			message = 244;
			break;
		case 4:
			message = 242;
			break;
		case 5:
			message = 241;
			break;
		default:
			break;
		}

		if (!start) {
			this.currentAction = -1;
			this.actionTimer = 0;

			showNamedMessage(name, message);
			setScene(9);
		}

		return start;
	}
	//}}}
	//{{{ startJobCareer()
	private void startJobCareer(int job) {
		// -1 means no job. jobPending keeps isWorkingNow false until the next day change, so a new
		// job begins the day after it is accepted.
		this.currentJob = (byte) job;

		this.jobLevel = 0;
		this.workProgress = 0;
		this.jobPending = true;
		this.workFailures = 0;
	}
	//}}}
	//{{{ applyWorkResult()
	private void applyWorkResult(boolean worked) {
		// A worked day adds to the streak and pays the level's wage; a missed day breaks the
		// streak and counts a failure, except before the first working day.
		if (worked) {
			this.workProgress++;

			short level = jobTable[this.currentJob][1 + this.jobLevel];
			this.money += jobLevelTable[level][4];
		} else if (!this.jobPending) {
			this.workProgress = 0;
			this.workFailures++;

			showMessage(183);
			setScene(9);
		}

		// Promotion.
		if (this.workProgress == 5 && this.jobLevel < 2) {
			// Five worked days without a miss promote, up to level 2, since each job row holds
			// three level indexes. Two failures demote from level 1 or 2 and reset the count, so
			// being fired at three failures can only happen at level 0.
			this.workProgress = 0;
			this.jobLevel++;
			this.workFailures = 0;

			showMessage(210);
			setScene(9);
			return;
		}
		// Demotion.
		if (this.workFailures == 2 && this.jobLevel > 0) {
			this.jobLevel--;
			this.workFailures = 0;

			showMessage(181);
			setScene(9);
			return;
		}
		// Fired.
		if (this.workFailures == 3) {
			// The lost job is recorded so that chooseRandomJob skips it for a day, and another job
			// is offered at once.
			this.lastJob = this.currentJob;
			this.lastJobTime = this.gameMinutes;
			this.currentJob = -1;
			this.workFailures = 0;
			this.offeredJob = chooseRandomJob();

			showMessage(184);
			setScene(9);
		}
	}
	//}}}
	//{{{ isWorkingNow()
	private boolean isWorkingNow() {
		if (this.currentJob != -1 && !this.jobPending) {
			// The player works today only when today's bit is set in the level's day mask; for
			// example, a mask of 31 means days 0 to 4.
			int bit = 1 << getDayOfWeek();
			if ((getWorkDays() & bit) != 0)
				return true;
			return false;
		}
		return false;
	}
	//}}}
	//{{{ getWorkDays()
	private int getWorkDays() {
		// jobTable rows hold a name and three indexes into jobLevelTable; jobLevel picks which
		// index.
		short level = jobTable[this.currentJob][1 + this.jobLevel];
		return jobLevelTable[level][1];
	}
	//}}}
	//{{{ getJobStartTime()
	private int getJobStartTime() {
		// Returns -1 with no job; advanceTime and isActionBlocked compare minutes against this
		// value.
		if (this.currentJob == -1)
			return -1;

		short level = jobTable[this.currentJob][1 + this.jobLevel];
		return jobLevelTable[level][2];
	}
	//}}}
	//{{{ countCraftableDecorations()
	private int countCraftableDecorations() {
		int count = 0;

		// A recipe counts when its decoration has been acquired and each of its ingredients is
		// held at least once.
		int i = this.recipeTable.length;
		while (--i >= 0) {
			boolean flagged = hasDecoration(i);
			boolean completed = allIngredientsReady(i);

			if (flagged && completed)
				count++;
		}

		return count;
	}
	//}}}
	//{{{ applyItemEffect()
	private void applyItemEffect(int id, boolean pay) {
		short[][] items = this.itemTable;

		// If the id is not in itemTable, the first item is used at a cost of 0.
		int index = 0;
		short cost = 0;
		for (int i = 0; i < items.length; i++)
			if (id == items[i][0]) {
				index = i;
				cost = items[index][1];
				break;
			}

		// Up to 5 of each.
		if (this.ingredientCounts[index] < 5) {
			// The cap of 5 is tested on the item's own counter, even for decorations and special
			// items, which do not raise it. Without pay the item is always granted; with pay it is
			// granted only if money covers the price, and the price is then charged below.
			if (!pay || this.money >= cost) {
				if (isDecorationId(id)) {
					for (int i = 0; i < this.recipeTable.length; i++)
						if (id == this.recipeTable[i][1]) {
							this.decorationFlags |= 1 << i;
							break;
						}
				} else if (isSpecialItem(id)) {
					switch (id) {
					case 70:
						this.traitFlags |= 1;
						break;
					default:
						break;
					}
				} else
					this.ingredientCounts[index]++;
			}

			if (pay) {
				if (this.money >= cost) {
					this.money -= cost;
					return;
				}
				// Not enough money.
				showMessage(120);
				setScene(9);
			}
		}
	}
	//}}}
	//{{{ isDecorationId()
	private static boolean isDecorationId(int id) {
		// Decoration ids are 102 to 112; owning one sets its recipe's bit in decorationFlags,
		// which the recipe menu requires.
		switch (id) {
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
			return true;
		default:
			return false;
		}
	}
	//}}}
	//{{{ isSpecialItem()
	private static boolean isSpecialItem(int id) {
		// Item 70 alone sets trait bit 0 instead of being counted.
		if (id == 70)
			return true;
		return false;
	}
	//}}}
	//{{{ hasDecoration()
	private boolean hasDecoration(int bit) {
		if ((1 << bit & this.decorationFlags) != 0)
			return true;
		return false;
	}
	//}}}
	//{{{ hasTrait()
	private boolean hasTrait(int trait) {
		if ((1 << trait & this.traitFlags) != 0)
			return true;
		return false;
	}
	//}}}
	//{{{ allIngredientsReady()
	private boolean allIngredientsReady(int recipe) {
		short[][] list = this.recipeTable;

		// A recipe row holds the name text, the decoration item id, then ingredient indexes into
		// itemTable and ingredientCounts from position 2 on.
		for (int i = list[recipe].length - 1; i >= 2; i--) {
			short ingredient = list[recipe][i];

			if (this.ingredientCounts[ingredient] == 0)
				return false;
		}

		return true;
	}
	//}}}
	//{{{ consumeIngredients()
	private void consumeIngredients(int recipe) {
		short[][] recipes = this.recipeTable;

		// Spends one of each ingredient; the recipe menu built in processKeysGameInteract lists
		// only recipes that pass allIngredientsReady.
		for (int i = recipes[recipe].length - 1; i >= 2; i--) {
			short ingredient = recipes[recipe][i];
			this.ingredientCounts[ingredient]--;
		}
	}
	//}}}
	//{{{ rebuildSchedule()
	private void rebuildSchedule() {
		// Out-of-range location ids wrap: -1 becomes the last location and one past the end
		// becomes 0.
		if (this.locationId < 0)
			this.locationId = locationBounds.length - 1;
		else if (this.locationId >= locationBounds.length)
			this.locationId = 0;

		// Every slot is emptied first; type -1 marks a free slot for the copy loop, the drawing
		// code and the route code.
		int i = 80;
		while (--i >= 0)
			this.slotData[i] = -1;

		// slotTable holds 200 five-byte records filled by init: type, location, x, y and extra,
		// with type -1 for unused records. Records for this location take the free slots in order,
		// and any beyond 20 are dropped.
		for (int entry = 0; entry < 1000; entry += 5) {
			if (this.slotTable[entry + 1] == this.locationId &&
			                this.slotTable[entry] >= 0) {
				byte type = this.slotTable[entry];
				byte x = this.slotTable[entry + 2];
				byte y = this.slotTable[entry + 3];
				byte extra = this.slotTable[entry + 4];

				// Use the first free slot.
				for (int slot = 0; slot < 80; slot += 4)
					if (this.slotData[slot] == -1) {
						this.slotData[slot] = type;
						this.slotData[slot + 1] = x;
						this.slotData[slot + 2] = y;
						this.slotData[slot + 3] = extra;

						addDrawFlags(1920);
						break;
					}
			}
		}

		// Place the characters that are here.
		for (int worker = 0; worker < taskLocations.length; worker++)
			if (taskLocations[worker] == this.locationId) {
				// Each character at this location takes a placeholder slot of type 55; with none
				// left, it is sent elsewhere in its group.
				int slot;
				if ((slot = findSlotByType(55)) >= 0)
					setScheduleEntry(slot, worker + 47);
				else
					relocateCharacter(worker);
			}

		// After the purchase, location 1's slot of type 61 shows as type 53.
		if (this.upgradePurchased && this.locationId == 1)
			setScheduleEntry(findSlotByType(61), 53);
	}
	//}}}
	//{{{ computeRoute()
	/**
	 * Finds the neighbour slots of the selected slot for cursor movement.
	 */
	private void computeRoute() {
		short[] icons = this.activityIcons;
		int cursor = selectedSlot;

		int[] offset = SceneGame.iconOffset;
		int base = selectedSlot << 2;
		int[] data = this.slotData;
		// Distances are measured between the first anchor points of the slots' sprites, not their
		// raw positions; the +64 terms cancel out.
		SpriteData.getNthPoint(offset, icons[data[base] << 1], 0, 0);

		int originX = data[base + 1] + offset[0] + 64;
		int originY = data[base + 2] + offset[1];

		int[] nearestSlots = SceneGame.nearestSlots;
		int[] nearestDists = SceneGame.nearestDists;
		int[] farthestSlots = SceneGame.farthestSlots;
		int[] farthestDists = SceneGame.farthestDists;

		int[] deltas = SceneGame.cornerDeltas;

		// Eight sectors, four per cone set, start at the cursor with no neighbour: nearest
		// distance at the maximum and farthest at 0.
		int i = 4;
		while (--i >= 0) {
			nearestSlots[i + 4] = cursor;
			nearestSlots[i] = cursor;
			nearestDists[i] = Integer.MAX_VALUE;
			nearestDists[i + 4] = Integer.MAX_VALUE;

			farthestSlots[i] = cursor;
			farthestSlots[i + 4] = cursor;
			farthestDists[i] = 0;
			farthestDists[i + 4] = 0;
		}

		int entry = 0;
		int slot = 0;
		while (entry < 80) {
			int type;
			// Only slots in use whose type has a name text (>= 0) can be reached by the cursor.
			if ((type = data[entry]) >= 0 && icons[(type << 1) + 1] >= 0) {
				SpriteData.getNthPoint(offset, icons[type << 1], 0, 0);

				int dx = data[entry + 1] + offset[0] - originX + 64;
				int dy = data[entry + 2] + offset[1] - originY;

				// Squared distance is enough for comparing; requiring it to be above 0 excludes
				// the cursor itself and any slot at the same point.
				int distance = dx * dx + dy * dy;

				// Pairs of these tests define cones around each axis in screen coordinates, with y
				// pointing down: sector 0 needs dy > |dx| (below), 1 needs dx > |dy| (right), 2
				// needs -dx > |dy| (left) and 3 needs -dy > |dx| (above). The second set uses a
				// slope of 3, for example 3dy > |dx| for below, so its cones are wider.
				deltas[0] = dx + dy;
				deltas[1] = -dx + dy;
				deltas[2] = dx - dy;
				deltas[3] = dx + dy;
				deltas[4] = -dx - dy;
				deltas[5] = -dx + dy;
				deltas[6] = dx - dy;
				deltas[7] = -dx - dy;
				deltas[8] = dx + dy * 3;
				deltas[9] = -dx + dy * 3;
				deltas[10] = dx * 3 - dy;
				deltas[11] = dx * 3 + dy;
				deltas[12] = dx * -3 - dy;
				deltas[13] = dx * -3 + dy;
				deltas[14] = dx + dy * -3;
				deltas[15] = -dx + dy * -3;

				// Two sector sets (wide and narrow), four directions each.
				int sector = 0;
				for (int set = 0; set < 2; set++) {
					int direction = 0;
					while (direction < 4) {
						// k indexes the pair of tests for this set and direction, two values per
						// direction and eight per set.
						int k = (set << 3) + (direction << 1);
						if (deltas[k] > 0 && deltas[k + 1] > 0 && distance > 0) {
							if (distance < nearestDists[sector]) {
								nearestDists[sector] = distance;
								nearestSlots[sector] = slot;
							}
							if (distance > farthestDists[sector]) {
								farthestDists[sector] = distance;
								farthestSlots[sector] = slot;
							}
						}
						direction++;
						sector++;
					}
				}
			}
			entry += 4;
			slot++;
		}

		// Fall back to the narrow sector, then to the farthest slot
		// in the opposite direction (wrap around).
		for (int side = 0; side < 4; side++) {
			// A direction with no slot in its 45-degree cone falls back to the wider cone, then to
			// the farthest slot in the opposite direction, so the cursor wraps around; ~side & 3
			// swaps 0 with 3 and 1 with 2.
			if (nearestSlots[side] == cursor)
				nearestSlots[side] = nearestSlots[side + 4];

			if (nearestSlots[side] == cursor) {
				int opposite = ~side & 3;

				nearestSlots[side] = farthestSlots[opposite];
				if (nearestSlots[side] == cursor)
					nearestSlots[side] = farthestSlots[opposite + 4];
			}
		}

		// Sector 0 (below) feeds cursorRightSlot, 1 (right) cursorUpSlot, 2 (left) cursorDownSlot
		// and 3 (above) cursorLeftSlot; handleKeys maps its key bits onto these four.
		cursorLeftSlot = nearestSlots[3];
		cursorUpSlot = nearestSlots[1];
		cursorDownSlot = nearestSlots[2];
		cursorRightSlot = nearestSlots[0];

		// Each route computation, including the one on every cursor move, adds 300 ms to the game
		// clock.
		this.clockMillis += 300;
	}
	//}}}
	//{{{ processKeysGameInteract(int, int)
	private void processKeysGameInteract(int pKeys, int softKey) {
		GameEngine engine = this.engine;

		// The select key either opens a second-level menu (for actions 1, 34, 44 and 59) or
		// performs the chosen action.
		if (isKeyAction(pKeys, softKey, 4128, 8)) {
			engine.clearSoftKeyMode();
			engine.clearFlags(4128);

			//{{{ Open a sub menu.
			boolean submenu = true;
			int title = 0;
			int menu = 0;

			switch (findMenuAction(this.menuChoices[5 + this.menuChoices[2]])) {
			case 1: {
				title = 119;
				menu = 13;

				short[][] recipes = this.recipeTable;
				// The recipe menu lists action i + 2 for each recipe whose decoration is owned and
				// whose ingredients are all held; runActivityStep turns those actions back into
				// recipe indexes.
				byte[] list = new byte[countCraftableDecorations()];

				int j = 0;
				for (int i = 0; i < recipes.length; i++) {
					boolean flagged = hasDecoration(i);
					boolean completed = allIngredientsReady(i);

					if (flagged && completed)
						list[j++] = (byte) (i + 2);
				}
				menuData[13] = list;
				break;
			}
			case 34:
				title = 125;
				menu = 4;

				buildTargetLists();
				break;
			case 44:
				title = 132;
				menu = 30;

				buildTargetLists();
				break;
			case 59:
				title = 127;
				menu = 5;

				buildTargetLists();
				break;
			default:
				submenu = false;
				break;
			}

			if (submenu) {
				// currentMenu is set before prepareMenu, so findMenuAction searches the sub-menu
				// on the next key press.
				this.currentMenu = menu;

				addDrawFlags(-1);
				prepareMenu(menu, title);
			}
			//}}}

			if (!submenu) {
				setScene(1);

				//{{{ Pay for the action.
				boolean paid = true;
				int action;
				// Action 0 costs 10 only at locations 1, 6, 10 and 17, action 13 costs 30, and all
				// others are free; without enough money message 120 shows and currentAction is
				// left unchanged.
				switch (action = findMenuAction(this.menuChoices[5 + this.menuChoices[2]])) {
				case 0:
				case 13: {
					int cost = 0;
					switch (action) {
					case 0:
						if (this.locationId != 1 && this.locationId != 6 &&
						                this.locationId != 10 && this.locationId != 17)
							break;
						cost = 10;
						break;
					case 13:
						cost = 30;
						break;
					default:
						break;
					}

					boolean afford;
					if (this.money >= cost) {
						this.money -= cost;
						afford = true;
					} else
						afford = false;

					if (!afford) {
						paid = false;

						showMessage(120);
						setScene(9);
					}
					break;
				}
				default:
					break;
				}

				if (paid) {
					this.currentAction = action;
					// actionTable column 2 is the action's length in game minutes, which
					// advanceTime counts down.
					this.actionTimer = actionTable[this.currentAction][2];
				}
				//}}}

				runActivityStep();

				//{{{ Change slot progress.
				int[] progress = this.slotProgress;

				// The change applies to the selected character slot or, failing that, to the
				// character the action targets.
				int index = getSelectedCharacter();
				int amount = 0;
				if (index != -1 || (index = getActionCharacter()) != -1) {
					switch (this.currentAction) {
					case 22:
						amount = 1024;
						break;
					case 23:
						amount = 1024;
						this.buffedFlag = true;
						break;
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
						amount = 4096;
						break;
					case 29:
					case 30:
						amount = 2048;
						break;
					case 31:
						amount = -1024;
						break;
					case 32:
					case 33:
						amount = -4096;
						break;
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
						if (tryStartTask(index))
							amount = 1024;
						break;
					default:
						break;
					}

					// The amount is scaled by the character's kind: action 24 gives 4096, so with
					// a multiplier of 2 progress rises by 8192; every entry is then held within
					// ±32767.
					int change = amount * this.activityTable[this.slotKinds[index]][2];
					progress[index] += change;

					// Show the '+' / '-' sign.
					if (getSelectedCharacter() != -1) {
						// The +/- marker shows for 3 game minutes, and only when the character's
						// own slot is selected.
						if (change > 0)
							this.effectSprite = 93;
						else
							this.effectSprite = 92;

						this.effectTimer = 3;
					}

					for (int i = 0; i < progress.length; i++) {
						if (progress[i] > 32767)
							progress[i] = 32767;
						if (progress[i] < -32767)
							progress[i] = -32767;
					}
				}
				//}}}

				//{{{ Advance slot type.
				int selected;
				// Kinds form a graph in which each kind may move only to the listed neighbours.
				// When both thresholds are met, the order of the two calls matters, since the
				// second call sees the kind left by the first. Kinds 5 and 6 are reached from 3
				// and 4 only with actions 24 to 26.
				if ((selected = getSelectedCharacter()) != -1) {
					byte kind = this.slotKinds[selected];
					int current = this.currentAction;

					switch (kind) {
					case 0:
						advanceSlot(7);
						advanceSlot(1);
						break;
					case 1:
						advanceSlot(7);
						advanceSlot(2);
						break;
					case 2:
						advanceSlot(1);
						advanceSlot(3);
						break;
					case 3:
						advanceSlot(2);
						advanceSlot(4);
						if (current != 24 && current != 25 && current != 26)
							break;
						advanceSlot(5);
						break;
					case 4:
						advanceSlot(3);
						if (current != 24 && current != 25 && current != 26)
							break;
						advanceSlot(6);
						break;
					case 5:
						advanceSlot(2);
						advanceSlot(6);
						break;
					case 6:
						advanceSlot(5);
						break;
					case 7:
						advanceSlot(8);
						advanceSlot(1);
						break;
					case 8:
						advanceSlot(9);
						advanceSlot(7);
						break;
					case 9:
						advanceSlot(8);
						break;
					default:
						break;
					}
				}
				//}}}

				tryPurchaseUpgrade();
				return;
			}
		} else {
			// Back leaves the action menu for the map without acting.
			if (isKeyAction(pKeys, softKey, 0, 4)) {
				engine.clearSoftKeyMode();

				setScene(1);
				return;
			}
			engine.updateList(this.menuChoices, pKeys);
		}
	}
	//}}}
	//{{{ processKeysGameMessageBox(int, int)
	private void processKeysGameMessageBox(int pKeys, int softKey) {
		GameEngine engine = this.engine;

		scrollMessage(pKeys);

		// A plain message box has soft key 8, set by setScene(9), so fire dismisses it; a yes/no
		// box from openSubMenu has 64 and 32, so fire confirms it.
		int dismissKey = ((engine.getRightKey() | engine.getLeftKey()) & 8) != 0 ?
		                 4128 : 0;
		int confirmKey = dismissKey == 0 ? 4128 : 0;

		if (isKeyAction(pKeys, softKey, dismissKey, 8)) {
			engine.clearSoftKeyMode();
			engine.clearFlags(dismissKey);
		} else if (isKeyAction(pKeys, softKey, confirmKey, 32)) {
			engine.clearSoftKeyMode();
			engine.clearFlags(confirmKey);

			// openSubMenu set messageKind; kind 3 and any unknown kind return here and leave the
			// box open.
			switch (this.messageKind) {
			//{{{ Accept job.
			case 0: {
				startJobCareer(this.offeredJob);

				// Find the next work day.
				int day = 0;
				int days = getWorkDays();
				// Searches the next six days for the first one with the job's work bit set; if
				// none has it, day is left at today + 6.
				for (int i = 1; i < 7; i++) {
					day = (getDayOfWeek() + i) % 7;
					if ((days & 1 << day) != 0 &&
					                (day != getDayOfWeek() ||
					                 getJobStartTime() >= getMinuteOfDay()))
						break;
				}

				TextBuffer text = engine.beginText();
				engine.appendText(180);
				engine.appendTime(getJobStartTime());
				engine.appendString(" ");
				engine.appendText(dayNameIds[day]);
				showText(text);

				setScene(9);
				return;
			}
			//}}}
			//{{{ Accept upgrade.
			case 1:
				this.offeredUpgrades |= this.offeredUpgrade;
				this.upgradeFlags |= this.offeredUpgrade;
				break;
			//}}}
			//{{{ Buy truck.
			case 2:
				// The purchase needs goals 14 and 15 and 1500 money; otherwise message 120 shows.
				if (isGoalCompleted(15) && isGoalCompleted(14) &&
				                this.money >= 1500) {
					this.money -= 1500;
					this.upgradePurchased = true;
				}

				if (!this.upgradePurchased) {
					showMessage(120);
					setScene(9);
					return;
				}
				break;
			//}}}
			//{{{ Travel.
			case 4:
				// phase picks one of two destinations, the first home of character 4 or 5;
				// statusBits 2 and 4 record these visits for goals 0 and 1.
				switch (this.phase) {
				case 1:
					this.menuMode = 1;
					setScene(6);
					this.locationId = this.taskLocationTable[4][0];
					this.statusBits |= 2;
					break;
				case 2:
					this.menuMode = 2;
					setScene(6);
					this.locationId = this.taskLocationTable[5][0];
					this.statusBits |= 4;
					break;
				default:
					break;
				}

				rebuildSchedule();
				// The cursor starts on the slot of type 11, whose activity returns to location 0
				// through timed scene 6.
				selectedSlot = findSlotByType(11);
				computeRoute();

				this.activeSlot = selectedSlot;
				return;
			//}}}
			default:
				return;
			}
		} else {
			if (!isKeyAction(pKeys, softKey, 0, 64))
				return;

			engine.clearSoftKeyMode();

			// Declining an upgrade still marks it as offered for the day.
			if (this.messageKind == 1)
				this.offeredUpgrades |= this.offeredUpgrade;
		}

		setScene(1);
	}
	//}}}
	//{{{ handleKeys(int, int)
	/**
	 * Handles key presses.
	 *
	 * @param pKeys The pressed keys.
	 * @param softKey The soft key pressed.
	 */
	public final void handleKeys(int pKeys, int softKey) {
		int state = this.state;
		int scene = this.scene;

		// State 1 is loading.
		if (state == 1)
			return;

		// Input is ignored while a timed scene plays unless the pause menu is open.
		if (isSceneTimed(this.scene) && !pauseOpen)
			return;

		if (state == 4) {
			if (pauseOpen) {
				processKeysPauseMenu(pKeys, softKey);

				addDrawFlags(4);
				return;
			}

			// The pause key opens the menu, except while flag 2097152 waits for its skill step.
			if (isKeyAction(pKeys, softKey, 0, 1) && !hasSceneFlag(2097152))
				openPauseMenu();

			if (scene == 1) {
				if (isKeyAction(pKeys, softKey, 4128, 16)) {
					// A slot with a menu opens it (scene 8) when prepareMenu leaves anything in
					// it; a slot without one runs its activity at once with no action.
					int menu = getSlotMenu(selectedSlot);
					this.currentMenu = menu;

					if (menu != -1) {
						int base = selectedSlot << 2;
						if (prepareMenu(menu, this.activityIcons[(this.slotData[base] << 1) + 1]))
							setScene(8);
						return;
					}

					this.currentAction = -1;
					this.actionTimer = 0;
					runActivityStep();
					return;
				}

				// Move the cursor.
				if (isKeyAction(pKeys, softKey, 123220, 0)) {
					// Each direction reads two key bits and takes the neighbour that computeRoute
					// found; only the first matching direction is used.
					if ((pKeys & 0x8010) != 0)
						selectedSlot = cursorDownSlot;
					else if ((pKeys & 0x10040) != 0)
						selectedSlot = cursorUpSlot;
					else if ((pKeys & 0x2004) != 0)
						selectedSlot = cursorLeftSlot;
					else if ((pKeys & 0x4100) != 0)
						selectedSlot = cursorRightSlot;

					// Moving hides the +/- marker and recomputes the neighbours from the new slot.
					this.effectTimer = 0;

					computeRoute();
					addDrawFlags(1984);
					addDrawFlags(3);
				}
				return;
			}

			if (scene == 7) {
				GameEngine engine = this.engine;

				if (isKeyAction(pKeys, softKey, 4128, 128)) {
					engine.clearSoftKeyMode();
					engine.clearFlags(4128);

					// Scene 7 is a shop: select buys the highlighted item and pays its price.
					short item = this.menuBuffer[this.menuBuffer[2] + 5];

					applyItemEffect(item, true);

					// Rebuild the menu if the item is no longer available.
					if (isDecorationId(item) || isSpecialItem(item)) {
						buildMenu(this.menuMode);
						addDrawFlags(-1);
					}
					return;
				}
				if (isKeyAction(pKeys, softKey, 0, 4)) {
					engine.clearSoftKeyMode();

					setScene(1);
					return;
				}
				engine.updateList(this.menuBuffer, pKeys);
				addDrawFlags(4096);
				return;
			}

			if (scene == 8) {
				processKeysGameInteract(pKeys, softKey);
				return;
			}

			// The message box takes keys only after 512 ms, the same span for which
			// isMessageWaiting reports it as busy.
			if (scene == 9 && this.sceneTime >= 512)
				processKeysGameMessageBox(pKeys, softKey);
		}
	}
	//}}}
	//{{{ drawIsoTile(Graphics2, int, int, int)
	/**
	 * Draws one 16x8 tile of the icon sheet.
	 */
	private static void drawIsoTile(Graphics2 g, int x, int y, int tile) {
		int clipX = g.graphics.getClipX();
		int clipY = g.graphics.getClipY();
		int clipWidth = g.graphics.getClipWidth();
		int clipHeight = g.graphics.getClipHeight();

		// Tiles lying entirely outside the clip are skipped.
		if (x <= clipX + clipWidth && y <= clipY + clipHeight &&
		                x + 16 >= clipX && y + 8 >= clipY) {
			// The sheet is 8 tiles wide: tile 27 sits at column 3 and row 3, so sheetX is 48 and
			// sheetY is 24.
			int sheetX = (tile & 7) << 4;
			int sheetY = tile >> 3 << 3;

			// Clip the bottom to the clip area.
			int height = 8;
			if (y + 8 > clipY + clipHeight)
				height = clipY + clipHeight - y;

			// The whole sheet is drawn shifted so that the wanted tile lands at x, y, and a 16x8
			// clip cuts it out; the old clip is restored afterwards.
			g.setClip(x, y, 16, height);
			g.drawBitmap(iconSheet, x - sheetX, y - sheetY, 20);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	//}}}
	//{{{ drawEdgeLines(Graphics2, int, int, int, int)
	/**
	 * Draws the edge of the island.
	 */
	private static void drawEdgeLines(Graphics2 g, int x, int y, int left, int right) {
		// Edges slope 2:1, each tile step being 16 across and 8 down; left and right are the
		// island's side lengths in tiles.
		int leftWidth = left << 4;
		int leftHeight = leftWidth >> 1;
		int rightWidth = right << 4;
		int rightHeight = rightWidth >> 1;

		// Four stacked lines in three colours give the edge its thickness.
		SpriteData.setColor(g, 1);
		g.drawLine(x, y - 3, x - leftWidth, y + leftHeight - 3);
		g.drawLine(x, y - 3, x + rightWidth, y + rightHeight - 3);

		SpriteData.setColor(g, 5);
		g.drawLine(x, y - 2, x - leftWidth, y + leftHeight - 2);
		g.drawLine(x, y - 2, x + rightWidth, y + rightHeight - 2);
		g.drawLine(x, y - 1, x - leftWidth, y + leftHeight - 1);
		g.drawLine(x, y - 1, x + rightWidth, y + rightHeight - 1);

		SpriteData.setColor(g, 31);
		g.drawLine(x, y, x - leftWidth, y + leftHeight);
		g.drawLine(x, y, x + rightWidth, y + rightHeight);
	}
	//}}}
	//{{{ drawSideColumn(Graphics2, int, int, int, boolean)
	/**
	 * Draws one side wall of the island.
	 */
	private void drawSideColumn(Graphics2 g, int offset, int rows, int style,
	                            boolean right) {
		// Walks down one side of the island, one row per tile of its length, 8 pixels down and 16
		// left or right per step; the right side starts at x 64 and uses tiles 16 further along
		// the sheet.
		int y = 0;
		int step = -16;
		int x = 48;
		if (right) {
			step = 16;
			x = 64;
		}

		for (int i = 0; i < rows; i++) {
			int tileY = y;
			int tileX = x + offset;
			int shift = right ? 16 : 0;

			// Styles 4 and 5 draw a taller column with six more tiles above it and skip the edge
			// sprite; paint skips their edge lines too.
			if (style == 4 || style == 5) {
				drawIsoTile(g, tileX, tileY - 42, style + 24 + shift);
				drawIsoTile(g, tileX, tileY - 38, style + 24 + shift);
				drawIsoTile(g, tileX, tileY - 34, style + 24 + shift);
				drawIsoTile(g, tileX, tileY - 30, style + 24 + shift);
				drawIsoTile(g, tileX, tileY - 24, style + 24 + shift);
				drawIsoTile(g, tileX, tileY - 16, style + 24 + shift);
			}

			drawIsoTile(g, tileX, tileY - 8, style + 24 + shift);

			if (style != 4 && style != 5)
				SpriteData.drawSprite(g, right ? 5 : 4, 0, tileX, tileY - 8);

			drawIsoTile(g, tileX, tileY, style + 24 + shift);
			drawIsoTile(g, tileX, tileY + 8, style + 24 + shift);
			drawIsoTile(g, tileX, tileY + 16, style + 24 + shift);
			// The bottom tile uses index style + 32, one sheet row below the wall tiles.
			drawIsoTile(g, tileX, tileY + 24, style + 32 + shift);

			y += 8;
			x += step;
		}
	}
	//}}}
	//{{{ drawIsland(Graphics2, int)
	private void drawIsland(Graphics2 g, int offset) {
		int clipX = g.graphics.getClipX();
		int clipY = g.graphics.getClipY();
		int clipWidth = g.graphics.getClipWidth();
		int clipHeight = g.graphics.getClipHeight();

		byte left = locationBounds[this.locationId][0];
		byte right = locationBounds[this.locationId][1];
		byte floor = locationBounds[this.locationId][2];
		byte style = locationBounds[this.locationId][3];

		// All map drawing is clipped to the top 128x117 pixels, above the status area, and the
		// caller's clip is restored on every exit.
		g.setClip(0, 0, 128, 117);

		// Background.
		if ((drawFlags & 0x40) > 0) {
			fillScreen(g, 0);

			clearDrawFlags(64);
			addDrawFlags(1920);
		}

		// Without bit 128 only the background may be drawn this frame.
		if ((drawFlags & 0x80) == 0) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}

		//{{{ Floor.
		int end = 64;
		int startStep = -16;
		int endStep = 16;
		int leftRows = left;
		int rightRows = right;
		int rowY = 24;
		// The floor is a diamond: on every row both edges move 16 pixels outward while rows remain
		// on that side, then inward, and the loop ends when the edges cross. With left 1 and right
		// 1 it draws one row of 2 tiles at y 24 plus the two corner tiles, then stops.
		for (int start = 48; start < end; start += startStep, end += endStep) {
			for (int i = 0; i < (end - start >> 4) + 1; i++)
				drawIsoTile(g, offset + start + (i << 4), rowY, floor);

			rowY += 8;
			leftRows--;
			rightRows--;

			if (leftRows <= 0) {
				startStep = 16;
				drawIsoTile(g, offset + start, rowY, floor + 16);
			}
			if (rightRows <= 0) {
				endStep = -16;
				drawIsoTile(g, offset + end, rowY, floor + 8);
			}
		}
		//}}}

		drawSideColumn(g, offset, left, style, false);
		drawSideColumn(g, offset, right, style, true);

		if (locationBounds[this.locationId][3] != 4 &&
		                locationBounds[this.locationId][3] != 5) {
			drawEdgeLines(g, offset + 64, 24, left, right);
			drawEdgeLines(g, offset + 64, -8, left, right);
		}

		//{{{ Slot icons.
		if ((drawFlags & 0x100) != 0) {
			// Bit 256 draws every slot's sprite at its x plus the island offset plus 64.
			int[] point = SceneGame.iconOffset;
			GameEngine engine = this.engine;

			for (int slot = 0; slot < 80; slot += 4) {
				int type;
				if ((type = this.slotData[slot]) >= 0) {
					short sprite = this.activityIcons[type << 1];

					int x = this.slotData[slot + 1] + offset + 64;
					int y = this.slotData[slot + 2];

					SpriteData.drawSprite(g, sprite, 0, x, y);

					// Some slot types get an overlay sprite while action 41 runs.
					if (type == 30) {
						if (this.currentAction == 41)
							SpriteData.drawSprite(g, 64, 0, x, y);
					} else if (type == 15 && this.currentAction == 41)
						SpriteData.drawSprite(g, 56, 0, x, y);

					// Mark the active slot.
					if (this.activeSlot == slot >> 2) {
						// The player marker goes at the sprite's second anchor point on the active
						// slot; its sprite and any overlay depend on the slot type and the current
						// action.
						SpriteData.getNthPoint(point, sprite, 0, 1);
						int markX = point[0];
						int markY = point[1];

						short marker = engine.getPlayerSprite((byte) 0);
						if (type != 12 && type != 37 && type != 24 &&
						                type != 25 && type != 27) {
							if (type != 42 && type != 17) {
								if (type == 36) {
									if (this.currentAction == 0) {
										marker = engine.getPlayerSprite((byte) 2);
										SpriteData.drawSprite(g, 31, 0, x, y);
									}
								} else if (type == 23) {
									if (this.currentAction == 0) {
										marker = engine.getPlayerSprite((byte) 2);
										SpriteData.drawSprite(g, 46, 0, x, y);
									}
								} else if (type == 39) {
									if (this.currentAction == 19)
										marker = 6;
								} else if (type == 21) {
									if (this.currentAction == 19) {
										marker = 6;
										SpriteData.drawSprite(g, 50, 0, x, y);
									}
								} else if (type != 35 && type != 29) {
									// '+' or '-' sign.
									if (this.effectTimer > 0)
										SpriteData.drawSprite(g, this.effectSprite, 0, x, y - 35);
								} else if (this.currentAction == 20) {
									marker = engine.getPlayerSprite((byte) 3);
									SpriteData.drawSprite(g, 8, 0, x, y);
								}
							} else if (this.currentAction == 17)
								marker = engine.getPlayerSprite((byte) 1);
						} else
							marker = engine.getPlayerSprite((byte) 1);

						SpriteData.drawSprite(g, marker, 0, x + markX, y + markY);
					}
				}
			}

			clearDrawFlags(256);
		}
		//}}}

		clearDrawFlags(128);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	//}}}
	//{{{ drawMoney(Graphics2)
	private void drawMoney(Graphics2 g) {
		if ((drawFlags & 0x400) == 0)
			return;

		GameEngine engine = this.engine;

		// Shows the money right-aligned at x 127 in the top right corner.
		TextBuffer text = engine.beginText();
		engine.appendMoney(this.money);

		SpriteData.drawSprite(g, 97, 0, 97, 9);
		SpriteData.setColor(g, 96);
		g.fillRect(96, 0, 1, 8);
		SpriteData.setColor(g, 96);
		g.fillRect(127, 0, 1, 9);

		engine.drawText(text, 127, 2, 24);

		clearDrawFlags(1024);
	}
	//}}}
	//{{{ paint(Graphics2)
	/**
	 * Paints the scene.
	 *
	 * @param g The graphics to paint on.
	 */
	public final void paint(Graphics2 g) {
		GameEngine engine = this.engine;
		byte[] bounds = locationBounds[this.locationId];
		int scene = this.scene;
		int sceneTime = this.sceneTime;
		boolean timed = isSceneTimed(this.scene);

		// State 1 shows the loading screen; all other drawing happens in state 4.
		if (this.state == 1) {
			drawLoadingScreen(g);
		} else if (this.state == 4) {
			// The map and status area are drawn except during timed scenes; scene 0 and an open
			// pause menu are the exceptions.
			if (!timed || scene == 0 || timed && pauseOpen) {
				//{{{ Island.
				if (scene == 8 && getSelectedCharacter() != -1) {
					// With a character selected in its action menu, the map shifts so that the
					// character sits at x 96, the centre of the progress bar drawn below: the
					// offset is 32 - x, and drawIsland adds 64 to each slot.
					drawIsland(g, 32 - this.slotData[(selectedSlot << 2) + 1]);
				} else {
					// Centres the island at (left - right) * 8, so left 3 and right 1 gives 16.
					int offset = bounds[0] - bounds[1] << 4 >> 1;
					drawIsland(g, offset);

					// Cursor.
					if (scene != 9 && scene != 8) {
						if ((drawFlags & 0x200) != 0 && selectedSlot >= 0) {
							int base = selectedSlot << 2;
							int[] point = SceneGame.iconOffset;
							short sprite = this.activityIcons[this.slotData[base] << 1];
							int x = this.slotData[base + 1] + 64;
							int y = this.slotData[base + 2];

							SpriteData.getNthPoint(point, sprite, 0, 0);
							SpriteData.drawSprite(g, 94, 0, x + point[0] + offset, y + point[1]);

							clearDrawFlags(512);
						}
					}
				}
				//}}}

				//{{{ Status area.
				if ((drawFlags & 0x20) != 0) {
					SpriteData.setColor(g, 7);
					g.fillRect(0, 126, 128, 24);

					clearDrawFlags(32);
				}

				if ((drawFlags & 0x10) != 0) {
					SpriteData.setColor(g, 6);

					int i = 0;
					int x = 2;
					while (i < timers.length) {
						// Each timer icon is centred in a 19-pixel cell, and the cells are 21
						// pixels apart.
						int pad = 19 - SpriteData.getWidth(95, i) >> 1;

						g.fillRect(x, 128, 19, 16);
						SpriteData.drawSprite(g, 95, i, x + pad, 128);

						i++;
						x += 21;
					}

					clearDrawFlags(16);
				}

				if ((drawFlags & 8) != 0) {
					int i = 0;
					int x = 2;
					while (i < timers.length) {
						int value = timers[i];
						// Bar width scales the 0 to 4000 range to 19 pixels: 2000 gives 9, and any
						// non-zero value shows at least 1 pixel. Values at or below 1400, the
						// warning level, use the other colour set.
						int width = value * 19 / 4000;
						boolean low = value <= 1400;

						// Always show a dot.
						if (width == 0 && value != 0)
							width = 1;

						SpriteData.setColor(g, 77);
						g.fillRect(x, 144, 19, 4);
						SpriteData.setColor(g, low ? 49 : 46);
						g.fillRect(x, 144, width, 4);
						SpriteData.setColor(g, low ? 51 : 48);
						g.drawRect(x + 1, 145, width - 3, 0);
						SpriteData.setColor(g, low ? 50 : 47);
						g.drawRect(x + 1, 146, width - 3, 0);

						i++;
						x += 21;
					}

					clearDrawFlags(8);
				}
				//}}}

				//{{{ Slot name.
				if ((drawFlags & 2) != 0) {
					int clipX = g.graphics.getClipX();
					int clipY = g.graphics.getClipY();
					int clipWidth = g.graphics.getClipWidth();
					int clipHeight = g.graphics.getClipHeight();

					int base = selectedSlot << 2;

					SpriteData.setColor(g, 6);
					g.setClip(0, 117, 106, 9);
					SpriteData.drawSprite(g, 97, 0, 0, 126);

					short name;
					// A slot whose name text is 59 shows one of four other texts instead, chosen
					// by the slot's extra value.
					if ((name = this.activityIcons[(this.slotData[base] << 1) + 1]) == 59) {
						switch (this.slotData[base + 3]) {
						case 0:
						case 5:
						case 9:
						case 13:
						case 16:
							name = 215;
							break;
						case 1:
						case 6:
						case 10:
						case 17:
							name = 212;
							break;
						case 2:
						case 7:
						case 11:
						case 14:
						case 18:
							name = 213;
							break;
						case 3:
						case 8:
						case 12:
						case 15:
						case 19:
							name = 214;
							break;
						default:
							break;
						}
					}
					engine.drawString(name, 1, 119, 20);

					clearDrawFlags(2);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				//}}}

				//{{{ Clock.
				if ((drawFlags & 1) != 0) {
					int clipX = g.graphics.getClipX();
					int clipY = g.graphics.getClipY();
					int clipWidth = g.graphics.getClipWidth();
					int clipHeight = g.graphics.getClipHeight();

					// The clock shows the minute of the day and the day's name.
					int minute = getMinuteOfDay();
					TextBuffer text = engine.beginText();
					engine.appendTime(minute);

					SpriteData.setColor(g, 6);
					g.setClip(88, 117, 40, 9);
					SpriteData.drawSprite(g, 97, 0, 88, 126);

					engine.drawText(text, 127, 119, 24);
					engine.drawString(dayNameIds[getDayOfWeek()], 103, 119, 24);

					clearDrawFlags(1);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				//}}}

				drawMoney(g);
			}

			//{{{ Shop.
			if (scene == 7) {
				// The shop list and its price column are drawn only while bit 4096 is set, and the
				// money is flagged to be redrawn afterwards.
				if ((drawFlags & 0x1000) != 0) {
					drawMenuList(g, this.menuBuffer);

					short[] menu = this.menuBuffer;
					short[][] items = this.itemTable;
					short first = menu[3];
					short count = menu[4];
					short price = 0;
					boolean hasItems = count > 0;

					// Prices.
					int y = 14;
					// Prices are looked up per visible row by id in itemTable and printed 9 pixels
					// apart from y 14; a row whose id is not found repeats the previous price.
					for (int i = 0; i < count; i++) {
						short item = menu[first + 5 + i];

						int length = items.length;
						while (--length >= 0)
							if (item == items[length][0]) {
								price = items[length][1];
								break;
							}

						TextBuffer text = engine.beginText();
						engine.appendMoney(price);
						engine.drawText(text, 122, y, 24);

						y += 9;
					}

					if (hasItems) {
						short item = menu[5 + menu[2]];

						int found = 666;
						int length = items.length;
						while (--length >= 0)
							if (item == items[length][0]) {
								found = length;
								break;
							}

						int rowY = this.listY + this.listCursorY;
						SpriteData.setColor(g, 77);
						g.fillRect(this.listX, rowY, this.listWidth, 11);
						SpriteData.setColor(g, 76);
						g.drawRect(this.listX, rowY, this.listWidth, 11);

						y += 4;
						engine.drawString(51, this.listIconX, y, 20);

						// Owned count.
						if (item <= 90 && item != 70 && found < this.ingredientCounts.length) {
							// The owned count is shown only for ids up to 90 other than item 70,
							// so not for decorations or the special item.
							TextBuffer text = engine.beginText();
							text.append(this.ingredientCounts[found]);
							text.append(engine.allocText(5));
							text.append(5);

							engine.drawText(text, 122, y, 24);
						}
					}

					clearDrawFlags(4096);
					addDrawFlags(1024);
				}

				drawMoney(g);
			}
			//}}}

			if (scene == 8) {
				//{{{ Action menu.
				if (this.menuChoices[1] != 119)
					drawActionMenu(g, this.menuChoices);
				else
					drawRecipeMenu(g, this.menuChoices);

				int index;
				if ((index = getSelectedCharacter()) != -1) {
					// The bar shows |progress| from 0 to 32767 as 0 to 32 pixels, in one colour
					// when positive and another when negative; 16384 gives 16 pixels. It sits 35
					// pixels above the slot, or at y 9 when that would be 7 or less.
					int base = findSlotByType(index + 47) << 2;
					int progress = this.slotProgress[index];

					int barY;
					if ((barY = this.slotData[base + 2] - 35) <= 7)
						barY = 9;

					int width = (Math.abs(progress) << 5) / 32767;
					int color = progress >= 0 ? 47 : 50;

					short name = this.activityTable[this.slotKinds[index]][0];
					int nameWidth = engine.textWidth(name);
					int nameX = 96 - (nameWidth >> 1);
					int nameY = barY - 2 - 5;

					SpriteData.setColor(g, 83);
					g.fillRect(80, barY, 32, 5);
					g.fillRect(nameX - 1, nameY - 1, nameWidth + 2, 7);

					SpriteData.setColor(g, color);
					g.fillRect(80, barY, width, 5);

					engine.drawString(name, nameX, nameY, 20);
				}
				//}}}
			} else if (scene == 9) {
				// Message box.
				if ((drawFlags & 0x800) != 0) {
					// The box animates for its first 512 ms; after that its bit is cleared so it
					// stops redrawing.
					drawMessageBox(g, sceneTime);

					if (sceneTime > 512) {
						clearDrawFlags(2048);
						addDrawFlags(4);
					}
				}
			} else if (timed) {
				// Fade in and out of timed scenes.
				if (sceneTime > 2000) {
					// Timed scenes fade: from 1000 ms the fade value grows by 64 per millisecond,
					// and after 2000 ms the island is drawn and the fade runs back over up to 1023
					// ms; update ends the scene once 3000 ms have passed.
					int offset = bounds[0] - bounds[1] << 4 >> 1;
					drawIsland(g, offset);
					// The first call clears its bits, so 1920 sets them again and the second call
					// draws the full island.
					addDrawFlags(1920);
					drawIsland(g, offset);

					int fade;
					if ((fade = sceneTime - 2000) > 1023)
						fade = 1023;
					drawFade(g, 65536 - (fade << 6) % 65536);
				} else if (sceneTime > 1000)
					drawFade(g, (sceneTime - 1000 << 6) % 65536);
			}

			//{{{ Pause overlay.
			if (pauseOpen) {
				// The overlay keeps bits 4 and 4096 set, so soft keys and lists redraw on every
				// frame while paused.
				addDrawFlags(4100);

				switch (pauseMenuState) {
				case 0:
					if (!isPopupOpen()) {
						if ((drawFlags & 0x1000) != 0) {
							drawPauseMenu(g, this.menuItems);

							clearDrawFlags(4096);
						}
					}
					break;
				case 1: {
					// Skills.
					int[] skills = this.skillLevels;

					int y = 2;
					fillScreen(g, 77);
					// Each skill row draws its name and a bar that scales 0 to 327680 onto 120
					// pixels, with marks every 24 pixels for the level steps.
					for (int i = 0; i < skills.length; i++) {
						SpriteData.setColor(g, 83);
						g.fillRect(2, y, 124, 23);
						engine.drawString(this.skillCosts[i][0], 4, y + 2, 20);

						y += 21;

						SpriteData.setColor(g, 84);
						g.fillRect(4, y - 5, 120, 5);

						int width = skills[i] * 120 / 327680;
						SpriteData.setColor(g, 46);
						g.fillRect(4, y - 5, width, 5);

						// Level marks.
						SpriteData.setColor(g, 85);
						for (int level = 1; level < 5; level++) {
							int x = 2 + level * 24;
							g.drawLine(x, y - 2, x, y - 5 + 1);
						}

						y += 4;
					}
					break;
				}
				case 2: {
					// Slot progress.
					int[] progress = this.slotProgress;

					int y = 2;
					boolean empty = true;
					fillScreen(g, 77);
					// Only characters that have a kind are listed, each with a bar scaling
					// |progress| against 32767 onto 120 pixels and coloured by sign; with none,
					// text 192 is centred instead.
					for (int i = 0; i < progress.length; i++)
						if (this.slotKinds[i] != 0) {
							empty = false;

							SpriteData.setColor(g, 83);
							g.fillRect(2, y, 124, 16);
							engine.drawString(this.activityIcons[(i + 47 << 1) + 1], 4, y + 2, 20);

							y += 14;

							SpriteData.setColor(g, 84);
							g.fillRect(4, y - 5, 120, 5);

							int color = progress[i] >= 0 ? 46 : 49;
							int width = Math.abs(progress[i]) * 120 / 32767;
							SpriteData.setColor(g, color);
							g.fillRect(4, y - 5, width, 5);
						}

					if (empty) {
						SpriteData.setColor(g, 83);
						g.fillRect(2, y, 124, 156);
						engine.drawString(192, 64, y + 2, 17);
					}
					break;
				}
				case 3: {
					// Career.
					boolean employed = this.currentJob != -1;

					fillScreen(g, 77);
					if (employed) {
						// The career view shows the job name with level jobLevel + 1, then the
						// level's description, hours, work days and pay from its jobLevelTable
						// row.
						short level = jobTable[this.currentJob][1 + this.jobLevel];

						engine.drawString(307, 2, 2, 20);

						TextBuffer title = engine.beginText();
						engine.appendText(jobTable[this.currentJob][0]);
						engine.appendString(" - (");
						engine.appendMoney(this.jobLevel + 1);
						engine.appendString("):");
						engine.drawText(title, 6, 9, 20);

						int lines = engine.layoutMessage(jobLevelTable[level][0], 0, 120);
						engine.drawLayout(6, 16, 20);

						// Text lines are 7 pixels high, so the next heading goes below the wrapped
						// description.
						int y = 16 + (7 + lines * 7);
						engine.drawString(308, 2, y, 20);

						// Working hours.
						y += 7;
						short start = jobLevelTable[level][2];
						short end = jobLevelTable[level][3];
						TextBuffer hours = engine.beginText();
						engine.appendTime(start);
						engine.appendString(" - ");
						engine.appendTime(end);
						engine.drawText(hours, 6, y, 20);

						// Working days.
						y += 14;
						engine.drawString(309, 2, y, 20);
						y += 7;
						short days = jobLevelTable[level][1];
						int x = 6;
						for (int i = 0; i < 7; i++)
							if ((days & 1 << i) != 0) {
								engine.drawString(dayNameIds[i], x, y, 20);
								x += 14;
							}

						// Payment.
						y += 14;
						short pay = jobLevelTable[level][4];
						TextBuffer payText = engine.beginText();
						engine.appendText(310);
						engine.appendString(" ");
						engine.appendMoney(pay);
						engine.drawText(payText, 2, y, 20);
						break;
					}
					engine.drawString(193, 2, 2, 20);
					break;
				}
				case 4: {
					// Inventory.
					fillScreen(g, 77);
					drawInventoryList(g, this.menuSelection);

					short first = this.menuSelection[3];
					short count = this.menuSelection[4];

					if (this.menuSelection[5] != 192) {
						short[][] items = this.itemTable;
						short[] menu = this.menuSelection;

						int y = 14;
						int i = 0;
						int entry = first + 5;
						// Counts are printed only for entries whose item is held, moving down 9
						// pixels per printed row.
						while (i < count) {
							short item = menu[entry];

							int j = 0;
							int length = items.length;
							while (j < length) {
								if (item != items[j][0]) {
									j++;
									continue;
								}
								if (this.ingredientCounts[j] > 0) {
									TextBuffer text = engine.beginText();
									text.append(this.ingredientCounts[j]);
									engine.drawText(text, 117, y, 24);

									y += 9;
								}
								break;
							}
							i++;
							entry++;
						}
					}
					break;
				}
				case 5: {
					// Ingredients of a decoration.
					short name = this.menuSelection[5 + this.menuSelection[2]];

					// Finds the recipe whose decoration id matches the selection, then lists its
					// name and the item name of each ingredient.
					int recipe = -1;
					for (int i = 0; i < this.recipeTable.length; i++)
						if (name == this.recipeTable[i][1]) {
							recipe = i;
							name = this.recipeTable[i][0];
							break;
						}

					short[] ingredients = new short[this.recipeTable[recipe].length - 2];
					for (int i = 0; i < ingredients.length; i++) {
						short ingredient = this.recipeTable[recipe][i + 2];
						ingredients[i] = this.itemTable[ingredient][0];
					}

					int y = 2;
					fillScreen(g, 77);
					engine.drawString(name, 2, 2, 20);
					for (int i = 0; i < ingredients.length; i++) {
						y += 7;
						engine.drawString(ingredients[i], 2, y, 20);
					}
					break;
				}
				case 6: {
					// Goals.
					int y = 2;
					fillScreen(g, 77);
					engine.drawString(175, 64, 2, 17);

					g.setColor(0);
					g.drawLine(0, 9, 128, 9);

					y += 12;

					// Blink the scroll markers.
					this.blinkCounter++;
					// The scroll arrows blink, toggling every four frames.
					if (this.blinkCounter > 3) {
						this.blinkOn = !this.blinkOn;
						this.blinkCounter = 0;
					}

					int markerY = 16;
					if (this.menuScroll != 0) {
						if (this.blinkOn)
							markerY += 3;
						SpriteData.drawSprite(g, 3, 0, 121, markerY);
					}

					// Goals are drawn from menuScroll on, with a crossed box for completed ones;
					// lastGoalShown tells processKeysPauseMenu whether scrolling further is
					// allowed.
					for (int i = this.menuScroll; i < this.goalTable.length; i++) {
						g.drawRect(2, y - 2, 8, 8);
						if (isGoalCompleted(i)) {
							g.drawLine(2, y - 2, 10, y - 2 + 8);
							g.drawLine(2, y - 2 + 8, 10, y - 2);
						}

						TextBuffer text = engine.beginText();
						engine.appendText(this.goalTable[i][0]);
						int lines = engine.layoutText(text, 103);
						engine.drawLayout(12, y, 20);

						// Stop when the text does not fit on screen.
						this.lastGoalShown = true;
						if (y + lines * 7 > 150) {
							this.lastGoalShown = false;
							break;
						}

						y += lines * 7 + 5;
					}

					if (!this.lastGoalShown) {
						int bottomY = 148;
						if (this.blinkOn)
							bottomY -= 3;
						SpriteData.drawSprite(g, 0, 0, 121, bottomY);
					}
					break;
				}
				case 7:
				case 8:
				case 9:
					drawMessageBox(g, 512);
					break;
				default:
					break;
				}
			}
			//}}}
		}

		// Soft keys are not drawn while flag 2097152 is pending.
		if ((drawFlags & 4) != 0) {
			if (!hasSceneFlag(2097152))
				engine.drawSoftKeys(g);

			clearDrawFlags(4);
		}

		if (timed && !pauseOpen)
			GameEngine.drawBusyIndicator(g);

		if (isPopupOpen() && (drawFlags & 0x1000) != 0) {
			drawPopup(g);
			clearDrawFlags(4096);
		}
	}
	//}}}
	//{{{ isGame()
	/**
	 * Returns whether this is the game scene.
	 *
	 * @return <tt>true</tt>, as it is the game scene.
	 */
	public final boolean isGame() {
		return true;
	}
	//}}}
	//{{{ init(int)
	/**
	 * Loads the game data and starts the scene.
	 *
	 * @param nextState The state to change to after loading.
	 */
	public final void init(int nextState) {
		// State 1 keeps update on its loading steps and handleKeys idle until
		// changeState(returnState).
		changeState(1);

		Layer layer = engine.getLayer();
		try {
			// Resource 10 is read in a fixed order, and every count is a single byte; the tables
			// are assigned to fields only after the whole stream has been read.
			DataInputStream stream = new DataInputStream(layer.openStream(10));

			// Task locations.
			byte count = stream.readByte();
			byte[][] locationTable = new byte[count][];
			for (int i = 0; i < count; i++) {
				byte length = stream.readByte();
				locationTable[i] = new byte[length];
				for (int j = 0; j < length; j++)
					locationTable[i][j] = stream.readByte();
			}

			// Every slotTable record starts free (type -1), and only records present in the stream
			// are filled.
			int entry = 1000;
			while (--entry >= 0)
				this.slotTable[entry] = -1;

			// Location bounds and schedule entries.
			byte boundsCount = stream.readByte();
			byte[][] bounds = new byte[boundsCount][4];
			int offset = 0;
			for (int i = 0; i < boundsCount; i++) {
				bounds[i][0] = stream.readByte();
				bounds[i][1] = stream.readByte();
				bounds[i][2] = stream.readByte();
				bounds[i][3] = stream.readByte();

				byte entries = stream.readByte();
				for (int j = 0; j < entries; j++) {
					// Each location's records get that location's index as their second byte, so
					// rebuildSchedule can filter by location.
					this.slotTable[offset++] = stream.readByte();
					this.slotTable[offset++] = (byte) i;
					this.slotTable[offset++] = stream.readByte();
					this.slotTable[offset++] = stream.readByte();
					this.slotTable[offset++] = stream.readByte();
				}
			}

			// Activity icons.
			byte iconCount = stream.readByte();
			short[] icons = new short[iconCount << 1];
			// Two shorts per slot type: the sprite id, then the name text id.
			for (int i = 0, j = 0; i < iconCount; i++, j += 2) {
				icons[j] = stream.readShort();
				icons[j + 1] = stream.readShort();
			}

			// Menus.
			byte menuCount = stream.readByte();
			byte[][] menus = new byte[menuCount][];
			for (int i = 0; i < menuCount; i++) {
				byte length = stream.readByte();
				menus[i] = new byte[length];
				for (int j = 0; j < length; j++)
					menus[i][j] = stream.readByte();
			}

			// Actions.
			byte actionCount = stream.readByte();
			short[][] actions = new short[actionCount][4];
			for (int i = 0; i < actionCount; i++) {
				// Columns are stored in the order name text, length in minutes (column 2), driven
				// timer index (column 1) and rate per minute (column 3).
				actions[i][0] = stream.readShort();
				actions[i][2] = stream.readByte();
				actions[i][1] = stream.readByte();
				actions[i][3] = stream.readShort();
			}

			// Timer rules.
			short ruleCount = stream.readByte();
			short[][] rules = new short[ruleCount][3];
			for (int i = 0; i < ruleCount; i++) {
				// A timer rule holds the warning message id, the starting value and the signed
				// per-minute rate.
				rules[i][0] = stream.readShort();
				rules[i][1] = stream.readShort();
				rules[i][2] = stream.readByte();
			}

			// Skill costs.
			byte skillTypes = stream.readByte();
			// Column 0 holds the skill name; columns skillCostBase to skillCostColumns - 1 (1 to
			// 5) hold the gain per level.
			int[][] costs = new int[skillTypes][this.skillCostColumns];
			for (int i = 0; i < skillTypes; i++) {
				costs[i][0] = stream.readShort();
				for (int j = this.skillCostBase; j < this.skillCostColumns; j++)
					costs[i][j] = stream.readInt();
			}

			// Jobs.
			byte jobCount = stream.readByte();
			short[][] jobs = new short[jobCount][4];
			for (int i = 0; i < jobCount; i++) {
				// A job is its name text followed by three jobLevelTable indexes, one per level.
				jobs[i][0] = stream.readShort();
				for (int j = 1; j < 4; j++)
					jobs[i][j] = stream.readByte();
			}

			// Job levels.
			byte levelCount = stream.readByte();
			short[][] levels = new short[levelCount][5];
			for (int i = 0; i < levelCount; i++) {
				// A job level holds its description text, work-day mask, start and end minute, and
				// pay.
				levels[i][0] = stream.readShort();
				levels[i][1] = stream.readByte();
				levels[i][2] = stream.readShort();
				levels[i][3] = stream.readShort();
				levels[i][4] = stream.readShort();
			}

			// Activities.
			byte activityCount = stream.readByte();
			short[][] activities = new short[activityCount][3];
			for (int i = 0; i < activityCount; i++) {
				// An activity, which is a character kind, holds a name, a progress threshold and a
				// progress multiplier.
				activities[i][0] = stream.readShort();
				activities[i][1] = stream.readShort();
				activities[i][2] = stream.readByte();
			}

			// Goals.
			byte goalCount = stream.readByte();
			short[][] goals = new short[goalCount][2];
			for (int i = 0; i < goalCount; i++) {
				goals[i][0] = stream.readShort();
				goals[i][1] = stream.readByte();
			}

			// Decorations and their ingredients.
			byte recipeCount = stream.readByte();
			short[][] recipes = new short[recipeCount][];
			for (int i = 0; i < recipeCount; i++) {
				short name = stream.readShort();
				short item = stream.readShort();
				byte length = stream.readByte();

				// A recipe row holds the name, the decoration id, then the ingredient indexes.
				recipes[i] = new short[length + 2];
				recipes[i][0] = name;
				recipes[i][1] = item;
				for (int j = 0; j < length; j++)
					recipes[i][j + 2] = stream.readByte();
			}

			// Items.
			byte itemCount = stream.readByte();
			short[][] items = new short[itemCount][3];
			for (int i = 0; i < itemCount; i++) {
				// An item holds its id text, its price and one more value.
				items[i][0] = stream.readShort();
				items[i][1] = stream.readShort();
				items[i][2] = stream.readShort();
			}

			stream.close();

			this.taskLocationTable = locationTable;
			SceneGame.locationBounds = bounds;
			this.activityIcons = icons;
			SceneGame.menuData = menus;
			SceneGame.actionTable = actions;
			SceneGame.timerCount = ruleCount;
			SceneGame.timerRules = rules;
			this.skillCount = skillTypes;
			this.skillCosts = costs;
			SceneGame.jobTable = jobs;
			SceneGame.jobLevelTable = levels;
			this.activityTable = activities;
			this.goalTable = goals;
			this.recipeTable = recipes;
			this.itemTable = items;
		} catch (IOException e) {
		}

		GameEngine.sleepBriefly();
		GameEngine.sleepBriefly();

		GameEngine.unloadImages(8, -1);

		// The map is built for the current location before any save is loaded; loadState reads no
		// location, so play resumes at locationId as it stands.
		rebuildSchedule();
		computeRoute();

		this.returnState = nextState;

		this.currentAction = -1;

		// The per-game arrays are sized from the loaded tables and must exist before resetGame or
		// loadGame fills them.
		timers = new int[timerCount];
		this.slotProgress = new int[6];
		this.slotKinds = new byte[6];
		this.skillLevels = new int[this.skillCount];
		this.ingredientCounts = new byte[this.itemTable.length];
		this.menuSelection = new short[5 + this.itemTable.length];
		this.menuBuffer = new short[this.menuSelection.length];

		// A saved game is restored through the engine; otherwise a new game starts and gets its
		// first job offer.
		if (engine.isNameSaved()) {
			engine.loadGame();
		} else {
			resetGame();

			this.offeredJob = chooseRandomJob();
		}

		// Pause menu.
		if (this.menuItems == null) {
			// The pause list is built only once and kept across later init calls; its ids match
			// the cases in processKeysPauseMenu.
			this.menuItems = new short[20];
			GameEngine.initList(this.menuItems, 26);
			GameEngine.addListItem(this.menuItems, 27);
			GameEngine.addListItem(this.menuItems, 49);
			GameEngine.addListItem(this.menuItems, 48);
			GameEngine.addListItem(this.menuItems, 47);
			GameEngine.addListItem(this.menuItems, 51);
			GameEngine.addListItem(this.menuItems, 50);
			GameEngine.addListItem(this.menuItems, 21);
			GameEngine.addListItem(this.menuItems, 22);
			GameEngine.addListItem(this.menuItems, 29);
			GameEngine.addListItem(this.menuItems, 30);
			GameEngine.addListItem(this.menuItems, 32);
			GameEngine.clampList(this.menuItems);
		}

		// Scrolls the pause list back to the top.
		this.menuItems[3] = 0;

		// Scene 0 is timed and sceneTime starts at 2000, so paint fades the island in and update
		// moves to scene 1 once 3000 ms have passed.
		setScene(0);
		this.sceneTime = 2000;

		addDrawFlags(-1);
	}
	//}}}
	//{{{ logMessage()
	private static void logMessage(int worker, String text) {
		new StringBuffer().append(worker).append(": ").append(text);
	}
	//}}}
	//{{{ setTaskState()
	private void setTaskState(int id, int status) {
		byte[][] locations = this.taskLocationTable;

		// Entering a state moves the character and restarts its timer; old tells which visit is
		// ending, for the farewell message.
		int old = taskStates[id];
		taskStates[id] = status;

		short name = this.activityIcons[(id + 47 << 1) + 1];

		switch (taskStates[id]) {
		case 0:
			// At home.
			if (isWorkBusy()) {
				// Farewell messages show only when a character ends a visit (4) or leaves the door
				// (5) while the player is at one of locations 0 to 4.
				if (old == 4) {
					showNamedMessage(name, 247);
					setScene(9);
				} else if (old == 5) {
					showNamedMessage(name, 248);
					setScene(9);
				}
			}

			// Home is the first location of the character's own group.
			setCharacterLocation(id + 47, locations[id][0]);
			taskTimers[id] = 180;
			return;
		case 1:
			// Sleeping.
			if (old == 4 && isWorkBusy()) {
				showNamedMessage(name, 245);
				setScene(9);
			}

			setCharacterLocation(id + 47, locations[id][0]);
			return;
		case 2:
			// At work.
			if (old == 4 && isWorkBusy()) {
				showNamedMessage(name, 246);
				setScene(9);
			}

			// Location -1 keeps the character off every map.
			setCharacterLocation(id + 47, -1);
			return;
		case 3:
			// Visiting someone.
			setCharacterLocation(id + 47, locations[engine.randomRange(0, 5)][0]);
			// The visit set just above goes to the home of a random character, possibly its own,
			// and lasts 180 minutes.
			taskTimers[id] = 180;
			return;
		case 4:
			// Visiting the player's location.
			setCharacterLocation(id + 47, this.locationId);
			taskTimers[id] = 180;
			return;
		case 5:
			// Knocking on the player's door.
			setCharacterLocation(id + 47, -1);
			taskTimers[id] = 180;

			if (isWorkBusy()) {
				showNamedMessage(name, 173);
				setScene(9);
				return;
			}
			break;
		case 6:
			setCharacterLocation(id + 47, -1);
			// After 15 minutes advanceTime turns state 6 into knocking (5).
			taskTimers[id] = 15;
			break;
		default:
			break;
		}
	}
	//}}}
	//{{{ findCharacterAtDoor()
	/**
	 * Returns the first character waiting at the player's door, or -1.
	 */
	private static int findCharacterAtDoor() {
		// Returns the first character in state 5, or -1.
		for (int i = 0; i < taskStates.length; i++)
			if (taskStates[i] == 5)
				return i;

		return -1;
	}
	//}}}
	//{{{ isWorkBusy()
	/**
	 * Returns whether the player is at one of the locations 0 to 4.
	 */
	private boolean isWorkBusy() {
		if (this.locationId != 0 && this.locationId != 1 &&
		                this.locationId != 2 && this.locationId != 3 &&
		                this.locationId != 4)
			return false;
		return true;
	}
	//}}}
	//{{{ update(int)
	/**
	 * Advances the current frame.
	 *
	 * @param delta The elapsed time.
	 */
	public final void update(int delta) {
		if (this.state == 1) {
			GameEngine engine = this.engine;

			// Loading steps.
			switch (this.loadStep) {
			// Loading runs one step per frame: reset image loading, then load image batches until
			// loadImageStep reports done, then switch to the state given to init.
			case 0:
				this.loadStep++;
				engine.resetImageLoading();
				return;
			case 1:
				if (engine.loadImageStep(8)) {
					this.loadStep++;
					return;
				}
				break;
			case 2:
				changeState(this.returnState);

				addDrawFlags(-1);
				engine.setSoftKeys(1, 16);
				break;
			default:
				break;
			}
			return;
		}

		// Nothing advances while paused, including the game clock and sceneTime.
		if (pauseOpen)
			return;

		// Timed scenes last 3000 ms; setScene(1) then applies their result.
		if (isSceneTimed(this.scene) && this.sceneTime > 3000)
			setScene(1);

		advanceTime(delta);

		// sceneTime grows after advanceTime, so a setScene made by this frame's triggers still
		// counts this frame's delta.
		this.sceneTime += delta;

		this.elapsed += delta;
	}
	//}}}
	//{{{ setScene(int)
	/**
	 * Changes the current scene.
	 *
	 * @param scene New scene.
	 */
	private void setScene(int scene) {
		GameEngine engine = this.engine;

		int previous = this.scene;

		// this.scene changes before the result is applied, because advanceTime only moves the
		// clock when the current scene is not timed.
		this.scene = scene;
		this.sceneTime = 0;

		switch (scene) {
		case 1:
			engine.setSoftKeys(1, 16);

			if (isSceneTimed(previous)) {
				// Apply the result of the finished timed scene.
				switch (previous) {
				case 2: {
					// Sleep.
					boolean passedOut = false;

					// A fully empty timer 1 counts as passing out and is treated as 100. The
					// refill takes (4000 - value) / rate minutes: from 1000 at a rate of 10, 300
					// minutes pass; with action 15 the stay is capped at 120 minutes and the gain
					// at 1200.
					int[] values = SceneGame.timers;
					if (values[1] == 0) {
						passedOut = true;
						values[1] = 100;
					}

					int gain = 4000 - values[1];
					int minutes = gain / actionTable[16][3];
					if (this.currentAction == 15 && minutes > 120) {
						minutes = 120;
						gain = actionTable[16][3] * 120;
					}

					// advanceTime may change timer 1 while those minutes pass, so the earlier
					// value plus the gain is written back afterwards, capped at 4000.
					int before = values[1];
					advanceTime(minutes * 1000);

					// taskTimers also lose those minutes here.
					for (int i = 0; i < taskTimers.length; i++)
						taskTimers[i] -= minutes;

					values[1] = before + gain;
					if (values[1] > 4000)
						values[1] = 4000;

					tryPurchaseUpgrade();

					if (passedOut) {
						showMessage(250);
						setScene(9);
					}
					break;
				}
				case 3: {
					// Work.
					short level = jobTable[this.currentJob][1 + this.jobLevel];
					// The work day runs to the level's end minute plus 9 to 17 minutes: at minute
					// 540 with an end of 1020 and an extra of 10, 490 minutes pass.
					short end = jobLevelTable[level][3];
					int extra = this.engine.randomRange(9, 17);

					advanceTime((end - getMinuteOfDay() + extra) * 1000);

					showMessage(202);
					setScene(9);

					applyWorkResult(true);
					break;
				}
				case 4:
					// Timed scene 4 lasts three game hours, scene 10 one hour and scenes 5 and 6
					// half an hour; advanceTime handles the flags set here.
					setSceneFlag(4096);
					advanceTime(180000);
					break;
				case 5:
				case 6:
					advanceTime(30000);
					tryPurchaseUpgrade();
					break;
				case 10:
					setSceneFlag(131072);
					advanceTime(60000);
					break;
				default:
					break;
				}
				break;
			}

			// Closing a message while timer 0 is empty asks the engine for its menu.
			if (isTimerExpired(0) && previous == 9)
				engine.requestMenu();
			break;
		case 7:
			// Each scene sets its own soft keys; processKeysGameMessageBox reads the ones scene 9
			// sets to decide which key dismisses.
			engine.setSoftKeys(4, 128);
			break;
		case 8:
			engine.setSoftKeys(4, 8);
			break;
		case 9:
			engine.setSoftKeys(0, 8);
			break;
		default:
			break;
		}

		addDrawFlags(-1);
	}
	//}}}
	//{{{ openSubMenu()
	private void openSubMenu(int kind) {
		// Opens a yes/no message box; messageKind tells processKeysGameMessageBox what accepting
		// means.
		setScene(9);
		this.messageKind = (byte) kind;

		this.engine.setSoftKeys(64, 32);
	}
	//}}}
	//{{{ isMessageWaiting()
	public final boolean isMessageWaiting() {
		// A message box is busy for its first 512 ms, and handleKeys ignores its keys for that
		// long.
		if (this.scene == 9 && this.sceneTime < 512)
			return true;
		return false;
	}
	//}}}
	//{{{ isSceneTimed()
	private static boolean isSceneTimed(int id) {
		// Timed scenes freeze the game clock and key input and end after 3000 ms; setScene applies
		// a result for scenes 2 to 6 and 10.
		switch (id) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 10:
			return true;
		default:
			return false;
		}
	}
	//}}}
	//{{{ changeState(int)
	/**
	 * Changes the current state.
	 *
	 * @param state New state.
	 */
	private void changeState(int state) {
		GameEngine engine = this.engine;

		// elapsed restarts with each state change; update adds each frame's delta to it.
		this.state = state;
		this.elapsed = 0;

		engine.resume();
		engine.clearSoftKeyMode();

		switch (state) {
		// State 2 hands control to the scene given by nextScene and nextArg; state 3 quits.
		case 1:
			engine.setSoftKeys(0, 0);
			addDrawFlags(4);
			return;
		case 2:
			engine.requestScene(this.nextScene, this.nextArg);
			return;
		case 3:
			GameEngine.quit();
			break;
		default:
			break;
		}
	}
	//}}}
	//{{{ resetGame()
	public final void resetGame() {
		// A new game starts at minute 300 of day 0 with 300 money, each timer at its rule's
		// starting value, no job and stage 1; setTaskState then puts every character at home and
		// restarts its timer.
		selectedSlot = 0;
		sceneFlags = 0;

		this.gameMinutes = 300;

		for (int i = 0; i < timers.length; i++)
			timers[i] = timerRules[i][1];

		for (int i = 0; i < this.slotProgress.length; i++) {
			this.slotProgress[i] = 0;
			this.slotKinds[i] = 0;
		}

		for (int i = 0; i < this.skillLevels.length; i++)
			this.skillLevels[i] = 0;

		this.money = 300;

		startJobCareer(-1);
		this.lastJob = -1;

		this.progressStage = 1;

		int i = this.ingredientCounts.length;
		while (--i >= 0)
			this.ingredientCounts[i] = 0;

		this.decorationFlags = 0;
		this.traitFlags = 0;
		this.upgradePurchased = false;

		for (int worker = 0; worker < 6; worker++)
			setTaskState(worker, 0);
	}
	//}}}
	//{{{ loadState(DataInputStream)
	/**
	 * Load game from stream.
	 *
	 * @param is Stream to read.
	 */
	public final void loadState(DataInputStream is) throws IOException {
		// Reads exactly what saveState writes, in the same order, so any change to one must be
		// made to the other. Array lengths come from the tables init loaded, so both sides must
		// use the same data. Task states go through setTaskState, which repositions each character
		// and restarts its timer, because taskTimers are not saved.
		sceneFlags = is.readInt();

		engine.setTheme(is.readByte());

		for (int i = 0; i < timers.length; i++)
			timers[i] = is.readInt();

		for (int i = 0; i < 6; i++) {
			this.slotProgress[i] = is.readInt();
			this.slotKinds[i] = is.readByte();
		}

		for (int i = 0; i < this.skillLevels.length; i++)
			this.skillLevels[i] = is.readInt();

		this.money = is.readInt();
		this.gameMinutes = is.readInt();

		this.currentJob = is.readByte();
		this.jobLevel = is.readByte();
		this.workFailures = is.readInt();
		this.workProgress = is.readInt();
		this.jobPending = is.readBoolean();

		this.lastJob = is.readByte();
		this.lastJobTime = is.readInt();

		this.completedGoals = is.readInt();
		this.progressStage = is.readByte();

		for (int i = 0; i < this.ingredientCounts.length; i++)
			this.ingredientCounts[i] = is.readByte();

		this.decorationFlags = is.readInt();
		this.traitFlags = is.readByte();
		this.upgradePurchased = is.readBoolean();

		for (int i = 0; i < 6; i++)
			setTaskState(i, is.readInt());

		this.statusBits = is.readByte();
	}
	//}}}
	//{{{ saveState(DataOutputStream)
	/**
	 * Save game to stream.
	 *
	 * @param os Stream to write.
	 */
	public final void saveState(DataOutputStream os) throws IOException {
		// The write order must match loadState field for field.
		os.writeInt(sceneFlags);

		os.writeByte(engine.getTheme());

		for (int i = 0; i < timers.length; i++)
			os.writeInt(timers[i]);

		for (int i = 0; i < 6; i++) {
			os.writeInt(this.slotProgress[i]);
			os.writeByte(this.slotKinds[i]);
		}

		for (int i = 0; i < this.skillLevels.length; i++)
			os.writeInt(this.skillLevels[i]);

		os.writeInt(this.money);
		os.writeInt(this.gameMinutes);

		os.writeByte(this.currentJob);
		os.writeByte(this.jobLevel);
		os.writeInt(this.workFailures);
		os.writeInt(this.workProgress);
		os.writeBoolean(this.jobPending);

		os.writeByte(this.lastJob);
		os.writeInt(this.lastJobTime);

		os.writeInt(this.completedGoals);
		os.writeByte(this.progressStage);

		for (int i = 0; i < this.ingredientCounts.length; i++)
			os.writeByte(this.ingredientCounts[i]);

		os.writeInt(this.decorationFlags);
		os.writeByte(this.traitFlags);
		os.writeBoolean(this.upgradePurchased);

		for (int i = 0; i < 6; i++)
			os.writeInt(taskStates[i]);

		os.writeByte(this.statusBits);
	}
	//}}}

	//{{{ Variables
	private byte menuMode;
	/**
	 * 1 or 2; chooses which of the homes of characters 4 and 5 the kind-4 message box travels to.
	 */
	private byte phase;
	/**
	 * Bits 2 and 4 record the phase 1 and phase 2 visits; goals 0 and 1 test them.
	 */
	private byte statusBits;
	/**
	 * 1 while loading and 4 while playing; changeState also accepts 2, which hands over to another
	 * scene, and 3, which quits.
	 */
	private int state = 0;
	private int nextScene = 0;
	private int nextArg = -1;
	private int elapsed;
	private boolean allGoalsDone;
	private int returnState;
	/**
	 * Sub-scene: 1 is the map cursor, 7 the shop, 8 the action menu and 9 the message box; 0, 2 to
	 * 6 and 10 are timed.
	 */
	private int scene = 0;
	/**
	 * Milliseconds since the last setScene, used for fades, message-box animation and the length
	 * of timed scenes.
	 */
	private int sceneTime = 0;
	/**
	 * What accepting the open yes/no box does: 0 takes the job, 1 the upgrade, 2 the purchase, 4
	 * the trip.
	 */
	private byte messageKind = 0;
	private static int[] cardMessageIds = {286, 287, 288, 289, 290, 291};
	private static int[] noticeMessageIds = {292, 293, 294, 295, 296, 297};
	private static int sceneFlags;
	private static int drawFlags;
	private boolean pauseOpen;
	private short[] menuItems;
	/**
	 * 0 top list, 1 skills, 2 progress, 3 career, 4 inventory, 5 ingredients, 6 goals, 7 to 9
	 * confirmations.
	 */
	private int pauseMenuState;
	/**
	 * Milliseconds not yet turned into game minutes.
	 */
	private int clockMillis;
	private int gameMinutes;
	private static int[] dayNameIds = {185, 186, 187, 188, 189, 190, 191};
	private static Bitmap iconSheet;
	/**
	 * Index into locationBounds and the location byte of slotTable records.
	 */
	private int locationId = 0;
	/**
	 * Per location: left and right side lengths in tiles, the floor tile and the wall style.
	 */
	private static byte[][] locationBounds;
	/**
	 * Slot under the cursor, 0 to 19; static and shared by every instance.
	 */
	private static int selectedSlot = 0;
	private static int cursorLeftSlot = 0;
	private static int cursorUpSlot = 0;
	private static int cursorRightSlot = 0;
	private static int cursorDownSlot = 0;
	private static int[] iconOffset = new int[2];
	/**
	 * 200 five-byte records loaded by init, covering every location.
	 */
	private byte[] slotTable = new byte[1000];
	/**
	 * 20 slots of four ints for the current location, filled by rebuildSchedule.
	 */
	private int[] slotData = new int[80];
	/**
	 * Slot that gets the player marker.
	 */
	private int activeSlot = 0;
	private short[] activityIcons;
	private static short timerCount;
	private static short[][] timerRules;
	private static int[] timers;
	private short[] menuChoices;
	/**
	 * actionTable index of the action in progress, or -1.
	 */
	private int currentAction;
	private int currentMenu;
	/**
	 * Game minutes left before the current action ends.
	 */
	private int actionTimer;
	private static short[][] actionTable;
	private static byte[][] menuData;
	/**
	 * Per character, from -32767 to 32767; decays toward zero each day.
	 */
	private int[] slotProgress;
	/**
	 * Per character activityTable index, 0 at the start of a game.
	 */
	private byte[] slotKinds;
	private short[][] activityTable;
	private short effectSprite = 6;
	/**
	 * Game minutes left for the +/- marker.
	 */
	private short effectTimer = 0;
	private int money;
	/**
	 * First gain column in each skillCosts row.
	 */
	private int skillCostBase = 1;
	private int skillCostColumns = 6;
	private byte skillCount;
	private int[][] skillCosts;
	private int[] skillLevels;
	private byte currentJob;
	private byte lastJob;
	private int lastJobTime;
	private byte jobLevel;
	private int workProgress;
	private int workFailures;
	private int offeredJob;
	private boolean jobPending;
	private static short[][] jobTable;
	private static short[][] jobLevelTable;
	/**
	 * Goal bits needed to leave stages 1 to 4.
	 */
	private static final int[] stageGoalMasks = {31, 480, 7680, 57344};
	private short[][] goalTable;
	private byte progressStage;
	/**
	 * One bit per goal index.
	 */
	private int completedGoals;
	/**
	 * Upgrade bits already offered today.
	 */
	private int offeredUpgrades;
	/**
	 * Accepted upgrade bits not yet redeemed.
	 */
	private int upgradeFlags;
	/**
	 * Upgrade bit currently on offer, or -1.
	 */
	private int offeredUpgrade;
	private byte[] ingredientCounts;
	private short[] menuSelection;
	private short[] menuBuffer;
	private int decorationFlags;
	private byte traitFlags;
	private boolean upgradePurchased;
	private short[][] recipeTable;
	private short[][] itemTable;
	private int loadStep;
	private boolean jobSelected;
	private boolean activeTaskFlag;
	private boolean buffedFlag;
	/**
	 * Scratch arrays for computeRoute: eight sectors, the nearest and farthest slot in each and
	 * their squared distances.
	 */
	private static int[] nearestSlots = new int[8];
	private static int[] nearestDists = new int[8];
	private static int[] farthestSlots = new int[8];
	private static int[] farthestDists = new int[8];
	private static int[] cornerDeltas = new int[16];
	private int menuScroll = 0;
	private int blinkCounter = 0;
	private boolean blinkOn;
	private boolean lastGoalShown;
	/**
	 * 0 at home, 1 asleep, 2 at work, 3 visiting, 4 at the player's location, 5 at the door, 6
	 * about to knock.
	 */
	private static int[] taskStates = new int[6];
	/**
	 * Minutes left in each character's current state, counted down by advanceTime.
	 */
	private static int[] taskTimers = new int[6];
	/**
	 * Current location per character, or -1 when off every map.
	 */
	private static byte[] taskLocations = {5, 9, 13, 16, 20, 21};
	private byte[][] taskLocationTable;
	/**
	 * Six values per character: name text, first and last awake minute, work start and end minute,
	 * work-day mask.
	 */
	private static int[] taskTimeWindows = {164, 480, 1200, 540, 1020, 0, 165, 360, 1260, 420, 480, 0, 162, 360, 1320, 0, 0, 0, 163,
	                                        600, 1380, 960, 1320, 0, 166, 360, 1200, 0, 0, 0, 167, 420, 1260, 0, 0, 0};
	//}}}
}
