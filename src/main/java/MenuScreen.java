/**
 * Runs the screens around play: the sound prompt, splash, loading, title and stage menus, the
 * story scroll, settings, pause, high scores, help, about and a confirmation page. Each of
 * enterState, update, paint, pressKey and paintSoftKeys switches on the controller's state number.
 * enterState fills the items, title, selection and panel geometry that paint and pressKey then
 * read, so it has to run after every state change. update advances timers, resource loading and
 * scrolling, while pressKey moves the selection and calls setState. The static confirmContinue and
 * pendingStage carry a choice into state 16 until the player answers it.
 */
public final class MenuScreen
  implements GameLoop
{
  private GameController controller;
  private GameProgress progress;
  /**
   * Shown only by the overlay that paint draws when GameScreen.showSoundId is set.
   */
  public byte soundId = 0;

  /**
   * The four fonts are static and shared by every instance, so a colour set on one of them affects
   * every screen that uses it.
   */
  public static final BitmapFont smallFont = new BitmapFont((short)3, GameScreen.smallFontWidths, (byte)9, GameScreen.smallFontChars);
  public static final BitmapFont bodyFont = new BitmapFont((short)4, GameScreen.bodyFontWidths, (byte)11, GameScreen.bodyFontChars);
  public static final BitmapFont headingFont = new BitmapFont((short)5, GameScreen.headingFontWidths, (byte)13, GameScreen.headingFontChars);
  public static final BitmapFont softKeyFont = new BitmapFont((short)8, GameScreen.softKeyFontWidths, (byte)8, GameScreen.softKeyFontChars);
  /**
   * Frame counter with several uses: a 0..9 blink cycle in states 2, 3 and 13, a splash timer in
   * state 1, a pre-scroll delay in state 14 and a finish counter in state 12.
   */
  private int tick = 0;
  /**
   * Lines shown by the current screen: menu labels, wrapped text rows or high-score names,
   * depending on the state enterState last handled.
   */
  private String[] items;
  private String title;
  /**
   * Its meaning depends on the state: the highlighted menu row, the highlighted name letter slot,
   * the first visible text line, or the stage index in 0..maxLevel.
   */
  private int selectedIndex;
  /**
   * Key to auto-repeat in states 7 to 9, or -9999 once released.
   */
  private int repeatKey;
  private int repeatDelay = 0;
  /**
   * Pending "On"/"Off" text for the two settings rows, edited by key presses and applied to
   * SoundPlayer only on confirm.
   */
  private String[] values = new String[2];
  private int panelWidth = 0;
  private int panelHeight = 0;
  private int panelX = 0;
  private int panelY = 0;
  /**
   * Number of text lines that fit in the panel, used both for paging and for the scroll arrows.
   */
  private int visibleRows;
  /**
   * Next resource step to load in state 12, counted up to SpriteAtlas.SPRITE_COUNT.
   */
  private short loadProgress = 0;
  /**
   * Five indexes into the 27-character alphabet string, one per letter of the name being entered.
   */
  private int[] nameLetters = new int[5];
  /**
   * Set by any key except -6 during the story scroll to triple its speed, and cleared by
   * releaseKey.
   */
  public boolean fastScroll = false;
  /**
   * Static, so the value survives the move into state 16: true when the question came from stage
   * select, false when it came from New Game.
   */
  public static boolean confirmContinue;
  /**
   * Encoded stage from encodeStage, kept until state 16 confirms it.
   */
  public static byte pendingStage;
  /**
   * Centre x and tip rows of the up and down arrows drawn in the title and stage-select bars.
   */
  int arrowX = 88;
  int arrowUpY = 161;
  int arrowDownY = 182;
  /**
   * Top y of the first story line, which counts down from 180 as the text scrolls.
   */
  public int scrollY = 180;
  
  public MenuScreen(GameController controller, GameProgress progress)
  {
    this.controller = controller;
    this.progress = progress;
    // Colour -1 is applied to all four shared fonts, so each new instance resets them.
    bodyFont.setColor(-1);
    smallFont.setColor(-1);
    headingFont.setColor(-1);
    softKeyFont.setColor(-1);
  }
  
  public final void enterState()
  {
    // Default panel: x = (176 - 117) / 2 = 29 and y = (208 - 108) / 2 + 20 = 70, centred a little
    // below the middle.
    this.panelWidth = 117;
    this.panelHeight = 108;
    this.panelX = ((176 - this.panelWidth) / 2);
    this.panelY = ((208 - this.panelHeight) / 2 + 20);
    // Eight pixels of margin are taken off the panel height, and each row uses the small font
    // height plus 2 pixels of spacing.
    this.visibleRows = ((this.panelHeight - 8) / (smallFont.getHeight() + 2));
    // Each screen opens on its first row or letter; the states that start elsewhere set their own.
    this.selectedIndex = 0;
    switch (this.controller.getState())
    {
    case 3: 
      // With play state 1 the menu gets a seventh item, Resume Game, and opens on it at index 6.
      if (this.controller.getPlayState() == 1)
      {
        this.items = new String[] { "New Game", "Continue", "High Score", "Settings", "Instructions", "About", "Resume Game" };
        this.selectedIndex = 6;
        return;
      }
      this.items = new String[] { "New Game", "Continue", "High Score", "Settings", "Instructions", "About" };
      this.selectedIndex = 0;
      return;
    case 2: 
      // The press-any-key screen starts the music without looping.
      SoundPlayer.play(0, false);
      return;
    case 12: 
      // Reloading starts from step 0, and tick is reset so the finish counter in update starts
      // again.
      this.loadProgress = 0;
      this.tick = 0;
      return;
    case 13: 
      // Stage select opens on the highest unlocked stage.
      if (this.progress.maxLevel != 0) {
        this.selectedIndex = this.progress.maxLevel;
      } else {
        this.selectedIndex = 0;
      }
      this.tick = 0;
      return;
    case 14: 
      this.tick = 0;
      this.selectedIndex = 0;
      // Story lines start at y 180 and move up from there.
      this.scrollY = 180;
      // The story text is wrapped to the panel width, and update scrolls it at 19 pixels per line.
      this.items = bodyFont.wrap(("With a tidal wave of sorrow, the silent Sub roars... " + " Most convoy ships of World Nautical are spoiled by frequent tsunamis or torpedo attacks." + " It is believed that the opponent camp has launched a counterattack underwater." + " The Spy, a militant submarine is sent to explore and struggle an Ultimate Torpedo to destroy the Panel of Torpedo Tube of the opponent camp. ").toCharArray(), this.panelWidth);
      return;
    case 4: 
    case 5: 
      // Values are copied from the current SoundPlayer flags, so leaving without confirming
      // discards the edits.
      this.items = new String[2];
      this.items[0] = "Sound";
      if (SoundPlayer.isSoundOn()) {
        this.values[0] = "On";
      } else {
        this.values[0] = "Off";
      }
      this.items[1] = "Vibration";
      if (SoundPlayer.isVibrationOn()) {
        this.values[1] = "On";
      } else {
        this.values[1] = "Off";
      }
      this.title = "Settings";
      return;
    case 6: 
      this.items = new String[] { "Resume Game", "Settings", "Back to Title" };
      this.title = "Paused";
      this.selectedIndex = 0;
      return;
    case 16: 
      // Three wrapped lines of warning, shown by paintList with the yes/no soft keys.
      this.items = bodyFont.wrap(("Warning!\n" + "The current game data will be lost!\n" + "Are you sure?").toCharArray(), this.panelWidth);
      return;
    case 10: 
      // Name-entry screen; paintScoreEntry takes its rows from these names.
      this.items = this.progress.getHighScoreNames();
      this.title = "High Score";
      return;
    case 7: 
      // The high-score table uses a 104-pixel panel, so y = (208 - 104) / 2 + 20 = 72, with rows
      // sized from the body font plus 6.
      this.panelWidth = 117;
      this.panelHeight = 104;
      this.panelX = ((176 - this.panelWidth) / 2);
      this.panelY = ((208 - this.panelHeight) / 2 + 20);
      this.visibleRows = (this.panelHeight / (bodyFont.getHeight() + 6));
      this.items = this.progress.getHighScoreNames();
      this.title = "High Score";
      return;
    case 8: 
      // Help text wrapped with the small font to the panel width and paged by paintItems.
      this.items = smallFont.wrap(("Clear the way to The Panel of Torpedo Tube. You will be attacked during exploration. Evade from their attacks.\n\nIf your submarine is either being bombarded or about to reach the Panel, it will be struggled as an Ultimate Torpedo to destroy The Panel of Torpedo Tube.\n\nAn extra life will be rewarded once you have reached 8000 points.\n\n2/Up: Move Upwards (The submarine sinks and go forward if no adjustments on direction are made)\n5/Fire: Stop the Engine if the Power Bar is Full (It cannot be stopped when it is in Torpedo mode)\n\nLeft Softkey:  Back to Title\nRight Softkey: Pause").toCharArray(), this.panelWidth);
      this.title = "Instructions";
      return;
    case 9: 
      StringBuffer stringBuffer = new StringBuffer("Seabird Soft\nThe Submarine\n");
      // version line only when the property looks like "x.y"
      String version = this.controller.getProperty("MIDlet-Version");
      // For example "1.0" gives "V.1.0", while "10.2" or an empty value gives no version text.
      String versionText = (version != null) && (!version.trim().equals("")) && (version.length() >= 2) && (version.charAt(1) == '.') ? "V." + version : "";
      stringBuffer.append(versionText + "\n");
      stringBuffer.append("\nProgram by Seabird Soft.\n(c) Seabird Soft 2007.\nAll Rights Reserved.\nhttp://corp.\nseabirdsoft.example");
      this.items = smallFont.wrap(stringBuffer.toString().toCharArray(), this.panelWidth);
      this.title = "About";
      return;
    }
  }
  
  public final void stopSound()
  {
    SoundPlayer.stop();
  }
  
  /**
   * Restarts the music in every state except 0, 1, 5 and 6.
   */
  public final void playStateMusic()
  {
    switch (this.controller.getState())
    {
    case 5: 
    case 6: 
    case 0: 
    case 1: 
      return;
    }
    SoundPlayer.play(0, false);
  }
  
  public final void update()
  {
    switch (this.controller.getState())
    {
    case 2: 
      // Cycles 0..9; paint shows blinking text while tick is at most 6, so 7 of every 10 frames.
      this.tick += 1;
      this.tick %= 10;
      return;
    case 1: 
      this.tick += 1;
      // The splash stays for 21 updates, then hands over to loading in state 12.
      if (this.tick > 20)
      {
        this.controller.setState((byte)12);
        return;
      }
      break;
    case 3: 
      this.tick += 1;
      this.tick %= 10;
      return;
    case 7: 
    case 8: 
    case 9: 
      // repeat the held key once after a short delay
      if ((this.repeatKey != -9999) && (this.repeatDelay > 0))
      {
        // pressKey sets repeatDelay back to 5 each time, so a held key fires again every fifth
        // update until releaseKey stores -9999.
        this.repeatDelay -= 1;
        if (this.repeatDelay == 0) {
          pressKey(this.repeatKey);
        }
      }
      return;
    case 13: 
      this.tick += 1;
      this.tick %= 10;
      // Animates sprite sequence 18 on the stage-select screen.
      SpriteAtlas.advanceFrame(18, false);
      return;
    case 14: 
      // Scrolling waits until tick reaches 6, then moves 1 pixel per update, or 3 while a key is
      // held.
      if (this.tick > 5) {
        this.scrollY -= (this.fastScroll ? 3 : 1);
      } else {
        this.tick += 1;
      }
      // The story ends once its last line is above y 30; with 10 lines that happens when scrollY +
      // 171 < 30.
      if (this.scrollY + (this.items.length - 1) * 19 < 30)
      {
        this.progress.stage = 0;
        this.controller.setPlayState((byte)0);
        this.controller.setState((byte)11);
      }
      break;
    case 4: 
    case 5: 
      break;
    case 12: 
      long deadline;
      // While loading continues the loop sets tick to 0; once all steps are done tick grows by 1
      // per update, and the state changes on the fourth update after loading ends.
      if ((this.tick > 2) && (this.tick != 0)) {
        this.controller.setState((byte)2);
      }
      deadline = System.currentTimeMillis();
      // load resources in slices of about 400 ms per frame
      while (this.loadProgress < SpriteAtlas.SPRITE_COUNT)
      {
        this.tick = 0;
        // Each step loads one resource through GameScreen.loadStep, indexed by loadProgress.
        this.controller.getGameScreen().loadStep(this.loadProgress);
        // Only the first ten steps also load a sound, and a failed sound load is skipped so
        // loading still finishes.
        if (this.loadProgress < 2 * 5) {
          try
          {
            SoundPlayer.loadSound((byte)this.loadProgress);
          }
          catch (Exception ignored) {}
        }
        this.loadProgress = ((short)(this.loadProgress + 1));
        // The time check comes after the step, so every update loads at least one step, even a
        // slow one.
        if (System.currentTimeMillis() > deadline + 400L) {
          break;
        }
      }
      this.tick += 1;
      return;
    case 10: 
    case 11: 
    case 15: 
    default: 
      return;
    }
  }
  
  public final void paint(Graphics graphics)
  {
    switch (this.controller.getState())
    {
    case 1: 
      paintSplash(graphics);
      break;
    case 3: 
      paintMenu(graphics);
      break;
    case 6: 
      paintPause(graphics);
      break;
    case 4: 
      paintSettings(graphics);
      break;
    case 5: 
      paintOptions(graphics);
      break;
    case 10: 
      paintScoreEntry(graphics);
      break;
    case 7: 
      paintHighScores(graphics);
      break;
    case 8: 
      paintInstructions(graphics);
      break;
    case 9: 
      paintAbout(graphics);
      break;
    case 11: 
    default: 
      break;
    case 12: 
      paintLoading(graphics);
      break;
    case 2: 
      paintPressAnyKey(graphics);
      break;
    case 0: 
      graphics.setColor(1);
      graphics.fillRect(0, 0, 176, 208);
      paintBackground(graphics);
      paintSoftKeys(graphics);
      // Shift binds looser than minus, so the y is (208 - height) / 2; the same pattern centres
      // images elsewhere.
      bodyFont.drawAligned(graphics, 88, 208 - bodyFont.getHeight() >> 1, "Enable Sound?", (byte)1);
      break;
    case 13: 
      paintStageSelect(graphics);
      break;
    case 16: 
      paintList(graphics);
      break;
    case 14: 
      paintCredits(graphics);
    }
    // The red debug line is drawn after every screen, so the clip is reset first.
    graphics.resetClip();
    graphics.setColor(16711680);
    if (GameScreen.showSoundId)
    {
      // The overlay shows soundId and whether GameScreen.soundEnabled is set.
      String text = "SoundID " + this.soundId + " (" + (GameScreen.soundEnabled ? "1)" : "2)");
      graphics.drawString(text, 5, 5);
    }
  }
  
  private static void paintSplash(Graphics graphics)
  {
    graphics.setColor(16777214);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(1, 176 - graphics.getImageWidth(1) >> 1, 208 - graphics.getImageHeight(1) >> 1);
  }
  
  private void paintPressAnyKey(Graphics graphics)
  {
    graphics.drawImage(2, 0, 0);
    graphics.drawImage(0, 176 - SpriteAtlas.spriteWidths[0] >> 1, 10);
    // Blinks with the tick cycle from update.
    if (this.tick <= 6) {
      bodyFont.drawAligned(graphics, 88, 156, "Press Any Key", (byte)1);
    }
  }
  
  private void paintLoading(Graphics graphics)
  {
    graphics.setColor(1);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(2, 0, 0);
    graphics.drawImage(0, 176 - SpriteAtlas.spriteWidths[0] >> 1, 10);
    // Integer percent; for example 37 of 148 steps gives 25.
    int percent = this.loadProgress * 100 / SpriteAtlas.SPRITE_COUNT;
    if (this.loadProgress < SpriteAtlas.SPRITE_COUNT) {
      bodyFont.drawAligned(graphics, 88, 190 - SpriteAtlas.spriteHeights[4], "Loading... " + percent + "%", (byte)1);
    } else {
      bodyFont.drawAligned(graphics, 88, 190 - SpriteAtlas.spriteHeights[4], "Completed", (byte)1);
    }
    graphics.resetClip();
    graphics.setColor(16777214);
    // The frame is 103 wide from x 36, and the fill starts at 38 and is percent pixels wide, so
    // 100% ends at 138, inside the frame.
    graphics.drawRect(36, 194, 103, 9);
    graphics.fillRect(38, 196, percent, 6);
  }
  
  /**
   * Shared frame for the panel screens: sprite group 1 at both side edges, then group 2 at the
   * origin.
   */
  public static void paintBackground(Graphics graphics)
  {
    SpriteAtlas.drawSprites(graphics, 1, 1, 40);
    SpriteAtlas.drawSprites(graphics, 1, 176 - SpriteAtlas.spriteWidths[146] - 1, 40);
    graphics.setColor(1);
    SpriteAtlas.drawSprites(graphics, 2, 0, 0);
  }
  
  private void paintStageSelect(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(142, 0, 0);
    SpriteAtlas.drawSprites(graphics, 0, 0, 166);
    SpriteAtlas.drawSprites(graphics, 0, 140, 166);
    graphics.resetClip();
    graphics.drawImage(145, (176 - SpriteAtlas.spriteWidths[145]) / 2, 154);
    graphics.setColor(1);
    // Each arrow is drawn twice: first one pixel down and right in colour 1, then again in colour
    // -2038052 at its own place, which gives it an offset edge.
    graphics.fillTriangle(this.arrowX - 3 + 1, this.arrowUpY + 1, this.arrowX + 1, this.arrowUpY - 5 + 1, this.arrowX + 3 + 1, this.arrowUpY + 1);
    graphics.fillTriangle(this.arrowX - 3 + 1, this.arrowDownY + 1, this.arrowX + 1, this.arrowDownY + 5 + 1, this.arrowX + 3 + 1, this.arrowDownY + 1);
    graphics.setColor(-2038052);
    graphics.fillTriangle(this.arrowX - 3, this.arrowUpY, this.arrowX, this.arrowUpY - 5, this.arrowX + 3, this.arrowUpY);
    graphics.fillTriangle(this.arrowX - 3, this.arrowDownY, this.arrowX, this.arrowDownY + 5, this.arrowX + 3, this.arrowDownY);
    graphics.drawImage(147, 0, 208 - SpriteAtlas.spriteHeights[147]);
    // Three stages per group: index 4 reads "Stage 2-2".
    String text = "Stage " + (this.selectedIndex / 3 + 1) + "-" + (this.selectedIndex % 3 + 1);
    headingFont.drawAligned(graphics, 88, 167, text, (byte)1);
    paintSoftKeys(graphics);
  }
  
  private void paintMenu(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    
    graphics.drawImage(142, 0, 0);
    SpriteAtlas.drawSprites(graphics, 0, 0, 166);
    SpriteAtlas.drawSprites(graphics, 0, 140, 166);
    graphics.resetClip();
    graphics.drawImage(145, (176 - SpriteAtlas.spriteWidths[145]) / 2, 154);
    
    graphics.setColor(1);
    graphics.fillTriangle(this.arrowX - 3 + 1, this.arrowUpY + 1, this.arrowX + 1, this.arrowUpY - 5 + 1, this.arrowX + 3 + 1, this.arrowUpY + 1);
    graphics.fillTriangle(this.arrowX - 3 + 1, this.arrowDownY + 1, this.arrowX + 1, this.arrowDownY + 5 + 1, this.arrowX + 3 + 1, this.arrowDownY + 1);
    graphics.setColor(-2038052);
    graphics.fillTriangle(this.arrowX - 3, this.arrowUpY, this.arrowX, this.arrowUpY - 5, this.arrowX + 3, this.arrowUpY);
    graphics.fillTriangle(this.arrowX - 3, this.arrowDownY, this.arrowX, this.arrowDownY + 5, this.arrowX + 3, this.arrowDownY);
    
    graphics.drawImage(147, 0, 208 - SpriteAtlas.spriteHeights[147]);
    // The bottom bar shows only the highlighted item; up and down cycle through the list.
    headingFont.drawAligned(graphics, 88, 167, this.items[this.selectedIndex], (byte)1);
    
    // Blinks the picture for the highlighted item; rows 1 (Continue) and 6 (Resume Game) share one
    // picture.
    if (this.tick <= 6)
    {
      switch (this.selectedIndex)
      {
      case 0: 
        graphics.drawImage(136, 153, 88);
        break;
      case 2: 
        graphics.drawImage(137, 0, 42);
        break;
      case 3: 
        graphics.drawImage(135, 156, 40);
        break;
      case 4: 
        graphics.drawImage(140, 70, 20);
        break;
      case 5: 
        graphics.drawImage(139, 7, 98);
        break;
      case 6: 
      case 1: 
        graphics.drawImage(141, (176 - SpriteAtlas.spriteWidths[141]) / 2, 45);
        // The second copy of image 141 is drawn just below the first with transform 2.
        graphics.drawImageTransformed(141, (176 - SpriteAtlas.spriteWidths[141]) / 2, 44 + SpriteAtlas.spriteHeights[141], 2);
        graphics.drawImage(138, 155, 90);
        break;
      }
    }
    paintSoftKeys(graphics);
  }
  
  private void paintList(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(142, 0, 0);
    graphics.setColor(1);
    graphics.fillRect(0, 104, 176, 104);
    graphics.drawImage(147, 0, 208 - SpriteAtlas.spriteHeights[147]);
    for (int i = 0; i < this.items.length; i++) {
      // Lines are centred at x 88, starting one 19-pixel row below y 96 in the lower half that was
      // filled.
      bodyFont.drawAligned(graphics, 88, 96 + (i + 1) * 19, this.items[i], (byte)1);
    }
    paintSoftKeys(graphics);
  }
  
  private void paintSettings(Graphics graphics)
  {
    graphics.setColor(1);
    graphics.fillRect(0, 0, 176, 208);
    paintBackground(graphics);
    paintSoftKeys(graphics);
    for (int i = 0; i < 2; i++)
    {
      // Label at the left of the row, and its value centred 86 pixels further right.
      bodyFont.drawString(graphics, this.panelX + 5, this.panelY + 8 + i * 19, this.items[i]);
      bodyFont.drawAligned(graphics, this.panelX + 5 + 86, this.panelY + 8 + i * 19, this.values[i], (byte)1);
      if (i == this.selectedIndex)
      {
        // Images 134 and 132 are placed on each side of the value of the selected row only.
        graphics.drawImage(134, this.panelX + 5 + 60, this.panelY + 9 + i * 19);
        graphics.drawImage(132, this.panelX + 5 + 107, this.panelY + 9 + i * 19);
      }
    }
    graphics.drawImage(145, (176 - SpriteAtlas.spriteWidths[145]) / 2, 20);
    headingFont.drawAligned(graphics, 88, 32, this.title, (byte)1);
  }
  
  private void paintPause(Graphics graphics)
  {
    graphics.setColor(1);
    graphics.fillRect(0, 156, 176, 52);
    graphics.drawImage(147, 0, 208 - SpriteAtlas.spriteHeights[147]);
    
    // A strip 6 pixels taller than the body font sits behind the centred "Paused" text.
    graphics.fillRect(0, (208 - bodyFont.getHeight() >> 1) - 3, 176, bodyFont.getHeight() + 6);
    bodyFont.drawAligned(graphics, 88, 208 - bodyFont.getHeight() >> 1, "Paused", (byte)1);
    
    paintSoftKeys(graphics);
    
    // Only the current pause item is shown, between the two side images, and left and right cycle
    // through the items.
    bodyFont.drawAligned(graphics, 88, 170, this.items[this.selectedIndex], (byte)1);
    
    graphics.drawImage(134, 20, 171);
    graphics.drawImage(132, 156, 171);
  }
  
  private void paintOptions(Graphics graphics)
  {
    graphics.setColor(1);
    graphics.fillRect(0, 156, 176, 52);
    graphics.drawImage(147, 0, 208 - SpriteAtlas.spriteHeights[147]);
    paintSoftKeys(graphics);
    for (int i = 0; i < 2; i++)
    {
      // Same two rows as settings, but drawn in the bottom strip so the paused game stays visible
      // above it.
      bodyFont.drawString(graphics, 36, 160 + i * 19, this.items[i]);
      bodyFont.drawAligned(graphics, 122, 160 + i * 19, this.values[i], (byte)1);
      if (i == this.selectedIndex)
      {
        graphics.drawImage(134, 96, 161 + i * 19);
        graphics.drawImage(132, 143, 161 + i * 19);
      }
    }
  }
  
  private void paintHighScores(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    paintBackground(graphics);
    paintSoftKeys(graphics);
    int[] scores = this.progress.getHighScores();
    // Draws ranks, names and scores for exactly five rows, so items and the score array need at
    // least five entries.
    for (int i = 0; i < 5; i++)
    {
      bodyFont.drawString(graphics, this.panelX - 3, this.panelY + 2 + i * 19, (i + 1) + ".");
      bodyFont.drawString(graphics, this.panelX + 18 - 3, this.panelY + 2 + i * 19, this.items[i]);
      char[] digits = Integer.toString(scores[i]).toCharArray();
      // Pads the score on the left to seven digits so the last digit is always at x 146; for
      // example 850 has padding 4 and its digits sit at 132, 139 and 146.
      int j = 7 - digits.length > 0 ? 7 - digits.length : 0;
      for (int k = digits.length - 1; k >= 0; k--) {
        bodyFont.drawString(graphics, 101 + k * 7 + j * 7 + 3, this.panelY + 2 + i * 19, String.valueOf(digits[k]));
      }
    }
    graphics.drawImage(145, (176 - SpriteAtlas.spriteWidths[145]) / 2, 20);
    headingFont.drawAligned(graphics, 88, 32, this.title, (byte)1);
  }
  
  private void paintInstructions(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    paintBackground(graphics);
    paintSoftKeys(graphics);
    graphics.resetClip();
    graphics.drawImage(145, (176 - SpriteAtlas.spriteWidths[145]) / 2, 20);
    headingFont.drawAligned(graphics, 88, 32, this.title, (byte)1);
    paintItems(graphics, this.panelX, this.panelY);
  }
  
  private void paintAbout(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    paintBackground(graphics);
    paintSoftKeys(graphics);
    graphics.drawImage(145, (176 - SpriteAtlas.spriteWidths[145]) / 2, 20);
    headingFont.drawAligned(graphics, 88, 32, this.title, (byte)1);
    paintItems(graphics, this.panelX, this.panelY);
  }
  
  private void paintScoreEntry(Graphics graphics)
  {
    char[] digits = null;
    int[] scores = this.progress.getHighScores();
    int score = this.progress.score;
    int row = 0;
    int entryRow = 0;
    int entryRank = 0;
    boolean notPlaced = true;
    graphics.setColor(1);
    graphics.fillRect(0, 0, 176, 208);
    paintBackground(graphics);
    paintSoftKeys(graphics);
    int first;
    int last;
    // If the score reaches the fifth stored score, rows 0..3 are listed, otherwise rows 5..8.
    if (score >= scores[4])
    {
      first = 0;
      last = 4;
    }
    else
    {
      first = 5;
      last = 9;
    }
    // rows below the new entry are shifted down by one line
    for (int n = first; n < last; n++)
    {
      digits = Integer.toString(scores[n]).toCharArray();
      int padding = 7 - digits.length > 0 ? 7 - digits.length : 0;
      // Example: with scores 900, 800, 700, 600 and 500 and a score of 750, rows 0 and 1 stay put,
      // and row 2 becomes entryRow and is drawn one line lower as rank 4.
      if (score >= scores[n])
      {
        if (notPlaced)
        {
          entryRow = n;
          entryRank = row;
          notPlaced = false;
        }
        // Rows at or below the new score are drawn on the next line with rank n + 2, which leaves
        // their old line free for the entry.
        bodyFont.drawString(graphics, this.panelX - 3, this.panelY + 4 + (row + 1) * 19, (n + 2) + ".");
        bodyFont.drawString(graphics, this.panelX + 18 - 3, this.panelY + 4 + (row + 1) * 19, this.items[n]);
        for (int k = digits.length - 1; k >= 0; k--) {
          bodyFont.drawString(graphics, 101 + k * 7 + padding * 7 + 3, this.panelY + 4 + (row + 1) * 19, String.valueOf(digits[k]));
        }
      }
      else
      {
        bodyFont.drawString(graphics, this.panelX - 3, this.panelY + 4 + row * 19, (n + 1) + ".");
        bodyFont.drawString(graphics, this.panelX + 18 - 3, this.panelY + 4 + row * 19, this.items[n]);
        for (int k = digits.length - 1; k >= 0; k--) {
          bodyFont.drawString(graphics, 101 + k * 7 + padding * 7 + 3, this.panelY + 4 + row * 19, String.valueOf(digits[k]));
        }
      }
      row++;
    }
    if (first == 5)
    {
      // For the second block, the entry line is brought back to a panel row and the rank is moved
      // past the first five.
      entryRow -= 5;
      entryRank += 5;
    }
    if (notPlaced)
    {
      // If no listed score was beaten, the entry goes on the line after the four listed rows, as
      // rank last + 1.
      entryRow = first == 5 ? last - 5 : last;
      entryRank = last;
    }
    // Draws the new rank and score on the entry line, with the same seven-digit right alignment.
    bodyFont.drawString(graphics, this.panelX - 3, this.panelY + 4 + entryRow * 19, (entryRank + 1) + ".");
    digits = Integer.toString(score).toCharArray();
    int padding = 7 - digits.length > 0 ? 7 - digits.length : 0;
    for (int n = digits.length - 1; n >= 0; n--) {
      bodyFont.drawString(graphics, 101 + n * 7 + padding * 7 + 3, this.panelY + 4 + entryRow * 19, String.valueOf(digits[n]));
    }
    for (int n = 0; n < 5; n++) {
      if (this.selectedIndex == n)
      {
        // The selected letter blinks, with marker images 131 above it and 133 below it; the other
        // letters are always drawn, 12 pixels apart.
        if (this.tick <= 6) {
          bodyFont.drawAligned(graphics, this.panelX + 18 + n * 12 + 4 - 3, this.panelY + 4 + entryRow * 19, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[n])), (byte)1);
        }
        graphics.drawImage(131, this.panelX + 18 + n * 12 - 3, this.panelY + 4 + entryRow * 19 - 5);
        graphics.drawImage(133, this.panelX + 18 + n * 12 - 3, this.panelY + 4 + entryRow * 19 + 10);
      }
      else
      {
        bodyFont.drawAligned(graphics, this.panelX + 18 + n * 12 + 4 - 3, this.panelY + 4 + entryRow * 19, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[n])), (byte)1);
      }
    }
    graphics.drawImage(145, (176 - SpriteAtlas.spriteWidths[145]) / 2, 20);
    headingFont.drawAligned(graphics, 88, 32, this.title, (byte)1);
  }
  
  /**
   * Soft key labels per state: the left label is at x 5 to 18 and the right one at x 127 to 143.
   */
  private void paintSoftKeys(Graphics graphics)
  {
    switch (this.controller.getState())
    {
    case 3: 
      softKeyFont.drawString(graphics, 9, 198, "select");
      softKeyFont.drawString(graphics, 135, 198, "exit");
      break;
    case 2: 
    case 11: 
      break;
    case 4: 
    case 5: 
      softKeyFont.drawString(graphics, 9, 198, "select");
      softKeyFont.drawString(graphics, 127, 198, "confirm");
      break;
    case 16: 
      softKeyFont.drawString(graphics, 18, 198, "yes");
      softKeyFont.drawString(graphics, 143, 198, "no");
      break;
    case 6: 
      softKeyFont.drawString(graphics, 5, 198, "confirm");
      break;
    case 14: 
    default: 
      break;
    case 12: 
      break;
    case 15: 
      softKeyFont.drawString(graphics, 5, 198, "back");
      break;
    case 10: 
      softKeyFont.drawString(graphics, 5, 198, "confirm");
      break;
    case 7: 
    case 8: 
    case 9: 
      softKeyFont.drawString(graphics, 135, 198, "back");
      break;
    case 13: 
      softKeyFont.drawString(graphics, 5, 198, "confirm");
      softKeyFont.drawString(graphics, 135, 198, "back");
      break;
    case 0: 
      softKeyFont.drawString(graphics, 18, 198, "yes");
      softKeyFont.drawString(graphics, 143, 198, "no");
    }
  }
  
  private void paintItems(Graphics graphics, int x, int y)
  {
    // Draws visibleRows lines starting at selectedIndex, stopping early at the end of the text.
    for (int i = this.selectedIndex; (i < this.selectedIndex + this.visibleRows) && (i < this.items.length); i++) {
      smallFont.drawString(graphics, x + 4, y + 4 + (i - this.selectedIndex) * (smallFont.getHeight() + 2), this.items[i]);
    }
    if (this.items.length > this.visibleRows)
    {
      // The up marker shows unless the first line is shown, and the down marker shows unless the
      // last page is reached, at items.length - visibleRows.
      if (this.selectedIndex != 0) {
        graphics.drawImage(131, 148 + 3, y);
      }
      if (this.selectedIndex != this.items.length - this.visibleRows) {
        graphics.drawImage(133, 148 + 3, y + this.visibleRows * (smallFont.getHeight() + 2));
      }
    }
  }
  
  public final void releaseKey(int key)
  {
    // Stops auto-repeat and fast scrolling.
    this.repeatKey = -9999;
    this.fastScroll = false;
  }
  
  private void paintCredits(Graphics graphics)
  {
    graphics.drawImage(2, 0, 0);
    for (int i = 0; i < this.items.length; i++) {
      // Only lines strictly between y 25 and y 177 are drawn, so text appears and disappears
      // inside a band.
      if ((this.scrollY + i * 19 > 16 + 9) && (this.scrollY + i * 19 < 208 - 31)) {
        bodyFont.drawString(graphics, 28, this.scrollY + i * 19, this.items[i]);
      }
    }
    // Label for the -6 key, which in pressKey jumps the scroll to its end.
    bodyFont.drawString(graphics, 5, 208 - bodyFont.getHeight() - 5, "Skip");
  }
  
  public final void pressKey(int key)
  {
    int state = this.controller.getState();
    // Every press arms auto-repeat, but only update in states 7 to 9 acts on it.
    this.repeatKey = key;
    this.repeatDelay = 5;
    switch (state)
    {
    case 0: 
      switch (key)
      {
      // -7 matches the right label ("no") and -6 the left label ("yes") drawn by paintSoftKeys;
      // both go on to the splash.
      case -7: 
        SoundPlayer.setSoundOn(false);
        this.controller.setState((byte)1);
        break;
      case -6: 
        SoundPlayer.setSoundOn(true);
        this.controller.setState((byte)1);
      }
      break;
    case 2: 
      // Any key leaves the press-any-key screen.
      this.controller.setState((byte)3);
      break;
    case 1: 
      break;
    case 3: 
      switch (key)
      {
      case -2: 
      case 56: 
        this.selectedIndex += 1;
        // Down wraps from the last item to the first, and up wraps from the first to the last.
        if (this.selectedIndex > this.items.length - 1) {
          this.selectedIndex = 0;
        }
        break;
      case -1: 
      case 50: 
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0)
        {
          this.selectedIndex = (this.items.length - 1);
          return;
        }
        break;
      case -7: 
        this.controller.exit();
        break;
      case -6: 
      case -5: 
      case 53: 
        // Actions are chosen by the item text, so the labels here must match the strings set in
        // enterState.
        String selected = this.items[this.selectedIndex];
        if (selected.equals("Resume Game"))
        {
          this.controller.getGameScreen().resume();
          this.controller.setPlayState((byte)2);
          SoundPlayer.stop();
          this.controller.setState((byte)11);
        }
        else if (selected.equals("New Game"))
        {
          // With a game in progress (play state 1), New Game asks first through state 16 with
          // confirmContinue false; otherwise it goes straight to the story in state 14.
          if (this.controller.getPlayState() == 1)
          {
            confirmContinue = false;
            this.controller.setState((byte)16);
          }
          else
          {
            SoundPlayer.stop();
            this.controller.setState((byte)14);
          }
        }
        else if (selected.equals("Continue"))
        {
          SoundPlayer.stop();
          this.controller.setState((byte)13);
        }
        else if (selected.equals("High Score"))
        {
          this.controller.setState((byte)7);
        }
        else if (selected.equals("Settings"))
        {
          this.controller.setState((byte)4);
        }
        else if (selected.equals("Instructions"))
        {
          this.controller.setState((byte)8);
        }
        else if (selected.equals("About"))
        {
          this.controller.setState((byte)9);
        }
        break;
      }
      break;
    case 10: 
      switch (key)
      {
      case -2: 
      case 56: 
        // Cycles through the 27 letters A..Z and space; up adds 26 before taking the modulus so
        // the index never goes negative, for example A (0) going back to space (26).
        this.nameLetters[this.selectedIndex] = ((this.nameLetters[this.selectedIndex] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length());
        break;
      case -1: 
      case 50: 
        this.nameLetters[this.selectedIndex] = ((this.nameLetters[this.selectedIndex] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length());
        break;
      case -6: 
      case -5: 
      case 53: 
        String playerName = "";
        // Builds the five-character name from the slot indexes and submits it, then shows the
        // table in state 7.
        for (int k = 0; k < 5; k++) {
          playerName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[k]);
        }
        this.progress.submitHighScore(playerName);
        SoundPlayer.stop();
        SoundPlayer.play(0, false);
        this.controller.setState((byte)7);
        break;
      case -4: 
      case 54: 
        // Left and right move between the five letter slots without wrapping.
        if (this.selectedIndex < this.nameLetters.length - 1) {
          this.selectedIndex += 1;
        }
        break;
      case -3: 
      case 52: 
        if (this.selectedIndex > 0) {
          this.selectedIndex -= 1;
        }
        break;
      }
      break;
    case 12: 
      break;
    case 13: 
      switch (key)
      {
      case -2: 
      case 56: 
        // With no stage unlocked beyond the first, the selection stays at 0. Otherwise it wraps
        // within 0..maxLevel.
        if (this.progress.maxLevel != 0)
        {
          this.selectedIndex += 1;
          if (this.selectedIndex > this.progress.maxLevel) {
            this.selectedIndex = 0;
          }
        }
        else
        {
          this.selectedIndex = 0;
        }
        break;
      case -1: 
      case 50: 
        if (this.progress.maxLevel != 0)
        {
          this.selectedIndex -= 1;
          if (this.selectedIndex < 0)
          {
            this.selectedIndex = this.progress.maxLevel;
            return;
          }
        }
        else
        {
          this.selectedIndex = 0;
        }
        break;
      case -7: 
        this.controller.setState((byte)3);
        break;
      case -6: 
      case -5: 
      case 53: 
        // While a game is in progress, confirm stores the encoded stage and asks through state 16
        // before that game is replaced. Otherwise the stage starts at once.
        if (this.controller.getPlayState() == 1)
        {
          confirmContinue = true;
          pendingStage = encodeStage(this.selectedIndex);
          this.controller.setState((byte)16);
        }
        else
        {
          this.progress.stage = encodeStage(this.selectedIndex);
          this.controller.setPlayState((byte)0);
          this.controller.setState((byte)11);
        }
      }
      break;
    case 14: 
      if (key == -6) {
        // Setting scrollY to -(lines - 1) * 19 puts the last line at y 0, below the 30 limit, so
        // the next update ends the story.
        this.scrollY = (-(this.items.length - 1) * 19);
      } else {
        this.fastScroll = true;
      }
      break;
    case 4: 
    case 5: 
      switch (key)
      {
      case -7: 
        // The right key confirms: the edited values are written to SoundPlayer only when they
        // differ from the current flags.
        if (this.controller.getState() == 4) {
          this.controller.setState((byte)3);
        } else {
          this.controller.setState((byte)6);
        }
        boolean soundOn = SoundPlayer.isSoundOn();
        if ((!soundOn) && (this.values[0].endsWith("On"))) {
          SoundPlayer.setSoundOn(true);
        } else if ((soundOn) && (this.values[0].endsWith("Off"))) {
          SoundPlayer.setSoundOn(false);
        }
        boolean vibrationOn = SoundPlayer.isVibrationOn();
        if ((!vibrationOn) && (this.values[1].endsWith("On"))) {
          SoundPlayer.setVibrationOn(true);
        } else if ((vibrationOn) && (this.values[1].endsWith("Off"))) {
          SoundPlayer.setVibrationOn(false);
        }
        switch (state)
        {
        case 4: 
          // The music is started only when sound has just been switched on from the main-menu
          // settings.
          if ((!soundOn) && (this.values[0].endsWith("On"))) {
            SoundPlayer.play(0, false);
          }
          this.controller.setState((byte)3);
          break;
        case 5: 
          this.controller.setState((byte)6);
        }
        break;
      case -2: 
      case 56: 
        if (this.selectedIndex < this.items.length - 1) {
          this.selectedIndex += 1;
        }
        break;
      case -1: 
      case 50: 
        if (this.selectedIndex > 0) {
          this.selectedIndex -= 1;
        }
        break;
      case -6: 
      case -5: 
      case -4: 
      case -3: 
      case 52: 
      case 53: 
      case 54: 
        // Any of these keys toggles the selected row; switching vibration on vibrates once.
        if (this.selectedIndex == 0) {
          if (this.values[0].endsWith("Off")) {
            this.values[0] = "On";
          } else {
            this.values[0] = "Off";
          }
        } else if (this.selectedIndex == 1) {
          if (this.values[1].endsWith("Off"))
          {
            this.values[1] = "On";
            SoundPlayer.vibrate();
          }
          else
          {
            this.values[1] = "Off";
          }
        }
        break;
      }
      break;
    case 6: 
      switch (key)
      {
      case -6: 
      case -5: 
      case 53: 
        // Pause actions are also chosen by label text; Back to Title sets play state 1, so the
        // title menu offers Resume Game.
        String selected = this.items[this.selectedIndex];
        if (selected.equals("Resume Game"))
        {
          this.controller.setPlayState((byte)2);
          SoundPlayer.stop();
          this.controller.setState((byte)11);
        }
        else if (selected.equals("Settings"))
        {
          this.controller.setState((byte)5);
        }
        else if (selected.equals("Back to Title"))
        {
          this.controller.setPlayState((byte)1);
          SoundPlayer.play(0, false);
          this.controller.setState((byte)3);
        }
        break;
      case -4: 
      case 54: 
        // Left and right cycle the pause items and wrap at both ends.
        this.selectedIndex += 1;
        if (this.selectedIndex > this.items.length - 1) {
          this.selectedIndex = 0;
        }
        break;
      case -3: 
      case 52: 
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0)
        {
          this.selectedIndex = (this.items.length - 1);
          return;
        }
        break;
      }
      break;
    case 16: 
      switch (key)
      {
      case -7: 
        // "No" goes back to where the question came from: stage select when confirmContinue is
        // set, otherwise the title menu.
        if (confirmContinue)
        {
          this.controller.setState((byte)13);
        }
        else
        {
          this.controller.setState((byte)3);
        }
        break;
      case -6: 
      case -5: 
      case 53: 
        // "Yes" starts the stored stage, or for New Game starts the story.
        if (confirmContinue)
        {
          this.progress.stage = pendingStage;
          this.controller.setPlayState((byte)0);
          this.controller.setState((byte)11);
        }
        else
        {
          SoundPlayer.stop();
          this.controller.setState((byte)14);
        }
      }
      break;
    case 9: 
    case 7: 
    case 8: 
      switch (key)
      {
      case -7: 
        this.controller.setState((byte)3);
        break;
      case -2: 
      case 56: 
        // In the high-score table, down and up only switch selectedIndex between 0 and 5.
        if (state == 7)
        {
          if (this.selectedIndex == 0) {
            this.selectedIndex = 5;
          }
        }
        else
        {
          // Text pages move by visibleRows and are clamped to the last full page; with 20 lines
          // and 8 rows the first line goes 0, 8, 12.
          this.selectedIndex += this.visibleRows;
          if (this.selectedIndex > this.items.length - this.visibleRows) {
            this.selectedIndex = (this.items.length - this.visibleRows);
          }
        }
        break;
      case -1: 
      case 50: 
        if (state == 7)
        {
          if (this.selectedIndex == 5) {
            this.selectedIndex = 0;
          }
        }
        else
        {
          this.selectedIndex -= this.visibleRows;
          if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
          }
        }
        break;
      }
      break;
    }
  }
  
  // maps the selected stage entry to the stored stage number
  private static byte encodeStage(int index)
  {
    // Leaves a gap after every three stage entries: indexes 0..2 give 0, 2 and 4, indexes 3..5
    // give 8, 10 and 12, and index 6 gives 16.
    if (index < 3) {
      return (byte)(index * 2);
    }
    if (index < 6) {
      return (byte)(index * 2 + 2);
    }
    return (byte)(index * 2 + 4);
  }
}
