/*
 * Loads a tiled scene from a little-endian binary resource and draws its layers. loadMap reads the
 * whole file into data, and parseMap then reads it in one sequential pass: a header that fills the
 * Level object, a list of image names, then tile layers, a logic map and animation objects as the
 * flag bits allow. getTile and getAttribute answer lookups on the parsed arrays. paint draws one
 * layer either tile by tile or through a per-layer cache image that createImg sets up and that
 * scrolls as a ring of tiles. ScreenConfig.initScreen must run before loadMap, because the visible
 * tile counts come from the screen size.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    	/**
    	 * Given to the constructor. loadSceneHead writes the map size, tile size, shifts and layer
    	 * count into it, and paint reads the tile sizes from it.
    	 */
    	private Level  header;                                  			// 主框架信息

    	private InputStream stream;                              		// 地图流
	/**
	 * Byte count found by reading the resource once. The data buffer is sized from it.
	 */
	private int         dataSize;                               		// 地图数据长度
	private byte[]      data;                                   		// 地图数据 TL数据

	/**
	 * Index of the next unread byte in data. Every mapRead call advances it.
	 */
	private int         readPos;                                		// 读取位置
	/**
	 * Each mapRead method also stores the value it returns in by, st, in or str.
	 */
	private byte        by;                                     		// 读取缓存 byte
	private short       st;                                     		// 读取缓存 short
	private int         in;                                     		// 读取缓存 int
	private String      str;                                    		// 读取缓存 string

	private short       flags;                                  		// BIT0-BIT3:0--3(第1--第4层)
	                                                            		// BIT4:动画
	                                                            		// BIT5:逻辑地图

	private int[]       arrayW;                                 		// 层宽度
	private int[]       arrayH;                                 		// 层高度
	private byte[][]    logicMap;                                	// 逻辑地图

	private int         imgCount;                               		// 图片个数
	private String[]    imgArray;                               		// 图片数组
	private Image[]     imgList;								// 图片资源列表
	private boolean[]   repeatX;                                 		// 层是否可重复(X轴)
	private boolean[]   repeatY;                                 		// 层是否可重复(Y轴)

	private byte[][][]  tile;                                   	// 图元数组
	private byte[][][]  tileCol;                                	// 图元在图片中的列
	private byte[][][]  tileRow;                                	// 图元在图片中的行
	/**
	 * Holds the result of getTile, which is always the shared tileInfo array.
	 */
	private byte[]      eachTile;                               		// for getTile()

	/**
	 * Pixel position of the tile being drawn, either on screen or inside the cache image.
	 */
	private int         drawX;                                  	// 绘制位置X
	private int         drawY;                                  	// 绘制位置Y

	/**
	 * Tile coordinates of the view's top-left corner for the current paint.
	 */
	private int         tileX;
	private int         tileY;

	public int     animnu;                                 		// 动画个数
	public short[] anim;                                   		// 动画标记
	public int[]   animX;
	public int[]   animY;
	public int[]   animParamCount;                                  		// 动画帧数
	public short[][] paramType;                                  		// 每一帧的类型
	public short[][] param1;                                	// param1
	public byte[][]  param2;                                	// param2
	public short[][] param3;                                	// param3
	public int[][]   param4;                                	// param4
	public String[][] param5;                                  	// param5

	/**
	 * Map size in tiles: the header's pixel size shifted by the tile shift. The logic map has this
	 * size.
	 */
	public int     tileW;                                  		// 地图图元横向个数
	public int     tileH;                                  		// 地图图元竖向个数

    	/**
    	 * One mutable image per layer, viewCols by viewRows tiles, used as a ring buffer. cacheG
    	 * is its Graphics and stays null until paint rebuilds the image.
    	 */
    	private Graphics[]  cacheG;                                  	// 缓存点阵 拷贝缓存点阵下来
    	private Image[]     cacheI;                                  	// 缓存点阵 拷贝缓存点阵下来


    	/**
    	 * Tile position at the last paint of each layer. paint compares it with the new position
    	 * to choose between a full rebuild and a one-tile update.
    	 */
    	private int[]       cacheTX;                                 	// 缓存参数X值 保持TileX
    	private int[]       cacheTY;                                 	// 缓存参数Y值 保持TileY

    	/**
    	 * Cache cell, per layer, that holds the view's first column and first row.
    	 */
    	private int[]       originX;                                	// 原始X位置
    		private int[]       originY;                                	// 原始Y位置

    	/**
    	 * Map column being added in a one-tile update, or the row in the row step. cacheTYPlus is
    	 * the row origin used while that column is drawn.
    	 */
    	private int         cacheTXPlus;
    	private int         cacheTYPlus;

	/**
	 * Three-byte result buffer reused by every getTile call: image index, column in the image, row
	 * in the image.
	 */
	private byte[]      tileInfo;

		/**
		 * Tiles needed to cover the screen plus one spare, so a view scrolled part way into a tile
		 * is still filled.
		 */
		private int         viewCols;
	private int         viewRows;
	/**
	 * Names and images of the scene loaded before, kept so loadImagelist can reuse images whose
	 * names match.
	 */
	private String[]    prevImgArray;
	private Image[]     prevImgList;

    private	Runtime		runtime;
	private long		freeMem;

    public TileMap(Level header) {
        this.header = header;

        tileInfo = new byte[3];
    }

    public final void loadMap(String name) {
        // The current images are moved aside first. A failed load therefore leaves imgArray and
        // imgList null, with the old images held only in the prev fields.
        keepPreviousImages();

		try {
			this.stream = this.getClass().getResourceAsStream(name + ".sce");
			if (this.stream == null) {
				return;
			}
			// The size comes from reading the whole stream once. A second stream from the same
			// resource is then read fully into a buffer of exactly that size.
			this.dataSize = 0;
			while (this.stream.read() != -1) {
				++this.dataSize;
			}
			this.stream.close();
			this.stream = this.getClass().getResourceAsStream(name + ".sce");
			this.data = new byte[this.dataSize];
			new DataInputStream(this.stream).readFully(this.data, 0, this.dataSize);
			this.stream.close();
		} catch (IOException ioe) {
			return;
		}

		// Parsing starts at byte 0 and consumes fields in file order. The buffer is dropped
		// afterwards, so only the parsed arrays remain.
		this.readPos = 0;
		this.parseMap();

		this.data = null;
	}

    /**
     * Drops the parsed arrays and the caches. imgCount, tileW, tileH, animnu and the prev image
     * fields keep their values.
     */
    public final void unload() {
        this.arrayW = null;

		this.arrayH = null;

		this.logicMap = null;

		this.imgArray = null;
		this.imgList = null;

		this.tileInfo = null;

		this.eachTile = null;

		this.tile = null;
		this.tileCol = null;
		this.tileRow = null;

		this.repeatX = null;
		this.repeatY = null;

		/******************** Release animation info ******************/
		this.anim = null;
		this.animX = null;
		this.animY = null;
		this.animParamCount = null;
		this.paramType = null;
		this.param1 = null;
		this.param2 = null;
		this.param3 = null;
		this.param4 = null;
		this.param5 = null;
		/*************************************************************/

		this.cacheG = null;
		this.cacheI = null;

		this.cacheTX = null;
		this.cacheTY = null;

		this.originX = null;

			this.originY = null;
    }

    /**
     * Returns the byte signed, so stored values 128 to 255 come back negative.
     */
    private byte mapReadByte() {
        this.by = this.data[this.readPos++];
		return this.by;
    }

    private short mapReadShort() {
        // Little-endian: the first byte is the low one. Adding 256 before the mask still yields
        // the unsigned byte, because + binds tighter than &. The bytes 0x34, 0x12 give 0x1234.
        this.st = (short)((this.data[this.readPos++] + 256 & 0xFF)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 8));

		return this.st;
    }

    private int mapReadInt() {
        // Four bytes, least significant first, the same way as mapReadShort.
        this.in = (this.data[this.readPos++] + 256 & 0xFF)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 8)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 16)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 24);
		return this.in;
    }

    /**
     * Reads a fixed field of len bytes and stops at the first zero byte, skipping the rest, so
     * readPos always advances by exactly len. With len 32 and a zero at index 5 it reads 6 bytes,
     * skips 26 and returns the 5 bytes before the zero.
     */
    private String mapReadString(int len) {
        byte[] buf = new byte[len];
		int index = 0;
		for (; index < len; ++index) {
			buf[index] = this.mapReadByte();
			if (buf[index] == 0) {
				this.readPos += len - 1 - index;
				break;
			}
		}

		// Bytes become text in the platform default encoding. If there is no zero byte, all len
		// bytes are kept.
		this.str = new String(buf, 0, index);
		return this.str;
    }

    private void parseMap() {
        // Sections follow each other with no offsets, so this order must match the file. A section
        // whose flag bit is clear is absent from the file.
        this.loadSceneHead();


        this.loadImagelist();


        // Any of bits 0 to 3 means there is at least one tile layer.
        if ((this.flags & 0x0F) != 0) {
			this.loadTileInfo();
		}


        if ((this.flags & 0x20) == 0x20) {
			this.loadLogicMap();
		}

        if ((this.flags & 0x10) == 0x10) {
			this.loadAnimated();
		}


    }

    private void loadSceneHead() {
		// Header layout: two ints for map width and height in pixels, one byte each for tile width
		// and height, then the flags short.
		this.header.mapWidth = this.mapReadInt();
		this.header.mapHeight = this.mapReadInt();

		this.header.tileSizeX = this.mapReadByte();
		this.header.tileSizeY = this.mapReadByte();

		// Tile size in pixels gives the shift: 16 becomes 4 and 32 becomes 5. Any other size
		// leaves tileShiftX and tileShiftY unchanged.
		if (this.header.tileSizeX == 16) {
			this.header.tileShiftX = 4;
		} else if (this.header.tileSizeX == 32) {
			this.header.tileShiftX = 5;
		}

		if (this.header.tileSizeY == 16) {
			this.header.tileShiftY = 4;
		} else if (this.header.tileSizeY == 32) {
			this.header.tileShiftY = 5;
		}

			// With 16 px tiles, a map 640 px wide gives 640 >> 4 = 40 columns.
			this.tileW = this.header.mapWidth >> this.header.tileShiftX;
		this.tileH = this.header.mapHeight >> this.header.tileShiftY;

		// Ceiling division plus one spare tile. A width of 240 px with 16 px tiles gives 15 + 1 =
		// 16 columns, and a height of 320 px gives 20 + 1 = 21 rows. A tile size of zero here
		// would divide by zero.
		this.viewCols = (ScreenConfig.screenWidth + this.header.tileSizeX - 1) / this.header.tileSizeX + 1;
		this.viewRows = (ScreenConfig.screenHeight + this.header.tileSizeY - 1) / this.header.tileSizeY + 1;

			this.flags = this.mapReadShort();

		// layerCount is the count of bits 0..3 that are set. Layers are stored densely, so index i
		// is not bit i.
		this.header.layerCount = 0;
		if ((this.flags & 0x1) == 0x1) {
			this.header.layerCount++;
		}
		if ((this.flags & 0x2) == 0x2) {
			this.header.layerCount++;
		}
		if ((this.flags & 0x4) == 0x4) {
			this.header.layerCount++;
		}
		if ((this.flags & 0x8) == 0x8) {
			this.header.layerCount++;
		}

    }

    private void loadImagelist() {
        int i;

		// Image count, then one 32-byte name field per image, then two bytes that are skipped.
		this.imgCount = this.mapReadInt();
		this.imgArray = new String[this.imgCount];
		this.imgList = new Image[this.imgCount];
		for (i = 0; i < this.imgCount; ++i) {
			this.imgArray[i] = this.mapReadString(32);
		}

		this.readPos += 2;

		// Reuses the previous scene's image when the name at new index r appears anywhere in the
		// old list. Otherwise it loads image r fresh.
		if (this.prevImgList != null) {
			int r;
			for (r = 0; r < this.imgCount; ++r) {
				boolean reused = false;
				int j;
				for (j = 0; j < this.prevImgArray.length; ++j) {
					if (this.imgArray[r].equals(this.prevImgArray[j])) {
						reused = true;
						this.imgList[r] = this.prevImgList[j];



						break;
					}
				}
				if (!reused) {
					this.imgList[r] = GameCanvas.imageLoader.loadImage(this.imgArray[r]);

				}

			}



		} else {

			for (i = 0; i < this.imgCount; ++i) {
				this.imgList[i] = GameCanvas.imageLoader.loadImage(this.imgArray[i]);

				}

		}
    }

    private void keepPreviousImages() {



			// Only one earlier scene is remembered. Whatever prev lists were held before are
			// replaced.
			this.prevImgArray = this.imgArray;
		this.prevImgList = this.imgList;
		this.imgArray = null;
		this.imgList = null;
    }

    private void loadTileInfo() {
        int i;
        int w;
        int h;
        // Every per-layer array has layerCount entries, indexed by dense layer number.
        this.repeatX = new boolean[this.header.layerCount];
		this.repeatY = new boolean[this.header.layerCount];
		this.tile = new byte[this.header.layerCount][][];
		this.tileCol = new byte[this.header.layerCount][][];
		this.tileRow = new byte[this.header.layerCount][][];

		this.arrayW = new int[this.header.layerCount];
		this.arrayH = new int[this.header.layerCount];

        for (i = 0; i < this.header.layerCount; ++i) {
			this.repeatX[i] = false;
			this.repeatY[i] = false;

			//Width
			this.arrayW[i] = this.mapReadInt();
			//Height
			this.arrayH[i] = this.mapReadInt();
			this.tile[i] = new byte[this.arrayW[i]][this.arrayH[i]];
			this.tileCol[i] = new byte[this.arrayW[i]][this.arrayH[i]];
			this.tileRow[i] = new byte[this.arrayW[i]][this.arrayH[i]];

			// The arrays are indexed [w][h], while cells in the file run row by row with h as the
			// outer loop.
			for (h = 0; h < this.arrayH[i]; ++h) {
				for (w = 0; w < this.arrayW[i]; ++w) {
					short temptile = this.mapReadShort();
					// Each cell is a short. Ignoring bits 10 and 11, a value of all ones marks an
					// empty cell, which is stored as image -1.
					if ((temptile & 0xF3FF) == 0xF3FF) {
						this.tile[i][w][h] = -1;
					}
					else {
						temptile |= 0xFFFF0C00;
	  					// The top four bits, taken unsigned through + 65536, give an image index
	  					// from 0 to 15. With 16 px tiles, 0x2035 gives image 2, column 5 and row
	  					// (0x035 * 16) >> 8 = 3.
	  					this.tile[i][w][h] = (byte)((temptile + 65536) >> 12 & 0x0F);
	  					// Operator precedence makes the mask 256/tileSizeX - 1, which is 15 for 16 px
	  					// tiles. The column is therefore the low 4 bits.
	  					this.tileCol[i][w][h] = (byte)(temptile & 256 / this.header.tileSizeX - 1);
	  					// Bits 0 to 9, times the tile size, over 256. For 16 px tiles this is bits
	  					// 4 to 9, and for 32 px tiles bits 3 to 9.
	  					this.tileRow[i][w][h] = (byte)((temptile & 1023) * this.header.tileSizeX >> 8);
					}

				}
			}

		}


		/*****************  Make successive data cash *****************/
		this.cacheG = new Graphics[this.header.layerCount];
		// The caches start empty. createImg fills cacheI for a layer when asked.
		this.cacheI = new Image[this.header.layerCount];
		this.cacheTX = new int[this.header.layerCount];
		this.cacheTY = new int[this.header.layerCount];
		/**************************************************************/
		this.originX = new int[this.header.layerCount];
			this.originY = new int[this.header.layerCount];
    }

    private void loadLogicMap() {

		int w;
        int h;
        // One byte per map tile, sized by tileW and tileH from the header and read row by row.
        this.logicMap = new byte[this.tileW][this.tileH];

		for (h = 0; h < this.tileH; ++h) {
			for (w = 0; w < this.tileW; ++w) {
				this.logicMap[w][h] = this.mapReadByte();
			}
		}
    }

    private void loadAnimated() {
	// With a count of zero the method returns before replacing the arrays. Arrays from an earlier
	// scene then stay until they are released.
	this.animnu = this.mapReadInt();

	if (this.animnu == 0) {
		return;
	}


		this.anim = new short[this.animnu];
	this.animX = new int[this.animnu];
	this.animY = new int[this.animnu];
	this.animParamCount = new int[this.animnu];
	this.paramType = new short[this.animnu][];
	this.param1 = new short[this.animnu][];
	this.param2 = new byte[this.animnu][];
	this.param3 = new short[this.animnu][];
	this.param4 = new int[this.animnu][];
	this.param5 = new String[this.animnu][];
	int i;
	for (i = 0; i < this.animnu; ++i) {
		// Each object has a short, two ints for its position, 36 skipped bytes, then the frame
		// count and its frames.
		this.anim[i] = this.mapReadShort();
		this.animX[i] = this.mapReadInt();
		this.animY[i] = this.mapReadInt();
		this.readPos += 36;
		this.animParamCount[i] = this.mapReadInt();
		this.paramType[i] = new short[this.animParamCount[i]];
		this.param1[i] = new short[this.animParamCount[i]];
		this.param2[i] = new byte[this.animParamCount[i]];
		this.param3[i] = new short[this.animParamCount[i]];
		this.param4[i] = new int[this.animParamCount[i]];
		this.param5[i] = new String[this.animParamCount[i]];
		int j;
		for (j = 0; j < this.animParamCount[i]; ++j) {
			// Each frame starts with its type and param1, both shorts.
			this.paramType[i][j] = this.mapReadShort();
			this.param1[i][j] = this.mapReadShort();
			// Frame type decides which param array gets a value. Other arrays keep 0 or null.
			// Type 3 holds a 32-byte string field, as the image names do. Unknown types read no
			// payload.
			switch (this.paramType[i][j]) {
			case 0:
				this.param2[i][j] = this.mapReadByte();
				break;
			case 1:
				this.param3[i][j] = this.mapReadShort();
				break;
			case 2:
				this.param4[i][j] = this.mapReadInt();
				break;
			case 3:
				this.param5[i][j] = this.mapReadString(
				32);
				break;
			default:
				break;
			}
		}
	}
}

    private byte[] getTile(int level, int w, int h) {
     // Without tile layers, every lookup reports an empty cell.
     if (this.tile == null) {
			this.tileInfo[0] = -1;
			return this.tileInfo;
		}

		// Coordinates wrap around the layer size. With width 10, w = 23 becomes 3 and w = -3
		// becomes 10 + (-3) = 7.
		if (w >= this.arrayW[level]) {
			w %= this.arrayW[level];
		} else if (w < 0) {
			w = this.arrayW[level]
				+ (w % this.arrayW[level]);
		}

		if (h >= this.arrayH[level]) {
			h %= this.arrayH[level];
		} else if (h < 0) {
			h = this.arrayH[level]
				+ (h % this.arrayH[level]);
		}
		// The same tileInfo array is returned every time, so a caller must read it before the next
		// call.
		this.tileInfo[0] =		this.tile[level][w][h];

		this.tileInfo[1] =		this.tileCol[level][w][h];

		this.tileInfo[2] =		this.tileRow[level][w][h];

		return this.tileInfo;
    }


    public final void releaseAnimations() {
	// A map without an object section leaves animnu untouched, so the count goes with its arrays.
	this.animnu = 0;
	this.anim = null;
	this.animX = null;
	this.animY = null;
	this.animParamCount = null;
	this.paramType = null;
	this.param1 = null;
	this.param2 = null;
	this.param3 = null;
	this.param4 = null;
	this.param5 = null;
}

    public final byte getAttribute(int w, int h) {
        // Without a logic map, every cell reads as 0.
        if (this.logicMap == null) {
			return 0;
		}

		// A cell out of range takes the value of the nearest edge cell. With tileW 20, w = -5
		// reads column 0 and w = 25 reads column 19.
		if (w < 0) {
			w = 0;
		}
		if (h < 0) {
			h = 0;
		}
		if (w > (this.tileW - 1)) {
			w = this.tileW - 1;
		}

		if (h > (this.tileH - 1)) {
			h = this.tileH - 1;
		}

		return this.logicMap[w][h];
    }

    public final boolean isExist(short sceneID) {
        int i = 0;
		InputStream stream;
		do {
			// Only the first matching ID is checked. The scene counts as existing when a resource
			// named after its place name with the .anj suffix can be opened.
			if (sceneID == GameData.placeIds[i]) {
				try {
					if ((stream = this.getClass().getResourceAsStream(GameData.placeNames[i] + ".anj")) == null) {
						return false;
					} else {
						stream.close();
						return true;
					}
				} catch (IOException ex) {
					return false;
				}
			}
		}
		while (++i != GameData.placeIds.length);

		// No ID matched.
		return false;
    }

    public final void createImg(int level, boolean enabled) {
        if (enabled) {
			// 内存足够时才为该层创建缓存图片
			System.gc();
			this.runtime = Runtime.getRuntime();
			this.freeMem = this.runtime.freeMemory();

			// Free memory must exceed two bytes per cache pixel, which is (16*16) * (21*16) << 1 =
			// 172032 bytes with 16 px tiles. Otherwise the method returns and this layer's cache
			// stays as it was.
			if (this.freeMem <= (((this.viewCols * this.header.tileSizeX) * (this.viewRows * this.header.tileSizeY)) << 1)) {
				return;
			}
			// cacheG is cleared so that the next paint rebuilds the whole new image.
			this.cacheI[level] = null;
			this.cacheG[level] = null;
			this.cacheI[level] = Image.
				createImage(this.viewCols * this.header.tileSizeX,
			    		this.viewRows * this.header.tileSizeY);

			// The ring starts with its origin at the middle cell: 8 and 10 for a cache of 16 by 21
			// tiles.
			this.originX[level] = this.viewCols >> 1;
			this.originY[level] = this.viewRows >> 1;
			return;
		}
		// When disabled, the layer falls back to drawing tile by tile.
		this.cacheI[level] = null;
		this.cacheG[level] = null;
    }

    /**
     * x and y are the layer's pixel scroll position at the screen's top-left corner.
     */
    public final void paint(Graphics g, int level, int x, int y) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		// With 16 px tiles, x = 37 gives tileX 2, and the first column is drawn at -(37 % 16) =
		// -5.
		this.tileX = x / this.header.tileSizeX;
		this.tileY = y / this.header.tileSizeY;

		if (this.cacheI[level] == null) {
			this.drawX = -(x % this.header.tileSizeX);
			int w;
			for (w = this.tileX; w < this.viewCols + this.tileX; ++w) {
				// Cells outside a non-repeating layer are skipped, but drawX and drawY still
				// advance so later cells keep their place.
				if ((this.repeatX[level]) || ((w >= 0) && (w < this.arrayW[level]))) {
					this.drawY = -(y % this.header.tileSizeY);
					int h;
					for (h = this.tileY; h < this.viewRows + this.tileY; ++h) {
						if ((this.repeatY[level]) || ((h >= 0) && (h < this.arrayH[level]))) {
							this.eachTile = this.getTile(level, w, h);

							if ((this.eachTile[0] > -1) && (this.imgList[this.eachTile[0]] != null)) {
								// The clip is one tile wide and high. The tileset image is shifted
								// by the cell's column and row so that only that tile shows.
								// Anchor 20 is TOP | LEFT.
								g.setClip(this.drawX, this.drawY, this.header.tileSizeX, this.header.tileSizeY);

								g.drawImage(this.imgList[this.eachTile[0]],
									this.drawX - this.eachTile[1] * this.header.tileSizeX,
									this.drawY - this.eachTile[2] * this.header.tileSizeY, 20);
							}
						}
						this.drawY += this.header.tileSizeY;
					}
				}
				this.drawX += this.header.tileSizeX;
			}
		} else {
			// The cache is rebuilt in full when it has never been drawn or when the view moved
			// more than one tile on either axis. A move of one tile is patched below.
			if ((this.cacheG[level] == null)
				|| (Math.abs(this.tileX - this.cacheTX[level]) > 1)
				|| (Math.abs(this.tileY - this.cacheTY[level]) > 1)) {
				this.cacheG[level] = this.cacheI[level].getGraphics();
				// Cleared to black. The colour stays set on cacheG and is used again whenever a
				// new column or row is cleared.
				this.cacheG[level].setColor(0);

				this.cacheG[level]
					.fillRect(0, 0, this.viewCols * this.header.tileSizeX, this.viewRows * this.header.tileSizeY);

				int w;
				for (w = 0; w < this.viewCols; ++w) {
					if ((this.repeatX[level])
						|| (((w + this.tileX) >= 0) && ((w + this.tileX) < this.arrayW[level]))) {
						int h;
						for (h = 0; h < this.viewRows; ++h) {
							if ((this.repeatY[level])
								|| (((h + this.tileY) >= 0) && ((h + this.tileY) < this.arrayH[level]))) {

								this.eachTile = this.getTile(level, (w + this.tileX) % this.arrayW[level], (h + this.tileY) % this.arrayH[level]);

								if ((this.eachTile[0] > -1)
									&& (this.imgList[this.eachTile[0]] != null)) {

									// Cache cells are stored rotated by originX and originY.
									// Column w lands at (originX + w), wrapped to viewCols.
									if (w < (this.viewCols - this.originX[level])) {
										this.drawX = (this.originX[level] + w) * this.header.tileSizeX;
									} else {
										this.drawX = (w - (this.viewCols - this.originX[level])) * this.header.tileSizeX;
									}

									if (h < (this.viewRows - this.originY[level])) {
										this.drawY = (this.originY[level] + h) * this.header.tileSizeY;
									} else {
										this.drawY = (h - (this.viewRows - this.originY[level])) * this.header.tileSizeY;
									}

									this.cacheG[level].setClip(this.drawX, this.drawY, this.header.tileSizeX, this.header.tileSizeY);
									this.cacheG[level].clipRect(this.drawX, this.drawY, this.header.tileSizeX, this.header.tileSizeY);

									this.cacheG[level].drawImage(this.imgList[this.eachTile[0]],
										this.drawX - (this.eachTile[1] * this.header.tileSizeX), this.drawY - (this.eachTile[2] * this.header.tileSizeY), 20);
								}
							}
						}
					}
				}
			} else if ((this.tileX != this.cacheTX[level]) || (this.tileY != this.cacheTY[level])) {
				// A one-tile move left or right redraws only the column that came into view.
				// Moving left, the origin steps back and map column tileX fills the new origin
				// slot. Moving right, map column tileX + viewCols - 1 fills the old origin slot,
				// which becomes the last slot when the origin steps forward. For example, with
				// viewCols 16 and originX 8, a move right draws into slot 8 and sets originX to 9.
				if (this.tileX != this.cacheTX[level]) {
					if (this.tileX < this.cacheTX[level]) {
						this.originX[level] = (this.originX[level] + this.viewCols - 1) % this.viewCols;

						this.cacheTXPlus = this.tileX;
					} else {
						this.cacheTXPlus = this.tileX + this.viewCols - 1;
					}

					// originY is not yet updated for a vertical move in the same paint.
					// cacheTYPlus is therefore the row origin it will have, which keeps this
					// column's cells in line with the rows after the row step.
					if (this.tileY < this.cacheTY[level]) {
						this.cacheTYPlus = (this.originY[level] + this.viewRows - 1) % this.viewRows;
					} else if (this.tileY > this.cacheTY[level]) {
						this.cacheTYPlus = (this.originY[level] + 1) % this.viewRows;
					} else {
						this.cacheTYPlus = this.originY[level];
					}

					// The new column is cleared first, so an empty or outside cell shows no old tile.
					this.cacheG[level].setClip(this.originX[level] * this.header.tileSizeX, 0, this.header.tileSizeX, this.viewRows * this.header.tileSizeY);
					this.cacheG[level].fillRect(this.originX[level] * this.header.tileSizeX, 0, this.header.tileSizeX, this.viewRows * this.header.tileSizeY);
					if ((this.repeatX[level])
						|| ((this.cacheTXPlus >= 0) && (this.cacheTXPlus < this.arrayW[level]))) {
						int h;
						for (h = 0; h < this.viewRows; ++h) {
							if ((this.repeatY[level])
								|| (((h + this.tileY) >= 0) && ((h + this.tileY) < this.arrayH[level]))) {

								this.eachTile = this.getTile(level, this.cacheTXPlus % this.arrayW[level], (h + this.tileY) % this.arrayH[level]);

								if ((this.eachTile[0] > -1)
									&& (this.imgList[this.eachTile[0]] != null)) {

									this.drawX = this.originX[level] * this.header.tileSizeX;

									if (h < (this.viewRows - this.cacheTYPlus)) {
										this.drawY = (h + this.cacheTYPlus) * this.header.tileSizeY;
									} else {
										this.drawY = (h - (this.viewRows - this.cacheTYPlus)) * this.header.tileSizeY;
									}

									this.cacheG[level].setClip(this.drawX, this.drawY, this.header.tileSizeX, this.header.tileSizeY);
									this.cacheG[level].clipRect(this.drawX, this.drawY, this.header.tileSizeX, this.header.tileSizeY);

									this.cacheG[level].drawImage(this.imgList[this.eachTile[0]],
										this.drawX - (this.eachTile[1] * this.header.tileSizeX), this.drawY - (this.eachTile[2] * this.header.tileSizeY), 20);
								}
							}
						}
					}

					if (this.tileX >= this.cacheTX[level]) {
						this.originX[level] = (this.originX[level] + 1) % this.viewCols;
					}
				}

				// Same as above for one new row. cacheTXPlus is reused here to hold the row index.
				if (this.tileY != this.cacheTY[level]) {
					if (this.tileY < this.cacheTY[level]) {
						this.originY[level] = (this.originY[level] + this.viewRows - 1) % this.viewRows;
						this.cacheTXPlus = this.tileY;
					} else {
						this.cacheTXPlus = this.tileY + this.viewRows - 1;
					}

					this.cacheG[level].setClip(0, this.originY[level] * this.header.tileSizeY, this.viewCols * this.header.tileSizeX, this.header.tileSizeY);
					this.cacheG[level].fillRect(0, this.originY[level] * this.header.tileSizeY, this.viewCols * this.header.tileSizeX, this.header.tileSizeY);
					if ((this.repeatY[level])
						|| ((this.cacheTXPlus >= 0) && (this.cacheTXPlus < this.arrayH[level]))) {
						int w;
						for (w = 0; w < this.viewCols; ++w) {
							if ((this.repeatX[level])
								|| (((w + this.tileX) >= 0) && ((w + this.tileX) < this.arrayW[level]))) {

								this.eachTile = this.getTile(level, (w + this.tileX) % this.arrayW[level],
									this.cacheTXPlus % this.arrayH[level]);

								if ((this.eachTile[0] > -1)
									&& (this.imgList[this.eachTile[0]] != null)) {

									this.drawY = this.originY[level] * this.header.tileSizeY;

									if (w < (this.viewCols - this.originX[level])) {
										this.drawX = (w + this.originX[level]) * this.header.tileSizeX;
									} else {
										this.drawX = (w - (this.viewCols - this.originX[level])) * this.header.tileSizeX;
									}

									this.cacheG[level].setClip(this.drawX, this.drawY, this.header.tileSizeX, this.header.tileSizeY);
									this.cacheG[level].clipRect(this.drawX, this.drawY, this.header.tileSizeX, this.header.tileSizeY);

									this.cacheG[level].drawImage(this.imgList[this.eachTile[0]],
										this.drawX - (this.eachTile[1] * this.header.tileSizeX), this.drawY - (this.eachTile[2] * this.header.tileSizeY), 20);
								}
							}
						}
					}

					if (this.tileY >= this.cacheTY[level]) {
						this.originY[level] = (this.originY[level] + 1) % this.viewRows;
					}
				}
			}

			// The ring is shown unwrapped by drawing the image four times: slots from the origin
			// onward go at the top-left, and slots before the origin follow them on each axis.
			// Example: originX 9, 16 px tiles and x % 16 = 5. The first copy starts at -149,
			// putting slot 9 at -5 and slot 15 at 91. The second copy starts at 107, putting slot
			// 0 right after slot 15.
			g.drawImage(this.cacheI[level],
				-(x % this.header.tileSizeX) - this.originX[level] * this.header.tileSizeX,
				-(y % this.header.tileSizeY) - this.originY[level] * this.header.tileSizeY, 20);

			g.drawImage(this.cacheI[level],
				-(x % this.header.tileSizeX) + (this.viewCols - this.originX[level]) * this.header.tileSizeX,
				-(y % this.header.tileSizeY) - this.originY[level] * this.header.tileSizeY, 20);

			g.drawImage(this.cacheI[level],
				-(x % this.header.tileSizeX) - this.originX[level] * this.header.tileSizeX,
				-(y % this.header.tileSizeY) + (this.viewRows - this.originY[level]) * this.header.tileSizeY, 20);

			g.drawImage(this.cacheI[level],
				-(x % this.header.tileSizeX) + (this.viewCols - this.originX[level]) * this.header.tileSizeX,
				-(y % this.header.tileSizeY) + (this.viewRows - this.originY[level]) * this.header.tileSizeY, 20);
		}
		// The clip is restored to the full screen, because drawing the tiles narrowed it.
		g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		// Recorded on both paths, so the next cached paint can tell how far the view moved.
		this.cacheTX[level] = this.tileX;
		this.cacheTY[level] = this.tileY;
    	}
}
