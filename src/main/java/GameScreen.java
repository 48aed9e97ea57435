/*
 * Runs four mini-games plus their shared loading screen, in-game menu and game-over screen as one
 * state machine keyed by integer scene ids. The host calls update to run the init routine for a
 * requested nextState, and paint, handleKey and tickLogic then dispatch on the current state.
 * Loading spreads over many ticks: for BusinessScene.miniGameId it picks sprite ids, image names
 * and a values array, loads images, sprite slots and effect slots, and finally requests that
 * game's scene. Each game keeps its tuning and progress in the shared values array, with different
 * slot meanings per game. When a game's timer or meter runs out, it stores a score and moves to
 * 109, whose paint hands control back to the business scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-game data lives in instance fields. Menu position, selection, return scene and score are
 * static, so every instance shares them.
 */
public final class GameScreen {
    
    /**
     * Canvas that supplies drawing helpers, the scrolling background, music control and the scene
     * switch through nextScene.
     */
    private GameCanvas app;
    /**
     * Receives prize values and next-screen ids when a game ends or the menu leaves the mini-game.
     */
    private BusinessScene business;
    
    // Scene id
    public int state;
    /**
     * Setting this from a key or tick handler only requests a switch; the switch takes effect at
     * the next update call.
     */
    public int nextState;
    /**
     * Updated on every entered scene except 109, so during game over it still names the scene
     * shown before it.
     */
    public int lastState;
    
    /**
     * Frame counter that each init resets. Loading uses it as its progress step, and the games use
     * it to pace animations with tests such as tick%3.
     */
    private int tick;
    
    // sprite engine
    public SpriteSheet spriteSet;
    /**
     * Filled during loading, with every slot first built on spriteIds[0]. spawnSprite later points
     * a slot at another sprite id.
     */
    public AnimatedSprite sprites[];
    /**
     * Pool of effect slots. A slot whose state is 0 is idle and is the only kind spawnMessage and
     * spawnAnimation reuse.
     */
    public Tooltip effects[];
    private byte effectCount = 0;
    private byte spriteCount = 0;
    /**
     * Sprite sheet ids loaded for the current game. Index 0 is also the starting id of every
     * sprite slot.
     */
    private short spriteIds[];
    
    // images
    private Image images[];
    /**
     * Loaded once and kept across games. paintBar skips drawing it while it is null.
     */
    private Image barImage;
    private Image overlayImage;
    /**
     * Its length sets the loading schedule, because loadAssets measures its phases in ticks
     * relative to imageNames.length.
     */
    public String imageNames[];
    
    /**
     * Per-game scratch array. The same index means different things in each game, so code of one
     * game must not read slots set by another.
     */
    public int values[];

    // grid stage
    public int stage = 5;
    /**
     * Static switch for the grid game: 0 starts at stage 1, and any other value starts at stage 3
     * with three symbols per board.
     */
    public static int variant = 0;
    
    /**
     * Five band colours of the bonus meter, drawn top to bottom by paintHud.
     */
    public int barColors[] = { 0xFFD801, 0xFFC401, 0xFFAC01, 0xFF9402, 0xFF8102 };
    
    // grid scroll
    public int rowY[] = new int[12-2];
    /**
     * Frame indices of the two face images in the bonus banner. A value of -1 makes
     * paintQuarterFrame show nothing.
     */
    public int faceFrames[] = new int[2];
    
    // cell state
    private int cellState[][];
    /**
     * Side on which playAnimation last started an animation for each cell, or -1 before the first
     * one.
     */
    private int lastSide[];
    /**
     * Cleared while a finished cell's hand flies off screen, so cell keys are ignored until that
     * cell has reset.
     */
    private boolean inputEnabled;
    // menu state    
    
    private static int menuMode;
    /**
     * Reused by several screens: menu top edge, loading bar and text position, and 0 on game over.
     */
    private static int menuY;
    private static int itemSpacing;
    
    /**
     * Index into GameStrings.exitMenuItems, wrapped at both ends by keyMenu.
     */
    private static byte selected = 0;
    
    /**
     * Scene to resume when the menu's first item or key 3 is chosen. initMenu fills it.
     */
    private static int returnState = -1;

    /**
     * Static result of the last game. Each game sets it before switching to 109, and game over
     * uses it to choose the track and to pass to changeStat.
     */
    public static int score;
    
    // number grid
    
    private short grid[][];
    /**
     * Last command given to setCommand, which ignores an immediate repeat. initBasket resets it to
     * -1.
     */
    public int lastCommand = -1;
    
    /**
     * state 100 and nextState 101 differ, so the first update call runs initLoading.
     */
    public GameScreen(GameCanvas app, BusinessScene business) {
        this.app = app;
        this.business = business;
        this.state = 100;
        this.nextState = 101;
    }
    
    /**
     * Runs the init routine once for a pending change. When init runs, state still holds the scene
     * being left, which initMenu relies on to record returnState.
     */
    public final void update() {
        if (state == nextState)
            return;
        // The four game inits return early when state is 110, so returning from the menu resumes a
        // game instead of restarting it. An unlisted id runs no init but still becomes the state.
        switch (nextState) {
        case 101:
            initLoading();
            break;
        case 104:
            initDuck();
            break;
        case 105:
            initBasket();
            break;
        case 106:
            initGrid();
            break;
        case 108:
            initSmash();
            break;
        case 109:
            initGameOver();
            break;
        case 110:
            initMenu();
            break;
        }
        if (nextState != 109)
            lastState = nextState;
        state = nextState;
    }
    
    /**
     * Draws the current scene. Ids other than the seven listed draw nothing, which includes the
     * starting state 100.
     */
    public final void paint(Graphics g) {
        switch (state) {
        case 101:
            paintLoading(g);
            break;
        case 104:
            paintDuck(g);
            break;
        case 105:
            paintBasket(g);
            break;
        case 106:
            paintGrid(g);
            break;
        case 108:
            paintSmash(g);
            break;
        case 109:
            paintGameOver(g);
            break;
        case 110:
            paintMenu(g);
            break;

        default:
            break;
        }
    }

    /**
     * Routes key codes to the current scene. Loading and game over take no keys.
     */
    public final void handleKey(int key) {
        switch (state) {
        case 101:
            break;
        case 104:
            keyDuck(key);
            break;
        case 105:
            keyBasket(key);
            break;
        case 106:
            keyGrid(key);
            break;
        case 108:
            keySmash(key);
            break;
        case 109:
            break;
        case 110:
            keyMenu(key);
            break;

        default:
            break;
        }     
    }

    /**
     * Advances the current scene by one step. Loading does its work here, while game over has no
     * tick step and advances inside paintGameOver.
     */
    public final void tickLogic() {
        switch (state) {
        case 101:
            loadAssets();
            break;
        case 104:
            tickDuck();
            break;
        case 105:
            tickBasket();
            break;
        case 106:
            tickGrid();
            break;
        case 108:
            tickSmash();
            break;
        case 110:
            tickMenu();
            break;
        default:
            break;
        }
    }
        
    /**
     * Cleanup for the scene being left. Only loading has any, dropping overlayImage, and a call
     * while no change is pending does nothing.
     */
    public final void leaveState() {
        if (nextState == state)
            return;
        switch (state) {
        case 101:
            clearOverlay();
            break;
        default:
            break;
        }
    }
    
    //-----------------------------------------------------------
    // Loading
    //-----------------------------------------------------------
    
    private final void initLoading() {
        // Resets the static score, so a game over reached without play reports 0.
        tick = 0;
        score = 0;
        overlayImage = null;
        // 129 is used as the loading bar width in paintLoading.
        menuMode = 129;
        app.resetBackground();
    }
    
    /**
     * Draws the moving checkerboard, then a bar whose filled part is clipped to
     * tick*129/(imageNames.length+20). For example, with five images the total is 25 ticks, so at
     * tick 10 the bar shows 51 of 129 pixels.
     */
    private final void paintLoading(Graphics g) {
        app.scrollBackground();
        app.drawCheckerboard(g, app.bgOffsetX1, app.bgOffsetY1, true);
        app.drawCheckerboard(g, app.bgOffsetX2, app.bgOffsetY2, false);
        app.drawCheckerboard(g, app.bgOffsetX3, app.bgOffsetY3, true);
        app.drawCheckerboard(g, app.bgOffsetX4, app.bgOffsetY4, false);
        
        // The bar sits 10 px above the screen centre. Anchor 17 in the text call below is
        // HCENTER|TOP.
        menuY = ScreenConfig.centerY - 10;
        
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(0x000000);
        g.drawRoundRect(ScreenConfig.centerX - menuMode/2, menuY, menuMode, 10, 10, 40);
        g.setClip(ScreenConfig.centerX - menuMode/2, menuY, tick*menuMode/(imageNames.length+20), 40);
        g.setColor(0x909b38);
        g.fillRoundRect(ScreenConfig.centerX - menuMode/2, menuY, menuMode, 10, 10, 40);
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        
        // menuY is reused as the text baseline, 20 px above this, so the text sits 50 px above the
        // bottom edge.
        menuY = ScreenConfig.screenHeight - 30;
        
        GameCanvas.drawText(g, 0, "加载...", ScreenConfig.centerX, menuY - 20, 17, false, 0, false);
        
    }
    
    /**
     * Loads one game's assets in stages, one stage per tick. Tick 0 picks the asset set and loads
     * the sprite sheet, ticks 1 to len+1 load images, and ticks len+2 to len+19 build sprites and
     * effects. Tick len+20 does nothing, and any later tick requests the game scene. For example,
     * game 0 with five images switches on tick 26.
     */
    private final void loadAssets() {
        app.setMusicMode((byte)2);
        if (tick == 0) {        
            spriteSet = new SpriteSheet();
            this.sprites = null;
            switch (BusinessScene.miniGameId) {
    
            case 0:
            {
                spriteIds = new short[2];
                spriteIds[0] = GameData.effectKaoya;
                spriteIds[1] = GameData.effectYanwu;
                imageNames = new String[5];
                imageNames[0] = "kaoya_bg";
                imageNames[1] = "kaoya_hand";
                imageNames[2] = "kaoya_num";
                imageNames[3] = "kaoya_ok";
                imageNames[4] = "kaoya_round";
                spriteCount = 6;
                effectCount = 6;
                // 0 - handX
                // 1 - handY
                // 2 - handW
                // 3 - handH
                // 4 - timeBarW
                // 5 - score
                // 6 - numberX
                // 7 - numberY
                // 8 - stepY
                // 9 - reloadX
                // 10- confirmX
                // 11- confirmY
                // 12- activeSpriteId
                // 13- activeSpriteCount
                // 14- combo
                // 15- reloadSelected
                // 16- reloadFrame
                // 17- confirmFrame
                // 18- yOffset
                values = new int[19];
                    // initDuck rebuilds values with a screen-relative column spacing and button
                    // positions, so these numbers matter only until the game scene starts.
                    values[0] = 12;
                    values[1] = 44;
                    values[2] = 57;
                    values[3] = 75;
                    values[4] = 1000;
                    values[6] = 25;
                    values[7] = 30;
                    values[8] = 75;
                    values[9] = 53;
                    values[10]= 110;
                    values[11] = 180;
                break;
            }    
            // Slot layout of the basket game is described at initBasket, which rebuilds this array
            // with a screen-relative ball start.
            case 1:
                spriteIds = new short[5];
                spriteIds[0] = GameData.effectBan;
                spriteIds[1] = GameData.effectLankuang;
                spriteIds[2] = GameData.effectLanqiu;
                spriteIds[3] = GameData.effectShou;
                spriteIds[4] = GameData.effectTexiao;
                imageNames = new String[2];
                imageNames[0] = "bg_toulan3";
                imageNames[1] = "bg_toulan4";
                spriteCount = 4;
                effectCount = 1;
                values = new int[15];
                    values[1] = 80;
                    values[2] = 1000;
                    values[4] = 1;
                    values[6] = 40;
                    values[7] = 10;
                    values[8] = ScreenConfig.centerX;
                    values[9] = 185;
                    values[10] = -1;
                    values[11] = 5;
                    values[13] = 13;
                break;
            case 2:
                spriteIds = new short[1];
                spriteIds[0] = GameData.effectTexiao;
                imageNames = new String[4];
                imageNames[0] = "bg_long";
                imageNames[1] = "pai";
                imageNames[2] = "sprite_xingxing";
                imageNames[3] = "kuang";
                spriteCount = 1;
                effectCount = 10;
                // initGrid fills slots 0 to 13 of this array in place instead of allocating its
                // own.
                values = new int[21];
                break;
            case 3:
                spriteIds = new short[1];
                spriteIds[0] = GameData.effectFire;
                imageNames = new String[8];
                imageNames[0] = "bg_long";
                imageNames[1] = "miaozhun";
                imageNames[2] = "xuli";
                imageNames[3] = "xuli2";
                imageNames[4] = "word2";
                imageNames[5] = "zhuantou";
                imageNames[6] = "zhuantou2";
                imageNames[7] = "zhuantou3";
                spriteCount = 10;
                effectCount = 0;
                // initSmash rebuilds this same layout when the bonus scene starts.
                values = new int[28];
                    values[5] = 64;
                    values[6] = 140;
                    values[7] = 64;
                    values[9] = 140;
                    values[10] = 49;
                    values[13] = -1;
                    values[16] = 112;
                    values[17] = 120;
                    values[20] = 12;
                    values[23] = -20;
                    values[25] = ScreenConfig.centerX;
                    values[26] = 34;
                break;
            }
            // Loads every sprite id of the chosen game into one shared sheet that all sprite slots
            // and effects attach to.
            spriteSet.load(spriteIds.length, spriteIds, (byte)1);
        } else if (tick <= imageNames.length+1 && tick > 0) {
            // The array is created once and only null entries are loaded, so the repeated passes
            // over these ticks load each image once.
            if (this.images == null)
                this.images = new Image[imageNames.length];
            
            for (int i = 0; i < imageNames.length; i++) {
                if (this.images[i] == null)
                    this.images[i] = GameCanvas.imageLoader.loadImage(imageNames[i]);
            }
            if (barImage == null)
                barImage = GameCanvas.imageLoader.loadImage("xuecao");
            // Cleared so the next stage allocates a pool sized by this game's effectCount.
            this.effects = null;
        }  else if (tick >= imageNames.length+2 && tick < imageNames.length+20) {
                // Sprites are rebuilt on each tick of this stage, while effect slots are created
                // only where a slot is null.
                if (this.sprites == null) {
                    this.sprites = new AnimatedSprite[spriteCount];
                }
                for (int i = 0; i < this.sprites.length; i++) {
                    this.sprites[i] = new AnimatedSprite(spriteIds[0]);
                    this.sprites[i].attach(spriteSet);
                }
                if (this.effects == null) {
                    this.effects = new Tooltip[effectCount];
                }   
                for (int e = 0; e < effectCount; e++) {
                    if (this.effects[e] == null)
                        this.effects[e] = new Tooltip(spriteSet, this);
                }
        } else if (tick > imageNames.length+20) {
            // Game scene ids follow miniGameId: 0 to 104, 1 to 105, 2 to 106 and 3 to 108.
            switch (BusinessScene.miniGameId) {
            case 0:
                nextState = 104;
                break;
            case 1:
                nextState = 105;
                break;
            case 2:
                nextState = 106;
                break;
            case 3:
                nextState = 108;
                break;
            }
        }
        // Incrementing after every stage means each branch runs on consecutive ticks.
        tick++;
    }
    
    private final void clearOverlay() {
        overlayImage = null;
    }
        
    //-----------------------------------------------------------
    // Game
    //-----------------------------------------------------------
    
    private final void initDuck() {
        // Returning from the menu keeps the running game untouched.
        if (state == 110)
            return;
        values = new int[19];
        values[0] = 12;
        values[1] = 44;
        // values[2] is the column spacing of the 3-by-2 layout, a third of the screen width.
        values[2] = ScreenConfig.screenWidth/3;
        values[3] = 75;
        values[4] = 1000;
        values[6] = 25;
        values[7] = 30;
        values[8] = 75;
        values[9] = 53;
        // Button position 
        values[10]= ScreenConfig.screenWidth-66;
        values[11] = ScreenConfig.screenHeight - 28; 
        // Six rows cover every cell, since spriteCount is 6 for this game.
        cellState = new int[6][6];
        lastSide = new int[6];
        
        for (int i = 0; i < spriteCount; i++) {
            // Cell i sits in column i%3 and row i/3. For example, cell 4 is column 1, row 1, at x
            // = 12+spacing+20 and y = 44+75+30 = 149.
            spawnSprite(i, GameData.effectKaoya, 0, 0, values[0]+i%3*values[2]+20, values[1]+i/3*values[3]+30, 0, 0, 0);
            cellState[i][0] = 0;
            // The side slots start at -1 so the first playAnimation call for each side is never
            // skipped as a repeat.
            cellState[i][1] = -1;
            cellState[i][2] = -1;
            cellState[i][3] = 0;
            cellState[i][4] = 0;
            cellState[i][5] = 0;
            lastSide[i] = -1;
        }
        
        app.playTrack(GameData.trackMinigame);
        
        inputEnabled = true;
        
        tick = 0;
        
        BusinessScene.duckGamePlayed = true;
        
    }
    
    private final void paintDuck(Graphics g) {
        
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.drawImage(images[0], 0, 0, 0);
        
        // The time bar uses values[4] (starts at 1000) and the shown score uses values[5].
        paintBar(g, 0, 0, ScreenConfig.screenWidth, values[4], values[5]);
        for (int i = 0; i < spriteCount; i++) {
            
            // Labels 1 to 6 are drawn for every cell, but sprites only for the cells already
            // active (i < values[13]).
            paintKeyNumber(g, i+1, values[6]+i%3*values[2], values[7]+i/3*values[8]);
            
            if (i < values[13])
                sprites[i].paint(g, 0, 0);
        }
        
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        
        // values[15] is the selected mode. The selected button's frame counter steps every third
        // tick while the other is held at frame 1, and drawStripFrame uses the counter %2 to pick
        // one of the two halves of each button image.
        if (values[15] == 0) {
            if (tick%3 == 0) {
                values[16]++;
            }
            values[17] = 1;
        } else {
            if (tick%3 == 0)
                values[17]++;
            values[16] = 1;
        }
        
        // Each button image is centred on half a digit width (a digit is images[2] width/8) past
        // the button x, minus a quarter of the button image width, which is half of one of its two
        // frames.
        GameCanvas.drawStripFrame(g, images[4], values[16]%2, images[4].getWidth()/2, images[4].getHeight(), values[9]+images[2].getWidth()/8/2-images[4].getWidth()/4, values[11], images[4].getWidth()/2);
        GameCanvas.drawStripFrame(g, images[3], values[17]%2, images[3].getWidth()/2, images[3].getHeight(), values[10]+images[2].getWidth()/8/2-images[3].getWidth()/4, values[11], images[3].getWidth()/2);
        
        // Key labels 7 and 9 go over the reload and confirm buttons. paintKeyNumber maps 9 to the
        // last digit frame.
        paintKeyNumber(g, 7, values[9], values[11]);
        paintKeyNumber(g, 9, values[10], values[11]);
        
        // values[12] is the last pressed cell, and only that cell gets the hand image. Once its
        // finished flag is set, the hand rises instead.
        if (cellState[values[12]][5] == 0) 
            g.drawImage(images[1], values[6]+values[12]%3*values[2]+7, values[7]+values[12]/3*values[8], 17);
        else {
            
            // Vertical position of the finished cell's hand
            int handY = values[7]+values[12]/3*values[8]-values[18];
            
            // Finished cell moves up until off screen, then resets
            if (handY > -80) {
                values[18]+=20;
                sprites[values[12]].y -= 20;
                inputEnabled = false;
            } else {
                values[18] = 0;
                // The sprite goes back to its grid position, and spawnSprite then restarts it as a
                // fresh cell.
                sprites[values[12]].y = values[1]+values[12]/3*values[3]+30;
                cellState[values[12]][5] = 0;
                spawnSprite(values[12], GameData.effectKaoya, 0, 0, sprites[values[12]].x, sprites[values[12]].y, 0, 0, 0);
                inputEnabled = true;
                cellState[values[12]][0] = 0;
                cellState[values[12]][1] = -1;
                cellState[values[12]][2] = -1;
                cellState[values[12]][3] = 0;
                cellState[values[12]][4] = 0;
                lastSide[values[12]] = -1;
            }
                
            g.drawImage(images[1], values[6]+values[12]%3*values[2]+7, values[7]+values[12]/3*values[8]-values[18], 17);            
        }
        
        
        // Only busy effect slots are painted.
        for (int e = 0; e < effectCount; e++) {
            if (effects[e].state != 0)
                effects[e].paint(g, 0, 0);
        }
                
        // Draw left and right soft key text
        app.drawSoftKey(g, "Menu", 1);
    }
    
    /**
     * One duck tick: drains time, advances sprites, sets how many cells are active, picks each
     * cell's animation and ends the game when time runs out.
     */
    private final void tickDuck() {
        app.setMusicMode((byte)1);
        tick++;
        // Wrapping to 1 keeps tick positive for the tick%3 pacing without overflow.
        if (tick > 60000)
            tick = 1;
        
        // Update sprites
        if (cellState[values[12]][5] == 0) {
            values[4] -= 2;
            updateSprites();
        }
        
        // values[14] counts finished cells. 0 to 5 finishes give 3 active cells, 6 to 12 give 4,
        // 13 to 20 give 5, and more give 6.
        if (values[14] <= 5)            
            values[13] = 3;            
        else if (values[14] > 5 && values[14] <=12)
            values[13] = 4;
        else if (values[14] > 12 && values[14] <=20)
            values[13] = 5;
        else
            values[13] = 6;
            
            
        // Animations
        for (int i = 0; i < values[13]; i++) {
                 
            // Each active cell that is not flying advances its current side's counter by 5 per
            // tick. The counter selects an even animation on side 0 or an odd one on side 1, with
            // thresholds 60, 360, 660 and 900. For example, a counter of 365 on side 0 gives
            // animation 4, reached after 73 ticks.
            if (cellState[i][5] == 0) {
                if (cellState[i][0] == 0) {
                    
                    if (cellState[i][3] <= 60) 
                        playAnimation(i, 0);
                    else if (cellState[i][3] > 60 && cellState[i][3] <= 360) 
                        playAnimation(i, 2);
                    else if (cellState[i][3] > 360 && cellState[i][3] <= 660) 
                        playAnimation(i, 4);
                    else if (cellState[i][3] > 660 && cellState[i][3] <= 900) 
                        playAnimation(i, 6);
                    else if (cellState[i][3] > 900) 
                        playAnimation(i, 8);
                    
                    cellState[i][3]+=5;
                } else {
                    
                    if (cellState[i][4] <= 60) 
                        playAnimation(i, 1);
                    else if (cellState[i][4] > 60 && cellState[i][4] <= 360) 
                        playAnimation(i, 3);
                    else if (cellState[i][4] > 360 && cellState[i][4] <= 660) 
                        playAnimation(i, 5);
                    else if (cellState[i][4] > 660 && cellState[i][4] <= 900) 
                        playAnimation(i, 7);
                    else if (cellState[i][4] > 900) 
                        playAnimation(i, 9);
                    
                    cellState[i][4]+=5;
                    
                }
            }
        
        }
        
        // The duck prize is ten times the score. For example, a score of 75 gives 750.
        if (values[4] <= 0) {
            score = values[5];
            business.duckPrize = score*10;
            nextState = 109;
        }
    }
    
    /**
     * Key 7 opens the menu. Keys 11 to 16 pick cells 0 to 5, and keys 17 and 19 switch between
     * reload mode (0) and confirm mode (1).
     */
    private final void keyDuck(int key) {
        switch (key) {
        case 7:
            nextState = 110;
            break;
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        {    
            if (!inputEnabled)
                return;
            // key-11 maps key 11 to cell 0. A cell beyond the active count is ignored.
            values[12] = key-10-1;
            if (values[12] > values[13]-1)
                return;
            // Toggle the cell's side between 0 and 1
            if (values[15] == 0) {
                
                // Decrementing from 1 gives 0 and continues, while from 0 it wraps to 1 and
                // returns. Both paths end the key handling, so return and break act alike here.
                cellState[values[12]][0]--;
                if (cellState[values[12]][0] < 0) {
                    cellState[values[12]][0] = 1;
                    return;
                }
                break;
            }
            // Confirming is refused while any active cell is still flying off screen.
            for (int i = 0; i < values[13]; i++) {
                if (cellState[i][5] == 1)
                    return;
            }
            // Each side scores from the last animation it played: 2 or 3 gives 15, 4 or 5 gives 60
            // plus 3 time capped at 1000, and 6 or 7 gives 30. Animations 0, 1, 8 and 9 give
            // nothing. For example, side 0 at 4 and side 1 at 3 give 75.
            for (int i = 0; i < 2; i++) {
                switch (cellState[values[12]][i+1]) {
                case 2:
                case 3:
                    values[5] += 15;
                    break;
                case 4:
                case 5:
                    values[5] += 60;
                    values[4] += 3;
                    if (values[4] > 1000)
                        values[4] = 1000;
                    break;
                case 6:
                case 7:
                    values[5] += 30;
                    break;
                }
            }
            // Setting the finished flag hands the cell to paintDuck, which lifts the hand off
            // screen and then resets the cell.
            cellState[values[12]][5] = 1;
            // The finished count feeds the active-cell tiers in tickDuck.
            values[14]++;
            break;
        }
        case 17:
            values[15] = 0;
            break;
        case 19:
            values[15] = 1;
            break;
        }
    }
    
    //-----------------------------------------------------------
    // Mini game
    //-----------------------------------------------------------
    
    private final void initBasket() {
        // Basket slots: [0] board x, [1] board and hoop y, [2] time, [3] score, [4] board
        // direction, [6] hoop width, [8] and [9] ball position, [10] throw phase (-1 idle), [11]
        // ball vertical speed, [12] scored flag, [13] background frame counter, [14] hit count.
        if (state == 110)
            return;
        values = new int[15];
            values[1] = 160;
            values[2] = 1000;
            values[4] = 1;
            values[6] = 40;
            values[7] = 10;
            values[8] = ScreenConfig.centerX;
            values[9] = ScreenConfig.screenHeight-23;
            values[10] = -1;
            values[11] = 5;
            values[13] = 13;
        // Board and hoop share y values[1] and start with step 4, which spawnSprite turns into
        // savedStep. The ball starts with status -1 (idle) and step 13. values[0] starts at 0, so
        // on the first tick moveBoard flips the board to move right.
        spawnSprite(0, GameData.effectBan, values[5], 0, 0, values[1], 0, 4, 0);
        spawnSprite(1, GameData.effectLankuang, 0, 0, 0, values[1], 0, 4, 0);
        spawnSprite(2, GameData.effectShou, 0, 0, ScreenConfig.centerX, ScreenConfig.screenHeight, 0, 0, 0);
        spawnSprite(3, GameData.effectLanqiu, -1, 0, values[8], values[9], 0, 13, 0);
        tick = 0;
        lastCommand = -1;
        
        app.playTrack(GameData.trackMinigame);
    }
    
    private final void paintBasket(Graphics g) {
        // This game advances tick in paint, and the background alternates between images[0] and
        // images[1] every third paint.
        tick++;
        if (tick > 3000 * 2)
            tick = 1;
        if (tick%3 == 0)
            values[13]++;
        g.drawImage(images[values[13]%2], 0, 0, 0);

        paintBar(g, 0, 0, ScreenConfig.screenWidth, values[2], values[3]);
        
        // Board and hoop are offset by the board x. The ball is offset by its tracked position
        // relative to the centre-bottom point.
        sprites[0].paint(g, values[0], 0);
        sprites[2].paint(g, 0, 0);
        
        // After a scored hit the ball is drawn before the hoop, so the hoop covers it. Otherwise
        // the ball is drawn over the hoop, and only while it is not idle.
        if (values[12] == 1) {
            sprites[3].paint(g, values[8]-ScreenConfig.centerX, values[9]-ScreenConfig.screenHeight);
            sprites[1].paint(g, values[0], 0);
            for (int i = 0; i < effectCount; i++) {
                if (effects[i].state != 0)
                    effects[i].paint(g, 0, 0);
            }
        } else {
            sprites[1].paint(g, values[0], 0);
            if (sprites[3].savedStatus != -1)
                sprites[3].paint(g, values[8]-ScreenConfig.centerX, values[9]-ScreenConfig.screenHeight);
        }
        
        app.drawSoftKey(g, "Menu", 1);
    }
    
    private final void keyBasket(int key) {
        switch (key) {
        case 7:
            nextState = 110;
            break;
        case 5:
        case 15:
            // A throw starts only while the ball sprite is idle (savedStatus -1). initBasket and
            // phase 4 respawn the ball in that idle state.
            if (sprites[3].savedStatus == -1) {
                // Command 0 starts phase 1 (the rise), and the hand sprite plays action 11.
                setCommand(0);
                sprites[2].setAction(11, true);
            }
            break;
        }
    }
    
    /**
     * One basket tick: advance sprites, move the board, advance the ball's phase, then drain time
     * by 2. At 1000 this gives 500 ticks before the score is stored and game over starts.
     */
    private final void tickBasket() {
        app.setMusicMode((byte)1);
        updateSprites();
        moveBoard();
        updatePhase();
        values[2]-=2;        
        if (values[2] <= 0) { 
            score = values[3];
            nextState = 109; 
        }
    }
    
    /**
     * The board bounces between x 36 and screenWidth-36 at the board sprite's savedStep per tick.
     * values[5] mirrors the direction.
     */
    private void moveBoard() {        
        switch (values[4]) {
        case 0:
            if (values[0] >= ScreenConfig.screenWidth-36) {
                values[4] = 1;
                values[5] = 1;
            }
            else
                values[0] += sprites[0].savedStep;
            break;
        case 1:
            if (values[0] <= 36) {
                values[4] = 0;
                values[5] = 0;
            } else
                values[0] -= sprites[0].savedStep;
            break;
        }
    }
    
    //-----------------------------------------------------------
    // Grid
    //-----------------------------------------------------------
    
    private void keyGrid(int key) {
        // Keys 4, 6, 2 and 8 (or 14, 16, 12, 18) move the cursor. Column values[4] and row
        // values[5] wrap inside values[8] columns and values[9] rows, so right from the last
        // column of four lands on column 0.
        switch (key) {
        case 6:
        case 16:
            values[4]++;
            if (values[4] >= values[8])
                values[4] = 0;
            break;
        case 4:
        case 14:
            values[4]--;
            if (values[4] <= -1)
                values[4] = values[8]-1;
            break;
        case 2:
        case 12:
            values[5]--;
            if (values[5] <= -1)
                values[5] = values[9]-1;
            break;
        case 8:
        case 18:
            values[5]++;
            if (values[5] >= values[9])
                values[5] = 0;
            break;
        case 5:
        case 15:
            // A cell starts turning only if fewer than a group's worth of cells (values[7]) are
            // open, the board is not in its cleared phase (values[0] == 2), and the cell is
            // hidden.
            if (values[1] < values[7] && values[0] != 2 && grid[values[5]][values[4]]/10 == 0) {
                grid[values[5]][values[4]]+=10;
                values[1]++;
            }
            break;
        case 7:
            nextState = 110;
            break;
        }
    }
    
    /**
     * Each tick walks the board once, advancing every turning cell one phase and counting hidden,
     * shown and cleared cells. It then resolves a match or miss, finishes or rebuilds the stage,
     * and drains time.
     */
    private void tickGrid() {
        app.setMusicMode((byte)1);
        updateSprites();
        int availCount = 0;
        int clearCount = 0;
        int connectCount = 0; 
        // 0 means no shown cell has been seen yet (symbols start at 1). The value becomes the
        // common symbol, or -1 once two shown cells differ.
        int connectNumber = 0;
        for (int i = 0; i < values[9]; i++) {
            for (int j = 0; j < values[8]; j++) {
                switch (grid[i][j]/10) {
                case 0:
                    availCount++;
                    break;
                case 1:
                case 2:
                    grid[i][j] += 10;
                    break;
                case 3:
                    if (connectNumber == 0)
                        connectNumber = grid[i][j]%10;
                    else if (connectNumber != grid[i][j]%10)
                        connectNumber = -1;
                    connectCount++;
                    break;
                case 4:
                    clearCount++;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    grid[i][j] += 10;
                    break;
                // The miss cycle ends here: the cell becomes hidden with its symbol kept, and the
                // open count drops.
                case 14:
                    grid[i][j] -= 14*10;
                    values[1]--;
                    break;
                }
            }
        }
        
        // Cells use a 40 px column pitch and 45 px row pitch, centred horizontally and in the
        // height left after 23 px at the bottom, then moved down 25 px. A 4-column board on a 176
        // px screen starts at x 8.
        int xOffset = (ScreenConfig.screenWidth-values[8]*40)/2;
        int yOffset = (ScreenConfig.screenHeight-23-values[9]*45)/2 + 25;
        
        // Connection bonus
        if (connectNumber > 0 && connectCount == values[7]) {
            for (int i = 0; i < values[9]; i++) {
                for (int j = 0; j < values[8]; j++) {
                    if (grid[i][j]/10 == 3) {
                        grid[i][j] += 10;
                        values[2] += 40;
                        values[3] += 27;
                        if (values[3] > 1000)
                            values[3] = 1000;
                        spawnAnimation((short)3, 2, xOffset+40*j+17, yOffset+45*i+20);
                        spawnMessage(15, xOffset+40*j+17, yOffset+45*i+20, 2, 10);
                        values[1]--;
                    }
                }
            }
        }
        else if (connectNumber == -1) {
            for (int i = 0; i < values[9]; i++) {
                for (int j = 0; j < values[8]; j++) {
                    if (grid[i][j]/10 == 3)
                        grid[i][j]+=2*10;
                }
            }
        }
        
        // Finished stage
        if (clearCount >= values[9]*values[8]) {
            spawnMessage(0, ScreenConfig.centerX, ScreenConfig.centerY, 1, 15);
            values[3] += 200;
            if (values[3] > 1000)
                values[3] = 1000;
            values[0] = 2;
            for (int i = 0; i < values[9]; i++) {
                for (int j = 0; j < values[8]; j++) {
                    grid[i][j] = (short)(60+grid[i][j]%10);
                }
            }
        }
        
        // Once every cell is hidden again after a clear, the next stage starts. Stage 2 only
        // lowers the drain to 20, stages 3 to 6 raise the symbol count (values[6]) to 3 and then
        // 4, and later stages use 5 symbols and drain 5 more each time.
        if (availCount >= values[9]*values[8] && values[0] == 2) {
            stage++;
            switch (stage) {
            case 2:
                values[10] = 20;
                break;
            case 3:
            case 4:
                values[6] = 3;
                values[7] = 2;
                values[10] = 25;
                break;
            case 5:
            case 6:
                values[6] = 4;
                values[7] = 2;
                values[10] = 30;
                break;
            default:
                values[6] = 5;
                values[7] = 2;
                values[10] += 5;
                break;
            }
            buildGrid(values[8], values[9], values[6]);
            values[0] = 1;
            values[1] = 0;
        }
        
        // The game ends only when time has gone below zero. The grid score goes directly into the
        // prize.
        if (values[3] < 0) {
            values[3] = 0;
            score = values[2];
            business.gridPrize = score;
            nextState = 109;
            return;
        }
        // Drain is values[10]/10 per tick, plus 4 every (11 - values[10]%10) ticks when the
        // remainder is nonzero. For example, 25 drains 2 per tick plus 4 every sixth tick, and 30
        // drains exactly 3.
        values[3]-=values[10]/10;
        GameCanvas.tickCounter++;
        if (values[10]%10 != 0 && GameCanvas.tickCounter % (11-values[10]%10) == 0)
            values[3]-=4;
    }
    
    private void initGrid() {
        if (state == 110)
            return;
        // Effects left over from a previous run are set idle so they are not drawn on the new
        // board.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0)
                effects[i].state = 0;
        }
        // values[0] 1 means playing, [1] is the open count, [2] score, [3] time, [4] and [5]
        // cursor, [6] symbol count, [7] group size, [8] and [9] board size 4 by 4, [10] drain
        // rate.
        values[0] = 1;
        values[1] = 0;
        values[2] = 0;
        values[3] = 1000;
        values[4] = 0;
        values[5] = 0;
        values[6] = 2;
        values[7] = 2;
        values[8] = 4;
        values[9] = 4;
        values[10] = 30;
        values[11] = 0;
        values[12] = 0;
        values[13] = 0;
        if (variant == 0) {
            stage = 1;
        } else {
            stage = 3;
            values[6] = 3;
            values[7] = 2;
            values[10] = 25;
        }
        buildGrid(values[8], values[9], values[6]);
        
        app.playTrack(GameData.trackMinigame);
    }
    
    /**
     * images[1] holds three 36 px frames: hidden, turning and face. Offsets of 0, -36 and -72
     * inside a 36-by-40 clip select them, and the face frame adds the symbol frame (digit-1) from
     * images[2].
     */
    private void paintGrid(Graphics g) {        
        g.drawImage(images[0], 0, 0, 0);
        paintBar(g, 0, 0, ScreenConfig.screenWidth, values[3], values[2]);
        
        int xOffset = (ScreenConfig.screenWidth-values[8]*40)/2;
        int yOffset = (ScreenConfig.screenHeight-23-values[9]*45)/2 + 25;
        
        for (int i = 0; i < values[9]; i++) {
            for (int j = 0; j < values[8]; j++) {
                switch (grid[i][j]/10) {
                case 0:
                    g.setClip(xOffset+40*j, yOffset+45*i, 36, 40);
                    g.drawImage(images[1], xOffset+40*j, yOffset+45*i, 0);
                    break;
                case 1:                    
                case 2:
                case 13:
                case 14:
                    g.setClip(xOffset+40*j, yOffset+45*i, 36, 40);
                    g.drawImage(images[1], xOffset+40*j-36, yOffset+45*i, 0);
                    break;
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
                    g.setClip(xOffset+40*j, yOffset+45*i, 36, 40);
                    g.drawImage(images[1], xOffset+40*j-72, yOffset+45*i, 0);
                    g.setClip(xOffset+40*j, yOffset+45*i, 36, 40);
                    g.drawImage(images[2], xOffset+40*j-(grid[i][j]%10-1)*36, yOffset+45*i, 0);
                    break;
                }
            }
        }
        
        // The cursor frame is 4 px larger than a cell on every side, giving 44 by 49.
        paintCorners(g, images[3], xOffset+40*values[4]-4, yOffset+45*values[5]-4, 44, 49); 
        
        for (int e = 0; e < effectCount; e++) {
            if (effects[e].state != 0)
                effects[e].paint(g, 0, 0);
        }
        
        // Draw left and right soft key text
        app.drawSoftKey(g, "Menu", 1);
    }
    
    //-----------------------------------------------------------
    // Bonus
    //-----------------------------------------------------------
    
    private final void keySmash(int key) {
        // After the countdown (values[1] == 1), before a result (values[21] and values[19] both
        // 0), the first press freezes the aim and the second freezes the meter and computes the
        // score.
        switch (key) {
        case 7:
            nextState = 110;
            break;
        case 5:
        case 15:
            if (values[1] == 1 && values[21] == 0 && values[19] == 0 && values[2] < 2) {
                values[2]++;
                if (values[2] == 2) {
                    computeScore();
                }
            }
            break;
        }
    }
    
    /**
     * Only sprites advance here. The rest of the bonus game's movement runs in its paint helpers,
     * so it goes at the paint rate.
     */
    private final void tickSmash() {
        app.setMusicMode((byte)1);
        tick++;
        if (tick > 60000)
            tick = 1;
        // Update sprites
        updateSprites();
    }
    
    private final void initSmash() {
        if (state == 110)
            return;
        // Bonus slots: [4] and [5] aim cross positions within [6] 140 and [7] 64, [8] level, [12]
        // meter sprites shown, [14] meter marker, [16] and [17] banner size, [18] shown score,
        // [19] target score, [20] countdown, [21] finished, [23] and [24] countdown slide and
        // digit, [27] timed-out flag.
        values = new int[28];
            values[5] = 64;
            values[6] = 140;
            values[7] = 64;
            values[9] = 140;
            values[10] = 49;
            values[13] = -1;
            values[16] = 112;
            values[17] = 120;
            values[20] = 12;
            values[23] = -20;
            values[25] = ScreenConfig.centerX;
            values[26] = 34;
        for (int i = 0; i < spriteCount; i++) {
            spawnSprite(i, GameData.effectFire, 0, 0, 0, 0, 0, 0, 0);
        }
        tick = 0;
        
        for (int i = 0; i < rowY.length; i++) {
            // Rows start near the banner's vertical middle and are spaced a quarter of images[5]'s
            // height apart, the same pitch scrollRows uses for a new row.
            rowY[i] = ScreenConfig.centerY-75+values[10]+10+(values[17]>>1)+i*(images[5].getHeight()>>2);
        }
        
        faceFrames[0] = 1;
        faceFrames[1] = 3;
        
        app.playTrack(GameData.trackMinigame);
    }
    
    private final void paintSmash(Graphics g) {
        // Draw order puts the countdown banner over everything except the soft key.
        g.drawImage(images[0], 0, 0, 0);
        paintAim(g);
        paintHud(g);
        paintBanner(g);
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].savedStatus != -1)
                sprites[i].paint(g, 0, 0);
        }
        paintCountdown(g);
        app.drawSoftKey(g, "Menu", 1);
    }
    
    //-----------------------------------------------------------
    // Game over
    //-----------------------------------------------------------
    
    private final void initGameOver() {
        // menuY is not used by the game-over paint. The old overlay is dropped before the
        // game-over picture loads.
        menuY = 0;
        overlayImage = null;
        overlayImage = GameCanvas.imageLoader.loadImage("mg_GameOver");
        tick = 0;
        if (app.soundManager != null) {
            // With a sound manager present, a positive score picks the win track and zero or less
            // picks the lose track.
            if (score > 0)
                app.playTrack(GameData.trackWin);
            else
                app.playTrack(GameData.trackLose);
        }
        tick = 0;
        app.resetZoom();
    }
    
    private final void paintGameOver(Graphics g) {
        app.setMusicMode((byte)3);
        tick++;
        
        // The zoomed picture appears only after 20 paints. Once the canvas reports clipReady, the
        // score goes to changeStat and the canvas and business scene are given their next screens
        // on every later paint.
        if (tick > 20) {
            app.clipZoom(g, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            if (overlayImage != null)
                g.drawImage(overlayImage, ScreenConfig.centerX, ScreenConfig.centerY, 17);
            if (app.clipReady) {
                app.changeStat(0, score);
                app.nextScene = 6;
                business.nextScreen = 73;
                business.fromMiniGame = true;
            }
        }
    }
    /**
     * Drops every asset and layout array. rowY, faceFrames and barColors are created only by field
     * initialisers, so this instance cannot run the bonus game again after release.
     */
    public final void release() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].release();
            }
        }
        sprites = null;
        effects = null;
        spriteSet = null;
        spriteIds = null;
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        images = null;
        if (imageNames != null) {
            for (int i = 0; i < imageNames.length; i++) {
                imageNames[i] = null;
            }
        }
        imageNames = null;
        values = null;
        barColors = null;
        lastSide = null;
        cellState = null;
        rowY = null;
        faceFrames = null;
        
        System.gc();
    }

    //-----------------------------------------------------------
    // Menu 
    //-----------------------------------------------------------
    private final void initMenu() {        
        // Called while state still names the game being left, which becomes returnState.
        menuMode = 0;
        menuY = 20;
        itemSpacing = GameCanvas.lineHeight;
        selected = 0;
        tick = 0;
        returnState = state;
        app.resetBackground();
        // The tips box matches the menu frame: 20 px side margins and menuY at top and bottom.
        GameCanvas.messageBox.setSize(ScreenConfig.screenWidth-40, ScreenConfig.screenHeight-menuY*2); 
        GameCanvas.messageBox.setText(GameStrings.miniGameTips[BusinessScene.miniGameId]);
        GameCanvas.dialogPage = 0;
    }
    
    private final void keyMenu(int key) {
        switch (key) {
        
        // Up and down move the selection only in list mode and wrap at both ends.
        case 2:
        case 12:
            if (menuMode == 0) {
                selected--;
                if (selected < 0)
                    selected = (byte)(GameStrings.exitMenuItems.length - 1);
            }
            break;
        // Left and right turn tip pages only in tips mode. turnPage returns the new page index.
        case 4:
        case 14:
            if (menuMode == 1)
                GameCanvas.dialogPage = GameCanvas.messageBox.turnPage(true, GameCanvas.dialogPage);
            break;
        case 6:
        case 16:
            if (menuMode == 1) 
                GameCanvas.dialogPage = GameCanvas.messageBox.turnPage(false, GameCanvas.dialogPage);
            break;
        case 8:
        case 18:
            if (menuMode == 0) {
                selected++;
                if (selected > GameStrings.exitMenuItems.length -1)
                    selected = 0;
            }
            break;
        case 5:
        case 15:
        // Confirm keys act only in list mode: 0 resumes the game, 1 asks the business scene for
        // screen 40, 2 opens the tips, and 3 asks the canvas for scene 11.
        case 7:
            if (menuMode == 0) {
                switch (selected) {
                case 0:
                    nextState = returnState;
                    break;
                case 1:
                    business.nextScreen = 40;
                    break;
                case 2:
                    menuMode = 1;
                    break;
                case 3:
                    app.nextScene = 11;
                    break;
                }
            }
            break;
        // Key 3 resumes the game from the list, or goes back from the tips to the list.
        case 3:
            if (menuMode == 0) {
                nextState = returnState;
                break;
            } else {
                menuMode = 0;
            }
            break;
        }
    }
    
    /**
     * Everything is drawn into the canvas back buffer, and that buffer is then copied to g in one
     * drawImage.
     */
    private final void paintMenu(Graphics g) {
        app.scrollBackground();
        app.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        app.drawCheckerboard(app.bufferGraphics, app.bgOffsetX1, app.bgOffsetY1, true);
        app.drawCheckerboard(app.bufferGraphics, app.bgOffsetX2, app.bgOffsetY2, false);
        app.drawCheckerboard(app.bufferGraphics, app.bgOffsetX3, app.bgOffsetY3, true);
        app.drawCheckerboard(app.bufferGraphics, app.bgOffsetX4, app.bgOffsetY4, false);
        if (menuMode == 0) {
            app.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            app.drawFrame(app.bufferGraphics, 20, menuY, ScreenConfig.screenWidth-40, ScreenConfig.screenHeight-menuY*2, 7);
            for (int i = 0; i < GameStrings.exitMenuItems.length; i++) {
                boolean haschecked;
                if (i == selected) {
                    haschecked = true;
                } else {
                    haschecked = false;
                }
                GameCanvas.drawText(app.bufferGraphics, 0, GameStrings.exitMenuItems[i], ScreenConfig.centerX, menuY+(i+1)*itemSpacing, 17, haschecked, ScreenConfig.screenWidth-48, false);
                
            }
            app.drawSoftKeys(app.bufferGraphics, 1, 1);
        } else if (menuMode == 1) {
            app.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            app.drawPanel(app.bufferGraphics, 0xffffff, 20, menuY, ScreenConfig.screenWidth-40, ScreenConfig.screenHeight-menuY*2, 0);
            GameCanvas.messageBox.paintPage(app.bufferGraphics, 20, menuY, 17, GameCanvas.dialogPage, false);
            app.drawSoftKeys(app.bufferGraphics, 0, 1);
        }
        
        g.drawImage(app.bufferImage, 0, 0, 0);
    }
    
    private final void tickMenu() {
        tick++;
    }
    
    //-----------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------
    
    private void playAnimation(int cell, int animId) {
        // Starts animation animId for a cell and records it in the slot of the cell's current
        // side. keyDuck later scores from that slot.
        if (cell < 0 || cell > sprites.length)
            return;
        // An animation that is already showing is not restarted on every tick. lastSide starts at
        // -1 and never equals a side of 0 or 1, so the second test, which reads index lastSide+1,
        // is not reached for a fresh cell.
        if (lastSide[cell] == cellState[cell][0] && cellState[cell][lastSide[cell]+1] == animId)
            return;
        // A positive status is what lets updateSprites advance the sprite.
        sprites[cell].savedStatus = 1;
        switch (animId) {
        case 0:
            sprites[cell].setAction(0, true);
            break;
        case 1:
            sprites[cell].setAction(1, true);
            break;
        case 2:
            sprites[cell].setAction(2, true);
            break;
        case 3:
            sprites[cell].setAction(3, true);
            break;
        case 4:
            sprites[cell].setAction(4, true);
            break;
        case 5:
            sprites[cell].setAction(5, true);
            break;
        case 6:
            sprites[cell].setAction(6, true);
            break;
        case 7:
            sprites[cell].setAction(7, true);
            break;
        // The two top stages (8 and 9) also start a smoke effect at the cell, if an effect slot is
        // idle.
        case 8:
            sprites[cell].setAction(8, true);
            spawnAnimation(GameData.effectYanwu, 0, sprites[cell].x, sprites[cell].y);
            break;
        case 9:
            sprites[cell].setAction(9, true);
            spawnAnimation(GameData.effectYanwu, 0, sprites[cell].x, sprites[cell].y);
            break;
        }
        if (cellState[cell][0] == 0)
            cellState[cell][1] = animId;
        else
            cellState[cell][2] = animId;
        lastSide[cell] = cellState[cell][0];
    }
    
    private void setCommand(int command) {
        // Commands set the throw phase in values[10]: 0 gives 1, 1 gives 2, 2 gives 3, 3 gives 4,
        // 4 gives 5 and 5 gives 6. In updatePhase each throw ends with command 3, so the next
        // throw's command 0 is never blocked by the repeat guard.
        if (lastCommand == command)
            return;
        sprites[3].savedStatus = 1;
        switch (command) {
        case 0:
            sprites[3].setAction(0, true);
            values[10] = 1;
            break;
        case 1:
            sprites[3].setAction(1, true);
            values[10] = 2;
            break;
        case 2:
            sprites[3].setAction(2, true);
            values[10] = 3;
            break;
        case 3:
            // Command 3 clears the scored flag, plays ball action 10 and puts the hand back to
            // action 0.
            values[12] = 0;
            sprites[3].setAction(10, true);
            sprites[2].setAction(0, true);
            values[10] = 4;
            break;
        case 4:
            // A scored basket adds 120 score and 27 time.
            values[12] = 1;
            values[3] += 120;
            values[2] += 27;
            values[14]++;
            // Speed up the board every six hits
            if (values[14]%6 == 0)
                sprites[0].savedStep++;
            values[10] = 5;
            break;
        case 5:
            values[10] = 6;
            break;
        }
        lastCommand = command;
    }
    
    private void updatePhase() {
        // -1 means no throw has been made yet.
        if (values[10] == -1)
            return;
        switch (values[10]) {
        // Phase 1: the ball rises by its step until it is 20 px above the hoop, then starts
        // falling.
        case 1:
            if (values[9] <= values[1] - 20) {
                setCommand(5);
                return;
            }
            values[9]-=sprites[3].savedStep;
            break;
        // Phases 2 and 3 bounce the ball off the left or right rim. It drifts sideways by its step
        // while values[11] falls by 1 on each even y, so the ball goes up and then down until it
        // passes 20 px below the hoop.
        case 2:
            values[8]-=sprites[3].savedStep;
            values[9]-=values[11];
            if (values[9]%2 == 0)
                values[11]--;
            if (values[9] >= values[1] + 20) {
                setCommand(3);
            }
            sprites[1].setAction(0, false);
            return;
        case 3:
            values[8]+=sprites[3].savedStep;
            values[9]-=values[11];
            if (values[9]%2 == 0)
                values[11]--;
            if (values[9] >= values[1] + 20) {
                setCommand(3);
            }
            sprites[1].setAction(0, false);
            return;
        // Phase 4 puts the ball back at the start as an idle sprite, which lets keyBasket accept
        // the next throw. The phase stays 4 until then.
        case 4:
            {
                values[8] = ScreenConfig.centerX;
                values[9] = ScreenConfig.screenHeight-23;
                values[11] = 5;
                spawnSprite(3, GameData.effectLanqiu, -1, -1, values[8], values[9], 0, 13, 0);
                sprites[1].setAction(0, false);
                return;
            }
        // Phase 5 follows a scored ball: it drops with the hoop's x and leaves an effect each tick
        // until it reaches 20 px below the screen centre.
        case 5:
            sprites[1].setAction(11, true);
            values[9] += sprites[3].savedStep;
            values[8] = values[0];
            spawnAnimation(GameData.effectTexiao, 2, values[8], values[9]);
            if (values[9] < ScreenConfig.centerY + 20)
                return;
            setCommand(3);
            break;
        // Phase 6: the ball falls until 10 px above the hoop, where the hoop edges (board x ±
        // width/2) are compared with a 24 px window around the ball.
        case 6:
            values[9] += sprites[3].savedStep;
            if (values[9] >= values[1]-10) {
                // With the hoop at 100 and width 40, the edges are 80 and 120. A ball at 100
                // scores, a ball at 115 hits the right rim (command 2), and a ball at 85 hits the
                // left rim (command 1).
                if (values[0]+values[6]/2 >= values[8]+12 &&
                        values[0]-values[6]/2 <= values[8]-12)
                    setCommand(4);
                else if (values[0]+values[6]/2 >= values[8]-12 &&
                        values[0]+values[6]/2 < values[8]+12)
                    setCommand(2);
                else if (values[0]-values[6]/2 >= values[8]-12 &&
                        values[0]-values[6]/2 < values[8]+12)
                    setCommand(1);
                else
                    setCommand(3);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Advances sprites whose status is positive and effects that are not idle.
     */
    private void updateSprites() {
        
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].savedStatus > 0)
                sprites[i].advance();
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0)
                effects[i].tick();
        }
    }
    
    private int spawnSprite(int slot, int spriteId, int status, int actionID, int x, int y, int spriteDir, int step, int spriteSaveId) {
        // A slot of -1 asks for the first slot whose savedStatus is not positive. Running past
        // the end of the array ends in the caught exception, and the method returns -1 to mean no
        // free slot.
        if (slot == -1) {
            slot = 0;
            try {
                while (sprites[slot].savedStatus > 0) {
                    slot++;
                }
            } catch (Exception ex) {
                return -1;
            }
        }
        else if (slot >= sprites.length)
            return -1;
        // An explicit slot is overwritten whatever its current status.
        sprites[slot].setSpriteId((short)spriteId);
        sprites[slot].savedStatus = (byte)status;
        sprites[slot].actionId = actionID;
        sprites[slot].x = x;
        sprites[slot].y = y;
        sprites[slot].savedFrame = step;
        // With flag 1, restoreState copies the savedFrame set above into savedStep.
        sprites[slot].restoreState((byte)1);
        return slot;
    }

    /**
     * Uses the first idle effect slot. When all are busy, the message is dropped.
     */
    private void spawnMessage(int value, int x, int y, int style, int duration) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state == 0) {
                effects[i].startMessage(value, x, y, style, duration);
                return;
            }
        }
    }
    
    /**
     * Same first-idle-slot rule as spawnMessage, with the same silent drop when all are busy.
     */
    private void spawnAnimation(short spriteId, int animId, int x, int y) {
        for (int i = 0; i < this.effectCount; i++) {
            if (effects[i].state == 0) {
                effects[i].startAnimation(spriteId, animId, x, y);
                return;
            }
        }
    }
    
    /**
     * The bar width is time/9, capped at 108 px. A full value of 1000 gives 111, which is clipped to
     * 108.
     */
    private void paintBar(Graphics g, int x, int y, int w, int time, int points) {
        // A time of zero or less gives a zero or negative width, and fillRect then draws nothing.
        if (barImage != null)
            g.drawImage(barImage, x, y, 0);
        int width = 0;
        if (time/9 > 108) 
            width = 108;
        else
            width = time/9;
        
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(0x00ffe5);
        // Three stacked fills starting 17 px in shade the bar from the outer edge to its centre
        // line.
        g.fillRect(x + 17, y + 3, width, 7);
        g.setColor(0x00c7ff);
        g.fillRect(x + 17, y + 4, width, 3);
        g.setColor(0x009ad4);
        g.fillRect(x + 17, y + 5, width, 1);
        // Print score
        app.drawNumber(g, new StringBuffer().append(points).toString(), w + x, y + 1, 8);
    }
    
    /**
     * images[2] has eight equal frames. Keys 1 to 7 use frames 0 to 6, key 8 draws nothing, and
     * any higher key uses frame 7.
     */
    private void paintKeyNumber(Graphics g, int key, int x, int y) {
        if (key == 8)
            return;
        if (key > 8)
            GameCanvas.drawStripFrame(g, images[2], 7, images[2].getWidth()/8, images[2].getHeight(), x, y, images[2].getWidth()/8);
        else
            GameCanvas.drawStripFrame(g, images[2], key-1, images[2].getWidth()/8, images[2].getHeight(), x, y, images[2].getWidth()/8);
    }
    
    /**
     * Places w*h/values[7] groups of values[7] equal symbols, cycling symbols 1 to count. With 4
     * by 4, group 2 and count 3, the eight groups get 1,2,3,1,2,3,1,2.
     */
    private void buildGrid(int w, int h, int count) {
        short grid[][] = new short[h][w];
        int i= 0;
        // The group size shrinks until it divides the cell count. For example, 3 on a 16-cell
        // board becomes 2, and the reduced value stays in values[7] for the following stages.
        while (!(w*h%values[7] == 0))
            values[7]--;
        int connection = 0;
        for (int n = 0; n < w*h/values[7]; n++) {
            connection++;
            if (connection > count)
                connection = 1;
            for (int c = 0; c < values[7]; c++) {
                i = GameCanvas.randomInt(w, true);
                
                int j = GameCanvas.randomInt(h, true);
                if (grid[j][i] != 0) {
                    // Take the next free cell
                    for (int s = 0; s < w*h; s++) {
                        i+=1;
                        if (i >= w) {
                            i = 0;
                            j+=1;
                            if (j >= h)
                                j = 0;
                        }
                        if (grid[j][i] == 0) {
                            grid[j][i] = (short)connection;
                            break;
                        }
                        
                    }
                } else {
                    grid[j][i] = (short)connection;
                }
            }
        }
        // The finished board replaces the old one in a single assignment.
        this.grid = grid;
    }
    
    //-----------------------------------------------------------
    // Effects
    //-----------------------------------------------------------
    
    private static void paintCorners(Graphics g, Image img, int x, int y, int w, int h) {
        // img holds four 12 px corner pieces in a 24-by-24 square. Shifting the image left or up
        // by 12 inside each clip selects the top-right, bottom-right and bottom-left pieces.
        g.setClip(x, y, 12, 12);
        g.drawImage(img, x, y, 0);
        g.setClip(x+w-12, y, 12, 12);
        g.drawImage(img, x+w-12-12, y, 0);
        g.setClip(x+w-12, y+h-12, 12, 12);
        g.drawImage(img, x+w-12-12, y+h-12-12, 0);
        g.setClip(x, y+h-12, 12, 12);
        g.drawImage(img, x, y+h-12-12, 0);
    }
    
    //-----------------------------------------------------------
    // Bonus drawing
    //-----------------------------------------------------------
    
    private void paintAim(Graphics g) {
        // Before the first press, the vertical line sweeps across the 140 px width by 14 per paint
        // and back, and the horizontal line climbs by (centerY/8)>>1 per paint and then wraps back
        // to 64.
        if (values[1] == 1) {
            if (values[2] == 0) {
                if (values[3] == 0) {
                    if (values[4] < values[6]) {
                        values[4]+=14;
                        if (values[4] >= values[6])
                            values[3] = 1;
                    }
                } else {
                    if (values[4] > 0) {
                        values[4]-=14;
                        if (values[4] <= 0)
                            values[3] = 0;
                    }
                }
                if (values[5] > 0)
                    values[5]-=ScreenConfig.centerY/8 >> 1;
                else
                    values[5] = values[7];
            }
            g.setColor(0xff0000);
            // Subtraction binds before >>, so (screenWidth-width)>>1 centres the aim image. Anchor
            // 36 is BOTTOM|LEFT, so its bottom sits at y 5+64.
            g.drawImage(images[1], ScreenConfig.screenWidth-images[1].getWidth()>>1, 5+values[7], 36);
            g.drawLine((ScreenConfig.screenWidth-values[6]>>1), 5+values[5], ScreenConfig.screenWidth-(ScreenConfig.screenWidth-values[6]>>1)-1, 5+values[5]);
            g.drawLine((ScreenConfig.screenWidth-values[6]>>1)+values[4], 5, (ScreenConfig.screenWidth-values[6]>>1)+values[4], 5+values[7]-1);
            // After the first press, a two-colour dot marks where the lines cross.
            if (values[2] > 0) {
                g.fillArc((ScreenConfig.screenWidth-values[6]>>1)+values[4]-5, 5+values[5]-5, 10, 10, 0, 360);
                g.setColor(0xffff00);
                g.fillArc((ScreenConfig.screenWidth-values[6]>>1)+values[4]-3, 5+values[5]-3, 6, 6, 0, 360);
            }
        }
    }
    
    private void paintHud(Graphics g) {
        // Runs after the first press. It shows the level-up text, the row of level sprites and the
        // rainbow meter.
        if (values[2] > 0) {
            
            int baseY = ScreenConfig.centerY-25;
            int[] shiver = new int[2];
            if (values[8] >= 2 && values[2] <= 1) {
                jitterPosition((ScreenConfig.screenWidth-values[9]>>1), baseY, 1);
            } else {
                shiver[0] = (ScreenConfig.screenWidth-values[9]>>1);
                shiver[1] = baseY;
            }

            // Upgrade!            
            if (values[11] > 0) {
                values[11]--;
                GameCanvas.drawText(g, 0, "升级", ScreenConfig.centerX+15, baseY+15, 17, false, 0, false);
            }
            g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            g.drawImage(images[3], ScreenConfig.screenWidth-((ScreenConfig.screenWidth-values[9]>>1)+10), baseY+values[10]-4, 40);

            // During the first press, one more sprite appears every third tick up to ten. A full
            // row (or a timeout) waits two paints through values[13], then clears the row, raises
            // the level by one and shows the level-up text for ten paints.
            if (values[2] == 1) {
                for (int i = 0; i < values[12]; i++) {
                    if (sprites[i].savedStatus == -1) {
                        // The sprite mode follows the level: 0 at level 0, 1 at levels 1 and 2,
                        // and 2 from level 3 on.
                        if (values[8] < 1) {
                            setSpriteMode(i, (byte)0);
                        } else if (values[8] < 3) {
                            setSpriteMode(i, (byte)1);
                        } else {
                            setSpriteMode(i, (byte)2);
                        }
                    }
                        sprites[i].x = ScreenConfig.screenWidth-((ScreenConfig.screenWidth-values[9]>>1)+10)-5-images[3].getWidth()/10*i;
                        sprites[i].y = baseY+values[10]-8;
                }
                if (values[12] < 10 && values[27] == 0) {
                    if (tick%3==0)
                        values[12]++;
                } else {
                    if (values[13] < 1) {
                        values[13]++;
                    } else {
                    for (int i = 0; i < values[12]; i++) {
                        setSpriteMode(i, (byte)-1);

                    }
                    values[12] = 0;
                    values[8]++;
                    values[13] = -1;
                    values[11] = 10;
                    }
                }
            } else {
                if (values[13] < 2)
                    values[13]++;
            }
            
            int[] meterPos = new int[2];
            // From level 2 until the second press, the meter shakes by 1 px each paint.
            if (values[8] >= 2 && values[2] <= 1) {
                meterPos = jitterPosition(9, 96, 1);
            } else {
                meterPos[0] = 9;
                meterPos[1] = 96;
            }
            // Draw rainbow
            for (int i = 0; i < barColors.length-1; i++) {
                g.setColor(barColors[i]);
                g.fillRect(meterPos[0]+(images[2].getWidth()-26>>1), meterPos[1]+i*(images[2].getHeight()/5), 26, images[2].getHeight()/5);
            }
            g.setColor(barColors[barColors.length-1]);
            g.fillRect(meterPos[0]+(images[2].getWidth()-26>>1), meterPos[1]+(barColors.length-1)*(images[2].getHeight()/5), 26, images[2].getHeight()-(barColors.length-1)*(images[2].getHeight()/5));
            // The marker rises 10 px per paint from the bottom and wraps to 0 past the top.
            if (values[2] == 1 && values[27] == 0) {
                values[14]+=10;
                if (values[14] > images[2].getHeight()) 
                    values[14] = 0;
            }
            // Draw marker line
            g.setColor(0xff0000);
            g.drawLine(meterPos[0]+(images[2].getWidth()-26>>1), meterPos[1]+images[2].getHeight()-1-values[14], meterPos[0]+(images[2].getWidth()-26>>1)+26-1, meterPos[1]+images[2].getHeight()-1-values[14]);
            g.drawImage(images[2], meterPos[0], meterPos[1], 0);
        }
    }
    
    /**
     * While the first row is below limitY, all rows move up by values[15], capped at 5 px.
     * Otherwise the rows shift down the array and a new last row is placed a quarter image height
     * below the old last.
     */
    private void scrollRows(int limitY) {
        if (rowY[0] > limitY) {
            for (int i = rowY.length-1; i > 0-1; i--) {
                if (values[15]/5 > 0)
                    rowY[i]-=5;
                else
                    rowY[i]-=values[15];
            }
        } else {
            for (int i = 0; i < rowY.length-1; i++) {
                rowY[i] = rowY[i+1];
            }
            rowY[rowY.length-1] = rowY[rowY.length-1]+(images[5].getHeight()>>2);
        }
    }
    
    /**
     * img holds four frames side by side. A frame of -1 draws the image beyond the clip, so
     * nothing shows.
     */
    private static void paintQuarterFrame(Graphics g, Image img, int x, int y, int frame) {
        g.setClip(x, y, img.getWidth()>>2, img.getHeight());
        g.drawImage(img, x-frame*(img.getWidth()>>2), y, 0);
    }
    
    private void paintBanner(Graphics g) {
        int x = (ScreenConfig.screenWidth-values[16]>>1);
        int y = ScreenConfig.centerY-75;
        
        int firstYPos = y+values[10]+8;
        
        // The countdown loses one every 16 ticks while fewer than two presses have been made, so
        // 12 lasts 192 ticks. Reaching 0 computes the score once and sets the timed-out flag.
        if (values[1] == 1 && values[20] > 0) {
            if (values[20] > 0 && values[2] < 2 && tick%16==0) {
                values[20]--;
            }
            if (values[20] == 0) {
                computeScore();
                values[27] = 1;
            }
            paintNumber(g, values[20], ScreenConfig.screenWidth-((ScreenConfig.screenWidth-values[9]>>1)+40)+20, firstYPos, false);
        }
        
        // Once the result is known, the faces animate and the strip scrolls until the shown score
        // reaches the target. Alternate rows are drawn 1 px left or right of the centre.
        if (values[2] == 2 || values[27] == 1) {
            animateFaces();
            if (values[18] != values[19])
                scrollRows(firstYPos+(values[17]>>1)-values[15]);
            g.setClip(x, firstYPos, values[16], values[17]);
            
            for (int i = rowY.length-1; i > -1; i--) {
                if (i%2==0)
                    g.drawImage(images[5], x + (values[16]>>1)-1, rowY[i], 17);
                else
                    g.drawImage(images[5], x + (values[16]>>1)+1, rowY[i], 17);
            }
            
            paintQuarterFrame(g, images[7], x+(values[16]>>2)-2+7, firstYPos+(values[17]>>1)-20-4-values[15], faceFrames[0]);
            
            paintQuarterFrame(g, images[6], x+4+28, firstYPos+(values[17]>>1)-10+5-values[15], faceFrames[1]);
            
            // Score
            if (values[18] < values[19]-15)
                paintNumber(g, values[18], ScreenConfig.screenWidth-30+8, ScreenConfig.screenHeight-80, true);
            else
                paintNumber(g, values[18], ScreenConfig.screenWidth-30+8, ScreenConfig.screenHeight-80, false);
        }
    }
    
    /**
     * Draws up to four digits with the last one at x and each earlier one a glyph width to its
     * left. Leading zeros are skipped, so 305 draws 3, 0 and 5, and 0 draws nothing.
     */
    private void paintNumber(Graphics g, int num, int x, int y, boolean jitter) {
        int[] digits = new int[4];
        boolean firstNumFound = false;
        digits[0] = num/1000;
        digits[1] = num%1000/100;
        digits[2] = num%100/10;
        digits[3] = num%10;
        for (int i = 0; i < digits.length; i++) {
            for (int j = i; j > -1; j--) {
                if (digits[j] > 0) {
                    firstNumFound = true;
                    break;
                }
            }
            if (firstNumFound) {
                int[] pos = new int[2];
                if (!jitter) {
                    pos[0] = x-(digits.length-1-i)*(images[4].getWidth()/10);
                    pos[1] = y;
                } else
                    pos = jitterPosition(x-(digits.length-1-i)*(images[4].getWidth()/10), y, 1);
                g.setClip(pos[0], pos[1], images[4].getWidth()/10, images[4].getHeight());
                g.drawImage(images[4], pos[0]-digits[i]*(images[4].getWidth()/10), pos[1], 0);
            }
        }
    }
    
    private void animateFaces() {
        // Count-up speed falls as the shown score nears the target. With a target of 60, 0 to 19
        // climb by 2, 20 to 39 by 1, 40 to 44 every other tick, 45 to 54 every fourth tick and 55
        // to 59 every eighth tick.
        if (values[18] < values[19]-15) {
            for (int j = 0; j < faceFrames.length; j++) {
                if (j == 1) {
                    if (faceFrames[1] == 3)
                        faceFrames[1] = 2;
                    else
                        faceFrames[1] = 3;
                } else {
                    if (faceFrames[0] == 1)
                        faceFrames[0] = 3;
                    else
                        faceFrames[0] = 1;
                }
            }
            // values[15] also sets the strip's scroll speed and how far up the faces are drawn.
            values[15] = 15;
            if (values[18] < values[19]/3)
                values[18]+=2;
            else if (values[18] < (values[19]/3)<<1)
                values[18]++;
            else if (tick%2==0)
                values[18]++;
        } else if (values[18] < values[19]-5) {
            for (int j = 0; j < faceFrames.length; j++) {
                if (faceFrames[j] < 3)
                    faceFrames[j]++;
                else
                    faceFrames[j] = 0;
            }
            values[15] = 5;
            if (tick%4==0)
                values[18]++;
        } else if (values[18] >= values[19]) {
            // At the target the faces are hidden, and a positive target marks the game finished,
            // which starts the exit in paintCountdown.
            for (int j = 0; j < faceFrames.length; j++) {
                faceFrames[j] = -1;
            }
            if (values[19] > 0)
                values[21] = 1;
        } else {
            // Last choice
            if (tick%2==0) {
                for (int j = 0; j < faceFrames.length; j++) {
                    if (faceFrames[j] < 3)
                        faceFrames[j]++;
                    else
                        faceFrames[j] = 0;
                }
            }
            values[15] = 2;
            if (tick%8==0)
                values[18]++;
        }
    } 
    
    private int[] jitterPosition(int x, int y, int distance) {
        int[] r = new int[2];
        r[0] = x;
        r[1] = y;
        int previous = values[22];
        // Drawing a new direction until it differs from the last one makes every call move the
        // point.
        while (values[22] == previous) {
            values[22] = GameCanvas.randomInt(9, true);
        }
        switch(values[22]) {
        case 0: //lu
            r[0] = x-distance;
            r[1] = y-distance;
            break;
        // Case 1 falls through to case 7, giving down-right, and case 3 falls through to case 6,
        // giving up-right. Values outside 0 to 7 leave the point unchanged.
        case 1: 
            r[0] = x+distance;
        case 7: //d
            r[1] = y+distance;
            break;
        case 2: //ld
            r[0] = x-distance;
            r[1] = y+distance;
            break;
        case 3: //ru
            r[0] = x+distance;
        case 6: //u
            r[1] = y-distance;
            break;
        case 4: //l
            r[0] = x-distance;
            break;
        case 5:
            r[0] = x+distance;
            break;
        }
        return r;
    }

    /**
     * The same number serves as the sprite's status and as its action.
     */
    private void setSpriteMode(int slot, byte mode) {
        sprites[slot].savedStatus = mode;
        sprites[slot].setAction(mode, true);
    }
    
    private void paintCountdown(Graphics g) {
        if (values[1] == 0) {
            // Count down 3, 2, 1, then start
            values[23] += 10;
            
            if (values[23] >= ScreenConfig.centerX) {
                values[23] = ScreenConfig.centerX;
                if (values[24] < 3) {
                    values[24]++;
                    values[23] = -20;
                } else
                    values[1] = 1;
            }
            if (values[23] < ScreenConfig.centerX/2) {
                g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                g.setColor(0xfd8f00);
                g.fillRect(0, ScreenConfig.centerY, ScreenConfig.screenWidth, 16);
                if (values[24] == 3)
                    GameCanvas.drawText(g, 0, "开始", ScreenConfig.centerX, ScreenConfig.centerY, 17, false, 0, false);
                else
                    GameCanvas.drawText(g, 0, new StringBuffer().append(3-values[24]).toString(), ScreenConfig.centerX, ScreenConfig.centerY, 17, false, 0, true);
            }
        } else if (values[21] == 1) {
            // After the result, values[0] counts paints up to 30. Then the prize is set to five
            // times the target score, for example 300 for 60, and game over starts.
            values[25] -= 20;
            if (values[25] < 0) {
                values[25] = 0;
                if (values[0] == values[26]) {
                    values[0] = 0;
                }
            }
            if (values[0] < 30)
                values[0]++;
            else {
                score = values[19]*5;
                business.smashPrize = score;
                nextState = 109;
            }
        }
        
    }
    
    private void computeScore() {
        // xIndex ranges 0 to 10 for a sweep of 0 to 140, and yIndex ranges 0 to 8 for values[5] up to
        // 64. These match the lengths of the two point tables.
        int xIndex = values[4]/14;
        int yIndex = values[5]/8;
        int[] xPoints = {1, 1, 3, 5, 7, 10, 7, 5, 3, 1, 1};
        int[] yPoints = {1, 3, 5, 7, 10, 7, 5, 3, 1};
        // A countdown that ran out gives a random target starting at 5 and marks the game finished
        // without using the aim.
        if (values[20] <= 0) {
            values[19] = 5+GameCanvas.randomInt(10, true);
            values[1] = 0;
            values[21] = 1;
        } else {
            // For example, xIndex = 5 and yIndex = 4 give (10+10+values[12]+values[14])*5, plus 10 per
            // level in values[8].
            values[19] = (xPoints[xIndex]+yPoints[yIndex]+values[12]+values[14])*5+values[8]*10;
        }
    }
}
