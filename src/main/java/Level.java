/*
 * Turns a loaded TileMap's placed entries into game objects and draws its layers. load reads the
 * map, then buildObjects sorts each entry by type into triggers (29, 30), markers (5) or, if
 * data.isExist accepts it, sprites. It copies each entry's position and attributes, collects the
 * distinct sprite types and loads them into one SpriteSheet that every sprite is attached to.
 * readAttribute writes into whichever trigger, marker or sprite sits at the current count, so each
 * count rises only after that entry's attributes are read.
 */
import javax.microedition.lcdui.Graphics;

public final class Level
{
	public TileMap data = new TileMap(this);
	private SpriteSheet sheet = new SpriteSheet();

	private int pageIdCount;
	private short[] pageIds;
	
	public int mapWidth;
	public int mapHeight;
	
	public int tileSizeX;
	public int tileSizeY;
	
	public int tileShiftX;
	public int tileShiftY;
	
	public int layerCount;
	
	public int spriteCount;
	public AnimatedSprite[] objects;

	public AnimatedSprite[] triggers;
	public byte triggerCount;

	public AnimatedSprite[] markers;
	public byte markerCount;

	public byte passageCount;

	/**
	 * Appends pageId to pageIds if not already there; pageIds is sized to animnu, so the
	 * distinct ids always fit.
	 */
	private void addPageId(short pageId)
	{
		int i = 0;
		
		// Handled apart because the do-while tests i != pageIdCount only after its body; with a
		// count of 0, i would already be 1 and never equal it.
		if (pageIdCount == 0)
		{
			pageIds[pageIdCount] = pageId;
			pageIdCount++;
			return;
		}
		
		// verificar si ya existe este ID
		do
		{
			if (pageId == pageIds[i])
				break;
			i++;
		}
		while (i != pageIdCount);
		
		if (i == pageIdCount)
		{
			pageIds[pageIdCount] = pageId;
			pageIdCount++;
		}
	}

	/**
	 * Leaves data and sheet null, so load, draw and the other calls need a new Level afterwards.
	 */
	public final void release()
	{
		objects = null;
		triggers = null;
		markers = null;

		if (data != null)
		{
			data.unload();
			data = null;
		}
		if (sheet != null)
		{
			sheet.release();
			sheet = null;
		}
	}

	public final void load(String name)
	{
		data.loadMap(name);

		pageIdCount = 0;
		pageIds = new short[data.animnu];

		buildObjects();
	}

	public final void draw(Graphics g, int layerIndex, int mapX, int mapY)
	{
		data.paint(g, layerIndex, mapX, mapY);
	}
	
	public final int lookupIndex(int mapX, int mapY)
	{
		return data.getAttribute(mapX, mapY);
	}

	public final void setLayerCache(int layerIndex, boolean cached)
	{
		data.createImg(layerIndex, cached);
	}

	/**
	 * Counts triggers and markers first to size their arrays exactly. objects is sized to animnu
	 * as an upper bound, with spriteCount giving the filled length. For types {30, 5, 12, 29},
	 * triggers gets 2 slots and markers gets 1.
	 */
	private void buildObjects()
	{
		int i = 0;

		spriteCount = 0;
		triggerCount = 0;
		markerCount = 0;
		passageCount = 0;

		short triggerTotal = 0;
		short markerTotal = 0;

		objects = new AnimatedSprite[data.animnu];

		// contar disparadores y marcadores
		for (i = 0; i < data.animnu; i++)
		{
			if (data.anim[i] == 30 || data.anim[i] == 29)
			{
				triggerTotal++;
			}

			if (data.anim[i] == 5)
			{
				markerTotal++;
			}
		}

		triggers = new AnimatedSprite[triggerTotal];
		markers = new AnimatedSprite[markerTotal];

		for (i = 0; i < data.animnu; i++)
		{
			final short aID = data.anim[i];
			if (aID == 30 || aID == 29)
			{
				triggers[triggerCount] = new AnimatedSprite(aID);
				triggers[triggerCount].savedX = data.animX[i];
				triggers[triggerCount].savedY = data.animY[i];

				for (int attr = 0; attr < data.animParamCount[i]; attr++)
				{
					readAttribute(i, attr);
				}

				triggerCount++;

			}
			else if (aID == 5)
			{
				markers[markerCount] = new AnimatedSprite(aID);
				markers[markerCount].savedX = data.animX[i];
				markers[markerCount].savedY = data.animY[i];

				for (int attr = 0; attr < data.animParamCount[i]; ++attr)
				{
					readAttribute(i, attr);
				}

				markerCount++;
			}
			else
			{
				if (data.isExist(aID))
				{
					if (aID == 41)
					{
						passageCount++;
					}
					objects[spriteCount] = new AnimatedSprite(aID);
					objects[spriteCount].savedX = data.animX[i];
					objects[spriteCount].savedY = data.animY[i];

					if (aID == 38 || aID == 39)
					{
						// For types 38 and 39, sortY is the saved y plus 12.
						objects[spriteCount].sortY = objects[spriteCount].savedY + 12;
					}

					addPageId(aID);
					for (int attr = 0; attr < data.animParamCount[i]; attr++)
					{
						readAttribute(i, attr);
					}
					spriteCount++;
				}
			}
		}

		// Called only after the loop has read every entry's type, position and params.
		data.releaseAnimations();

		sheet.load(pageIdCount, pageIds, (byte) 0);

		// Only sprites are attached to the sheet; triggers and markers are not.
		for (i = 0; i < spriteCount; i++)
		{
			objects[i].attach(sheet);
			objects[i].restoreState((byte) 0);
		}
	}

	/**
	 * The key in param1 selects which field of the current entry gets the param2 value. Keys 3971
	 * and -29409 are accepted and ignored, and unknown keys are only printed.
	 */
	private void readAttribute(int animId, int attrIndex)
	{
		switch (data.param1[animId][attrIndex])
		{
			case 3971:
				break;
				
			case 19951:
				markers[markerCount].spotIndex = data.param2[animId][attrIndex];
				break;
				
			case -20739:
				triggers[triggerCount].entryId = data.param2[animId][attrIndex];
				break;
				
			case -16479:
				markers[markerCount].spotType = data.param2[animId][attrIndex];
				break;
				
			case -18312:
				triggers[triggerCount].targetEntryId = data.param2[animId][attrIndex];
				break;
				
			case -29409:
				break;
				
			case -8966:
				objects[spriteCount].startAction = data.param2[animId][attrIndex];
				break;
				
			case -4573:
				triggers[triggerCount].targetDistrict = data.param2[animId][attrIndex];
				break;
				
			default:
				System.out.println("Attribute ID (" + data.param1[animId][attrIndex] + ") not found.");
				break;
		}
	}
}
