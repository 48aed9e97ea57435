import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads a .sce scene file and draws its tile layers. Each layer can be drawn straight to screen or
 * through a wrapping off-screen cache.
 */
public final class TileMap {
    	private Level  header;                                  			// 主框架信息

    	private InputStream stream;                              		// 地图流
	private int         dataSize;                               		// 地图数据长度
	private byte[]      data;                                   		// 地图数据 TL数据

	private int         readPos;                                		// 读取位置
	private byte        by;                                     		// 读取缓存 byte
	private short       st;                                     		// 读取缓存 short
	private int         in;                                     		// 读取缓存 int
	private String      str;                                    		// 读取缓存 string

	private short       flags;                                  		// BIT0-BIT3:0--3(第1--第4层)
	                                                            		// BIT4:动画
	                                                            		// BIT5:逻辑地图

	private int[]       arrayW;                                 		// 层宽度
	private int[]       arrayH;                                 		// 层高度
	private byte[][]    octfiracodes;                                	// 逻辑地图

	private int         imgCount;                               		// 图片个数
	private String[]    imgArray;                               		// 图片数组
	private Image[]     imgList;								// 图片资源列表
	private boolean[]   rename;                                 		// 层是否可重复(X轴)
	private boolean[]   coname;                                 		// 层是否可重复(Y轴)

	private byte[][][]  tile;                                   	// 图元数组
	private byte[][][]  tileCol;                                	// 图元在图片中的列
	private byte[][][]  tileRow;                                	// 图元在图片中的行
	private byte[]      eachTile;                               		// for getTile()

	private int         drawX;                                  	// 绘制位置X
	private int         drawY;                                  	// 绘制位置Y

	private int         tileX;
	private int         tileY;

	public int     animnu;                                 		// 动画个数
	public short[] anim;                                   		// 动画标记
	public int[]   animC;
	public int[]   animS;
	public int[]   animT;                                  		// 动画帧数
	public short[][] frame;                                  		// 每一帧的类型
	public short[][] param1;                                	// param1
	public byte[][]  param2;                                	// param2
	public short[][] param3;                                	// param3
	public int[][]   param4;                                	// param4
	public String[][] param5;                                  	// param5

	public int     tileW;                                  		// 地图图元横向个数
	public int     tileH;                                  		// 地图图元竖向个数

    	private Graphics[]  cashG;                                  	// 缓存点阵 拷贝缓存点阵下来
    	private Image[]     cashI;                                  	// 缓存点阵 拷贝缓存点阵下来


    	private int[]       cashTX;                                 	// 缓存参数X值 保持TileX
    	private int[]       cashTY;                                 	// 缓存参数Y值 保持TileY

    	private int[]       originX;                                	// 原始X位置
    		private int[]       originY;                                	// 原始Y位置

    	private int         cashTXPlus;
    	private int         cashTYPlus;

	private byte[]      tileInfo;

		private int         eachw;
	private int         eachh;
	private String[]    nimgArray;
	private Image[]     nimgList;

    private	Runtime		memols;
	private long		freeMem;

    public TileMap(Level header) {
        this.header = header;

        tileInfo = new byte[3];
    }

    /**
     * Moves the current image list aside first, so loadImagelist can reuse images whose names
     * match. If the resource is missing or an IOException occurs, the method returns with the map
     * left unparsed.
     */
    public final void loadMap(String keywords) {
        outcash();

		try {
			this.stream = this.getClass().getResourceAsStream(keywords + ".sce");
			if (this.stream == null) {
				return;
			}
			this.dataSize = 0;
			// The stream is read once just to count bytes, then reopened, so data can be allocated
			// at the exact size.
			while (this.stream.read() != -1) {
				++this.dataSize;
			}
			this.stream.close();
			this.stream = this.getClass().getResourceAsStream(keywords + ".sce");
			this.data = new byte[this.dataSize];
			new DataInputStream(this.stream).readFully(this.data, 0, this.dataSize);
			this.stream.close();
		} catch (IOException ioe) {
			return;
		}

		this.readPos = 0;
		this.parseMap();

		// The raw bytes are dropped after parsing. Later reads would fail.
		this.data = null;
	}

    public final void unload() {
        this.arrayW = null;

		this.arrayH = null;

		this.octfiracodes = null;

		this.imgArray = null;
		this.imgList = null;

		this.tileInfo = null;

		this.eachTile = null;

		this.tile = null;
		this.tileCol = null;
		this.tileRow = null;

		this.rename = null;
		this.coname = null;

		/******************** Release animation info ******************/
		this.anim = null;
		this.animC = null;
		this.animS = null;
		this.animT = null;
		this.frame = null;
		this.param1 = null;
		this.param2 = null;
		this.param3 = null;
		this.param4 = null;
		this.param5 = null;
		/*************************************************************/

		this.cashG = null;
		this.cashI = null;

		this.cashTX = null;
		this.cashTY = null;

		this.originX = null;

			this.originY = null;
    }

    private byte mapReadByte() {
        this.by = this.data[this.readPos++];
		return this.by;
    }

    /**
     * Reads little-endian. Bytes 0x34 then 0x12 give 0x1234. The "+ 256 & 0xFF" strips sign
     * extension from each byte.
     */
    private short mapReadShort() {
        this.st = (short)((this.data[this.readPos++] + 256 & 0xFF)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 8));

		return this.st;
    }

    private int mapReadInt() {
        this.in = (this.data[this.readPos++] + 256 & 0xFF)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 8)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 16)
			| ((this.data[this.readPos++] + 256 & 0xFF) << 24);
		return this.in;
    }

    /**
     * Reads a fixed-width field. After a 0 terminator, readPos skips the rest, so exactly len
     * bytes are always consumed. For len 32 with a NUL at index 5, the string has 5 chars and 26
     * more bytes are skipped.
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

		this.str = new String(buf, 0, index);
		return this.str;
    }

    /**
     * The order of sections must match the file layout, because every loader advances the shared
     * readPos.
     */
    private void parseMap() {
        this.loadSceneHead();


        this.loadImagelist();


        if ((this.flags & 0x0F) != 0) {
			this.loadTileInfo();
		}


        if ((this.flags & 0x20) == 0x20) {
			this.loadOctfiraCodes();
		}

        if ((this.flags & 0x10) == 0x10) {
			this.loadAnimated();
		}


    }

    private void loadSceneHead() {
		this.header.baseX = this.mapReadInt();
		this.header.baseY = this.mapReadInt();

		this.header.startX = this.mapReadByte();
		this.header.startY = this.mapReadByte();

		// Tile size in pixels gives the shift: 16 becomes 4 and 32 becomes 5. Any other size
		// leaves endX and endY unchanged.
		if (this.header.startX == 16) {
			this.header.endX = 4;
		} else if (this.header.startX == 32) {
			this.header.endX = 5;
		}

		if (this.header.startY == 16) {
			this.header.endY = 4;
		} else if (this.header.startY == 32) {
			this.header.endY = 5;
		}

			// For example, a map 640 px wide with 16 px tiles gives tileW = 640 >> 4 = 40.
			this.tileW = this.header.baseX >> this.header.endX;
		this.tileH = this.header.baseY >> this.header.endY;

		// Visible tiles rounded up, plus one for partial scroll. With 240 px and 16 px tiles:
		// (240+15)/16+1 = 16. With 320 px height: 21.
		this.eachw = (ScreenConfig.screenWidth + this.header.startX - 1) / this.header.startX + 1;
		this.eachh = (ScreenConfig.screenHeight + this.header.startY - 1) / this.header.startY + 1;

			this.flags = this.mapReadShort();

		// maxLevel is the count of bits 0..3 that are set. Layers are stored densely, so index i
		// is not bit i.
		this.header.maxLevel = 0;
		if ((this.flags & 0x1) == 0x1) {
			this.header.maxLevel++;
		}
		if ((this.flags & 0x2) == 0x2) {
			this.header.maxLevel++;
		}
		if ((this.flags & 0x4) == 0x4) {
			this.header.maxLevel++;
		}
		if ((this.flags & 0x8) == 0x8) {
			this.header.maxLevel++;
		}

    }

    private void loadImagelist() {
        int i;

		this.imgCount = this.mapReadInt();
		this.imgArray = new String[this.imgCount];
		this.imgList = new Image[this.imgCount];
		for (i = 0; i < this.imgCount; ++i) {
			this.imgArray[i] = this.mapReadString(32);
		}

		// Skips two bytes that follow the name table.
		this.readPos += 2;

		// Reuses the previous scene's image when the name at new index r appears anywhere in the
		// old list. Otherwise it loads image r fresh.
		if (this.nimgList != null) {
			int r;
			for (r = 0; r < this.imgCount; ++r) {
				boolean flag = false;
				int j;
				for (j = 0; j < this.nimgArray.length; ++j) {
					if (this.imgArray[r].equals(this.nimgArray[j])) {
						flag = true;
						this.imgList[r] = this.nimgList[j];



						break;
					}
				}
				if (!flag) {
					this.imgList[r] = GameCanvas.imageLoader.loadImage(this.imgArray[r]);

				}

			}



		} else {

			for (i = 0; i < this.imgCount; ++i) {
				this.imgList[i] = GameCanvas.imageLoader.loadImage(this.imgArray[i]);

				}

		}
    }

    /**
     * Keeps the old image list so loadImagelist can compare names against it.
     */
    private void outcash() {



			this.nimgArray = this.imgArray;
		this.nimgList = this.imgList;
		this.imgArray = null;
		this.imgList = null;
    }

    private void loadTileInfo() {
        int i;
        int w;
        int h;
        this.rename = new boolean[this.header.maxLevel];
		this.coname = new boolean[this.header.maxLevel];
		this.tile = new byte[this.header.maxLevel][][];
		this.tileCol = new byte[this.header.maxLevel][][];
		this.tileRow = new byte[this.header.maxLevel][][];

		this.arrayW = new int[this.header.maxLevel];
		this.arrayH = new int[this.header.maxLevel];

        for (i = 0; i < this.header.maxLevel; ++i) {
			this.rename[i] = false;
			this.coname[i] = false;

			//Width
			this.arrayW[i] = this.mapReadInt();
			//Height
			this.arrayH[i] = this.mapReadInt();
			this.tile[i] = new byte[this.arrayW[i]][this.arrayH[i]];
			this.tileCol[i] = new byte[this.arrayW[i]][this.arrayH[i]];
			this.tileRow[i] = new byte[this.arrayW[i]][this.arrayH[i]];

			for (h = 0; h < this.arrayH[i]; ++h) {
				for (w = 0; w < this.arrayW[i]; ++w) {
					short temptile = this.mapReadShort();
					// With bits 10 and 11 ignored, all-ones marks an empty cell. It becomes -1 so
					// paint skips it.
					if ((temptile & 0xF3FF) == 0xF3FF) {
						this.tile[i][w][h] = -1;
					}
					else {
						// Forces bits 10 and 11 and the upper half on before decoding. Bits 12..15
						// then give the image index 0..15.
						temptile |= 0xFFFF0C00;
	  					this.tile[i][w][h] = (byte)((temptile + 65536) >> 12 & 0x0F);
	  					// Operator precedence makes the mask 256/startX - 1, which is 15 for 16 px
	  					// tiles. The column is therefore the low 4 bits.
	  					this.tileCol[i][w][h] = (byte)(temptile & 256 / this.header.startX - 1);
	  					this.tileRow[i][w][h] = (byte)((temptile & 1023) * this.header.startX >> 8);
					}

				}
			}

		}


		/*****************  Make successive data cash *****************/
		this.cashG = new Graphics[this.header.maxLevel];
		this.cashI = new Image[this.header.maxLevel];
		this.cashTX = new int[this.header.maxLevel];
		this.cashTY = new int[this.header.maxLevel];
		/**************************************************************/
		this.originX = new int[this.header.maxLevel];
			this.originY = new int[this.header.maxLevel];
    }

    private void loadOctfiraCodes() {

		int w;
        int h;
        // Indexed [w][h] like the tiles, but read row by row from the file.
        this.octfiracodes = new byte[this.tileW][this.tileH];

		for (h = 0; h < this.tileH; ++h) {
			for (w = 0; w < this.tileW; ++w) {
				this.octfiracodes[w][h] = this.mapReadByte();
			}
		}
    }

    private void loadAnimated() {
	this.animnu = this.mapReadInt();

	// With zero animations the arrays stay null. Callers must check animnu.
	if (this.animnu == 0) {
		return;
	}


		this.anim = new short[this.animnu];
	this.animC = new int[this.animnu];
	this.animS = new int[this.animnu];
	this.animT = new int[this.animnu];
	this.frame = new short[this.animnu][];
	this.param1 = new short[this.animnu][];
	this.param2 = new byte[this.animnu][];
	this.param3 = new short[this.animnu][];
	this.param4 = new int[this.animnu][];
	this.param5 = new String[this.animnu][];
	int i;
	for (i = 0; i < this.animnu; ++i) {
		this.anim[i] = this.mapReadShort();
		this.animC[i] = this.mapReadInt();
		this.animS[i] = this.mapReadInt();
		// Skips 36 unused bytes in each animation header.
		this.readPos += 36;
		this.animT[i] = this.mapReadInt();
		this.frame[i] = new short[this.animT[i]];
		this.param1[i] = new short[this.animT[i]];
		this.param2[i] = new byte[this.animT[i]];
		this.param3[i] = new short[this.animT[i]];
		this.param4[i] = new int[this.animT[i]];
		this.param5[i] = new String[this.animT[i]];
		int j;
		for (j = 0; j < this.animT[i]; ++j) {
			this.frame[i][j] = this.mapReadShort();
			this.param1[i][j] = this.mapReadShort();
			// Frame type decides which param array gets a value. Other arrays keep 0 or null.
			// Type 3 holds a 32-byte string field, as the image names do. Unknown types read no
			// payload.
			switch (this.frame[i][j]) {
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

    /**
     * Wraps coordinates around the layer size, so -3 on a width of 10 becomes 7. Returns a shared
     * buffer that the next call overwrites. If no layers were loaded, only entry 0 is set, to -1.
     */
    private byte[] getTile(int level, int w, int h) {
     if (this.tile == null) {
			this.tileInfo[0] = -1;
			return this.tileInfo;
		}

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
		this.tileInfo[0] =		this.tile[level][w][h];

		this.tileInfo[1] =		this.tileCol[level][w][h];

		this.tileInfo[2] =		this.tileRow[level][w][h];

		return this.tileInfo;
    }


    public final void releaseAnimations() {
	// A map without an object section leaves animnu untouched, so the count goes with its arrays.
	this.animnu = 0;
	this.anim = null;
	this.animC = null;
	this.animS = null;
	this.animT = null;
	this.frame = null;
	this.param1 = null;
	this.param2 = null;
	this.param3 = null;
	this.param4 = null;
	this.param5 = null;
}

    /**
     * Clamps out-of-range cells to the nearest edge instead of wrapping. Returns 0 when no logic
     * map was loaded.
     */
    public final byte getAttribute(int w, int h) {
        if (this.octfiracodes == null) {
			return 0;
		}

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

		return this.octfiracodes[w][h];
    }

    /**
     * Scans the id table linearly and checks that the matching .anj resource opens. An unknown id
     * gives false.
     */
    public final boolean isExist(short sceneID) {
        int i = 0;
		InputStream stream;
		do {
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

		return false;
    }

    /**
     * When img is true, a cache image is created only if free memory exceeds twice its pixel
     * count. For 16x21 tiles of 16 px, that is 256*336*2 = 172032 bytes. When img is false, the
     * layer's cache is cleared.
     */
    public final void createImg(int flag, boolean img) {
        if (img) {
			// 内存足够时才为该层创建缓存图片
			System.gc();
			this.memols = Runtime.getRuntime();
			this.freeMem = this.memols.freeMemory();

			if (this.freeMem <= (((this.eachw * this.header.startX) * (this.eachh * this.header.startY)) << 1)) {
				return;
			}
			this.cashI[flag] = null;
			this.cashG[flag] = null;
			this.cashI[flag] = Image.
				createImage(this.eachw * this.header.startX,
			    		this.eachh * this.header.startY);

			// Starts the ring buffer's wrap point at the middle of the cache.
			this.originX[flag] = this.eachw >> 1;
			this.originY[flag] = this.eachh >> 1;
			return;
		}
		this.cashI[flag] = null;
		this.cashG[flag] = null;
    }

    public final void paint(Graphics g, int level, int x, int y) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		this.tileX = x / this.header.startX;
		this.tileY = y / this.header.startY;

		// Without a cache, every visible tile is drawn straight to screen each frame. Cells
		// outside the layer are skipped unless that axis repeats.
		if (this.cashI[level] == null) {
			this.drawX = -(x % this.header.startX);
			int w;
			for (w = this.tileX; w < this.eachw + this.tileX; ++w) {
				if ((this.rename[level]) || ((w >= 0) && (w < this.arrayW[level]))) {
					this.drawY = -(y % this.header.startY);
					int h;
					for (h = this.tileY; h < this.eachh + this.tileY; ++h) {
						if ((this.coname[level]) || ((h >= 0) && (h < this.arrayH[level]))) {
							this.eachTile = this.getTile(level, w, h);

							// The clip exposes one tile of the sheet. Shifting by column and row
							// selects that tile. Anchor 20 is TOP|LEFT.
							if ((this.eachTile[0] > -1) && (this.imgList[this.eachTile[0]] != null)) {
								g.setClip(this.drawX, this.drawY, this.header.startX, this.header.startY);

								g.drawImage(this.imgList[this.eachTile[0]],
									this.drawX - this.eachTile[1] * this.header.startX,
									this.drawY - this.eachTile[2] * this.header.startY, 20);
							}
						}
						this.drawY += this.header.startY;
					}
				}
				this.drawX += this.header.startX;
			}
		} else {
			// Redraws the whole cache when there is no Graphics yet, or when the view moved more
			// than one tile since the last frame.
			if ((this.cashG[level] == null)
				|| (Math.abs(this.tileX - this.cashTX[level]) > 1)
				|| (Math.abs(this.tileY - this.cashTY[level]) > 1)) {
				this.cashG[level] = this.cashI[level].getGraphics();
				this.cashG[level].setColor(0);

				this.cashG[level]
					.fillRect(0, 0, this.eachw * this.header.startX, this.eachh * this.header.startY);

				int w;
				for (w = 0; w < this.eachw; ++w) {
					if ((this.rename[level])
						|| (((w + this.tileX) >= 0) && ((w + this.tileX) < this.arrayW[level]))) {
						int h;
						for (h = 0; h < this.eachh; ++h) {
							if ((this.coname[level])
								|| (((h + this.tileY) >= 0) && ((h + this.tileY) < this.arrayH[level]))) {

								this.eachTile = this.getTile(level, (w + this.tileX) % this.arrayW[level], (h + this.tileY) % this.arrayH[level]);

								if ((this.eachTile[0] > -1)
									&& (this.imgList[this.eachTile[0]] != null)) {

									// Cache cells are stored rotated by originX and originY.
									// Column w lands at (originX + w), wrapped to eachw.
									if (w < (this.eachw - this.originX[level])) {
										this.drawX = (this.originX[level] + w) * this.header.startX;
									} else {
										this.drawX = (w - (this.eachw - this.originX[level])) * this.header.startX;
									}

									if (h < (this.eachh - this.originY[level])) {
										this.drawY = (this.originY[level] + h) * this.header.startY;
									} else {
										this.drawY = (h - (this.eachh - this.originY[level])) * this.header.startY;
									}

									this.cashG[level].setClip(this.drawX, this.drawY, this.header.startX, this.header.startY);
									this.cashG[level].clipRect(this.drawX, this.drawY, this.header.startX, this.header.startY);

									this.cashG[level].drawImage(this.imgList[this.eachTile[0]],
										this.drawX - (this.eachTile[1] * this.header.startX), this.drawY - (this.eachTile[2] * this.header.startY), 20);
								}
							}
						}
					}
				}
			} else if ((this.tileX != this.cashTX[level]) || (this.tileY != this.cashTY[level])) {
				// Moving one tile redraws only the newly exposed column. Moving left steps origin
				// back first. Moving right redraws at the old origin, then advances it.
				if (this.tileX != this.cashTX[level]) {
					if (this.tileX < this.cashTX[level]) {
						this.originX[level] = (this.originX[level] + this.eachw - 1) % this.eachw;

						this.cashTXPlus = this.tileX;
					} else {
						this.cashTXPlus = this.tileX + this.eachw - 1;
					}

					// Picks the row offset the vertical step will leave, so the new column lines
					// up when both axes change at once.
					if (this.tileY < this.cashTY[level]) {
						this.cashTYPlus = (this.originY[level] + this.eachh - 1) % this.eachh;
					} else if (this.tileY > this.cashTY[level]) {
						this.cashTYPlus = (this.originY[level] + 1) % this.eachh;
					} else {
						this.cashTYPlus = this.originY[level];
					}

					// The new column is cleared first, so an empty or outside cell shows no old tile.
					this.cashG[level].setClip(this.originX[level] * this.header.startX, 0, this.header.startX, this.eachh * this.header.startY);
					this.cashG[level].fillRect(this.originX[level] * this.header.startX, 0, this.header.startX, this.eachh * this.header.startY);
					if ((this.rename[level])
						|| ((this.cashTXPlus >= 0) && (this.cashTXPlus < this.arrayW[level]))) {
						int h;
						for (h = 0; h < this.eachh; ++h) {
							if ((this.coname[level])
								|| (((h + this.tileY) >= 0) && ((h + this.tileY) < this.arrayH[level]))) {

								this.eachTile = this.getTile(level, this.cashTXPlus % this.arrayW[level], (h + this.tileY) % this.arrayH[level]);

								if ((this.eachTile[0] > -1)
									&& (this.imgList[this.eachTile[0]] != null)) {

									this.drawX = this.originX[level] * this.header.startX;

									if (h < (this.eachh - this.cashTYPlus)) {
										this.drawY = (h + this.cashTYPlus) * this.header.startY;
									} else {
										this.drawY = (h - (this.eachh - this.cashTYPlus)) * this.header.startY;
									}

									this.cashG[level].setClip(this.drawX, this.drawY, this.header.startX, this.header.startY);
									this.cashG[level].clipRect(this.drawX, this.drawY, this.header.startX, this.header.startY);

									this.cashG[level].drawImage(this.imgList[this.eachTile[0]],
										this.drawX - (this.eachTile[1] * this.header.startX), this.drawY - (this.eachTile[2] * this.header.startY), 20);
								}
							}
						}
					}

					if (this.tileX >= this.cashTX[level]) {
						this.originX[level] = (this.originX[level] + 1) % this.eachw;
					}
				}

				// Same as above for one new row. cashTXPlus is reused here to hold the row index.
				if (this.tileY != this.cashTY[level]) {
					if (this.tileY < this.cashTY[level]) {
						this.originY[level] = (this.originY[level] + this.eachh - 1) % this.eachh;
						this.cashTXPlus = this.tileY;
					} else {
						this.cashTXPlus = this.tileY + this.eachh - 1;
					}

					this.cashG[level].setClip(0, this.originY[level] * this.header.startY, this.eachw * this.header.startX, this.header.startY);
					this.cashG[level].fillRect(0, this.originY[level] * this.header.startY, this.eachw * this.header.startX, this.header.startY);
					if ((this.coname[level])
						|| ((this.cashTXPlus >= 0) && (this.cashTXPlus < this.arrayH[level]))) {
						int w;
						for (w = 0; w < this.eachw; ++w) {
							if ((this.rename[level])
								|| (((w + this.tileX) >= 0) && ((w + this.tileX) < this.arrayW[level]))) {

								this.eachTile = this.getTile(level, (w + this.tileX) % this.arrayW[level],
									this.cashTXPlus % this.arrayH[level]);

								if ((this.eachTile[0] > -1)
									&& (this.imgList[this.eachTile[0]] != null)) {

									this.drawY = this.originY[level] * this.header.startY;

									if (w < (this.eachw - this.originX[level])) {
										this.drawX = (w + this.originX[level]) * this.header.startX;
									} else {
										this.drawX = (w - (this.eachw - this.originX[level])) * this.header.startX;
									}

									this.cashG[level].setClip(this.drawX, this.drawY, this.header.startX, this.header.startY);
									this.cashG[level].clipRect(this.drawX, this.drawY, this.header.startX, this.header.startY);

									this.cashG[level].drawImage(this.imgList[this.eachTile[0]],
										this.drawX - (this.eachTile[1] * this.header.startX), this.drawY - (this.eachTile[2] * this.header.startY), 20);
								}
							}
						}
					}

					if (this.tileY >= this.cashTY[level]) {
						this.originY[level] = (this.originY[level] + 1) % this.eachh;
					}
				}
			}

			// Four draws stitch the wrapped cache back into screen order, one for each quadrant
			// around the wrap point.
			g.drawImage(this.cashI[level],
				-(x % this.header.startX) - this.originX[level] * this.header.startX,
				-(y % this.header.startY) - this.originY[level] * this.header.startY, 20);

			g.drawImage(this.cashI[level],
				-(x % this.header.startX) + (this.eachw - this.originX[level]) * this.header.startX,
				-(y % this.header.startY) - this.originY[level] * this.header.startY, 20);

			g.drawImage(this.cashI[level],
				-(x % this.header.startX) - this.originX[level] * this.header.startX,
				-(y % this.header.startY) + (this.eachh - this.originY[level]) * this.header.startY, 20);

			g.drawImage(this.cashI[level],
				-(x % this.header.startX) + (this.eachw - this.originX[level]) * this.header.startX,
				-(y % this.header.startY) + (this.eachh - this.originY[level]) * this.header.startY, 20);
		}
		g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		// Remembered so the next frame can measure how far the view moved.
		this.cashTX[level] = this.tileX;
		this.cashTY[level] = this.tileY;
    	}
}
