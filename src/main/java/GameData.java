/**
 * Fixed lookup tables and index constants. Each xxxCounter block numbers its constants 0, 1, 2… in
 * declaration order, so each constant is an index into the matching name array above it. The venue
 * constants index GameStrings.venueNames and the location constants GameStrings.locationNames.
 */
public final class GameData {
    /**
     * One full cycle: climbs from 0 to 2, falls through 0 to -2 and returns to 0, so stepping
     * through indices 0 to 8 starts and ends on 0.
     */
    public static final byte[] bounceOffsets = {0, 1, 2, 1, 0, -1, -2, -1, 0};
    /**
     * Holds 36 entries: all ten digits and all 26 lowercase letters, with no uppercase letters and
     * no symbols.
     */
    public static final char[] charTable = {'0', '1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
    public static final byte[][] segmentTable = {new byte[2], new byte[]{1, 0}, new byte[]{2, 3}, new byte[]{6, 3}, new byte[]{10, 3}, new byte[]{14, 3}, new byte[]{18, 3}, new byte[]{22, 4}, new byte[]{27, 3}, new byte[]{31, 4}};
    /**
     * Not final, unlike most tables here, so any class can change this row count at run time;
     * readers see the current value, not necessarily 5.
     */
    public static byte maxListRows = 5;
    /**
     * Nine names; trackTitle through trackMinigame below take the values 0 to 8 in this same
     * order, so trackNames[trackWin] is "win".
     */
    public static String[] trackNames = {"title", "bg1", "home", "message", "friend", "mission", "win", "lose", "minigame"};
    /**
     * Java runs static field initializers and static blocks in textual order, which is why each
     * static block below must sit exactly where it does between the constants it separates.
     */
    private static byte trackCounter = 0;
    /**
     * Initialized from a counter rather than a constant expression, so these are not compile-time
     * constants: they cannot serve as switch case labels, and they get their values only when
     * GameData is initialized.
     */
    public static final byte trackTitle = trackCounter++;
    public static final byte trackBg1 = trackCounter++;
    public static final byte trackHome = trackCounter++;
    public static final byte trackMessage = trackCounter++;
    public static final byte trackFriend = trackCounter++;
    public static final byte trackMission = trackCounter++;
    public static final byte trackWin = trackCounter++;
    public static final byte trackLose = trackCounter++;
    public static final byte trackMinigame = trackCounter++;
    /**
     * Same length as placeNames, 44 entries. The ids ascend but are not contiguous (6, 8, 26, 31,
     * 32 and 42 are absent), so an id is not its position; position 5 holds id 7.
     */
    public static byte[] placeIds = {1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 29, 30, 33, 34, 35, 36, 37, 38, 39, 40, 41, 43, 44, 45, 46, 47, 48, 49, 50};
    /**
     * Entry i sits at the same position as placeIds[i]; for example position 7 holds "home" and
     * placeIds[7] is 10.
     */
    public static String[] placeNames = {"role1", "role2", "role3", "role4", "spot", "npc2", "npc4", "home", "trade_centre", "eating_house", "mall", "cinema", "carnie", "SPA", "bar", "invest_building", "betting_house", "airport", "hospital", "quanjude", "niaochao", "capital_house", "jingwumen", "yiheyuan", "tiantan", "exit", "enter", "ambulance", "appoint", "travel7", "travel10", "tishi", "lightLeft", "lightRight", "mapTishi", "passage", "rb", "alq", "teq", "fl", "fg", "dm", "jnd", "adly"};
    /**
     * Seven names; npcBarWaiter through npcOzawa below number them 0 to 6 in this order, so
     * girlNames[npcLily] is "Lily".
     */
    public static final String[] girlNames = {"barWaiter", "Jennifer", "Jolie", "Lily", "Nancy", "Nikki", "Ozawa"};
    private static byte npcCounter = 0;
    public static final byte npcBarWaiter = npcCounter++;
    public static final byte npcJennifer = npcCounter++;
    public static final byte npcJolie = npcCounter++;
    public static final byte npcLily = npcCounter++;
    public static final byte npcNancy = npcCounter++;
    public static final byte npcNikki = npcCounter++;
    public static final byte npcOzawa = npcCounter++;
    private static byte venueCounter = 0;
    public static final byte venueFastFood = venueCounter++;
    // index 1 has no constant
    static {
        // Keeps venueChineseRestaurant at 2. Without this step every later venue constant moves down by one.
        venueCounter++;
    }
    /**
     * With the skip in place, venueChineseRestaurant is 2, venueCinema 12 and venueRealEstate 22.
     */
    public static final byte venueChineseRestaurant = venueCounter++;
    public static final byte venueWesternRestaurant = venueCounter++;
    public static final byte venueSeafood = venueCounter++;
    public static final byte venueTeahouse = venueCounter++;
    public static final byte venueFlowerShop = venueCounter++;
    public static final byte venueGiftShop = venueCounter++;
    public static final byte venuePerfumeShop = venueCounter++;
    public static final byte venueClothingShop = venueCounter++;
    public static final byte venueWatchShop = venueCounter++;
    public static final byte venueJewelryShop = venueCounter++;
    public static final byte venueCinema = venueCounter++;
    public static final byte venueAmusementPark = venueCounter++;
    public static final byte venueMSpa = venueCounter++;
    public static final byte venueESpa = venueCounter++;
    public static final byte venueBar = venueCounter++;
    public static final byte venueHouhai = venueCounter++;
    public static final byte venueSanlitun = venueCounter++;
    public static final byte venueFilm = venueCounter++;
    public static final byte venueHiTechPark = venueCounter++;
    public static final byte venueNanjingRoad = venueCounter++;
    public static final byte venueRealEstate = venueCounter++;
    /**
     * Takes 23, the last venue index; venueCount reads the counter after this increment.
     */
    public static final byte venueUnused = venueCounter++;
    /**
     * Number of venue indices (24, one past venueUnused); sizes the per-venue arrays.
     */
    public static final byte venueCount = venueCounter;
    /**
     * Final fixes only the array reference; the bytes of these size tables, like the other arrays
     * in this class, can still be written by any class.
     */
    public static final byte[] sizeSmallTile = {4, 8};
    public static final byte[] sizeTallTile = {4, 7};
    public static final byte[] sizeWideTile = {17, 10};
    public static final byte[] sizeBigTile = {15, 9};
    public static final byte[] sizeMidTile = {12, 7};
    public static final byte[] sizeLongTile = {11, 9};
    public static final byte[] sizeTinyTile = {5, 5};
    public static final byte[] sizeBoxA = {3, 8};
    public static final byte[] sizeBoxB = {3, 7};
    public static final byte[] sizeBoxC = {14, 9};
    /**
     * Twenty names indexed by the ui constants below, running from uiCommandFrame at 0 to uiRound
     * at 19.
     */
    public static final String[] uiElementNames = {"commandFrame", "arrow", "moneyNum", "kuang6", "kuang2", "kuang3", "kuang4", "kuang5", "kuang8", "kuangInfoS", "kuangInfoB", "press", "heart", "materialKuang", "money", "betRound", "explain", "wheel", "blankRound", "round"};
    private static byte uiCounter = 0;
    public static final byte uiCommandFrame = uiCounter++;
    public static final byte uiArrow = uiCounter++;
    public static final byte uiMoneyNum = uiCounter++;
    public static final byte uiKuang6 = uiCounter++;
    public static final byte uiKuang2 = uiCounter++;
    public static final byte uiKuang3 = uiCounter++;
    public static final byte uiKuang4 = uiCounter++;
    public static final byte uiKuang5 = uiCounter++;
    public static final byte uiKuang8 = uiCounter++;
    /**
     * Takes index 9, the "kuangInfoS" entry, despite its different name.
     */
    public static final byte tipImage = uiCounter++;
    // "kuangInfoB" (index 10) has no constant
    static {
        // One increment for the unnamed UI entry, so uiPress stays aligned with "press" at
        // index 11.
        uiCounter++;
    }
    /**
     * Check of the alignment: uiPress is 11, "press", and uiRound is 19, "round", the last of the
     * twenty names.
     */
    public static final byte uiPress = uiCounter++;
    public static final byte uiHeart = uiCounter++;
    public static final byte uiMaterialKuang = uiCounter++;
    public static final byte uiMoney = uiCounter++;
    public static final byte uiBetRound = uiCounter++;
    public static final byte uiExplain = uiCounter++;
    public static final byte uiWheel = uiCounter++;
    public static final byte uiBlankRound = uiCounter++;
    public static final byte uiRound = uiCounter++;
    /**
     * Six names with no matching index constants in this class.
     */
    public static final String[] menuNames = {"infomation", "investment", "goods", "society", "map", "system"};
    /**
     * Seventeen names indexed by the status constants below; statusIntroduce is 11 and
     * statusPlaint is 16.
     */
    public static final String[] statusNames = {"hungre", "streng", "health", "stateFrame", "greenDegree", "yellowDegree", "redDegree", "travel", "round_travel5", "round_travel10", "betLook", "introduce", "playgame", "consume", "transact", "invest", "plaint"};
    private static byte statusCounter = 0;
    public static final byte statusHungre = statusCounter++;
    public static final byte statusStreng = statusCounter++;
    public static final byte statusHealth = statusCounter++;
    public static final byte statusStateFrame = statusCounter++;
    public static final byte statusGreenDegree = statusCounter++;
    public static final byte statusYellowDegree = statusCounter++;
    public static final byte statusRedDegree = statusCounter++;
    public static final byte statusTravel = statusCounter++;
    public static final byte statusRoundTravel5 = statusCounter++;
    public static final byte statusRoundTravel10 = statusCounter++;
    public static final byte statusBetLook = statusCounter++;
    public static final byte statusIntroduce = statusCounter++;
    // "playgame" (index 12) has no constant
    static {
        // Skips index 12 so statusConsume stays at 13, aligned with "consume"; without it
        // statusConsume would land on "playgame".
        statusCounter++;
    }
    public static final byte statusConsume = statusCounter++;
    public static final byte statusTransact = statusCounter++;
    public static final byte statusInvest = statusCounter++;
    public static final byte statusPlaint = statusCounter++;
    /**
     * Seven names; mapSmallMap is 0, mapTitleImg 1, and map1Img to map5Img are 2 to 6, so map
     * number n sits at index n + 1.
     */
    public static final String[] mapNames = {"smallMap", "mapTitle", "map1", "map2", "map3", "map4", "map5"};
    private static byte mapCounter = 0;
    public static final byte mapSmallMap = mapCounter++;
    public static final byte mapTitleImg = mapCounter++;
    public static final byte map1Img = mapCounter++;
    public static final byte map2Img = mapCounter++;
    public static final byte map3Img = mapCounter++;
    public static final byte map4Img = mapCounter++;
    public static final byte map5Img = mapCounter++;
    /**
     * Computed once, during GameData's class initialization, from ScreenConfig's dimensions, each
     * by subtracting a fixed margin; for example a 240-wide screen would give menuFrameWidth 195
     * and tabPanelWidth 232.
     */
    public static final int menuFrameWidth = ScreenConfig.screenWidth - 45;
    public static final int tabPanelWidth = ScreenConfig.screenWidth - 8;
    public static final int tabPanelHeight = ScreenConfig.screenHeight - 44;
    public static final int fieldPanelWidth = ScreenConfig.screenWidth - 22;
    /**
     * The sum reduces to centerY - 76, and the cast keeps only the low byte: centerY 160 gives 84,
     * but centerY 210 gives 134, which wraps to -122.
     */
    public static final byte newsBannerY = (byte) (ScreenConfig.centerY - 38 - 30 - 10 + 2);
    /**
     * Five x positions in order: 28 in from the right edge, 5 left of centre, 5 right of centre,
     * exactly centre, then -28, past the left edge.
     */
    public static final int[] newsSlidePath = {ScreenConfig.screenWidth - 28, ScreenConfig.centerX - 5, ScreenConfig.centerX + 5, ScreenConfig.centerX, 0 - 28};
    /**
     * Six names whose order is not numeric (lv1, lv4, lv3, lv5, lv2, then home), so position i
     * does not hold level i + 1.
     */
    public static final String[] levelNames = {"lv1", "lv4", "lv3", "lv5", "lv2", "home"};
    /**
     * Four rows of six ids each; every id lies between 0 and 15, inside priceTable's 16 entries,
     * and rows can share ids, as 0 and 1 appear in both row 0 and row 1.
     */
    public static final byte[][] marketGoods = {new byte[]{0, 1, 2, 6, 7, 9}, new byte[]{0, 1, 3, 4, 5, 15}, new byte[]{2, 4, 6, 7, 11, 12}, new byte[]{3, 5, 8, 10, 13, 14}};
    /**
     * Sixteen ascending prices, from 60 at index 0 to 9800 at index 15.
     */
    public static final int[] priceTable = {60, 90, 150, 210, 480, 620, 790, 950, 1480, 2100, 2750, 3220, 4500, 5800, 7200, 9800};
    /**
     * This table and dateGains, topicEffects and dateThresholds below have one row per friend
     * (the friend's npc id); warehouseCapacities and warehouseUpgradeCosts have one entry per
     * warehouse level.
     */
    public static final byte[][] giftEffects = {new byte[]{2, 1, 2, 1, 2, 4}, new byte[]{2, 1, 1, 4, 3, 2}, new byte[]{1, 1, 2, 1, 4, 2}, new byte[]{2, 3, 2, 2, 3, 3}, new byte[]{1, 2, 2, 3, 2, 4}, new byte[]{1, 1, 1, 2, 3, 3}};
    /**
     * Six rows of seven values; seven is also the row count of datePlaces and dateHours and the
     * column count of dateThresholds.
     */
    public static final byte[][] dateGains = {new byte[]{4, 8, 6, 8, 8, 6, 4}, new byte[]{6, 4, 6, 4, 6, 4, 6}, new byte[]{4, 6, 4, 4, 8, 6, 8}, new byte[]{4, 8, 4, 6, 6, 4, 6}, new byte[]{6, 6, 4, 6, 4, 8, 8}, new byte[]{4, 8, 8, 6, 6, 4, 4}};
    /**
     * Six rows of six signed values from -2 to 2, so one row mixes gains and losses; row 0, for
     * example, holds 2, 1, 1, 0, 0, -2.
     */
    public static final byte[][] topicEffects = new byte[][]{new byte[]{2, 1, 1, 0, 0, -2}, new byte[]{1, 0, -1, 0, 1, -1}, new byte[]{0, 2, 1, -1, -1, 0}, new byte[]{0, 0, 1, 2, 1, -1}, new byte[]{0, 1, 0, 1, 2, -2}, new byte[]{-1, 0, 0, -1, 1, 2}};
    /**
     * Stored as bytes, so a threshold above 127 would wrap to a negative value.
     */
    public static final byte[][] dateThresholds = new byte[][]{new byte[]{30, 50, 40, 30, 50, 40, 30}, new byte[]{45, 35, 45, 35, 45, 35, 45}, new byte[]{35, 45, 35, 35, 55, 45, 55}, new byte[]{40, 60, 40, 50, 50, 40, 50}, new byte[]{40, 60, 40, 50, 50, 40, 50}, new byte[]{45, 65, 65, 55, 55, 45, 45}};
    /**
     * Capacity grows by 20 per level, from 100 at level 0 to 200 at level 5. The same index into
     * warehouseUpgradeCosts gives that level's price, so level 2 holds 140 and costs 8000, while
     * level 0 costs nothing.
     */
    public static final int[] warehouseCapacities = {100, 120, 140, 160, 180, 200};
    public static final int[] warehouseUpgradeCosts = {0, 5000, 8000, 12000, 16000, 20000};
    /**
     * Parallel to tripBonuses. Row r and column c in one table pair with the same cell in the
     * other.
     */
    public static final int[][] tripCosts = new int[][]{new int[]{5200, 6000, 6200, 5000}, new int[]{10000, 12000, 13000, 11000}};
    /**
     * Worked pairing: tripCosts[1][2] is 13000 and tripBonuses[1][2] is 50, while tripCosts[0][0]
     * is 5200 and tripBonuses[0][0] is 20.
     */
    public static final int[][] tripBonuses = new int[][]{new int[]{20, 28, 30, 20}, new int[]{40, 45, 50, 42}};
    /**
     * Each entry equals its own position, 0 to 7, the same values effectTexiao through effectFire
     * receive below for the eight effectNames.
     */
    public static final byte[] effectIds = {0, 1, 2, 3, 4, 5, 6, 7};
    public static final String[] effectNames = {"texiao1", "kaoya", "yanwu", "ban", "lankuang", "lanqiu", "shou", "fire"};
    private static byte effectCounter = 0;
    public static final byte effectTexiao = effectCounter++;
    public static final byte effectKaoya = effectCounter++;
    public static final byte effectYanwu = effectCounter++;
    public static final byte effectBan = effectCounter++;
    public static final byte effectLankuang = effectCounter++;
    public static final byte effectLanqiu = effectCounter++;
    public static final byte effectShou = effectCounter++;
    public static final byte effectFire = effectCounter++;
    /**
     * Five groups of two-value points holding 8, 10, 9, 9 and 8 points, so an index into a group
     * must stay below that group's own length. First values run from 41 to 142 and second values
     * from 7 to 90.
     */
    public static final int[][][] spotCoords = new int[][][]{new int[][]{new int[]{60, 9}, new int[]{128, 15}, new int[]{45, 42}, new int[]{95, 34}, new int[]{62, 54}, new int[]{69, 77}, new int[]{95, 68}, new int[]{138, 64}}, new int[][]{new int[]{70, 7}, new int[]{124, 10}, new int[]{113, 33}, new int[]{91, 40}, new int[]{41, 45}, new int[]{129, 54}, new int[]{88, 67}, new int[]{46, 74}, new int[]{67, 85}, new int[]{107, 84}}, new int[][]{new int[]{58, 18}, new int[]{134, 17}, new int[]{86, 32}, new int[]{114, 29}, new int[]{123, 48}, new int[]{142, 59}, new int[]{79, 60}, new int[]{103, 70}, new int[]{91, 90}}, new int[][]{new int[]{102, 7}, new int[]{78, 21}, new int[]{136, 22}, new int[]{56, 31}, new int[]{111, 38}, new int[]{88, 49}, new int[]{53, 61}, new int[]{90, 76}, new int[]{137, 78}}, new int[][]{new int[]{127, 14}, new int[]{62, 19}, new int[]{110, 35}, new int[]{87, 45}, new int[]{138, 53}, new int[]{54, 56}, new int[]{81, 81}, new int[]{119, 75}}};
    /**
     * An int counter, unlike the byte counters above, so the location constants are ints.
     */
    private static int locationCounter = 0;
    /**
     * Location numbering runs from 0 here to 34 at locationJapanPavilion, with one gap at 3.
     */
    public static final int locationHome = locationCounter++;
    public static final int locationTradeCentre = locationCounter++;
    public static final int locationFastFood = locationCounter++;
    // index 3 has no constant
    static {
        // Index 3 is skipped, so locationChineseRestaurant is 4 and every following location is one higher than its
        // position in the declarations.
        locationCounter++;
    }
    /**
     * From locationFastFood through locationRealEstate each location is its venue counterpart plus
     * 2: locationFastFood is 2 against venueFastFood 0, and locationCinema is 14 against
     * venueCinema 12.
     */
    public static final int locationChineseRestaurant = locationCounter++;
    public static final int locationWesternRestaurant = locationCounter++;
    public static final int locationSeafood = locationCounter++;
    public static final int locationTeahouse = locationCounter++;
    public static final int locationFlowerShop = locationCounter++;
    public static final int locationToyShop = locationCounter++;
    public static final int locationPerfumeShop = locationCounter++;
    public static final int locationClothingShop = locationCounter++;
    public static final int locationWatchShop = locationCounter++;
    public static final int locationJewelryShop = locationCounter++;
    public static final int locationCinema = locationCounter++;
    public static final int locationAmusementPark = locationCounter++;
    public static final int locationMSpa = locationCounter++;
    public static final int locationESpa = locationCounter++;
    public static final int locationBar = locationCounter++;
    /**
     * Sits at 19, two past venueHouhai at 17, under a different name; likewise locationMaomingRoad
     * is 20 against venueSanlitun 18 and locationToyShop is 9 against venueGiftShop 7.
     */
    public static final int locationXintiandi = locationCounter++;
    public static final int locationMaomingRoad = locationCounter++;
    public static final int locationFilm = locationCounter++;
    public static final int locationHiTechPark = locationCounter++;
    public static final int locationNanjingRoad = locationCounter++;
    public static final int locationRealEstate = locationCounter++;
    public static final int locationBetting = locationCounter++;
    public static final int locationAirport = locationCounter++;
    public static final int locationHospital = locationCounter++;
    public static final int locationCityGodTemple = locationCounter++;
    public static final int locationStadium = locationCounter++;
    public static final int locationOperaHouse = locationCounter++;
    public static final int locationJingwumen = locationCounter++;
    public static final int locationChinaPavilion = locationCounter++;
    public static final int locationPearlTower = locationCounter++;
    public static final int locationJapanPavilion = locationCounter++;
    /**
     * This must stay below the location constants. They are not compile-time constants, so they only
     * get their values as the initializers above run.
     */
    public static final int[][] datePlaces = new int[][]{new int[]{locationFastFood, locationChineseRestaurant, locationWesternRestaurant, locationSeafood, locationTeahouse}, new int[]{locationBar, locationXintiandi, locationMaomingRoad}, new int[]{locationAmusementPark}, new int[]{locationToyShop, locationPerfumeShop, locationClothingShop, locationWatchShop, locationJewelryShop}, new int[]{locationAirport}, new int[]{locationCinema}, new int[]{locationHome}};
    /**
     * Seven two-value rows, the same count as the rows of datePlaces; the values range from 4 to
     * 24, and in row 2 the first value, 12, is larger than the second, 4.
     */
    public static final byte[][] dateHours = new byte[][]{new byte[]{17, 20}, new byte[]{21, 24}, new byte[]{12, 4}, new byte[]{11, 16}, new byte[]{9, 21}, new byte[]{10, 22}, new byte[]{10, 18}};
    /**
     * Four legs, each an even-length list read two values at a time. Leg 0 ends at 12,47 where leg
     * 1 starts, leg 1 ends at 75,9 where leg 2 starts, and leg 3 ends at 7,9 where leg 0 starts.
     * wheelPathsReverse[i] is leg (i + 3) % 4 here with its points in reverse order; for example
     * reverse leg 1 is leg 0 run backwards.
     */
    public static final int[][] wheelPaths = new int[][]{new int[]{7, 9, -1, 20, 1, 33, 13, 47, 12, 47}, new int[]{12, 47, 24, 51, 75, 9}, new int[]{75, 9, 46, 11}, new int[]{45, 11, 30, 2, 20, 2, 6, 10, 7, 9}};
    /**
     * Runs the wheelPaths legs in reverse, from the far end back to 7,9.
     */
    public static final int[][] wheelPathsReverse = new int[][]{new int[]{7, 9, 6, 10, 20, 2, 30, 2, 45, 11}, new int[]{12, 47, 13, 47, 1, 33, -1, 20, 7, 9}, new int[]{75, 9, 24, 51, 12, 47}, new int[]{46, 11, 75, 9}};
    /**
     * Four pairs whose second value is 9 each time and whose first values are all negative: -17,
     * -41, -96 and -94.
     */
    public static final int[] wheelLabelPath = new int[]{-17, 9, -41, 9, -96, 9, -94, 9};
}
