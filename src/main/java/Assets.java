import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Loads the tile sheet and the icon and builds the two map layers: the ground and, painted over
 * it, the blocking ("shadow") layer, whose every non-empty cell stops the hero and the enemies.
 */
public final class Assets
{
	Image              iconImage;
	private TiledLayer mapLayer;
	private TiledLayer shadowLayer;
	// Column and row of each blocking cell, clear of the hero's and the enemies' spawn points.
	private static final int[] blockingCells = {4, 4, 15, 6, 20, 11, 3, 14, 12, 15, 18, 18};

	public Assets()
	{
		try
		{
			// tiles.png holds two 32x32 tiles: 1 is the ground, 2 a blocking cell.
			final Image tiles = Image.createImage("/tiles.png");
			this.iconImage = Image.createImage("/icon.png");
			// 24x24 cells of 32 px, larger than the screen
			this.mapLayer = new TiledLayer(24, 24, tiles, 32, 32);
			// Every ground cell gets tile 1, so the map layer has no empty cell.
			this.mapLayer.fillCells(0, 0, 24, 24, 1);
			// A new TiledLayer starts with every cell 0, which is empty, so only the cells set
			// below block.
			this.shadowLayer = new TiledLayer(24, 24, tiles, 32, 32);
			// The list is read in column, row pairs, so it must have an even length.
			for (int i = 0; i < blockingCells.length; i += 2)
			{
				this.shadowLayer.setCell(blockingCells[i], blockingCells[i + 1], 2);
			}
		}
		catch (IOException e)
		{
			// If either image fails to load, both layers stay null and the getters return null.
			e.printStackTrace();
		}
	}

	public TiledLayer getMapLayer()
	{
		return this.mapLayer;
	}

	public TiledLayer getShadowLayer()
	{
		return this.shadowLayer;
	}
}
