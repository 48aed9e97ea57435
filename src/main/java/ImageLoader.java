/*
 * Builds a PNG Image from a ".rsp" resource named after the given name minus its extension. The
 * resource's first 8 bytes give a little-endian check value and body length. The body goes into a
 * buffer 16 bytes past its start, every eighth byte from offset 16 is transformed, and pngHeader
 * fills the first 16 bytes. A palette resource can then overwrite the PLTE chunk. imageBytes,
 * imageLength and readPos are shared fields reused across calls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	private InputStream stream;
	private InputStream paletteStream;
	
	private int imageLength;
	private int readPos;
	private byte[] imageBytes;
	private byte[] pngHeader;
	
	public ImageLoader()
	{
		// firma PNG + longitud y tipo del chunk IHDR
		pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
		
		readPos = 0;
	}
	
	/**
	 * Adding 256 and masking turns each signed byte into 0..255, so bytes 16, 0, 0, 0 give 16.
	 * Advances readPos by 4.
	 */
	private int readInt()
	{
		// entero de 4 bytes en orden little-endian
		return ((imageBytes[readPos++] + 256) & 255) + (((imageBytes[readPos++] + 256) & 255) << 8) + (((imageBytes[readPos++] + 256) & 255) << 16) + (((imageBytes[readPos++] + 256) & 255) << 24);
	}
	
	public final Image loadImage(String name)
	{
		return loadWithPalette(name, -1);
	}
	
	private Image loadWithPalette(String name, int paletteIndex)
	{
		Image image = null;
		
		int i = 0;
		if ((i = name.indexOf(".")) > -1)
			name = name.substring(0, i);

		try
		{
			stream = openResource(name + ".rsp");
			if (stream == null)
				return null;

			imageBytes = new byte[8];
			
			stream.read(imageBytes, 0, 8);
			this.readPos = 0;
			if (this.readInt() != 808594993)
			{
				stream.close();
				return null;
			}
			
			// The 16 extra bytes leave room for the header copied in below; a length field of 1000
			// gives a 1016-byte buffer filled from offset 16.
			imageLength = readInt() + 16;
			imageBytes = null;
			imageBytes = new byte[imageLength];
			new DataInputStream(stream).readFully(imageBytes, 16, imageLength - 16);
			this.readPos = 0;
			
			stream.close();
		}
		catch (IOException e)
		{
		}

		for (int j = 16; j < imageLength; j += 8)
		{
			// compensación
			this.imageBytes[j] = (byte)(~(this.imageBytes[j] - 0xAA));
		}
		
		// agregar el header {firma PNG + IHDR}
		int j = 0;
		do
		{
			imageBytes[j] = pngHeader[j];
		}
		while (++j < 16);

		if (paletteIndex >= 0)
			applyPalette(name + "_" + paletteIndex);

		System.gc();

		return (image = Image.createImage(imageBytes, 0, imageLength));
	}
	
	private void applyPalette(final String name)
	{
		// buscar el chunk de paleta 'PLTE'
		int i = 0;

		// Takes the first ASCII "PLTE" found; i stays 0 as the not-found marker, since the copied
		// signature occupies offset 0.
		for (int j = 0; j < imageLength; j++)
		{
			if (imageBytes[j] == 80 && imageBytes[j + 1] == 76 && imageBytes[j + 2] == 84 && imageBytes[j + 3] == 69) {
				i = j;
				break;
			}
		}

		// error
		if (i == 0)
			return;

		// leer tamaño de paleta
		int paletteLength = 	((imageBytes[i - 4] & 0xFF) << 24) |
							((imageBytes[i - 3] & 0xFF) << 16) |
							((imageBytes[i - 2] & 0xFF) << 8) |
							(imageBytes[i - 1] & 0xFF) + 4;

		byte[] paletteData = null;
		try
		{
			paletteStream = openResource("/pal/" + name + ".pal");
			if (paletteStream == null)
				return;

			paletteData = new byte[paletteLength];

			new DataInputStream(paletteStream).readFully(paletteData, 0, paletteLength);
			paletteStream.close();
		}
		catch (IOException e) {
		}

		for (int k = 0; k < paletteLength; k++)
			imageBytes[(i + 4) + k] = paletteData[k];
	}
	
	private synchronized InputStream openResource(final String name)
	{
		return this.getClass().getResourceAsStream(name);
	}
}
