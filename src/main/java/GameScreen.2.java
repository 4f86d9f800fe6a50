import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends BaseCanvas implements GameData {

	private Image image;
	private Sprite[] sprites;
	private Sprite[] cardSprites;
	private Sprite[] customerSprites;
	private Sprite[][] cardFrames = new Sprite[11][];
	private Sprite[][] customerFrames = new Sprite[11][];
	private Sprite[][] effectFrames = new Sprite[11][];
	private Sprite[] iconSprites;
	private Sprite[] buttonSprites;
	private Sprite[] fontSprites;
	private Sprite[] hudSprites;
	private Sprite[] menuSprites;
	private Sprite[] backgroundSprites;
	private Sprite[] itemSprites;
	private Sprite[] bonusSprites;
	private Sprite[] popupSprites;
	private Sprite[] titleSprites;

	private static byte SOUND_VOLUME = 100;
	
	public static String language = "";
	
	private byte state = -4;
	private byte previousState = state;

	public Random random;
	private int count = 0;
	private byte level 								= 1;
	
	private boolean paused = false;
	private byte level_Cursor_Dir 					= -100;
	private int paletteIndex = 0;
	
    public String[] MUSIC_FILES = {
            "/Title.mid",
            "/bg1.mid",
            "/bg2.mid",
            "/bg3.mid",
            "/disco.mid",
            "/gazhal.mid"
    };
    public Player midiPlayer;
	
	private boolean autoMode						= true;
	
	private short[][] customers = new short[6][13];																							// customers data
    private short[][] cardData = new short[12][28]; 																						// cards data
    private byte[] activeCards = new byte[12]; 																							// active cards
    private short[] frameData = new short[17];
    
    private short[] depth = new short[12];
    private short[][] slotData = new short[6][4];
    
    private byte[] spriteID = new byte[8];
    private short[] spriteID2 = new short[8];		
    
    private byte activeCount = 0;
    private short sfxDelay2 = 0;
    private byte attackCount = 0;
    private byte heroIndex = 0;
	
    private byte state2 = 0;
    private short cardIndex = 0;
    
    private byte level2 = 0;
	private byte cardIndex3 = 0;
	private byte randomEvent = 0;
	
	private boolean bonusMode = false;
	private byte sfxQueue = -1;
	private byte demoIndex = 0;
	
	private byte comboCount = 0;
	private byte comboFlag = 0;
	private byte randomBuffer3 = 0;
	private byte randomBuffer2 = 0;
	private int score = 0;
	
	private short secondTarget = 0;
	private short temp2 = 0;
	private boolean scriptMode = false;
	private byte temp1 = 0;
	
	private byte comboTimer = 0;
	private byte comboStep = 0;
	private byte bonusLevel = 0;
	private byte playMode = 0;
	private boolean ended = false;
	
    public byte[] deck;					
    public byte deckIndex = 0;
    public byte deckPointer = 0;
    public byte[] deckMatrix;
    
	private boolean slideIn = true;
	private boolean slideOut = false;
	private boolean cursorMoved = false;
	
	private TiledBackground tiledBG;
	
	/**
	 * logic update
	 */
	public void update() {
		
		paletteIndex = nextPalette();

		processQueue();				// the sound manager

		if(state == 50 && !ended) {
			
            count++;		

			// adds a card after a short random delay, difficulty dependand	
			if(cardIndex3 < randomEvent && --sfxDelay2 < 0 && attackCount < 5) {
				
				dealCards(-1);									
				sfxQueue = 50;	

			}
						
			randomBuffer2 = 0;
			randomBuffer3 = 0;

			if (isKeyDown((byte) 29)) {
				state = 51;
				stopMusic();
                flushScreen();
			}
			
			if ((isAnyKeyDown())) {
				
				if (state2 == 0) {

					pollInput();
				
				}
				
				handleInput();
			}
			
			if (state2 == 0) {
				updateAutoMode();
			}
						
			flushScreen();
			cursorMoved = false;

			cardIndex = 0;
			
			queueSound(83, paletteIndex);		
			
			updateCustomers();
			
	  		if (frameData[15] == 1)
				playScriptedSequence(true);
	  		else {
	  			updateScene();
	  		}
									
			if (scriptMode)
				updateScript();
			
			// draw order: element menu, card menu, then the customers
			for (byte i = 0; i < 8; i++) {
				
				spriteID[i] = i;
			
			}
						
			spriteID2[1] = frameData[1];				// element menu visual Y pos
			spriteID2[0] = depth[1];					// card menu visual Y pos
			
			for(byte ii = 0; ii < 6; ii++)
				spriteID2[ii + 2] = customers[ii][1]; // get customers idle height

			sortByDepth();
									
			// compare and trigger jiggly money animation, ingame
			if (score > secondTarget && score < temp2 && temp1 != 1) {

				temp1 = 1;
				postEvent(75, 5121, 1);

			}

			if (score < secondTarget && temp1 != 0) {

				temp1 = 0;
				postEvent(75, 5121, 2);

			}
			
			if (score >= temp2) {

				temp1 = 2;

			}
		}
		
		else if (state != 50) {

            reloadLanguage();

	        // READY GO
			if(state == 50) {
				
				// Returning from state 51 keeps the current level instead of starting it again.
				if(previousState != 51) {
					previousState = 50;	
					initLevel();
				}							
				
				postEvent(86, 14336, 10);
				
	            if (isShown()) {
	            	playMusic(level);
                } else {
                	stopMusic();
                }
            }
		}
	}

	private void sortByDepth() {
		
		// bubble sort on the visual Y positions, keeping the draw order in step
       int steps = 0;
		// Selection-style exchange sort over the 8 draw entries: after the pass spriteID2 is
		// ascending, so entries with smaller Y are drawn first and lower ones overlap them. The
		// unused steps counter has no effect.
		for (byte i = 0; i < 8; i++) {
			
				for (int ii = i + 1; ii < 8; ii++) {
					if (spriteID2[i] > spriteID2[ii]){
						
						short tempD = spriteID2[i];
						spriteID2[i] = spriteID2[ii];
						spriteID2[ii] = tempD;
						
						// The draw-order ids move together with their Y values; swapping only
						// spriteID2 would pair each sprite with another sprite's depth.
						byte tempCI = spriteID[i];
						spriteID[i] = spriteID[ii];
						spriteID[ii] = tempCI;						
					
					}
					
				}
				
			}
		
	}

	public void playMusic(int index) {
		
        try {
            // The music index is the level number, so levels must stay within MUSIC_FILES;
            // failures are ignored and leave the game silent.
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(MUSIC_FILES[index]), "audio/midi");

            midiPlayer.realize();
            // A loop count of -1 repeats the track until it is stopped.
            midiPlayer.setLoopCount(-1);  // il -1 per le musiche che devono andare in loop
            midiPlayer.start();
			Thread.sleep(100);
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
    	
        try{
            if(midiPlayer != null) {
            	
	                // Stop, deallocate and close are each guarded on their own so one failure
	                // still lets the rest run and the player is dropped.
	                if (midiPlayer.getState() == Player.STARTED) {
	                  try { midiPlayer.stop(); } catch (Exception e) { }
	                }
	                
	                try { midiPlayer.deallocate(); } catch (Exception e) { }
	                try { midiPlayer.close(); } catch (Exception e) { }
	                
	                midiPlayer = null;
	                
	        		System.gc();
	        		Thread.sleep(100);	                
            }

        } catch(Exception e) { 	}
    }
	
    private void updateAutoMode() {
    	
		autoMode = true;
				
	        if(bonusMode) {
	        	
		        boolean lockInput = false;
	        	
	        	if (sfxQueue > -1) {
	        		
		        	lockInput = true;

		        	// Input stays locked during a queued sound unless fire is pressed while frame
		        	// slot 8 or 9 is in state 2; an unlocked pass clears the buffer and skips the
		        	// automatic step.
		        	if ((readInput() == 8) && (frameData[8] == 2 || frameData[9] == 2))
		        		lockInput = false;
		        					        	
		        	if(demoIndex == 1 && (customers[0][2] == 2 || customers[1][2] == 2))		        		
						autoMode = false;
		        									        	
	        	}
	        	
	        	if(lockInput == false) {
	        		clearInputBuffer();
	        		return;
	        	}
	        }
	        
	        if(state2 == 0 && frameData[2] == 0) {

				if(planMove()) {
								
					advanceInput();
	        	
					if(frameData[15] == 1)
			     		runSimpleAnim(frameData[5], false);
			     	else
			     		updateFrame((int)frameData[5]);
				}
				
				else {
					
					short temp456 = frameData[6];
				
					if(!slideIn) {
					
                        endTurn(false);
						
						if(slideOut) {
							
					        if (frameData[15] == 0) {
				               updateFrame(0);
					        } else {
					        	runSimpleAnim(0, false);
					        }					        
							
						}
						
					}
					
				}
			}	
    }
	
	private void handleInput() {
		
		isKeyDown((byte) 27);
		isKeyDown((byte) 2);
		isKeyDown((byte) 5);
		boolean left = isKeyDown((byte) 6);
		boolean right = isKeyDown((byte) 1);
		boolean fire = isKeyDown((byte) 8);
        
        if (state2 == 1) {

        	if (isKeyDown((byte) 16)) {
        		
        		sfxQueue = 78;
        		tiledBG.setScroll(0, 0);
        		state2 = 0;
        		return;
        		
        	}
        	
        	// move the selection to the previous or next occupied slot
        	if (left && heroIndex > -1 || right && heroIndex < activeCount) {
        		
        		byte currentSlot = -1;
        		short cardId = activeCards[heroIndex];
        		
        		for (byte ii = 0; ii < 6; ii++) {
        			if (slotData[ii][2] != -1 && slotData[ii][2] == cardId) {
        				currentSlot = ii;
        				break;
        			}
        		}
        		
        		if (currentSlot != -1) {
        			
        			if (right) {
        				for (int ii = currentSlot + 1; ii < 6; ii++) {
        					if (slotData[ii][2] != -1) {
        						cardId = slotData[ii][2];
        						break;
        					}
        				}
        			} else if (left) {
        				for (int ii = currentSlot - 1; ii > -1; ii--) {
        					if (slotData[ii][2] != -1) {
        						cardId = slotData[ii][2];
        						break;
        					}
        				}
        			}
        			
        			for (int k = 0; k < 12; k++) {
        				if (activeCards[k] == cardId) {
        					heroIndex = (byte) k;
        					break;
        				}
        			}
        		}
        	}
        	
        } else if (state2 == 2) {
        	
        	if (isKeyDown((byte) 16)) {
        		
        		sfxQueue = 78;
        		state2 = 0;
        		refreshSlots();
        		tiledBG.setScroll(0, 0);
        		postEvent(86, 14336, 10);
        		return;
        		
        	}
        	
        	byte target = currentSlot();
        	
        	// A delivery is accepted only for a customer that is waiting (state 1) and was marked
        	// as able to take the selected card (sub-state 4 from refreshSlots).
        	if (target != -1 && customers[target][2] == 1 && customers[target][3] == 4) {
        		
        		state2 = 0;
        		refreshSlots();
        		
        		byte card = activeCards[heroIndex];
        		
        		// A negative id means no card is selected; state2 is already reset, so the
        		// delivery is simply dropped.
        		if (card < 0)
        			return;
        		
        		// combo bonus for consecutive deliveries
        		if (comboFlag == 1) {
        			comboTimer = 0;
        			comboCount++;
        			comboStep = 0;
        		} else {
        			comboCount = 1;
        		}
        		
        		comboFlag = 1;
        		
        		if (comboCount > 1)
        			score += 20 * comboCount;
        		
        		if (target == cardData[card][18])
        			sfxQueue = 68;
        		
        		// The card leaves its slot so the slot can be reused by dealCards and skipped by
        		// slot navigation.
        		for (byte ii = 0; ii < 6; ii++) {
        			if (slotData[ii][2] == card) {
        				slotData[ii][2] = -1;
        				break;
        			}
        		}
        		
        		cardData[card][0] = customers[target][0];
        		cardData[card][1] = customers[target][1];
        		cardData[card][17] = 20;
        		cardData[card][2] = 3;
        		// Doubles this card field on delivery, e.g. 49 becomes 98.
        		cardData[card][12] += cardData[card][12];
        		customers[target][2] = 2;
        		customers[target][4] = card;
        		cardData[card][18] = target;
        		cardData[card][21] = 0;
        		cardData[card][15] = 10;
        		attackCount--;
        		
        		// Picks a new selection now that the delivered card has left its slot.
        		selectFirstSlot();
        		
        		short cardSize = cardData[card][3];
        		short customerSize = customers[target][5];
        		// Large customers (size 2) use base 1 and others base 5, so a two-high card fills
        		// positions base and base + 2, e.g. 1 and 3 or 5 and 7.
        		int base = customerSize == 2 ? 1 : 5;
        		
        		// Clears all four positions first so smaller cards leave the unused ones at -1.
        		customers[target][8] = -1;
        		customers[target][9] = -1;
        		customers[target][10] = -1;
        		customers[target][11] = -1;
        		
        		if (cardSize == 1) {
        			
        			// A single card sits on the side matching the customer's parity, even to side
        			// 0, odd to side 1.
        			if (target % 2 == 0) {
        				cardData[card][8] = 0;
        			} else {
        				cardData[card][8] = 1;
        			}
        			
        			if (customerSize == 2) {
        				if (cardData[card][8] == 0) {
        					customers[target][8] = 3;
        				} else {
        					customers[target][8] = 1;
        				}
        			} else if (cardData[card][8] == 0) {
        				customers[target][8] = 7;
        			} else {
        				customers[target][8] = 5;
        			}
        			
        		} else if (cardSize == 2) {
        			
        			customers[target][8] = (short) (base + 2);
        			customers[target][9] = (short) base;
        			
        		} else if (cardSize == 4) {
        			
        			customers[target][8] = 1;
        			customers[target][9] = 3;
        			customers[target][10] = 5;
        			customers[target][11] = 7;
        			
        		} else if (cardSize == 3) {
        			
        			byte leftCount = 0;
        			byte rightCount = 0;
        			
        			for (byte ii = 0; ii < cardSize; ii++) {
        				if (cardData[card][8 + ii] == 0) {
        					leftCount++;
        				} else {
        					rightCount++;
        				}
        			}
        			
        			// A three-high card counts its halves per side; two on side 0 gives positions
        			// 3, 7, 5, otherwise 1, 5, 7.
        			if (leftCount == 2) {
        				customers[target][8] = 3;
        				customers[target][9] = 7;
        				customers[target][10] = 5;
        			} else {
        				customers[target][8] = 1;
        				customers[target][9] = 5;
        				customers[target][10] = 7;
        			}
        		}
        		
        		tiledBG.setScroll(0, 0);
        	}
        }
        
        // Fire moves through the modes: 0 opens card selection, 1 moves to customer selection;
        // nothing happens with no cards in play.
        if ((fire || isKeyDown((byte) 21)) && attackCount > 0) {
        	
        	switch (state2) {
        	
        	case 0:
        		
        		postEvent(86, 14336, 10);
        		postEvent(87, 14336, 10);
        		clearInputBuffer();
        		state2 = 1;
        		tiledBG.setScroll(240, 0);
        		
        		if (demoIndex == 0)
        			sfxQueue = 51;
        		
        		if (demoIndex == 1 && attackCount == 2)
        			sfxQueue = 67;
        		
        		break;
        		
        	case 1:
        		
        		postEvent(86, 14336, 10);
        		sfxQueue = 78;
        		
        		if (demoIndex == 0)
        			sfxQueue = 52;
        		
        		state2 = 2;
        		refreshSlots();
        		tiledBG.setScroll(0, 0);
        		break;
        		
        	default:
        		break;
        	}
        }
	}
	
	private void refreshSlots() {
		
		byte anchorId = activeCards[heroIndex];
		
		for (byte ii = 0; ii < 6; ii++) {
			
			switch (state2) {			
			case 0:
				
				if (customers[ii][2] == 1)
					customers[ii][3] = 0;
				break;
			
			case 2:
				
				// With no selected card nothing can be matched, so the loop stops before reading
				// cardData[-1].
				if(anchorId == -1) {
					return;
				}
				
				// customers able to take the selected card
				if (customers[ii][2] == 1 && customers[ii][5] >= cardData[anchorId][3])
					customers[ii][3] = 4;
				
				break;
				
			default:
				break;

			}
			
		}
		
	}

    private void selectFirstSlot() {
		
		byte temp4 = 0;
		
		// Finds the first occupied slot; with none, the id stays 0 and the selection goes to
		// whichever entry holds card 0.
		for (byte i = 0; i < 6; i++) {
			
			if (slotData[i][2] != -1) {

				temp4 = (byte) slotData[i][2];
				break;
				
			}
			
		}
		
		for (int k = 0; k < 12; k++) {
			
			if (activeCards[k] == temp4) {
				heroIndex = (byte) k;
				break;
			}
	        
		}
		
	}

	private byte slotIndexForMask(int keyMask) {
		
		// Each key mask maps to one of the 6 customer slots; other input returns -1.
		if (readInput() == 131072)
            return 0;
		
		if (readInput() == 524288)
            return 1;
		
		if (readInput() == 1048576)
            return 2;
					
		if (readInput() == 4194304)
            return 3;
		
		if (readInput() == 8388608)
            return 4;
		
		if (readInput() == 33554432)
            return 5;

        return -1;
		
    }

    private byte currentSlot() {
        // The number key or its mask selects a customer slot; earlier slots win when several are
        // held.
        if (isKeyDown((byte) 17) || readInput() == 131072)
            return 0;

        else if (isKeyDown((byte) 19) || readInput() == 524288)
            return 1;

        else if (isKeyDown((byte) 20) || readInput() == 1048576)
            return 2;

        else if (isKeyDown((byte) 22) || readInput() == 4194304)
            return 3;

        else if (isKeyDown((byte) 23) || readInput() == 8388608)
            return 4;

        else if (isKeyDown((byte) 25) || readInput() == 33554432)
            return 5;

        return -1;
    }

	private void dealCards(int indexBuffer) {
        byte indexBuffer2 = (playMode == 0 ? level2 : bonusLevel);
		
		byte index = -1;
 		
       	// The respawn delay comes from the spawn table for this level and card count, so
       	// cardIndex3 must stay within its row; update only deals again once this delay drops below
       	// zero.
       	sfxDelay2 = SPAWN_DELAYS[indexBuffer2][cardIndex3];
                    	
    	for (byte i = 0; i < 12; i++) {   		
    		
    		if (cardData[i][2] == 0) {    			
    			index = i;
    			break;
    		}
    		
    	}
    	
    	if (index != -1) {
    		
    		int indexBuffer4 = indexBuffer;
 			byte cardLevel = SPAWN_TYPE_TABLE[indexBuffer2][cardIndex3];
 			
 			if(indexBuffer == -1) {

	            // Number of cards left before the deck pointer wraps; the random swap only happens
	            // when at least two remain.
	            int dealCardRandomness = (deckIndex - deckPointer);

	            if (dealCardRandomness > 1) {
		            
	                int rando2 = Math.abs(random.nextInt() % dealCardRandomness);			     	                
		                	               
	                // The first half of the test is true whenever rando2 is non-zero, so a zero
	                // roll leaves the deck as is and reads deck[cardIndex3] directly. The second
	                // half keeps the swap partner inside deck.
	                if(cardIndex3 != cardIndex3 + rando2 && cardIndex3 + rando2 < deck.length) {
	                		                      	                    	
	                    	// swaps the cards in the deck			                    	
	                    	byte deckNumber = deck[cardIndex3 + rando2]; 
	                    	// Swaps the drawn entry into position cardIndex3 so later draws pick
	                    	// from the cards still ahead of it, e.g. cardIndex3 = 2 and rando2 = 3
	                    	// exchanges deck[2] and deck[5].
	                    	deck[cardIndex3 + rando2]  = deck[cardIndex3];
	                    	deck[cardIndex3] = deckNumber;
	                    	cardLevel = deckNumber;
	                    	
	                        // deckMatrix is swapped with the same two indices so each card level
	                        // stays paired with its card-data row.
	                        byte matrix_Number = deckMatrix[cardIndex3 + rando2];

	                        deckMatrix[cardIndex3 + rando2] = deckMatrix[cardIndex3];
	                        deckMatrix[cardIndex3] = matrix_Number;
	                        indexBuffer4 = matrix_Number;
	                	                    	
	                	} else {
	                		
	                    	cardLevel = deck[cardIndex3];
	                    	indexBuffer4 = deckMatrix[cardIndex3];
	                		
	                }
	                
	            } else {		            	
	            	                
	            	cardLevel = deck[cardIndex3];
	            	indexBuffer4 = deckMatrix[cardIndex3];

	            }			            
	                
		            // deckPointer wraps back to 0 on reaching deckIndex, keeping deckIndex -
		            // deckPointer positive for the next random range.
		            deckPointer++;	                
	                if (deckPointer == deckIndex)	                	
	                	deckPointer = 0;
	            }
 			
 			// move to the next card or cycle
	        cardIndex3++;	        	        		    			        	        		
 			
 			// the level's last card can be replaced by a special one
 			if (!bonusMode && cardIndex3 == randomEvent && LEVEL_EVENTS[indexBuffer2][1] == 1) {
                		  
                indexBuffer4 = 6;
                cardLevel = 1;
 			}
 			
 			boolean xcards = false;
 			
            // Rows whose two polarity columns hold the same value are fixed cards: that value
            // becomes the stack height and polarities alternate instead of being rolled.
            if (CARD_DATA[indexBuffer4][8] == CARD_DATA[indexBuffer4][9]) {
            	
            	xcards = true;
            	cardLevel = (byte) CARD_DATA[indexBuffer4][8];
            	
            }
			
			// activeCards[activeCount] is written before activeCount grows; activeCount must stay
			// under 12 or this store goes past the array.
			activeCards[activeCount] = index;							// add the card to the array		
		
			// place the card in the first free slot
			for (byte i = 0; i < 6; i++) {
				
				if (slotData[i][2] != -1)
					continue;
			
				slotData[i][2] = index;									// cards id
				cardData[index][0] = slotData[i][0];					// slots position
				cardData[index][1] = slotData[i][1];
				cardData[index][22] = slotData[i][3];
				break;
				
			}
			
			activeCount++;
			attackCount++;
            
			cardData[index][2] = 1;										// card active						
			cardData[index][12] = 49;
			cardData[index][3] = cardLevel;							
			cardData[index][13] = CARD_DATA[indexBuffer4][2];
			cardData[index][14] = CARD_DATA[indexBuffer4][3];
			cardData[index][17] = CARD_DATA[indexBuffer4][4];
			cardData[index][20] = 0;
			cardData[index][19] = (short) indexBuffer4;						// card unique ID
			cardData[index][18] = -1;
			
			cardData[index][23] = 0;
			cardData[index][24] = 0;

			cardData[index][15] = 0;
			cardData[index][16] = 0;
			
			cardData[index][23] = 0;
			cardData[index][24] = 0;

            cardData[index][25] = 0;
			cardData[index][26] = 0;
                 
          // in later levels some cards are aimed at a customer of matching size
          if (indexBuffer2 > 4 && count % 4 == 0) {
                if (random.nextInt() % 2 == 0) {

                    for (byte i = 0; i < 6; i++) {
                        if (cardLevel == customers[i][5]) {
                            cardData[index][18] = i;
						}
					}

                } else {

                    for (int i = 5; i > -1; i--) {
                        if (cardLevel == customers[i][5]) {
                            cardData[index][18] = (short) i;
                        }
		            }		
		        }
          }
          
            int CUST_HITS = 2;
            byte slot1Hits = 0;
            byte slot2Hits = 0;
            
            // define slots for each card
            for(byte i = 0; i < cardLevel; i++) {
            	
            	cardData[index][4 +i] = CARD_DATA[indexBuffer4][10 + i];	// define card size
            	
            	// define polarity
                if (xcards == false) {
	                // Each side gets at most CUST_HITS halves; once one side reaches 2, the
	                // remaining halves are forced to the other. A stack of 4 therefore ends with 2
	                // on each side.
	                if (slot1Hits < CUST_HITS && slot2Hits < CUST_HITS) {
				
			    // Math.abs is needed because Random.nextInt() % 2 can be -1.
			    byte temp3 = (byte) Math.abs(random.nextInt() % 2);
			    
			    cardData[index][8 + i] = temp3;					// mirrored card positions
			    
			    if(temp3 == 0)
			    	slot1Hits++;
			    else
			    	slot2Hits++;
	                        
                    }
	                
	                else if (slot1Hits >= CUST_HITS) {
	                	cardData[index][8 + i] = 1;
	                }
	                
	                else if (slot2Hits >= CUST_HITS) {
	                	cardData[index][8 + i] = 0;
	                }
	                
                } else {
                	
	                	if (i % 2 == 0)
                			cardData[index][8 + i] = 1;
                		else
                			cardData[index][8 + i] = 0;
                	
                }
			
            }		
		    
		    // a two-card stack never keeps both halves on the same side
		    if (cardLevel == 2) {
		    	if (slot1Hits == CUST_HITS) {
		    		cardData[index][8] = 1;		    		
		    		
		    	} else if (slot2Hits == CUST_HITS) {
		    		cardData[index][8] = 0;
		    		
		    	}		    	
		    } 
		    	    		
			// The current selection is kept while it still points at a card in state 1 or 2;
			// otherwise the card just dealt becomes selected.
			if (activeCards[heroIndex] != -1 && (cardData[activeCards[heroIndex]][2] == 1 || cardData[activeCards[heroIndex]][2] == 2)) {
				return;
			}
			
			heroIndex = (byte) (activeCount - 1);
			return;
 		}
	}
		
}
