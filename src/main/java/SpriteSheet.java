import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the sprite pages for a set of page ids, the shared list of image names the pages refer to,
 * and the images loaded for those names; draw clips and blits sub-images from the loaded page
 * data.
 */
public final class SpriteSheet
{
	private DataInputStream stream;
	
	private String pageName;
	
	private int pageCount;
	private short[] pageIds;
	private SpriteData[] pageData;
	
	/**
	 * Number of distinct names registered so far; names may be longer than count, so count, not
	 * names.length, bounds valid entries.
	 */
	public int count;
	private String[] names;
	private Image[] images;
	
	private String lastString;
	
	// valores calculados en draw
	private int frameIndex;
	private int partIndex;

	public ImageLoader imageLoader = GameCanvas.imageLoader;
	
	/**
	 * Loads the image for index on first use and reports whether it is present; false for an index
	 * outside 0..count-1 or when loading yields null.
	 */
	public final boolean hasImage(int index)
	{
		if (index < 0 || index >= count)
			return false;
		
		if ((index < names.length) == false)
			return false;
		
		if (images[index] == null)
			images[index] = imageLoader.loadImage(names[index]);
		if (images[index] == null)
			return false;
		
		return true;
	}
	
	/**
	 * Resets state, copies the first pageCount ids, reads every page and then loads one image per
	 * registered name; pageIds must hold at least pageCount entries.
	 */
	public final void load(int pageCount, short[] pageIds, byte module)
	{
		reset();
		
		// crear array de ID's
		this.pageCount = pageCount;
		this.pageIds = new short[pageCount];
		
		this.pageData = null;
		// Names start with one slot per page and grow by one in registerName when a page refers to
		// more distinct names.
		this.pageData = new SpriteData[pageCount];
		this.names = null;
		this.names = new String[pageCount];
		
		for (int i = 0; i < pageCount; i++)
			this.pageIds[i] = pageIds[i];
		
		// listo, cargar las páginas
		loadPages(module);
		// Must run after loadPages, because count and names are filled while the pages are read.
		createImages();
	}
	
	/**
	 * Reads each page from "<name>.anj" into a fresh SpriteData that reads back through this
	 * sheet's stream; entries already set are skipped.
	 */
	private void loadPages(byte module)
	{
		for (int i = 0; i < pageCount; i++)
		{
			if (pageData[i] != null)
			{
				continue;
			}
			
			pageData[i] = new SpriteData(this, null);
			
			// obtener nombre de página
			pageName = pageNameFor(pageIds[i], module);

			// abrir stream
			try
			{
				// If the resource is missing, the wrapped stream is still built, and the first
				// readInt then throws instead of the constructor.
				stream = new DataInputStream(this.getClass().getResourceAsStream("" + pageName + ".anj"));
			}
			catch (Exception e)
			{
				// error
				pageData[i] = null;
			}

			// verificar firma del archivo, 1634349568 = 'anj\0'
			try
			{
				// A wrong signature stops the whole loop, so later pages stay null and the current
				// stream is left open.
				if (!(stream.readInt() == 1634349568))
					return;
			}
			catch (IOException e)
			{
			}

			// cargar página
			if (pageData[i] != null)
				try
				{
					// Read errors are swallowed, so a page may be left half filled.
					SpriteData.load(pageData[i]);
				}
				catch (Exception e)
				{
				}
			
			try
			{
				stream.close();
				stream = null;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private void createImages()
	{
		// Sized by count, so entries line up with names 0..count-1.
		images = new Image[count];
		for (int i = 0; i < count; i++)
			if (images[i] == null)
				images[i] = imageLoader.loadImage(names[i]);
	}
	
	/**
	 * Drops all references; any later draw or lookup on this sheet throws NullPointerException
	 * until load is called again.
	 */
	public final void release()
	{
		pageData = null;
		pageIds = null;
		names = null;
		images = null;
		System.gc();
	}
	
	/**
	 * Reads exactly length bytes and decodes them with the platform default charset.
	 */
	private String readString(final int length) throws Exception
	{
		byte[] buffer = new byte[length];
		for (int i = 0; i < length; i++) buffer[i] = stream.readByte();
		return (lastString = new String(buffer, 0, length));
	}
	
	/**
	 * Linear search of the id table for the module (0 selects places, any other value effects);
	 * returns null when the id is absent, and the do-while throws on an empty table.
	 */
	private static String pageNameFor(short pageId, byte module)
	{
		int i = 0;
		if (module == 0)
		{
			// buscar el nombre correspondiente al ID
			do
			{
				if (pageId == GameData.placeIds[i]) {
					return GameData.placeNames[i];
				}
				i++;
			}
			while (i != GameData.placeIds.length);
		}
		else
		{
			// buscar el nombre correspondiente al ID
			do
			{
				if (pageId == GameData.effectIds[i]) {
					return GameData.effectNames[i];
				}
				i++;
			}
			while (i != GameData.effectIds.length);
		}
		
		// ID no encontrado
		return null;
	}
	
	/**
	 * Returns the index of name in names, appending it when new; duplicates map to the first
	 * index, and the array grows by one slot whenever it is full.
	 */
	private int registerName(final String name)
	{
		int i = 0;
		
		if (count == 0)
		{
			names[0] = name;
			count++;
			
			return i;
		}
		
		// verificar si ya existe este nombre
		do
		{
			if (name.equals(names[i]))
				break;
			i++;
		}
		while (i != count);
		
		// comprobar si el nombre existe
		if (i == count)
		{
			// no existe, hacerle lugar a otro
			
			// verificar si tenemos suficiente lugar
			if (count == names.length)
			{
				final String[] aux = names;
				// no tenemos, aumentar el campo de nombres
				names = new String[names.length + 1];
				for (int j = 0; j < aux.length; j++)
					names[j] = aux[j];
			}
			
			names[i] = name;
			count++;
		}
		
		return i;
	}
	
	/**
	 * Does nothing when pageData is null, which also leaves count unchanged.
	 */
	private void reset()
	{
		if (pageData == null)
			return;
		
		pageCount = 0;
		
		count = 0;
		
		pageIds = null;
		pageData = null;
		names = null;
		images = null;
	}
	
	/**
	 * Returns 0 both for a match at slot 0 and for an id not found, so callers cannot tell the two
	 * apart; pageCount must be at least 1.
	 */
	public final int indexOfPage(short pageId)
	{
		int i = 0;
		do
		{
			if (pageId == pageIds[i])
				return i;
			i++;
		} while (i != pageCount);
		
		// no encontrado
		return 0;
	}
	
	// buscar el índice del valor especificado de un segmento concreto
	public final int indexOfValue(int page, int value)
	{
		int i = 0;
		do
		{
			// The page must have at least one range, since the do-while reads slot 0 before
			// checking the count.
			if (value == SpriteData.getRangeStarts(pageData[page])[i])
				return i;
			i++;
		} while (i != SpriteData.getRangeCount(pageData[page]));
		
		// no encontrado
		return 0;
	}
	
	// obtener la cantidad de particiones de un segmento concreto dentro de una página
	public final int getSpan(int page, int sub)
	{
		return SpriteData.getRangeCounts(pageData[page])[sub];
	}
	
	// buscar el índice de un valor dentro de un subíndice de una página
	public final int indexOfSub(int page, int range, int index, int value)
	{
		// Returns -1 for a frame with no keys, so the loop below never reads its null key arrays.
		if (SpriteData.getKeyCounts(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]] == 0)
			return -1;

		int i = 0;
		do
		{
			if (value == SpriteData.getKeyValues(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]][i])
				return i;

			i++;
		} while (i != SpriteData.getKeyCounts(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]]);
		
		// no encontrado
		return -1;
	}
	
	// obtener la coordenada X para alinear una página que tenga el índice 'index' dentro de un segmento, localizado en el subíndice 'sub'
	public final byte getAnchorX(int page, int range, int index, int sub)
	{
		// Centre x minus half the width gives the left edge; for example x 40, width 10 gives 35.
		// The result is cast to byte, so values above 127 wrap.
		return (byte) (SpriteData.getKeyXs(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]][sub]
				- (SpriteData.getKeyWidths(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]][sub] >> 1));
	}

	// obtener la coordenada Y para alinear una página que tenga el índice 'index' dentro de un segmento, localizado en el subíndice 'sub'
	public final byte getAnchorY(int page, int range, int index, int sub)
	{
		return (byte) (SpriteData.getKeyYs(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]][sub]
				- (SpriteData.getKeyHeights(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]][sub] >> 1));
	}

	// obtener la anchura de la partición de la página con el índice correspondiente
	public final short getWidthAt(int page, int range, int index, int sub)
	{
		return SpriteData.getKeyWidths(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]][sub];
	}

	// obtener la altura de la partición de la página con el índice correspondiente
	public final short getHeightAt(int page, int range, int index, int sub)
	{
		return SpriteData.getKeyHeights(pageData[page])[SpriteData.getFrameIndexMap(pageData[page])[range][index]][sub];
	}
	
	/**
	 * Returns the last bound index i with bounds[i] <= x; an x below the first bound gives -1 and
	 * an x past all bounds gives the last index.
	 */
	public final short findSegment(int page, int range, int x)
	{
		short i;
		
		// ¿en cuál segmento estaremos?
		for (i = 0; i < SpriteData.getRangeCounts(pageData[page])[range]; i++)
		{
			if (x < SpriteData.getRangeBounds(pageData[page])[range][i])
				return (short)(i-1);
		}
		
		return (short)(i-1);
	}
	
	// dibujar página
	public final void draw(Graphics g, int x, int y, final int page, final int range, int index)
	{
		// An out-of-range frame index falls back to frame 0 instead of throwing.
		if (index >= SpriteData.getRangeCounts(pageData[page])[range])
			index = 0;
		
		// 'range' es el segmento y 'index' es el frame que se debería mostrar
		
		// obtener el índice del frame correspondiente
		frameIndex = SpriteData.getFrameIndexMap(pageData[page])[range][index];
		
		// leer las sub-imágenes de este frame
		for (int i = 0; i < SpriteData.getFrameSubCounts(pageData[page])[frameIndex]; i++)
		{
			// obtener índice de partición a cortar
			partIndex = SpriteData.getFrameSubParts(pageData[page])[frameIndex][i];
			
			// dibujar imagen
			if (images[SpriteData.getNameIndices(pageData[page])[SpriteData.getPartImages(pageData[page])[partIndex]]] == null)
				continue;

			{
				// The clip is the part's width and height at its screen position, so only that
				// region of the shared image shows.
				g.setClip(x + SpriteData.getFrameOriginX(pageData[page])[frameIndex] + SpriteData.getFrameSubOffsetX(pageData[page])[frameIndex][i], y + SpriteData.getFrameOriginY(pageData[page])[frameIndex] + SpriteData.getFrameSubOffsetY(pageData[page])[frameIndex][i], SpriteData.getPartWidths(pageData[page])[partIndex], SpriteData.getPartHeights(pageData[page])[partIndex]);
			}
			// Shifting the whole image back by the part's offset inside it places the wanted
			// region in the clip; 20 is TOP|LEFT anchoring. The clip is left set after drawing.
			g.drawImage(this.images[SpriteData.getNameIndices(this.pageData[page])[SpriteData.getPartImages(this.pageData[page])[partIndex]]], x + SpriteData.getFrameOriginX(this.pageData[page])[frameIndex] + SpriteData.getFrameSubOffsetX(this.pageData[page])[frameIndex][i] - SpriteData.getPartOffsetX(this.pageData[page])[partIndex], y + SpriteData.getFrameOriginY(this.pageData[page])[frameIndex] + SpriteData.getFrameSubOffsetY(this.pageData[page])[frameIndex][i] - SpriteData.getPartOffsetY(this.pageData[page])[partIndex], 20);
		}
	}
	
	/**
	 * These static hooks let SpriteData read through this sheet's open stream during load.
	 */
	public static DataInputStream getStream(SpriteSheet sheet)
	{
		return sheet.stream;
	}

	public static String readStringFrom(SpriteSheet sheet, int length) throws Exception
	{
		return sheet.readString(length);
	}

	public static int registerNameFrom(SpriteSheet sheet, String name)
	{
		return sheet.registerName(name);
	}
}
