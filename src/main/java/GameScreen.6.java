import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements GameData {
   private Image image;
   private Sprite[] backgroundSprites;
   private Sprite[] hudSprites;
   private Sprite[] fontSprites;
   private Sprite[][] stageSprites = new Sprite[11][];
   private Sprite[][] stageOverlaySprites = new Sprite[11][];
   private Sprite[][] stageEffectSprites = new Sprite[11][];
   private Sprite[] playerSprites;
   private Sprite[] itemSprites;
   private Sprite[] customerSprites;
   private Sprite[] effectSprites;
   private static byte maxPatience = 100;
   public Random random;

   private short[][] tables = new short[6][13];
   private short[][] customers = new short[12][28];
   private short[] animFrames = new short[17];
   private short[] counters = new short[12];
   private byte[][] grid = new byte[9][12];
   private short[][] stations = new short[4][4];
   private short[][] waypoints = new short[4][3];
   private short[][] orders = new short[6][7];
   private short[] handOffsets = new short[21];
   private boolean[] stationEnabled = new boolean[9];
   private byte waypointCount = 0;
   private byte waypointIndex = 0;
   private byte tutorialMessage = -1;
   private byte tutorialStage = 0;
   private short corridorX = 0;
   private byte comboCount = 0;
   private byte lastComboAction = 0;
   private int score = 0;
   private int pendingTip = 0;
   private byte servedCount = 0;
   private byte menuSize = 0;
   private byte comboTimer = 0;
   private byte comboFlash = 0;
   private byte moodFlag = 0;
   private boolean actionDone = false;
   private int cameraX = 0;
   private int cameraY = 0;

   // Draws what the player carries in each hand, plus the order icon for served dishes.
   private void drawCarriedItems(Graphics g) {
      if(animFrames[9] != 0) {
         itemSprites[animFrames[13]].drawFrame(g,animFrames[0]+handOffsets[9]-cameraX,
                                  animFrames[1]+handOffsets[10]-cameraY,
                                  0);
         if(animFrames[9] == 2)
            itemSprites[66+animFrames[11]].drawFrame(g,animFrames[0]+handOffsets[17]-cameraX,
                                         animFrames[1]+handOffsets[18]-cameraY,
                                         0);
      }
      if(animFrames[8] != 0) {
         itemSprites[animFrames[12]].drawFrame(g,animFrames[0]+handOffsets[11]-cameraX,
                                  animFrames[1]+handOffsets[12]-cameraY,
                                  0);
         if(animFrames[8] == 2)
            itemSprites[66+animFrames[10]].drawFrame(g,animFrames[0]+handOffsets[19]-cameraX,
                                         animFrames[1]+handOffsets[20]-cameraY,
                                         0);
      }
   }

   private void performAction(boolean isKeyDown) {
      if(animFrames[2] != 0)
         return;
      int result = 0;
      actionDone = false;
      switch(animFrames[6]) {
         case 0:
            handleCounterAction();
            break;
         case 1:
            if(stations[2][2] == 0 && (animFrames[9] == 0 || animFrames[8] == 0)) {
               actionDone = true;
               // The first hand (animFrames[8]) is filled before the second; item sprite 7 is what
               // gets placed in the claimed hand.
               if(animFrames[8] == 0) {
                  animFrames[8] = 4;
                  animFrames[12] = 7;
               } else if(animFrames[9] == 0) {
                  animFrames[9] = 4;
                  animFrames[13] = 7;
               }
               setPlayerAnimation(0);
               stations[2][2] = 2;
               stations[2][3] = 75;
            }
            break;
         case 2:
            // Hand states 3 and 4 are dropped without further effect; state 2 is a dish tied to an
            // order, so dropping it also breaks any running combo and resets that order.
            if(animFrames[8] == 3 || animFrames[8] == 4) {
               actionDone = true;
               animFrames[8] = 0;
               if(tutorialStage == 0)
                  tutorialMessage = 66;
               if(tutorialStage == 1 && tables[0][2] == 1 && tables[1][2] == 1)
                  tutorialMessage = 77;
            } else if(animFrames[8] == 2) {
               actionDone = true;
               lastComboAction = -1;
               comboCount = 0;
               animFrames[8] = 0;
               // orders[n][1] holds the customer slot the dish belongs to. A customer still
               // waiting (8 or 9) gets the order set back to state 2 with a count of 50; a
               // customer in state 20 has the order cleared and unlinked with -1.
               short slot = orders[animFrames[10]][1];
               if(customers[slot][2] == 8 || customers[slot][2] == 9) {
                  orders[animFrames[10]][0] = 2;
                  orders[animFrames[10]][3] = 50;
               } else if(customers[slot][2] == 20) {
                  orders[animFrames[10]][0] = 0;
                  orders[animFrames[10]][2] = -1;
               }
            }
            // Both hands are checked on one press, so a single action can empty both at once.
            if(animFrames[9] == 3 || animFrames[9] == 4) {
               actionDone = true;
               animFrames[9] = 0;
            } else if(animFrames[9] == 2) {
               actionDone = true;
               lastComboAction = -1;
               comboCount = 0;
               animFrames[9] = 0;
               short slot = orders[animFrames[11]][1];
               if(customers[slot][2] == 8 || customers[slot][2] == 9) {
                  orders[animFrames[11]][0] = 2;
                  orders[animFrames[11]][3] = 50;
               } else if(customers[slot][2] == 20) {
                  orders[animFrames[11]][0] = 0;
                  orders[animFrames[11]][2] = -1;
               }
            }
            break;

         case 3:
            {
               short tableIndex = animFrames[7];
               int freeHand = -1;
               if(animFrames[8] == 0)
                  freeHand = 0;
               else if(animFrames[9] == 0)
                  freeHand = 1;
               // Customer interaction happens only when the table's state (tables[n][2]) is 2;
               // tables[n][4] then holds the seated customer's slot.
               if(tables[tableIndex][2] == 2) {
                  short customer = tables[tableIndex][4];
                  short customerState = customers[customer][2];

                  // Handing over a state-4 item works only in states 20, 18 or below 13, and only
                  // when the key is down. It adds 20 patience, capped at 99 (for example 85 + 20 =
                  // 105 becomes 99), except in state 12, which gets no bonus.
                  if(customerState == 20 || customerState == 18 || customerState < 13) {
                     int released = 0;
                     if(isKeyDown && animFrames[8] == 4) {
                        animFrames[8] = 0;
                        released = 1;
                     } else if(isKeyDown && animFrames[9] == 4) {
                        animFrames[9] = 0;
                        released = 1;
                     }

                     if(released != 0) {
                        actionDone = true;
                        if(customers[customer][2] != 12)
                           customers[customer][12] += 20;
                        if(customers[customer][12] >= 100)
                           customers[customer][12] = 99;
                        customers[customer][23]++;
                        customers[customer][20] = 0;
                        if(customers[customer][2] == 10 || customers[customer][2] == 11)
                           customers[customer][25] = 250;
                        // State 12 always moves to 11, or to 10 when patience ends above 40.
                        // Because of that, the switch below sees 10 or 11, not 12.
                        if(customers[customer][2] == 12) {
                           moodFlag = 2;
                           customers[customer][2] = 11;
                           customers[customer][21] = 7;
                           if(customers[customer][12] > 40) {
                              customers[customer][2] = 10;
                              customers[customer][21] = 6;
                           }
                        }
                        // The switch moves impatient states back to their calm forms once patience
                        // is above 40. Cases 14 and 15 also test for below 40, but that branch
                        // can't be reached inside this guard, so they always become 13.
                        if(customers[customer][12] > 40) {
                           switch(customers[customer][2]) {
                              case 6:
                              case 7:
                                 customers[customer][2] = 5;
                                 customers[customer][21] = 2;
                                 break;

                              case 9:
                                 customers[customer][2] = 8;
                                 customers[customer][21] = 0;
                                 break;

                              case 11:
                                 customers[customer][2] = 10;
                                 customers[customer][21] = 6;
                                 break;

                              case 14:
                              case 15:
                                 if(customers[customer][12] < 40) {
                                    customers[customer][2] = 16;
                                    customers[customer][21] = 5;
                                 } else {
                                    customers[customer][2] = 13;
                                    customers[customer][21] = 8;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }
                     }
                  }

                  // customerState was read before the hand-over above, so these branches use the
                  // state from before any change made by that step.
                  if(customerState == 5 || customerState == 6 || customerState == 7) {
                     // Taking the order needs a free hand.
                     if(freeHand == -1) {
                        onActionFailed();
                        return;
                     }

                     actionDone = true;
                     if(tutorialStage == 0)
                        tutorialMessage = 58;
                     else if(tutorialStage == 1 && orders[0][0] != 0)
                        tutorialMessage = 72;

                     // Combo rule: repeating the same kind of action (here 2, taking an order)
                     // raises comboCount and restarts its timer; any other kind restarts it at 1.
                     // From the second step on, each step adds 20 × comboCount, so steps 2, 3 and
                     // 4 give 40, 60 and 80.
                     if(lastComboAction == 2) {
                        comboTimer = 0;
                        comboCount++;
                        comboFlash = 0;
                     } else
                        comboCount = 1;
                     lastComboAction = 2;
                     if(comboCount > 1)
                        score += 20*comboCount;

                     animFrames[8+freeHand] = 1;
                     // The dish is random in 44..44+menuSize. nextInt()%n can be negative, so
                     // Math.abs keeps it in range; with menuSize 3 this gives 44..47.
                     animFrames[12+freeHand] = (short)(44+Math.abs(random.nextInt()%(menuSize+1)));
                     customers[customer][2] = 8;
                     customers[customer][21] = 0;
                     customers[customer][17] = GameData.CUSTOMER_TYPES[customers[customer][19]][6];
                     customers[customer][24]++;
                     // The hand's order slot (animFrames[10] or [11]) is stored so the dish can
                     // later be matched against orders[slot][1].
                     animFrames[10+freeHand] = attachOrder(8+freeHand, customer);
                     // A customer with patience below 40 waits in the impatient state 9 rather
                     // than 8.
                     if(customers[customer][12] < 40) {
                        customers[customer][2] = 9;
                        customers[customer][21] = 5;
                     }
                  } else if(customerState == 13 || customerState == 14 || customerState == 15) {
                     // Collecting the bill needs a free hand.
                     if(freeHand == -1) {
                        onActionFailed();
                        return;
                     }

                     if(lastComboAction == 4) {
                        comboTimer = 0;
                        comboCount++;
                        comboFlash = 0;
                     } else
                        comboCount = 1;
                     lastComboAction = 4;
                     if(comboCount > 1)
                        score += 20*comboCount;

                     servedCount++;
                     // The tip is set to 15 per unit of customers[n][3] before completeCustomer
                     // and clearTable run.
                     pendingTip = 15 * customers[customer][3];
                     completeCustomer(customer);
                     clearTable(customers[customer][18]);
                     actionDone = true;
                     // The leaving state depends on patience: below 40 gives the unhappy exit 16
                     // with an extra animation on 88 + table index, otherwise state 17.
                     if(customers[customer][12] < 40) {
                        customers[customer][2] = 16;
                        customers[customer][21] = 5;
                        setAnimation(88+customers[customer][18], 9217, 0);
                        customers[customer][15] = 10;
                     } else {
                        customers[customer][2] = 17;
                        customers[customer][21] = 11;
                        customers[customer][15] = 10;
                     }
                     if(tutorialStage == 0)
                        tutorialMessage = 64;
                  } else if(customerState == 8 || customerState == 9) {
                     // Serving the dish that matches this customer's order.
                     if(animFrames[8] == 2 && customer == orders[animFrames[10]][1]) {
                        actionDone = true;
                        customers[customer][20] = 0;
                        customers[customer][25] = GameData.CUSTOMER_TYPES[customers[customer][19]][1];
                        orders[animFrames[10]][0] = 0;
                        animFrames[8] = 0;
                        customers[customer][2] = 10;
                        customers[customer][21] = 6;
                        customers[customer][14] = GameData.CUSTOMER_TYPES[customers[customer][19]][3];
                        tables[customers[customer][18]][3] = 2;
                        // nextInt()%2 is either 0 or ±1, so 15 and 19 come up about equally often.
                        tables[customers[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tables[customers[customer][18]][12] = 0;

                        if(lastComboAction == 3) {
                           comboTimer = 0;
                           comboCount++;
                           comboFlash = 0;
                        } else
                           comboCount = 1;
                        lastComboAction = 3;
                        if(comboCount > 1)
                           score += 20*comboCount;

                        if(tutorialStage == 0)
                           tutorialMessage = 62;
                     }

                     if(animFrames[9] == 2 && customer == orders[animFrames[11]][1]) {
                        customers[customer][20] = 0;
                        customers[customer][25] = GameData.CUSTOMER_TYPES[customers[customer][19]][1];
                        actionDone = true;
                        orders[animFrames[11]][0] = 0;
                        animFrames[9] = 0;
                        customers[customer][2] = 10;
                        customers[customer][21] = 6;
                        customers[customer][14] = GameData.CUSTOMER_TYPES[customers[customer][19]][3];
                        tables[customers[customer][18]][3] = 2;
                        tables[customers[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tables[customers[customer][18]][12] = 0;

                        if(lastComboAction == 3) {
                           comboTimer = 0;
                           comboCount++;
                           comboFlash = 0;
                        } else
                           comboCount = 1;
                        lastComboAction = 3;
                        if(comboCount > 1)
                           score += 20*comboCount;

                        // The post-decrement compares the value before it drops: 20 lowers to 19
                        // but does not trigger, while 19 does. Only the second-hand branch does
                        // this.
                        if(customers[customer][12]-- < 20)
                           customers[customer][21] = 7;
                     }

                     if(tutorialStage == 1 && customers[0][2] == 10 && customers[1][2] == 10)
                        tutorialMessage = 74;
                  } else if(customerState == 20) {
                     // State 20 is a replacement dish. Delivering it sends the customer back to
                     // state 4 with a count of 50, adds 20 patience capped at 99, and gives a flat
                     // 50 points on top of any combo bonus.
                     if(customer == orders[animFrames[10]][1] && animFrames[8] == 2) {
                        actionDone = true;
                        orders[animFrames[10]][0] = 0;
                        animFrames[8] = 0;
                        tables[customers[customer][18]][3] = 2;
                        tables[customers[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tables[customers[customer][18]][12] = 0;
                        customers[customer][21] = 1;
                        customers[customer][2] = 4;
                        customers[customer][13] = 50;
                        customers[customer][12] += 20;
                        if(customers[customer][12] >= 100)
                           customers[customer][12] = 99;
                        customers[customer][26] = 1;
                        tutorialMessage = 78;
                        if(lastComboAction == 6) {
                           comboTimer = 0;
                           comboCount++;
                           comboFlash = 0;
                        } else
                           comboCount = 1;
                        lastComboAction = 6;
                        if(comboCount > 1)
                           score += 20*comboCount;
                        score += 50;
                        addScorePopup(50, customers[customer][0], customers[customer][1]);
                     }

                     if(customer == orders[animFrames[11]][1] && animFrames[9] == 2) {
                        actionDone = true;
                        orders[animFrames[11]][0] = 0;
                        animFrames[9] = 0;
                        tables[customers[customer][18]][3] = 2;
                        tables[customers[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tables[customers[customer][18]][12] = 0;
                        customers[customer][26] = 1;
                        customers[customer][12] += 20;
                        if(customers[customer][12] >= 100)
                           customers[customer][12] = 99;
                        customers[customer][21] = 1;
                        customers[customer][2] = 4;
                        customers[customer][13] = 50;
                        tutorialMessage = 78;
                        if(lastComboAction == 6) {
                           comboTimer = 0;
                           comboCount++;
                           comboFlash = 0;
                        } else
                           comboCount = 1;
                        lastComboAction = 6;
                        if(comboCount > 1)
                           score += 20*comboCount;
                        score += 50;
                        addScorePopup(50, customers[customer][0], customers[customer][1]);
                     }
                  }
               }
               break;
            }

         case 4:
            // The tutorial step is updated after handleTableAction runs. Message 55 moves to 56
            // exactly once; otherwise 61 is shown unless 56 or 78 is already up.
            handleTableAction(4, animFrames[7]);
            if(tutorialMessage == 55 && tutorialStage == 0) {
               tutorialMessage = 56;
               break;
            }
            if(tutorialMessage != 55
                  && tutorialMessage != 56
                  && tutorialMessage != 78
                  && tutorialStage == 0)
               tutorialMessage = 61;
            break;
         default:
            break;
      }
      // Every branch that succeeds sets actionDone, so any press that does nothing, including an
      // unknown animFrames[6], falls through to onActionFailed.
      if(!actionDone)
         onActionFailed();
   }

   /**
    * The animation row is picked by what is held. Empty hands use offset 0, first hand only 4,
    * second only 8, both 12. Index 4 is an alias of 3; with exactly one hand full it maps to the
    * opposite single-hand block, e.g. first hand with index 4 gives offset 8 + 3 = 11, frame 11.
    */
   private void setPlayerAnimation(int index) {
      int original = index;
      switch(index) {
         case 4:
            index = 3;
            break;
         default:
            break;
      }

      byte offset = 0;
      if(animFrames[8] != 0 && animFrames[9] != 0)
         offset = 12;
      else if(animFrames[8] != 0) {
         offset = 4;
         if(original == 4) {
            offset = (byte)(8+index);
            index = 0;
         }
      }
      else if(animFrames[9] != 0) {
         offset = 8;
         if(original == 4) {
            offset = (byte)(4+index);
            index = 0;
         }
      }

      setAnimation(0, 0x0802, index+offset);
   }

   private void setPlayerWalkAnimation(int index, boolean addoff) {
      int original = index;
      switch(index) {
         case 4:
            index = 3;
            break;
         default:
            break;
      }

      byte offset = 0;
      // Index 53 skips both the offset and the walk base of 16, so frame 53 is used exactly as
      // given.
      if(index == 53)
         offset = 0;
      else if(animFrames[8] != 0 && animFrames[9] != 0)
         offset = 12;
      else if(animFrames[8] != 0) {
         offset = 4;
         if(original == 4) {
            offset = (byte)(8+index);
            index = 0;
         }
      }
      else if(animFrames[9] != 0) {
         offset = 8;
         if(original == 4) {
            offset = (byte)(4+index);
            index = 0;
         }
      }
      if(index == 53)
         setAnimation(0, 0x0802, index);
      else
         setAnimation(0, 0x0802, 16+index+offset);
   }

   private void setHelperAnimation(int index) {
      int original = index;
      switch(index) {
         case 4:
            index = 3;
            break;
         default:
            break;
      }
      int offset = 0;
      // The helper has only two blocks: offset 4 when either counters[7] or counters[8] is set,
      // and index 4 becomes frame 8 in that case.
      if(counters[7] != 0 || counters[8] != 0) {
         offset = 4;
         if(original == 4) {
            offset = 8;
            index = 0;
         }
      }
      setAnimation(1, 0x0801, index+offset);
   }

   // True when every grid row in [lo, hi) holds val in column col.
   private boolean isRangeEqual(int lo, int hi, int col, int val) {
      for(int i = lo; i < hi; ++i) {
         if(grid[i][col] != val)
            return false;
      }
      return true;
   }

   // Picks the next destination and fills the waypoint list leading to it.
   private boolean planPath() {
      // Rows 4, 6 and 8 hold table pairs: target/2*2 + 4 gives row 4 for tables 0–1, 6 for 2–3 and
      // 8 for 4–5. Odd tables stand on the right side, reached from column +7, or +5 in row 6, and
      // approached 10 pixels to the right instead of the left.
      byte targetRow = 0;
      int targetColumn = 0;
      short currentRow = animFrames[3];
      short currentColumn = animFrames[4];
      short targetX = 0;
      short targetY = 0;
      int action = 0;
      int found = 0;
      byte target = findTarget(0);
      byte order = target == -1 ? (byte)-1 : findOrder(target);
      short previousAction = animFrames[6];

      // A found target with a pending order goes to that order's x position along the station row
      // (action 4). With no target, the held key chooses station 1, 2 or 0 instead.
      if(target != -1 && order != -1) {
         found = 1;
         targetX = orders[target][4];
         targetY = stations[0][1];
         targetColumn = 2;
         targetRow = 2;
         action = 4;
         animFrames[7] = target;
      } else if(target == -1) {
         if(getKeyState() == 1024 && stationEnabled[0]) {
            found = 1;
            targetX = stations[2][0];
            targetY = stations[0][1];
            targetColumn = 1;
            action = 1;
            targetRow = 2;
         } else if(getKeyState() == 8) {
            found = 1;
            targetX = (short)(stations[1][0]-20);
            targetY = stations[1][1];
            targetColumn = 10;
            action = 2;
         } else if(getKeyState() == 262144) {
            found = 1;
            targetX = stations[0][0];
            targetY = stations[0][1];
            targetColumn = 3;
            action = 0;
            targetRow = 2;
         }
      } else if(tables[target][2] != 0) {
         found = 1;
         waypointCount = 0;
         action = 3;
         animFrames[7] = target;
         animFrames[6] = (short)action;
         short tableX = tables[target][0];
         targetY = tables[target][1];
         targetRow = (byte)(4 + target/2*2);
         targetColumn = targetRow == 6 ? 3 : 2;
         if(target % 2 != 0) {
            targetColumn += targetRow == 6 ? 5 : 7;
            targetX = (short)(tableX + 10);
         } else
            targetX = (short)(tableX - 10);
      }

      // Walking starts only when the cell changes. animFrames[3] and [4] are set to the target
      // cell up front, so the next plan starts from where the walk ends.
      if(found != 0 && (currentRow != targetRow || currentColumn != targetColumn)) {
         int blocked = 0;
         animFrames[2] = 1;
         animFrames[6] = (short)action;
         if(blocked == 0 && currentRow == targetRow) {
            waypointIndex = 0;
            animFrames[3] = targetRow;
            animFrames[4] = (short)targetColumn;
            // On the same row, a single horizontal waypoint is enough. This is the only path that
            // resets waypointIndex before adding waypoints.
            setWaypoint(targetX, targetY, (short)0, waypointCount++);
            animFrames[5] = horizontalDirection(currentColumn, targetColumn);
            return true;
         }
         // Grid rows strictly between the two rows are checked; -1 marks a free cell, and the
         // range is flipped so lo is always less than hi.
         int fromRow = currentRow + 1;
         short toRow = targetRow;
         if(currentRow > targetRow) {
            fromRow = targetRow + 1;
            toRow = currentRow;
         }
         // Straight path along the target column.
         if(isRangeEqual(fromRow, toRow, targetColumn, -1)) {
            animFrames[5] = horizontalDirection(currentColumn, targetColumn);
            setWaypoint(targetX, animFrames[1], animFrames[5], waypointCount++);
            setWaypoint(targetX, targetY, verticalDirection(currentRow, targetRow), waypointCount++);
            animFrames[3] = targetRow;
            animFrames[4] = (short)targetColumn;
            return true;
         }
         // Straight path along the current column.
         if(isRangeEqual(fromRow, toRow, currentColumn, -1)) {
            animFrames[5] = verticalDirection(currentRow, targetRow);
            setWaypoint(animFrames[0], targetY, animFrames[5], waypointCount++);
            setWaypoint(targetX, targetY, horizontalDirection(currentColumn, targetColumn), waypointCount++);
            animFrames[3] = targetRow;
            animFrames[4] = (short)targetColumn;
            return true;
         }
         // Otherwise go around through the corridor.
         int direction = corridorX > animFrames[0] ? 4 : 3;
         animFrames[5] = (short)direction;
         short pathY = animFrames[1];
         if(previousAction == 2) {
            int offset = 0;
            if(targetY > tables[0][1])
               pathY = tables[0][1];
            else
               pathY = targetY;
            animFrames[5] = 2;
            setWaypoint(animFrames[0], pathY, (short)2, waypointCount++);
         }
         setWaypoint(corridorX-15, pathY, (short)direction, waypointCount++);
         if(action != 2) {
            setWaypoint(corridorX-15, targetY, verticalDirection(currentRow, targetRow), waypointCount++);
            setWaypoint(targetX, targetY, (short)(corridorX < targetX ? 4 : 3), waypointCount++);
            animFrames[3] = targetRow;
            animFrames[4] = (short)targetColumn;
            return true;
         }
         // Trips to station 2 (action 2) come back up to the station row before the last
         // horizontal and vertical legs, which uses up to 5 waypoints. The waypoints array holds
         // only 4, so the count must stay within that.
         setWaypoint(corridorX-15, stations[0][1], (short)1, waypointCount++);
         int finalDirection = corridorX < targetX ? 4 : 3;
         setWaypoint(targetX, stations[0][1], (short)finalDirection, waypointCount++);
         setWaypoint(targetX, targetY, (short)1, waypointCount++);
         animFrames[3] = targetRow;
         animFrames[4] = (short)targetColumn;
         return true;
      }
      // Action 4 inside the same cell still moves the player along the row to the order's x, using
      // one waypoint.
      if(found != 0 && action == 4 && currentRow == targetRow && currentColumn == targetColumn && animFrames[0] != targetX) {
         animFrames[2] = 1;
         waypointCount = 1;
         waypointIndex = 0;
         animFrames[3] = targetRow;
         animFrames[4] = (short)targetColumn;
         animFrames[6] = (short)action;
         animFrames[7] = (short)target;
         setWaypoint(targetX, targetY, (short)0, 0);
         animFrames[5] = animFrames[0] < targetX ? (short)4 : (short)3;
         return true;
      }
      return false;
   }

   private void setWaypoint(int x, int y, short dtype, int index) {
      waypoints[index][0] = (short)x;
      waypoints[index][1] = (short)y;
      waypoints[index][2] = dtype;
   }

   /**
    * Direction codes: 1 up, 2 down, 3 left, 4 right, with 0 meaning none. Equal rows count as up
    * and equal columns as right.
    */
   private byte verticalDirection(int val1, int val2) {
      return val1 < val2 ? (byte)2 : (byte)1;
   }

   private byte horizontalDirection(int val1, int val2) {
      return val2 < val1 ? (byte)3 : (byte)4;
   }

   public void handleCommand(int keyCode) {
      // Command 1 restarts the level, 3 switches to state 3, and 2 or any other value does
      // nothing.
      if(keyCode == 1) {
         resetLevel();
         setState(1);
      } else if(keyCode != 2 && keyCode == 3) {
         setState(3);
      }
   }
}
