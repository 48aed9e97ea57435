/**
 * Holds one page of sprite animation parsed from the owning SpriteSheet's stream, which must
 * already be open and past its signature when load is called. readData reads four sections in
 * fixed order: image names registered with the sheet, parts cut from those images, frames built
 * from placed parts plus keyed rectangles, and ranges that map positions to frames.
 * SpriteSheet.draw follows a range entry to a frame through frameIndexMap, then each frame's
 * subparts to parts, and each part through partImages and nameIndices to an image. The static
 * accessors hand out the internal arrays themselves, so writes by a caller change this page.
 */
public final class SpriteData
{
	// datos
	private byte sequenceCount;
	/**
	 * Per sequence, the index the sheet assigned to the image name. registerName reuses the index
	 * of a name seen before, so pages sharing a file share its image.
	 */
	private int[] nameIndices;
	
	// espacios
	private short partCount;
	private byte[] partImages;
	/**
	 * SpriteSheet.draw subtracts these from the draw position so the part's rectangle lands at the
	 * clip origin, while the width and height arrays give the clip size.
	 */
	private short[] partOffsetX;
	private short[] partOffsetY;
	private short[] partWidths;
	private short[] partHeights;
	
	// frames
	private short frameCount;
	/**
	 * Signed offsets added with the per-subpart offsets to place each part relative to the point
	 * given to draw.
	 */
	private byte[] frameOriginX;
	private byte[] frameOriginY;
	/**
	 * Number of subparts drawn per frame; frameSubParts holds their indices into the part arrays.
	 */
	private byte[] frameSubCounts;
	private byte[][] frameSubParts;
	private byte[][] frameSubOffsetX;
	private byte[][] frameSubOffsetY;
	private byte[][] frameSubExtra;
	
	// claves
	private byte[] keyCounts;
	/**
	 * Key rectangles per frame, searched by value in indexOfSub. getAnchorX subtracts half the
	 * width from X, so X 40 and width 10 give 35.
	 */
	private byte[][] keyValues;
	private short[][] keyXs;
	private short[][] keyYs;
	private short[][] keyWidths;
	private short[][] keyHeights;
	
	// segmentos
	private int rangeCount;
	/**
	 * rangeStarts holds the values indexOfValue searches, and rangeCounts the entries in each
	 * range. Those entries' bounds feed findSegment, and their frameIndexMap entries name frames.
	 */
	private short[] rangeStarts;
	private short[] rangeCounts;
	private short[][] rangeBounds;
	private short[][] frameIndexMap;
	
	public final SpriteSheet sheet;
	
	private SpriteData(SpriteSheet sheet) {
		this.sheet = sheet;
	}
	
	// el segundo parámetro no se usa
	public SpriteData(SpriteSheet sheet, SpriteData unused) {
		this(sheet);
	}
	
	/**
	 * DataInputStream reads are big-endian, and any read failure propagates out of load.
	 */
	private void readData() throws Exception
	{
	    // secuencias
		this.sequenceCount = SpriteSheet.getStream(sheet).readByte();
		this.nameIndices = new int[this.sequenceCount];
		for (int i = 0; i < this.sequenceCount; i++) // leer los nombres de los datos
			this.nameIndices[i] = SpriteSheet.registerNameFrom(sheet, SpriteSheet.readStringFrom(sheet, SpriteSheet.getStream(sheet).readShort() - 3));
		
		// partes
		this.partCount = (short) SpriteSheet.getStream(sheet).readUnsignedByte();
		this.partImages = new byte[this.partCount];
		this.partOffsetX = new short[this.partCount];
		this.partOffsetY = new short[this.partCount];
		this.partWidths = new short[this.partCount];
		this.partHeights = new short[this.partCount];
		for (int i = 0; i < this.partCount; i++)
		{
			// Part coordinates and sizes are read unsigned, 0..255; partImages selects the entry
			// of nameIndices whose image the part is cut from.
			this.partImages[i] = SpriteSheet.getStream(sheet).readByte();
			this.partOffsetX[i] = (short) SpriteSheet.getStream(sheet).readUnsignedByte();
			this.partOffsetY[i] = (short) SpriteSheet.getStream(sheet).readUnsignedByte();
			this.partWidths[i] = (short) SpriteSheet.getStream(sheet).readUnsignedByte();
			this.partHeights[i] = (short) SpriteSheet.getStream(sheet).readUnsignedByte();
		}
		
		// marcos
		this.frameCount = SpriteSheet.getStream(sheet).readShort();
		this.frameOriginX = new byte[this.frameCount];
		this.frameOriginY = new byte[this.frameCount];
		this.keyCounts = new byte[this.frameCount];
		this.keyValues = new byte[this.frameCount][];
		this.keyXs = new short[this.frameCount][];
		this.keyYs = new short[this.frameCount][];
		this.frameSubOffsetX = new byte[this.frameCount][];
		this.frameSubOffsetY = new byte[this.frameCount][];
		this.keyWidths = new short[this.frameCount][];
		this.frameSubCounts = new byte[this.frameCount];
		this.frameSubParts = new byte[this.frameCount][];
		this.frameSubExtra = new byte[this.frameCount][];
		this.keyHeights = new short[this.frameCount][];
		for (int i = 0; i < this.frameCount; i++)
		{
			this.frameOriginX[i] = SpriteSheet.getStream(sheet).readByte(); // xOffset
			this.frameOriginY[i] = SpriteSheet.getStream(sheet).readByte(); // yOffset
			this.keyCounts[i] = SpriteSheet.getStream(sheet).readByte(); // keyLength
			// A frame with a count of 0 or less keeps null key arrays; indexOfSub checks the count
			// first and returns -1 before touching them.
			if (this.keyCounts[i] > 0)
			{
				this.keyValues[i] = new byte[this.keyCounts[i]];
				this.keyXs[i] = new short[this.keyCounts[i]];
				this.keyYs[i] = new short[this.keyCounts[i]];
				this.keyWidths[i] = new short[this.keyCounts[i]];
				this.keyHeights[i] = new short[this.keyCounts[i]];
				for (int j = 0; j < this.keyCounts[i]; j++) // keyLength
				{
					this.keyValues[i][j] = SpriteSheet.getStream(sheet).readByte();
					this.keyXs[i][j] = (short) SpriteSheet.getStream(sheet).readUnsignedByte(); // x
					this.keyYs[i][j] = (short) SpriteSheet.getStream(sheet).readUnsignedByte(); // y
					this.keyWidths[i][j] = (short) SpriteSheet.getStream(sheet).readUnsignedByte(); // width
					this.keyHeights[i][j] = (short) SpriteSheet.getStream(sheet).readUnsignedByte(); // height
				}
			}
			this.frameSubCounts[i] = SpriteSheet.getStream(sheet).readByte();
			// Allocated even for a count of 0, so draw's loop over them simply does nothing.
			this.frameSubParts[i] = new byte[this.frameSubCounts[i]];
			this.frameSubOffsetX[i] = new byte[this.frameSubCounts[i]];
			this.frameSubOffsetY[i] = new byte[this.frameSubCounts[i]];
			this.frameSubExtra[i] = new byte[this.frameSubCounts[i]];
			for (int j = 0; j < this.frameSubCounts[i]; j++)
			{
				this.frameSubParts[i][j] = SpriteSheet.getStream(sheet).readByte();
				this.frameSubOffsetX[i][j] = SpriteSheet.getStream(sheet).readByte();
				this.frameSubOffsetY[i][j] = SpriteSheet.getStream(sheet).readByte();
				this.frameSubExtra[i][j] = SpriteSheet.getStream(sheet).readByte();
			}
		}
		
		// segmentos
		this.rangeCount = SpriteSheet.getStream(sheet).readByte();
		this.rangeStarts = new short[this.rangeCount];
		this.rangeCounts = new short[this.rangeCount];
		this.rangeBounds = new short[this.rangeCount][];
		this.frameIndexMap = new short[this.rangeCount][];
		for (int i = 0; i < this.rangeCount; i++)
		{
			this.rangeStarts[i] = SpriteSheet.getStream(sheet).readShort();
			this.rangeCounts[i] = SpriteSheet.getStream(sheet).readShort();
			this.rangeBounds[i] = new short[this.rangeCounts[i]];
			this.frameIndexMap[i] = new short[this.rangeCounts[i]];
			// findSegment returns one less than the first entry whose bound exceeds x. With bounds
			// {0, 4, 8}, x 5 gives 1, x 9 gives 2 and x -1 gives -1.
			for (int j = 0; j < this.rangeCounts[i]; j++)
			{
				this.rangeBounds[i][j] = SpriteSheet.getStream(sheet).readShort();
				this.frameIndexMap[i][j] = SpriteSheet.getStream(sheet).readShort();
			}
		}
	}
	
	/**
	 * Static entry point for SpriteSheet.loadPages, which opens the page stream and checks its
	 * signature before calling it.
	 */
	public static void load(SpriteData spriteData) throws Exception
    {
        spriteData.readData();
    }
	
	// Accessors
	public static short[] getRangeStarts(SpriteData spriteData) { return spriteData.rangeStarts; }
	public static int getRangeCount(SpriteData spriteData) { return spriteData.rangeCount; }
	public static short[] getRangeCounts(SpriteData spriteData) { return spriteData.rangeCounts; }
	public static byte[] getKeyCounts(SpriteData spriteData) { return spriteData.keyCounts; }
	public static short[][] getFrameIndexMap(SpriteData spriteData) { return spriteData.frameIndexMap; }
	public static byte[][] getKeyValues(SpriteData spriteData) { return spriteData.keyValues; }
	public static short[][] getKeyXs(SpriteData spriteData) { return spriteData.keyXs; }
	public static short[][] getKeyWidths(SpriteData spriteData) { return spriteData.keyWidths; }
	public static short[][] getKeyYs(SpriteData spriteData) { return spriteData.keyYs; }
	public static short[][] getKeyHeights(SpriteData spriteData) { return spriteData.keyHeights; }
	public static short[][] getRangeBounds(SpriteData spriteData) { return spriteData.rangeBounds; }
	public static byte[] getFrameSubCounts(SpriteData spriteData) { return spriteData.frameSubCounts; }
	public static byte[][] getFrameSubParts(SpriteData spriteData) { return spriteData.frameSubParts; }
	public static int[] getNameIndices(SpriteData spriteData) { return spriteData.nameIndices; }
	public static byte[] getPartImages(SpriteData spriteData) { return spriteData.partImages; }
	public static byte[] getFrameOriginX(SpriteData spriteData) { return spriteData.frameOriginX; }
	public static byte[][] getFrameSubOffsetX(SpriteData spriteData) { return spriteData.frameSubOffsetX; }
	public static byte[] getFrameOriginY(SpriteData spriteData) { return spriteData.frameOriginY; }
	public static byte[][] getFrameSubOffsetY(SpriteData spriteData) { return spriteData.frameSubOffsetY; }
	public static short[] getPartWidths(SpriteData spriteData) { return spriteData.partWidths; }
	public static short[] getPartHeights(SpriteData spriteData) { return spriteData.partHeights; }
	public static short[] getPartOffsetX(SpriteData spriteData) { return spriteData.partOffsetX; }
	public static short[] getPartOffsetY(SpriteData spriteData) { return spriteData.partOffsetY; }
}
