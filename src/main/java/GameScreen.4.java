import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Gameplay screen: customer state updates, walker movement and drawing.
public class GameScreen extends BaseCanvas implements GameData
{

  private Image backgroundImage;
  private Sprite[] uiSprites;
  private Sprite[] furnitureSprites;
  private Sprite[] propSprites;
  private Sprite[][] customerSprites = new Sprite[11][];
  private Sprite[][] customerOverlaySprites = new Sprite[11][];
  private Sprite[] menuSprites;
  private Sprite[] walkerSprites;
  private Sprite[] iconSprites;
  private Sprite[] effectSprites;
  private Sprite[] panelSprites;
  private Sprite[] fontSprites;
  private Sprite[] hudSprites;
  private Sprite[] digitSprites;
  public short tickDelay = 30;
  public Random random;
  private int paletteIndex = 0;
  private short[][] actorData = new short[6][13];
  // One row of state per customer.
  private short[][] cardInfo = new short[12][28];
  // Queue of customer indices, in order of arrival.
  private byte[] activeSlots = new byte[12];
  // Pending removals as (slot, reason) pairs.
  private byte[] mapColFlags = new byte[24];
  private short[] counters = new short[12];
  // Waypoints of the current walk: x, y, direction.
  private short[][] dropTable = new short[4][3];
  private short[][] bulletTable = new short[6][7];
  private short[] drawOffsets = new short[21];
  private short[][] cellStates = new short[6][4];
  private byte animFrame = 0;
  private byte animDelay = 0;
  private byte hitCooldown = 0;
  private byte activeCount = 0;
  private short spawnTimer = 0;
  private byte attackCount = 0;
  private byte comboCount2 = 0;
  private byte gameMode = 0;
  private short activeTable = 0;
  private byte difficulty = 0;
  private byte bossTimer = 0;
  private boolean bonusRound = false;
  private byte pendingSound = -1;
  private byte bonusStep = 0;
  private byte bonusState = 0;
  private int score = 0;
  private int bonusScore = 0;
  private byte busyCount = 0;
  private byte bonusRate = 0;
  private byte altLevel = 0;
  private byte useAltLevel = 0;
  private byte alertLevel = 0;
  private byte bonusRowsCleared = 10;
  public byte flashLevel = 0;
  private boolean animating = false;
  private int cameraX3 = 0;
  private int cameraY2 = 0;

  // Advances every queued customer's state by one tick.
  private void updateCustomers()
  {
    if (activeCount < 1)
    {
      return;
    }
    busyCount = 0;
    byte lastBusyCustomer = 0;
    for (byte slot = 0; slot < activeCount; slot++)
    {
      byte customer = activeSlots[slot];
      // This first pass only counts busy customers before any state changes. A customer is busy
      // when its state is nonzero and either column 20 is above 9 or the state is 12. busyCount
      // and lastBusyCustomer are then used by states 10 and 11 in the second pass.
      if (cardInfo[customer][2] == 0 || cardInfo[customer][20] <= 9 && cardInfo[customer][2] != 12)
      {
        continue;
      }
      busyCount++;
      lastBusyCustomer = customer;
      if (cardInfo[customer][2] != 12)
        continue;
      // In state 12, column 17 counts down and, when it reaches zero, refills to 5 by spending one
      // unit of column 12. Once column 12 is used up, column 17 keeps going negative without being
      // refilled.
      if (cardInfo[customer][17] <= 0 && cardInfo[customer][12] > 0)
      {
        cardInfo[customer][17] = 5;
        cardInfo[customer][12]--;
      }
      cardInfo[customer][17]--;
    }

    // Customers that leave during this pass are only queued, through queueRemoval. processRemovals
    // runs after the loop, so activeSlots is never shifted while slot is still indexing it.
    for (byte slot = 0; slot < activeCount; slot++)
    {
      byte customer = activeSlots[slot];
      short state = cardInfo[customer][2];
      if (state == 0)
        continue;
      bonusState++;
      switch (state)
      {
        case 1: // '\001'
          cardInfo[customer][24]++;
          // The post-decrement fires one tick after the counter reaches zero. For example, a
          // counter set to 3 is checked as 3, 2, 1, 0 and then -1, so the branch runs on the fifth
          // tick.
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = (short)(GameData.CUSTOMER_STATS[cardInfo[customer][19]][4] + bonusRate);
            // The comparison uses column 12's value before the decrement. The state check means
            // only state 1 can move to 2 here, so state 2 falls through to the exhaustion test
            // below.
            if (cardInfo[customer][12]-- < 25 && cardInfo[customer][2] == 1)
            {
              cardInfo[customer][2] = 2;
              break;
            }
            if (cardInfo[customer][12] >= 1)
              break;
            // If the leaving customer is the selected slot while gameMode is 2, the mode is
            // dropped before the slot disappears.
            if (slot == comboCount2 && gameMode == 2)
            {
              gameMode = 0;
              refreshSlots();
            }
            bonusRowsCleared--;
            cardInfo[customer][2] = 0;
            queueRemoval(slot, (byte)1);
            // The score is clamped at zero, so the -200 shown by addScoreText can exceed what is
            // actually deducted.
            score -= 200;
            if (score < 0)
              score = 0;
            addScoreText(-200, cardInfo[customer][0], cardInfo[customer][1]);
          }
          continue;

        // This case repeats state 1 exactly. The 1 to 2 switch inside it can never fire because
        // the state is already 2.
        case 2: // '\002'
          cardInfo[customer][24]++;
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = (short)(GameData.CUSTOMER_STATS[cardInfo[customer][19]][4] + bonusRate);
            if (cardInfo[customer][12]-- < 25 && cardInfo[customer][2] == 1)
            {
              cardInfo[customer][2] = 2;
              break;
            }
            if (cardInfo[customer][12] >= 1)
              break;
            if (slot == comboCount2 && gameMode == 2)
            {
              gameMode = 0;
              refreshSlots();
            }
            bonusRowsCleared--;
            cardInfo[customer][2] = 0;
            queueRemoval(slot, (byte)1);
            score -= 200;
            if (score < 0)
              score = 0;
            addScoreText(-200, cardInfo[customer][0], cardInfo[customer][1]);
          }
          continue;

        case 3: // '\003'
          if (cardInfo[customer][15]-- < 0)
          {
            cardInfo[customer][21] = 1;
            cardInfo[customer][2] = 4;
            cardInfo[customer][13] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][2];
            if (bonusStep == 0)
            {
              pendingSound = 53;
            }
            else if (bonusStep == 1 && attackCount == 1)
            {
              pendingSound = (byte)69;
            }
          }
          continue;

        case 4: // '\004'
          if (cardInfo[customer][13]-- < 0)
          {
            // With difficulty 0, only bonusStep 0 takes this branch. Otherwise random.nextInt() %
            // 3 is in -2..2, so roughly one tick in three matches. Column 26 being nonzero blocks
            // the branch, which limits it to once per customer.
            if (difficulty == 0 && bonusStep == 0 && cardInfo[customer][26] == 0
                || difficulty != 0 && random.nextInt() % 3 == 0 && cardInfo[customer][26] == 0)
            {
              cardInfo[customer][2] = 20;
              cardInfo[customer][21] = 2;
              // Column 18 picks the row in bulletTable and actorData that belongs to this
              // customer.
              bulletTable[cardInfo[customer][18]][0] = 2;
              bulletTable[cardInfo[customer][18]][2] = -1;
              bulletTable[cardInfo[customer][18]][6] = 0;
              if (bonusRound)
                bulletTable[cardInfo[customer][18]][3] = 100;
              else
                bulletTable[cardInfo[customer][18]][3] = 75;
              bulletTable[cardInfo[customer][18]][1] = customer;
              cardInfo[customer][15] = 275;
              spawnTimer += 50;
              pendingSound = (byte)54;
              continue;
            }
            cardInfo[customer][2] = 18;
            cardInfo[customer][21] = 2;
            // The entry state depends on how much of column 12 is left: 40 or more gives state 18,
            // 20 to 39 gives state 6, and below 20 gives state 7.
            if (cardInfo[customer][12] < 20)
            {
              cardInfo[customer][2] = 7;
              cardInfo[customer][21] = 4;
            }
            else if (cardInfo[customer][12] < 40)
            {
              cardInfo[customer][2] = 6;
              cardInfo[customer][21] = 3;
            }
            cardInfo[customer][15] = 5;
            pendingSound = (byte)57;
            // With bonusStep 1, the sound depends on the combined states of customers 0 and 1, not
            // only this one.
            if (bonusStep == 1)
              if ((cardInfo[0][2] == 5 || cardInfo[0][2] == 18) && cardInfo[1][2] < 5 || cardInfo[0][2] < 5 && (cardInfo[1][2] == 5 || cardInfo[1][2] == 18))
              {
                pendingSound = (byte)70;
              }
              else if ((cardInfo[0][2] == 5 || cardInfo[0][2] == 18) && (cardInfo[1][2] == 5 || cardInfo[1][2] == 18))
              {
                pendingSound = (byte)70;
              }
              else if (cardInfo[0][2] > 5 && cardInfo[1][2] == 8 || cardInfo[0][2] == 8 && cardInfo[1][2] > 5)
              {
                pendingSound = (byte)71;
              }
            continue;
          }
          continue;

        case 5: // '\005'
          cardInfo[customer][24]++;
          animating = true;
          activeTable = cardInfo[customer][18];
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][5];
            // Column 12 is checked before the decrement, so 40 stays in state 5 for one more step
            // and 39 moves on. A value already below 20 skips state 6 entirely.
            if (cardInfo[customer][12]-- < 40)
            {
              cardInfo[customer][2] = 6;
              cardInfo[customer][21] = 3;
              if (cardInfo[customer][12] < 20)
              {
                cardInfo[customer][2] = 7;
                cardInfo[customer][21] = 4;
              }
            }
          }
          continue;

        case 6: // '\006'
          animating = true;
          activeTable = cardInfo[customer][18];
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][5];
            if (cardInfo[customer][12]-- < 20)
            {
              cardInfo[customer][2] = 7;
              cardInfo[customer][21] = 4;
            }
          }
          continue;

        case 7: // '\007'
          animating = true;
          activeTable = cardInfo[customer][18];
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][5];
            if (cardInfo[customer][12]-- < 1)
            {
              // Column 26 is set only when state 20 has been passed through. It decides which
              // value goes into the table's column 3 and column 13 when the customer finishes.
              if (cardInfo[customer][26] > 0)
              {
                actorData[cardInfo[customer][18]][3] = 2;
                cardInfo[customer][13] = 4;
              }
              else
              {
                actorData[cardInfo[customer][18]][3] = 0;
                cardInfo[customer][13] = 1;
              }
              cardInfo[customer][15] = 10;
              cardInfo[customer][2] = 16;
              cardInfo[customer][21] = 5;
              // The effect id is offset by the table index in column 18.
              triggerEffect(88 + cardInfo[customer][18], 9217, 0);
            }
          }
          continue;

        case 8: // '\b'
          cardInfo[customer][24]++;
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][6];
            if (cardInfo[customer][12]-- < 40)
            {
              cardInfo[customer][2] = 9;
              cardInfo[customer][21] = 5;
            }
          }
          continue;

        case 9: // '\t'
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][6];
            if (cardInfo[customer][12]-- < 1)
            {
              releaseEnemy((short)customer);
              if (cardInfo[customer][26] > 0)
              {
                actorData[cardInfo[customer][18]][3] = 2;
                cardInfo[customer][13] = 4;
              }
              else
              {
                actorData[cardInfo[customer][18]][3] = 0;
                cardInfo[customer][13] = 1;
              }
              cardInfo[customer][15] = 10;
              cardInfo[customer][2] = 16;
              cardInfo[customer][21] = 5;
              triggerEffect(88 + cardInfo[customer][18], 9217, 0);
            }
          }
          break;

        case 10: // '\n'
        case 11: // '\013'
          // While another customer is busy, every other waiting customer has its timer held at
          // 200, so only lastBusyCustomer advances.
          if (busyCount > 0 && lastBusyCustomer != customer)
          {
            cardInfo[customer][25] = 200;
          }
          if (cardInfo[customer][25]-- < 0)
          {
            if (busyCount == 0)
            {
              cardInfo[customer][25] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][1];
            }
            else
            {
              cardInfo[customer][25] = (short)(GameData.CUSTOMER_STATS[cardInfo[customer][19]][1] + 150);
            }
            cardInfo[customer][20]++;
            // While anyone is busy, column 20 cannot go past 7, so the step to 10 (state 12) only
            // happens when nobody is busy.
            if (busyCount != 0 && cardInfo[customer][20] > 7)
            {
              cardInfo[customer][20] = 7;
            }
            if (cardInfo[customer][20] == 7)
            {
              cardInfo[customer][2] = 11;
              cardInfo[customer][21] = 7;
            }
            if (cardInfo[customer][20] == 10)
            {
              busyCount++;
              if (alertLevel == 0)
                alertLevel = 1;
              cardInfo[customer][25] += 30;
              cardInfo[customer][2] = 12;
              cardInfo[customer][21] = 5;
            }
          }
          // Column 14 is the wait limit. When it runs out, the customer leaves waiting through
          // state 19, 14 or 15, depending on the column 12 level (40 or more, 20 to 39, or below
          // 20).
          if (cardInfo[customer][14]-- < 0)
          {
            cardInfo[customer][2] = 19;
            actorData[cardInfo[customer][18]][3] = 2;
            actorData[cardInfo[customer][18]][12] = 0;
            actorData[cardInfo[customer][18]][7] = 23;
            cardInfo[customer][21] = 8;
            cardInfo[customer][24] = 0;
            if (cardInfo[customer][12] < 20)
            {
              cardInfo[customer][2] = 15;
              cardInfo[customer][21] = 10;
            }
            else if (cardInfo[customer][12] < 40)
            {
              cardInfo[customer][2] = 14;
              cardInfo[customer][21] = 9;
            }
            cardInfo[customer][15] = 5;
            if (bonusStep == 0)
              pendingSound = (byte)63;
            else
              pendingSound = (byte)75;
          }
          // Every 70 ticks of column 14, the table's column 12 goes up by one, capped at 3.
          if (cardInfo[customer][14] % 70 == 0 && actorData[cardInfo[customer][18]][12] < 3)
          {
            actorData[cardInfo[customer][18]][12]++;
          }
          continue;

        case 12: // '\f'
          activeTable = cardInfo[customer][18];
          if (cardInfo[customer][25]-- < 0)
          {
            cardInfo[customer][25] = (short)(GameData.CUSTOMER_STATS[cardInfo[customer][19]][1] + 200);
            cardInfo[customer][20]++;
            // When column 20 reaches 13 in state 12, the customer moves to state 16 and raises
            // alertLevel to 2.
            if (cardInfo[customer][20] >= 13)
            {
              actorData[cardInfo[customer][18]][3] = 3;
              cardInfo[customer][13] = 4;
              actorData[cardInfo[customer][18]][12] = 0;
              alertLevel = 2;
              cardInfo[customer][15] = 10;
              cardInfo[customer][2] = 16;
              cardInfo[customer][21] = 5;
              triggerEffect(88 + cardInfo[customer][18], 9217, 0);
            }
          }
          continue;

        case 13: // '\r'
          activeTable = cardInfo[customer][18];
          cardInfo[customer][24]++;
          animating = true;
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][7];
            if (cardInfo[customer][12]-- < 40)
            {
              cardInfo[customer][2] = 14;
              cardInfo[customer][21] = 9;
            }
          }
          continue;

        case 14: // '\016'
          activeTable = cardInfo[customer][18];
          animating = true;
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][7];
            if (cardInfo[customer][12]-- < 20)
            {
              cardInfo[customer][2] = 15;
              cardInfo[customer][21] = 10;
            }
          }
          continue;

        case 15: // '\017'
          activeTable = cardInfo[customer][18];
          animating = true;
          if (cardInfo[customer][17]-- < 0)
          {
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][7];
            if (cardInfo[customer][12]-- < 1)
            {
              actorData[cardInfo[customer][18]][3] = 3;
              cardInfo[customer][13] = 4;
              actorData[cardInfo[customer][18]][12] = 0;
              cardInfo[customer][15] = 10;
              cardInfo[customer][2] = 16;
              cardInfo[customer][21] = 5;
              triggerEffect(88 + cardInfo[customer][18], 9217, 0);
            }
          }
          continue;

        case 16: // '\020'
          if (cardInfo[customer][15]-- < 0)
          {
            cardInfo[customer][2] = 0;
            queueRemoval(slot, (byte)2);
            actorData[cardInfo[customer][18]][2] = cardInfo[customer][13];
            // A customer that still has column 12 left is removed without a penalty. Only an
            // exhausted one costs 200 and decrements bonusRowsCleared.
            if (cardInfo[customer][12] > 0)
            {
              actorData[cardInfo[customer][18]][3] = 3;
              actorData[cardInfo[customer][18]][2] = 4;
              actorData[cardInfo[customer][18]][12] = 0;
              continue;
            }
            score -= 200;
            if (score < 0)
              score = 0;
            bonusRowsCleared--;
            addHint(-200, cardInfo[customer][0], cardInfo[customer][1]);
            if (actorData[cardInfo[customer][18]][2] != 1)
            {
              enqueue(cardInfo[customer][18]);
            }
          }
          continue;

        case 17: // '\021'
          if (cardInfo[customer][15]-- < 0)
          {
            // Type 6 customers have their rank recorded and are then stored as type 4.
            if (cardInfo[customer][19] == 6)
            {
              updateRank(customer);
              cardInfo[customer][19] = 4;
            }
            cardInfo[customer][2] = 0;
            actorData[cardInfo[customer][18]][3] = 3;
            actorData[cardInfo[customer][18]][2] = 4;
            actorData[cardInfo[customer][18]][12] = 0;
            queueRemoval(slot, (byte)2);
          }
          continue;

        case 18: // '\022'
          if (cardInfo[customer][15]-- < 0)
          {
            cardInfo[customer][24] = 0;
            cardInfo[customer][2] = 5;
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][5];
          }
          continue;

        case 19: // '\023'
          animating = true;
          if (cardInfo[customer][15]-- < 0)
          {
            cardInfo[customer][2] = 13;
            cardInfo[customer][17] = GameData.CUSTOMER_STATS[cardInfo[customer][19]][7];
            actorData[cardInfo[customer][18]][12] = 0;
            actorData[cardInfo[customer][18]][7] = 23;
            actorData[cardInfo[customer][18]][12] = 0;
          }
          continue;

        case 20: // '\024'
          if (cardInfo[customer][15]-- < 0)
          {
            releaseEnemy((short)customer);
            // Setting column 26 makes the next pass through state 4 skip the branch that led here.
            cardInfo[customer][26] = 1;
            cardInfo[customer][21] = 1;
            cardInfo[customer][2] = 4;
            cardInfo[customer][13] = 40;
            cardInfo[customer][24] = 0;
            pendingSound = (byte)78;
          }
          continue;
      }
    }

    processRemovals();
  }

  // Pays out for a customer; the base value drops as the customer's counter runs low.
  private void collectPayment(int customer)
  {
    // Penalty steps: above 80 gives 0, 61 to 80 gives 1, 41 to 60 gives 2, 21 to 40 gives 3, and
    // 20 or less gives 10. For example, patience 50 gives a base of stat 14 minus twice stat 15.
    int patience = cardInfo[customer][12];
    int multiplier = cardInfo[customer][3];
    short row[] = cardInfo[customer];
    int penaltyLevel = 0;
    int payment = 0;
    short type = row[19];
    if (patience > 80)
      penaltyLevel = 0;
    else if (patience > 60)
      penaltyLevel = 1;
    else if (patience > 40)
      penaltyLevel = 2;
    else if (patience > 20)
      penaltyLevel = 3;
    else
      penaltyLevel = 10;
    int baseValue = GameData.CUSTOMER_STATS[type][14] - penaltyLevel * GameData.CUSTOMER_STATS[type][15];
    // A zero or negative base pays only bonusScore, with no multiplier.
    if (baseValue > 0)
    {
      payment = baseValue * multiplier + bonusScore;
      addHint(payment, cardInfo[customer][0], cardInfo[customer][1] + 20);
      score += payment;
    }
    else
    {
      addHint(bonusScore, cardInfo[customer][0], cardInfo[customer][1] + 20);
      score += bonusScore;
    }
  }

  /**
   * Entries are stored as (slot, reason) pairs in a 24-byte array, which holds up to 12 removals
   * before processRemovals resets hitCooldown.
   */
  private void queueRemoval(byte slot, byte reason)
  {
    mapColFlags[hitCooldown++] = slot;
    mapColFlags[hitCooldown++] = reason;
  }

  // Removes the queued slots and shifts the rest of the queue down.
  private void processRemovals()
  {
    // useAltLevel chooses whether the spawn delay is read from the LEVEL_STATS row for altLevel or
    // for difficulty.
    byte level = useAltLevel == 0 ? difficulty : altLevel;
    for (byte entry = 0; entry < hitCooldown; entry += 2)
    {
      if (mapColFlags[entry] == -1)
        continue;
      byte removed = activeSlots[mapColFlags[entry]];
      activeSlots[mapColFlags[entry]] = -1;
      // Reason 1 is a customer who left unserved. It also frees the cellStates entry holding that
      // customer and reselects the first slot.
      if (mapColFlags[entry + 1] == 1)
      {
        for (byte cell = 0; cell < 6; cell++)
        {
          if (cellStates[cell][2] != removed)
            continue;
          cellStates[cell][2] = -1;
          break;
        }

        selectFirstSlot();
        if (gameMode == 2)
          refreshSlots();
      }
      // The selected customer is remembered by value before the shift, so comboCount2 keeps
      // pointing at the same customer after the slots move down.
      byte selected = activeSlots[comboCount2];
      for (int index = mapColFlags[entry]; index < activeCount; index++)
      {
        activeSlots[index] = activeSlots[index + 1];
        if (selected == activeSlots[index + 1])
          comboCount2 = (byte)index;
      }

      activeCount--;
      if (mapColFlags[entry + 1] == 1)
      {
        attackCount--;
        spawnTimer = 125;
        // After a reason 1 removal the next spawn waits 125 ticks, or 1200 when bossTimer is a
        // multiple of the level's column 0.
        if (bossTimer % GameData.LEVEL_STATS[level][0] == 0)
          spawnTimer = 1200;
      }
      // The pair is marked as done so the -1 check above skips it.
      mapColFlags[entry] = -1;
      mapColFlags[entry + 1] = -1;
      if (removed != -1 && cardInfo[removed][19] == 6)
      {
        bonusRowsCleared--;
        log(" LEVEL OVER CUSTOMER_TYPE_CRITIC removed from queue ");
      }
    }
    hitCooldown = 0;
  }

  private void sendEvent(int j, int k, int l)
  {
    triggerEffect(j, k, l);
  }

  private void updateRank(int customer)
  {
    // Column 12 divided by 20 gives 0 to 4 for values 0 to 99, and anything above 85 becomes 5.
    // For example, 70 gives 3 and 90 gives 5.
    flashLevel = (byte)(cardInfo[customer][12] / 20);
    if (cardInfo[customer][12] > 85)
      flashLevel = 5;
  }

  // Moves the walker along its waypoints and picks its next target.
  private void updateScript()
  {
    updateLayer(1, paletteIndex);
    byte startWaypoint = animDelay;
    int walkFrame = 0;
    // The walker moves 4 pixels per tick toward the current waypoint.
    int step = 4;
    switch (counters[2])
    {
      case 0: // '\0'
      {
        byte next = dequeue();
        if (next != -1)
        {
          if (planPath(next))
            selectWalkFrame(counters[3]);
          break;
        }
        for (byte table = 0; table < 6; table++)
        {
          // This condition is true only when column 2 is 4. The first such table is queued once
          // when nothing else is waiting.
          if (actorData[table][2] == 0 || actorData[table][2] != 4)
            continue;
          enqueue(table);
          break;
        }

        break;
      }

      case 2: // '\002'
        // The walker pauses while counters[11] goes from 0 to 5, and plans on the seventh call.
        if (counters[11]++ > 5)
        {
          boolean planned;
          // With both hands full (counters 7 and 8), the walker always heads for target 25 and
          // does not take the next queued table.
          if (counters[7] != 0 && counters[8] != 0)
          {
            planned = planPath(25);
          }
          else
          {
            byte next = dequeue();
            if (next == -1)
            {
              planned = planPath(25);
            }
            else
            {
              planned = planPath(next);
            }
          }
          if (planned)
          {
            selectWalkFrame(counters[3]);
          }
        }
        break;

      case 3: // '\003'
        switch (counters[3])
        {
          case 1: // '\001'
            counters[1] -= step;
            if (counters[1] <= dropTable[animDelay][1])
            {
              // The position snaps to the waypoint so a 4-pixel step never overshoots it.
              // animDelay then moves on to the next waypoint.
              counters[1] = dropTable[animDelay][1];
              animDelay++;
            }
            break;

          case 2: // '\002'
            counters[1] += step;
            if (counters[1] >= dropTable[animDelay][1])
            {
              counters[1] = dropTable[animDelay][1];
              animDelay++;
            }
            break;

          case 3: // '\003'
            counters[0] -= step;
            if (counters[0] <= dropTable[animDelay][0])
            {
              counters[0] = dropTable[animDelay][0];
              animDelay++;
            }
            break;

          case 4: // '\004'
            if (counters[7] == 0 && counters[8] == 0)
              walkFrame = 2;
            counters[0] += step;
            if (counters[0] >= dropTable[animDelay][0])
            {
              counters[0] = dropTable[animDelay][0];
              animDelay++;
            }
            break;
        }
        if (startWaypoint != animDelay)
        {
          // animDelay indexes dropTable and animFrame holds the number of waypoints, so reaching
          // animFrame means the walk has ended.
          if (animDelay < animFrame)
          {
            counters[3] = dropTable[animDelay][2];
            selectWalkFrame(counters[3]);
          }
          else
          {
            // Mode 2 is an arrival that empties both hands. Any other arrival makes the walker
            // wait in state 2 and try to pick up at table counters[9].
            if (counters[6] == 2)
            {
              counters[7] = 0;
              counters[8] = 0;
              if (bonusStep == 0)
              {
                pendingSound = 66;
              }
              if (bonusStep == 1 && actorData[0][2] == 1 && actorData[1][2] == 1)
              {
                pendingSound = 77;
              }
              counters[2] = 0;
            }
            else
            {
              counters[2] = 2;
              counters[11] = 0;
              short table = counters[9];
              if (actorData[table][3] == 3 || actorData[table][3] == 2 || actorData[table][2] == 4)
              {
                // The item goes into the first free hand, which is counters[7] if empty, otherwise
                // counters[8].
                if (counters[7] == 0)
                  counters[7] = 3;
                else
                  counters[8] = 3;
                actorData[table][2] = 1;
                actorData[table][3] = 0;
                if (gameMode == 2)
                  refreshSlots();
              }
            }
            selectWalkFrame(0);
            // Direction 5 matches no move case, so the walker stands still until a new path is
            // planned.
            counters[3] = 5;
            animDelay = 0;
            animFrame = 0;
          }
        }
        break;
    }
    counters[10] = (short)walkFrame;
  }

  // Draws the walker; the carried icons go behind it when moving up or right.
  private void paintCharacters(Graphics g)
  {
    boolean iconsDrawn = false;
    // Directions 4 and 1 are right and up, so the icons are drawn first and the walker covers
    // them.
    if (counters[3] == 4 || counters[3] == 1)
    {
      paintIcons(g);
      iconsDrawn = true;
    }
    loadCoreFrames();
    drawSprite(g, walkerSprites, 1, counters[0] - cameraX3, counters[1] - cameraY2, counters[10]);
    if (!iconsDrawn)
    {
      paintIcons(g);
    }
  }

  private void paintIcons(Graphics g)
  {
    // With both hands full, sprite 43 is drawn in addition to sprite 42 at the same position.
    if (counters[7] != 0 && counters[8] != 0)
      if (counters[3] == 1)
        iconSprites[43].drawFrame(g, counters[0] + drawOffsets[11] - cameraX3, counters[1] + drawOffsets[12] - cameraY2, 0);
      else
        iconSprites[43].drawFrame(g, counters[0] + drawOffsets[9] + 10 - cameraX3, counters[1] + drawOffsets[12] - cameraY2, 0);
    if (counters[7] != 0 || counters[8] != 0)
      if (counters[3] == 1)
        iconSprites[42].drawFrame(g, counters[0] + drawOffsets[11] - cameraX3, counters[1] + drawOffsets[12] - cameraY2, 0);
      else
        iconSprites[42].drawFrame(g, counters[0] + drawOffsets[9] + 10 - cameraX3, counters[1] + drawOffsets[12] - cameraY2, 0);
  }

}
