import javax.microedition.lcdui.Graphics;

/**
 * A map with its object, trigger and marker sprites and the shared sheet that the object sprites
 * draw from.
 */
public final class Level
{
	public TileMap data = new TileMap(this);
	private SpriteSheet sheet = new SpriteSheet();

	private int nameCount;
	private short[] nameIds;
	
	public int baseX;
	public int baseY;
	
	public int startX;
	public int startY;
	
	public int endX;
	public int endY;
	
	public int maxLevel;
	
	public int spriteCount;
	public AnimatedSprite[] objects;

	public AnimatedSprite[] triggers;
	public byte triggerCount;

	public AnimatedSprite[] markers;
	public byte markerCount;

	public byte specialCount;

	/**
	 * Appends pageId to nameIds if not already there; nameIds is sized to animnu, so the
	 * distinct ids always fit.
	 */
	private void addPageId(short pageId)
	{
		int i = 0;
		
		if (nameCount == 0)
		{
			nameIds[nameCount] = pageId;
			nameCount++;
			return;
		}
		
		// verificar si ya existe este ID
		do
		{
			if (pageId == nameIds[i])
				break;
			i++;
		}
		while (i != nameCount);
		
		if (i == nameCount)
		{
			nameIds[nameCount] = pageId;
			nameCount++;
		}
	}

	/**
	 * After release, data and sheet are null and load cannot be called again on this instance.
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

		nameCount = 0;
		// Must be reset before buildObjects, which fills it through addPageId.
		nameIds = new short[data.animnu];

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

	public final void setFlag(int layerIndex, boolean flag)
	{
		data.createImg(layerIndex, flag);
	}

	private void buildObjects()
	{
		int i = 0;

		spriteCount = 0;
		triggerCount = 0;
		markerCount = 0;
		specialCount = 0;

		short triggerTotal = 0;
		short markerTotal = 0;

		// Sized for every animation, while only spriteCount entries get filled.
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
				// Types 30 and 29 become triggers and type 5 becomes markers; neither adds a page
				// id.
				triggers[triggerCount] = new AnimatedSprite(aID);
				triggers[triggerCount].savedX = data.animC[i];
				triggers[triggerCount].savedY = data.animS[i];

				for (int attr = 0; attr < data.animT[i]; attr++)
				{
					// readAttribute writes to the current slot, so counters are advanced only
					// after all attributes are read.
					readAttribute(i, attr);
				}

				triggerCount++;

			}
			else if (aID == 5)
			{
				markers[markerCount] = new AnimatedSprite(aID);
				markers[markerCount].savedX = data.animC[i];
				markers[markerCount].savedY = data.animS[i];

				for (int attr = 0; attr < data.animT[i]; ++attr)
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
						specialCount++;
					}
					objects[spriteCount] = new AnimatedSprite(aID);
					objects[spriteCount].savedX = data.animC[i];
					objects[spriteCount].savedY = data.animS[i];

					if (aID == 38 || aID == 39)
					{
						// For types 38 and 39, delay is the saved y plus 12.
						objects[spriteCount].delay = objects[spriteCount].savedY + 12;
					}

					addPageId(aID);
					for (int attr = 0; attr < data.animT[i]; attr++)
					{
						readAttribute(i, attr);
					}
					spriteCount++;
				}
			}
		}

		// Animation tables are released only after every attribute has been read from them.
		data.releaseAnimations();

		// The sheet is loaded with the distinct object ids, so objects can attach to it.
		sheet.load(nameCount, nameIds, (byte) 0);

		for (i = 0; i < spriteCount; i++)
		{
			objects[i].attach(sheet);
			objects[i].saveState((byte) 0);
		}
	}

	private void readAttribute(int animId, int frameId)
	{
		// The attribute key chooses which field of the current trigger, marker or object receives
		// the byte; unknown keys are only logged.
		switch (data.param1[animId][frameId])
		{
			case 3971:
				break;
				
			case 19951:
				markers[markerCount].hitW = data.param2[animId][frameId];
				break;
				
			case -20739:
				triggers[triggerCount].hitX = data.param2[animId][frameId];
				break;
				
			case -16479:
				markers[markerCount].hitY = data.param2[animId][frameId];
				break;
				
			case -18312:
				triggers[triggerCount].flipY = data.param2[animId][frameId];
				break;
				
			case -29409:
				break;
				
			case -8966:
				objects[spriteCount].hitH = data.param2[animId][frameId];
				break;
				
			case -4573:
				triggers[triggerCount].flipX = data.param2[animId][frameId];
				break;
				
			default:
				System.out.println("Attribute ID (" + data.param1[animId][frameId] + ") not found.");
				break;
		}
	}
}
