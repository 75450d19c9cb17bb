/*
 * Loads per-category sprite tables (tile rectangles, composite frames, motions, sort orders,
 * sub-group and effect tables, motion heights) into Vectors indexed by category, loads image pages
 * from pak resources, and draws units, animations and stills from them. Most getters route a
 * category number the same way: -1 gives null, 50 to 499 reads a B hashtable, 500 and up reads an
 * unsuffixed hashtable, and other values index the Vectors directly. Drawing follows one chain: a
 * sort-order row and column give a motion, the motion and a frame position give a composite frame,
 * and drawComposite walks that frame's triples, drawing tile parts or recursing into Vehicle
 * children. loadAll must run, and image pages must be registered through loadPak, before a draw
 * call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameHelper;
import main.MainCanvas;

public final class GameData
{
	/**
	 * Each of these Vectors holds one entry per category in load order, so element n belongs to
	 * category n; loadAll fills the first ten slots of all of them except images, which only
	 * loadPak fills.
	 */
	private static Vector tiles;

	private static Vector frames;

	private static Vector motions;

	private static Vector equipments;

	private static Vector effectGroups;

	private static Vector sortOrders;

	public static Vector images;
	
	private static Vector motionHeights;

	/**
	 * These hashtables are keyed by the category as a decimal string, so 512 + "" gives "512".
	 * Lookups for 500 and up read the unsuffixed tables and lookups for 50 to 499 read the B
	 * tables, except that getMotionHeights reads motionHeightCache for both ranges.
	 */
	private static Hashtable tileCache;

	private static Hashtable frameCache;

	private static Hashtable motionCache;

	private static Hashtable sortCache;

	private static Hashtable motionHeightCache;

	private static Hashtable equipCache;

	private static Hashtable effectCache;

	private static Hashtable pageImageCache;

	private static Hashtable tileCacheB;

	private static Hashtable frameCacheB;

	private static Hashtable motionCacheB;

	private static Hashtable equipCacheB;

	private static Hashtable effectCacheB;

	private static Hashtable sortCacheB;

	/**
	 * Byte table filled by loadMotionParams and read back one entry at a time through
	 * getMotionParam.
	 */
	private static byte[] motionParams;

	/**
	 * pakData and pageImages are working arrays shared across loadPak calls. A call with id 0
	 * allocates them, later calls fill further slots, and a registering call hands one of them
	 * over and drops the reference.
	 */
	private static byte[][] pakData;

	private static Image[] pageImages = null;

	/**
	 * The eight pngHeader bytes and the twelve pngTrailer bytes are copied around every pak chunk
	 * before it is used, so the resource stores only the middle bytes.
	 */
	private static byte[] pngHeader = { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d,
			0x0a, 0x1a, 0x0a };

	private static byte[] pngTrailer = { 0, 0, 0, 0, 'I', 'E', 'N', 'D',
			(byte) 0xAE, 'B', (byte) 0x60, (byte) 0x82 };

	/**
	 * Appends one slot per category to every Vector in order 0 to 9, so elementAt(category) finds
	 * that category's data. Category 3 gets nulls everywhere, and other categories get nulls for
	 * the tables they lack. Each call appends ten more slots rather than replacing the existing
	 * ones.
	 */
	public static void loadAll()
	{
		if (tiles == null)
		{
			tiles = new Vector();
		}
		if (frames == null)
		{
			frames = new Vector();
		}
		if (motions == null)
		{
			motions = new Vector();
		}
		if (equipments == null)
		{
			equipments = new Vector();
		}
		if (effectGroups == null)
		{
			effectGroups = new Vector();
		}
		if (sortOrders == null)
		{
			sortOrders = new Vector();
		}
		if (images == null)
		{
			images = new Vector();
		}
		if (motionHeights == null)
		{
			motionHeights = new Vector();
		}

		tiles.addElement(GameHelper.loadFrameData("/tile0.dat"));
		frames.addElement(GameHelper.loadTriples("/frame0.dat"));
		motions.addElement(GameHelper.loadShortLists("/motion0.dat"));
		equipments.addElement(GameHelper.loadNestedBytes("/equip0.dat"));
		effectGroups.addElement(GameHelper.loadBytePairs("/eg0.dat"));
		sortOrders.addElement(GameHelper.loadByteLists("/sort0.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight0.dat"));

		tiles.addElement(GameHelper.loadFrameData("/tile1.dat"));
		frames.addElement(GameHelper.loadTriples("/frame1.dat"));
		motions.addElement(GameHelper.loadShortLists("/motion1.dat"));
		equipments.addElement(GameHelper.loadNestedBytes("/equip1.dat"));
		effectGroups.addElement(GameHelper.loadBytePairs("/eg1.dat"));
		sortOrders.addElement(GameHelper.loadByteLists("/sort1.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight1.dat"));

		tiles.addElement(GameHelper.loadFrameData("/tile2.dat"));
		frames.addElement(GameHelper.loadTriples("/frame2.dat"));
		motions.addElement(GameHelper.loadShortLists("/motion2.dat"));
		// Category 2 has no equip or eg table, so nulls hold its slots and keep the later indices
		// aligned.
		equipments.addElement(null);
		effectGroups.addElement(null);
		sortOrders.addElement(GameHelper.loadByteLists("/sort2.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight2.dat"));

		// Category 3 has no data at all; this row of nulls keeps category 4 at index 4.
		tiles.addElement(null);
		frames.addElement(null);
		motions.addElement(null);
		equipments.addElement(null);
		effectGroups.addElement(null);
		sortOrders.addElement(null);
		motionHeights.addElement(null);

		tiles.addElement(GameHelper.loadFrameData("/tile4.dat"));
		frames.addElement(GameHelper.loadTriples("/frame4.dat"));
		motions.addElement(GameHelper.loadShortLists("/motion4.dat"));
		equipments.addElement(null);
		effectGroups.addElement(null);
		sortOrders.addElement(null);
		motionHeights.addElement(null);

		// Fills motionParams. Its place in this sequence does not change any Vector.
		loadMotionParams();

        // tile5
        tiles.addElement(GameHelper.loadFrameData("/tile5.dat"));
        frames.addElement(GameHelper.loadTriples("/frame5.dat"));
        motions.addElement(GameHelper.loadShortLists("/motion5.dat"));
        equipments.addElement(GameHelper.loadNestedBytes("/equip5.dat"));
        effectGroups.addElement(GameHelper.loadBytePairs("/eg5.dat"));
        sortOrders.addElement(GameHelper.loadByteLists("/sort5.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight5.dat"));

        // tile6
        tiles.addElement(GameHelper.loadFrameData("/tile6.dat"));
        frames.addElement(GameHelper.loadTriples("/frame6.dat"));
        motions.addElement(GameHelper.loadShortLists("/motion6.dat"));
        equipments.addElement(GameHelper.loadNestedBytes("/equip6.dat"));
        effectGroups.addElement(GameHelper.loadBytePairs("/eg6.dat"));
        sortOrders.addElement(GameHelper.loadByteLists("/sort6.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight6.dat"));

        // tile7
        tiles.addElement(GameHelper.loadFrameData("/tile7.dat"));
        frames.addElement(GameHelper.loadTriples("/frame7.dat"));
        motions.addElement(GameHelper.loadShortLists("/motion7.dat"));
        equipments.addElement(GameHelper.loadNestedBytes("/equip7.dat"));
        effectGroups.addElement(GameHelper.loadBytePairs("/eg7.dat"));
        sortOrders.addElement(GameHelper.loadByteLists("/sort7.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight7.dat"));

        // tile8
        tiles.addElement(GameHelper.loadFrameData("/tile8.dat"));
        frames.addElement(GameHelper.loadTriples("/frame8.dat"));
        motions.addElement(GameHelper.loadShortLists("/motion8.dat"));
        equipments.addElement(GameHelper.loadNestedBytes("/equip8.dat"));
        effectGroups.addElement(GameHelper.loadBytePairs("/eg8.dat"));
        sortOrders.addElement(GameHelper.loadByteLists("/sort8.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight8.dat"));

        // tile9
        tiles.addElement(GameHelper.loadFrameData("/tile9.dat"));
        frames.addElement(GameHelper.loadTriples("/frame9.dat"));
        motions.addElement(GameHelper.loadShortLists("/motion9.dat"));
        equipments.addElement(GameHelper.loadNestedBytes("/equip9.dat"));
        effectGroups.addElement(GameHelper.loadBytePairs("/eg9.dat"));
        sortOrders.addElement(GameHelper.loadByteLists("/sort9.dat"));
		motionHeights.addElement(GameHelper.loadByteTriples("/motionHeight9.dat"));
	}

	/**
	 * Drops the tables used for categories 500 and up, together with motionHeightCache and
	 * pageImageCache. Getters for those categories dereference these tables, so the tables must be
	 * set again before such a lookup.
	 */
	public static void clearCaches()
	{
		tileCache = null;
		frameCache = null;
		motionCache = null;
		equipCache = null;
		sortCache = null;
		motionHeightCache = null;
		effectCache = null;
		pageImageCache = null;
	}

	/**
	 * Drops the B tables that getters read for categories 50 to 499. motionHeightCache is cleared
	 * only by clearCaches.
	 */
	public static void clearExtraCaches()
	{
		tileCacheB = null;
		frameCacheB = null;
		motionCacheB = null;
		equipCacheB = null;
		effectCacheB = null;
		sortCacheB = null;
	}

	/**
	 * Reads image chunks from the resource resourceName plus .pak1, then either decodes them into
	 * Images or keeps the wrapped bytes, and can register the result as the next element of both
	 * images and ImageLoader.imageCache. getImages reads images.elementAt(category), so
	 * registering calls must come in category order, with a null name filling any gap; both
	 * Vectors grow together, which keeps their indices aligned.
	 */
	public static void loadPak(String resourceName, boolean register, boolean decodeImages)
	{
		// A null name still appends one placeholder to each Vector, so later registrations keep
		// their indices.
		if (resourceName == null)
		{
			images.addElement(null);
			ImageLoader.imageCache.addElement(null);
			return;
		}
		InputStream inputStream = null;
		try
		{
			inputStream = Painter.openResource("/"
					+ resourceName + ".pak1");
			// The id is the number after the first underscore, so "page_3" yields 3. With no
			// underscore, indexOf gives -1 and the whole name is parsed. A non-numeric result
			// throws into the catch.
			int id = Integer.parseInt(resourceName.substring(resourceName
					.indexOf("_") + 1));
			DataInputStream dataStream = new DataInputStream(inputStream);
			// Only id 0 reads the total slot count and allocates fresh arrays. A non-zero id
			// writes into the arrays from the last id-0 call, so each set must be loaded starting
			// with id 0.
			if (id == 0)
			{
				pakData = null;
				short frameCount = dataStream.readShort();
				pakData = new byte[frameCount][];
				pageImages = new Image[frameCount];
			}
			byte chunkCount = dataStream.readByte();
			// Chunks fill consecutive slots starting at id. The count is a signed byte, and a slot
			// past the allocated count throws into the catch.
			for (int i = id; i < id + chunkCount; i++)
			{
				int dataLength = dataStream.readInt();
				// The array is sized for the stored bytes plus 8 leading and 12 trailing bytes. A
				// length of 100 gives a 120-byte array, with the data at 8 to 107 and the trailer
				// at 108 to 119.
				byte[] chunk = new byte[20 + dataLength];
				dataStream.readFully(chunk, 8, dataLength);
				System.arraycopy(pngHeader, 0, chunk, 0, 8);
				System.arraycopy(pngTrailer, 0, chunk, dataLength + 8, 12);
				if (decodeImages)
				{
					pageImages[i] = Image.createImage(chunk, 0, chunk.length);
				}
				else
				{
					pakData[i] = chunk;
				}
			}
			if (register)
			{
				// images receives pageImages even when decodeImages is false; in that case the raw
				// bytes go to imageCache in the matching slot.
				images.addElement(pageImages);
				if (decodeImages)
				{
					ImageLoader.imageCache.addElement(null);
					pageImages = null;
				}
				else
				{
					ImageLoader.imageCache.addElement(pakData);
					pakData = null;
				}
			}
		}
		catch (Exception e)
		{
			// On failure the stack trace is printed, and a registering call adds placeholders as
			// for a null name.
			e.printStackTrace();
			if (register)
			{
				images.addElement(null);
				ImageLoader.imageCache.addElement(null);
			}
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Returns a category's tile table. Each row holds five shorts per entry: two region values
	 * passed to drawImageRegion after the image, packed width and height, packed anchor, and the
	 * page image index. Categories 2, 3 and 4 and all other values below 50 index tiles directly,
	 * and category 3 gives its null slot.
	 */
	public static short[][] getTiles(short category)
	{
		short[][] result = null;
		if (category == -1)
		{
			return result;
		}
		else if ((category == 4) || (category == 2) || (category == 3))
		{
			result = (short[][]) tiles.elementAt(category);
		}
		else if ((category >= 50) && (category < 500))
		{
			return (short[][]) tileCacheB.get(category + "");
		}
		else if (category >= 500)
		{
			return (short[][]) tileCache.get(category + "");
		}
		else
		{
			result = (short[][]) tiles.elementAt(category);
		}
		return result;
	}

	/**
	 * Each frame row is a flat run of (header, x, y) triples read by drawComposite. Routing is the
	 * same as in getTiles.
	 */
	private static short[][] getFrames(short category)
	{
		short[][] result = null;
		if (category == -1)
		{
			return result;
		}
		else if ((category == 4) || (category == 2) || (category == 3))
		{
			result = (short[][]) frames.elementAt(category);
		}
		else if ((category >= 50) && (category < 500))
		{
			return (short[][]) frameCacheB.get(category + "");
		}
		else if (category >= 500)
		{
			return (short[][]) frameCache.get(category + "");
		}
		else
		{
			result = (short[][]) frames.elementAt(category);
		}
		return result;
	}

	/**
	 * Each motion row lists frame numbers in playback order. Unlike the other getters, this one
	 * returns null while motions is still unset or empty.
	 */
	public static short[][] getMotions(short category)
	{
		short[][] result = null;
		if ((motions == null) || (motions.size() == 0))
		{
			return result;
		}
		if (category == -1)
		{
			return result;
		}
		else if ((category == 4) || (category == 2) || (category == 3))
		{
			result = (short[][]) motions.elementAt(category);
		}
		else if ((category >= 50) && (category < 500))
		{
			return (short[][]) motionCacheB.get(category + "");
		}
		else if (category >= 500)
		{
			return (short[][]) motionCache.get(category + "");
		}
		else
		{
			result = (short[][]) motions.elementAt(category);
		}
		return result;
	}

	/**
	 * Sort-order rows map an action to motion numbers. Category 4 returns null here even though
	 * the other getters return its data; drawMotionFrame, which draws category 4, indexes motions
	 * without a sort order.
	 */
	public static short[][] getSortOrders(short category)
	{
		short[][] result = null;
		if ((category == -1) || (category == 4))
		{
			return result;
		}
		else if ((category == 2) || (category == 3))
		{
			result = (short[][]) sortOrders.elementAt(category);
		}
		else if ((category >= 50) && (category < 500))
		{
			return (short[][]) sortCacheB.get(category + "");
		}
		else if (category >= 500)
		{
			return (short[][]) sortCache.get(category + "");
		}
		else
		{
			result = (short[][]) sortOrders.elementAt(category);
		}
		return result;
	}

	/**
	 * Returns the page images registered by loadPak for the category. Categories 50 to 499 read
	 * equipCacheB and 500 and up read pageImageCache.
	 */
	public static Image[] getImages(short category)
	{
		Image[] result = null;
		if (category == -1)
		{
			return result;
		}
		else if ((category == 4) || (category == 2) || (category == 3))
		{
			result = (Image[]) images.elementAt(category);
		}
		else if ((category >= 50) && (category < 500))
		{
			return (Image[]) equipCacheB.get(category + "");
		}
		else if (category >= 500)
		{
			return (Image[]) pageImageCache.get(category + "");
		}
		else
		{
			result = (Image[]) images.elementAt(category);
		}
		return result;
	}

	/**
	 * Each row holds three bytes per action. drawStill uses them as a horizontal anchor, a
	 * vertical anchor and a height subtracted from y. Categories -1 and 4 give null; 2 and 3 index
	 * the Vector, where slot 3 is null.
	 */
	public static byte[][] getMotionHeights(short category)
	{
		byte[][] result = null;
		if ((category == -1) || (category == 4))
		{
			return result;
		}
		else if ((category >= 50) && (category < 500))
		{
			return (byte[][]) motionHeightCache.get(category + "");
		}
		else if (category >= 500)
		{
			return (byte[][]) motionHeightCache.get(category + "");
		}
		else
		{
			result = (byte[][]) motionHeights.elementAt(category);
		}
		return result;
	}

	/**
	 * There is no bounds check, so index must be below the count read by loadMotionParams.
	 */
	public static byte getMotionParam(int index)
	{
		return motionParams[index];
	}

	/**
	 * The resource starts with a signed count byte followed by that many bytes. A read error
	 * prints the trace and leaves motionParams unset or partly filled.
	 */
	private static void loadMotionParams()
	{
		InputStream inputStream = Painter.openResource("/motionPam4.dat");
		DataInputStream dataStream = new DataInputStream(inputStream);
		try
		{
			byte count = dataStream.readByte();
			motionParams = new byte[count];
			for (int i = 0; i < count; i++)
			{
				motionParams[i] = dataStream.readByte();
			}
			dataStream.close();
			inputStream.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Draws one unit according to its layer. A unit with a companion is drawn as that companion,
	 * after its facing is copied and action states of 41 and up are mapped back into 0 to 3.
	 * Without a companion, units carrying per-slot indices go through drawUnitFrame, layer -3
	 * draws an icon, layer -1 draws a map tile, layer 2 draws a composite, and any other layer
	 * draws nothing.
	 */
	public static void drawUnit(Graphics g, boolean isSpecial, int x, int y, Unit u)
	{
		if (u.companion == null)
		{
			if ((u.frames != null) && (u.frames.length > 0))
			{
				drawUnitFrame(g, x, y, u);
			}
			else if (u.layer == -3)
			{
				// The icon id is u.extra, drawn 8 pixels up and to the left of the point.
				MainCanvas.settings.drawIcon(g, (int) u.extra, x - 8, y - 8, 0);
			}
			else if (u.layer == -1)
			{
				// Tile coordinates come from the unit's screen position, and frameIndex is passed
				// through as the tile's frame.
				PacketDispatcher.getView().drawTileAt(g, u.extra,
						PacketDispatcher.getView().toTileX(u.screenX, u.screenY),
                        PacketDispatcher.getView().toTileY(u.screenX, u.screenY),
						MapView.unitTransforms[0],
						u.frameIndex);
			}
			else if (u.layer == 2)
			{
				if (u.layer != -1)
				{
					Image[] images = getImages(u.layer);
					short[][] frames = getFrames(u.layer);
					short[][] motions = getMotions(u.layer);
					short[][] sortOrders = getSortOrders(u.layer);
					short[][] tiles = getTiles(u.layer);
					// For layer 2 the sort-order row is u.extra and the column is animState. An
					// out-of-range frame position is reset to 0 on the unit itself, so the motion
					// loops.
					if ((u.frameIndex >= motions[sortOrders[u.extra][u.animState]].length)
							|| (u.frameIndex < 0))
					{
						u.frameIndex = 0;
					}
					drawComposite(g, images, frames[motions[sortOrders[u.extra][u.animState]][u.frameIndex]],
							tiles, null, x, y, u.facesLeft(), u.layer, null);
				}
				else
				{
					PacketDispatcher.getView().drawTileAt(g, u.extra,
							PacketDispatcher.getView().toTileX(u.screenX, u.screenY),
                            PacketDispatcher.getView().toTileY(u.screenX, u.screenY),
							MapView.unitTransforms[0],
							u.frameIndex);
				}
			}
		}
		else
		{
			if (u.companion != null)
			{
				u.companion.setFacing(u.facingDir);
				u.companion.lastFacing = u.lastFacing;
				// States 41 and up are shifted down by 41. 43 becomes 2, while 46 becomes 5 and,
				// being over 3, is reset to 0.
				if (u.animState >= 41)
				{
					u.companion.animState = (byte) (u.animState - 41);
					if (u.companion.animState > 3)
					{
						u.companion.animState = 0;
					}
				}
				drawUnitFrame(g, x, y, u.companion);
			}
		}
	}

	/**
	 * Resolves the unit's composite through sortOrders[animState][moveClass()] to a motion, then
	 * through motions[motion][frameIndex] to a frame, and draws it with u.frames as the per-slot
	 * index array. A frameIndex outside the motion is written back as 0, so a unit that runs past
	 * its last frame restarts the motion.
	 */
	private static void drawUnitFrame(Graphics g, int x, int y, Unit u)
	{
		Image[] images = getImages(u.layer);
		short[][] frames = getFrames(u.layer);
		short[][] motions = getMotions(u.layer);
		short[][] sortOrders = getSortOrders(u.layer);
		short[][] tiles = getTiles(u.layer);
		if ((u.frameIndex >= motions[sortOrders[u.animState][u.moveClass()]].length)
				|| (u.frameIndex < 0))
		{
			u.frameIndex = 0;
		}
		// Only a Vehicle is passed on, so child-reference parts are skipped for other units.
		drawComposite(g, images, frames[motions[sortOrders[u.animState][u.moveClass()]][u.frameIndex]],
				tiles, u.frames, x, y, u.facesLeft(), u.layer, u instanceof Vehicle ? (Vehicle) u : null);
	}

	/**
	 * Draws a category 4 composite unmirrored and with no per-slot indices. frameIndex picks the
	 * motion row and variant picks the position within it.
	 */
	public static void drawMotionFrame(Graphics g, int x, int y, int frameIndex, byte variant, boolean flip)
	{
		short objectType = 4;
		short[][] tiles = getTiles(objectType);
		short[][] frames = getFrames(objectType);
		short[][] motions = getMotions(objectType);
		Image[] images = getImages(objectType);
		drawComposite(g, images, frames[motions[frameIndex][variant]], tiles, null, x, y, false, objectType, null);
	}

        // Render a composite object by drawing each part.
	private static void drawComposite(Graphics g, Image[] images, short[] compositeData, short[][] tiles,
			short[] frames, int x, int y, boolean flip, short category, Vehicle group)
	{

		// Transformation mapping for positioning (2 rows: normal/mirrored x 4 rotations)
		int[][] transformMatrix = {
			{ 0,
				Painter.TRANS_ROT90,
				Painter.TRANS_ROT180,
				Painter.TRANS_ROT270 },
			{ Painter.TRANS_MIRROR,
				Painter.TRANS_MIRROR_ROT90,
				Painter.TRANS_MIRROR_ROT180,
				Painter.TRANS_MIRROR_ROT270 } };
		
		// Fetch per-category effect group data lists.
		byte[][] effectData = null;
		// Effect-group data comes only from the Vector for categories below 50 other than 2, 3 and
		// 4, or from effectCache for 500 and up. Categories -1, 2, 3, 4 and 50 to 499 leave
		// effectData null, which later sets each tile part's entry to 0.
		if (effectGroups == null || effectGroups.size() == 0)
		{
			effectData = null;
		}
		else if (category == -1)
		{
			effectData = null;
		}
		else if ((category == 4) || (category == 2) || (category == 3))
		{
			effectData = null;
		}
		else if ((category >= 50) && (category < 500))
		{
			effectData = null;
		}
		else if (category >= 500)
		{
			effectData = (byte[][]) effectCache.get(category + "");
		}
		else
		{
			effectData = (byte[][]) effectGroups.elementAt(category);
		}

        // Fetch per-category sub-group data lists.
		byte[][][] subGroupData = null;
		// The sub-group table is chosen with the same routing. Together with effectData and the
		// caller's index array, it picks a variant for each tile part.
		if (equipments == null || equipments.size() == 0)
		{
			subGroupData = null;
		}
		else if (category == -1)
		{
			subGroupData = null;
		}
		else if ((category == 4) || (category == 2) || (category == 3))
		{
			subGroupData = null;
		}
		else if ((category >= 50) && (category < 500))
		{
			subGroupData = null;
		}
		else if (category >= 500)
		{
			subGroupData = (byte[][][]) equipCache.get(category + "");
		}
		else
		{
			subGroupData = (byte[][][]) equipments.elementAt(category);
		}
		
		// Process each part of the composite object sequentially.
		int partCount = compositeData.length / 3;
		// Entries left past the last full triple are ignored; a length of 10 gives 3 parts.
		for (int partIndex = 0; partIndex < partCount; partIndex++)
		{
			// Parse each component block 3 entries: header, X-offset, Y-offset.
			boolean isTypeFlag = (compositeData[partIndex * 3] & 0x1) == 0x1;
			
			// A set bit 0 marks a reference to a Vehicle child; a clear bit 0 marks a tile part.
			if (isTypeFlag)
			{
				// Direct frame reference block: render child objects with cascading positions.
				short subFrameIndex = (short) (compositeData[partIndex * 3] >> 1);
				// The child number is 1-based, so a header of 5 shifts to 2 and refers to
				// children[1].
				short xOffset = (short) (compositeData[partIndex * 3 + 1] * (flip ? -1 : 1));
				short yOffset = compositeData[partIndex * 3 + 2];
				// Without a Vehicle group, or when the child slot is out of range, empty or
				// hidden, the part draws nothing.
				if ((group != null) && (subFrameIndex - 1 < group.children.length)
						&& (group.children[subFrameIndex - 1] != null)
						&& (group.children[subFrameIndex - 1].visible))
				{
					// Synchronize orientation and animation state.
					group.children[subFrameIndex - 1].setFacing(group.facingDir);
					group.children[subFrameIndex - 1].lastFacing = group.lastFacing;
					// The shown child takes the animState of the first flagged child, or of
					// children[0] when none is flagged, so linked parts animate in step.
					int flaggedIndex = 0;
					for (int k = 0; k < group.children.length; k++)
					{
						if (group.children[k].flagged)
						{
							flaggedIndex = k;
							break;
						}
					}
					group.children[subFrameIndex - 1].animState = group.children[flaggedIndex].animState;
					// The child is drawn recursively through drawUnitFrame at the offset point;
					// the x offset was negated above when the parent is mirrored.
					drawUnitFrame(g, x + xOffset, y + yOffset, group.children[subFrameIndex - 1]);
				}

			}
			else
			{
				// Upper bits select the tile entry.
				short moveClassIndex = (short) (compositeData[partIndex * 3] >> 5);
				// The shift is arithmetic, so headers from -32 to -1 give -1 and are skipped.
				// Header 0x44 gives row 2, orientation 2 and no mirror bit.
				if (moveClassIndex != -1)
				{
					byte effectId = 0;
					// A variant is chosen only when all three tables exist. effectData[row] gives
					// a slot number and a column, the caller's index array gives the sub-group for
					// that slot, and subGroupData yields the tile entry. Otherwise entry 0 is
					// drawn.
					if ((effectData != null) && (subGroupData != null) && (frames != null))
					{
						// The mask reads the column as unsigned, so a stored byte of -56 gives
						// column 200.
						int sortOffset = effectData[moveClassIndex][1] & 255;
						byte sortId = effectData[moveClassIndex][0];
						short subIndex = frames[sortId];
						
						effectId = subGroupData[sortId][subIndex][sortOffset];
					}
					// Parts mapped to -1 are not drawn.
					if (effectId != -1)
					{
						// Bit 4 is the mirror flag.
						boolean entityFlip = (compositeData[partIndex * 3] & 0x1F) >> 4 == 1;
						// Rotation bits 1-3 for modulo 4 orientation.
						byte orientation = (byte) (compositeData[partIndex * 3] >> 1 & 0x7);
						// Each tile entry takes five shorts, so entry 2 starts at index 10. Width
						// and height are the high and low bytes of the third short: 0x1020 gives
						// width 16 and height 32. Values above 127 turn negative through the byte
						// cast.
						byte width = (byte) (tiles[moveClassIndex][effectId * 5 + 2] >> 8);
						byte height = (byte) tiles[moveClassIndex][effectId * 5 + 2];
						// The fourth short packs the anchor the same way, with x in the high byte
						// and y in the low byte.
						byte offsetX = (byte) (tiles[moveClassIndex][effectId * 5 + 3] >> 8);
						byte offsetY = (byte) tiles[moveClassIndex][effectId * 5 + 3];
						short relX = compositeData[partIndex * 3 + 1];
						short relY = compositeData[partIndex * 3 + 2];
						// Compute initial draw offsets.
						byte xOffsetDraw = offsetX;
						byte yOffsetDraw = offsetY;
						// Default render dims assume no rotation.
						byte renderWidth = width;
						byte renderHeight = height;
						// Quarter turns (orientation 1 or 3) swap the on-screen width and height;
						// width and height stay unrotated for the source region. When the parent
						// is mirrored below, orientation 1 becomes 3 and 3 becomes 1, while 0 and
						// 2 stay.
						if ((orientation == 1) || (orientation == 3))
						{
							renderWidth = height;
							renderHeight = width;
						}
						
						// Adjust orientation if parent is horizontally flipped.
						if (flip)
						{
							// Combine the part's mirror flag with the parent flip.
							entityFlip ^= flip;
							// Reverse X-axis coordinates.
							relX = (short) -relX;
							// Normalize orientation to be relative to flipped state.
							orientation = (byte) ((4 - orientation) % 4);
						}
						
						// Flip offsets for horizontal mirror state.
						if (entityFlip)
						{
							// Mirroring measures the x anchor from the right edge. This value
							// survives only at orientation 0, because each other case below sets
							// xOffsetDraw again.
							xOffsetDraw = (byte) (renderWidth - offsetX);
						}
						
						// Reposition based on orientation.
						switch (orientation)
						{
						case 1: // 90 degrees
							// A 16 by 32 tile with anchor (4, 30) at orientation 1 has a render
							// width of 32, so its anchor becomes (32 - 30, 4) = (2, 4).
							xOffsetDraw = (byte) (renderWidth - offsetY);
							yOffsetDraw = offsetX;
							break;
						case 2: // 180 degrees
							yOffsetDraw = (byte) (renderHeight - offsetY);
							// When the parent is mirrored the x anchor stays offsetX; otherwise it
							// is measured from the right edge.
							if (flip)
							{
								xOffsetDraw = offsetX;
							}
							else
							{
								xOffsetDraw = (byte) (renderWidth - offsetX);
							}
							break;
						case 3: // 270 degrees
							xOffsetDraw = offsetY;
							// At 270 degrees the x anchor is offsetY, and the y anchor is measured
							// from the bottom only when the parent is not mirrored.
							if (flip)
							{
								yOffsetDraw = offsetX;
							}
							else
							{
								yOffsetDraw = (byte) (renderHeight - offsetX);
							}
							break;
						}
						// A missing page image queues a load for this category, row and entry,
						// creates the game's ImageLoader if needed, and returns at once, so the
						// remaining parts of this composite are not drawn on this call. Otherwise
						// the part is drawn with its unrotated size, the transform picked by
						// mirror and orientation, and its corner at the relative position minus
						// the adjusted anchor.
						if ((images == null)
								|| (images[tiles[moveClassIndex][effectId * 5 + 4]] == null))
						{
							if (PacketDispatcher.getGame().imageLoader == null)
							{
								PacketDispatcher.getGame().imageLoader = new ImageLoader();
							}
							ImageLoader.enqueue(category, moveClassIndex, (short) effectId);
							return;
						}
						// Execute final rendering using appropriate transformation.
						Painter.drawImageRegion(
								g,
								images[tiles[moveClassIndex][effectId * 5 + 4]],
								tiles[moveClassIndex][effectId * 5],
								tiles[moveClassIndex][effectId * 5 + 1],
								width,
								height,
								transformMatrix[entityFlip ? 1 : 0][orientation],
								x + (relX - xOffsetDraw),
								y + (relY - yOffsetDraw));
					}
				}
			}
		}
	}

	/**
	 * Returns a fixed size per listed category and 0 for every other one, including 2, 3, 4 and
	 * the cached ranges.
	 */
	public static short getCategorySize(short category)
	{
		switch (category)
		{
		case 0:
			return 26;
		case 1:
			return 33;
		case 5:
			return 30;
		case 6:
			return 38;
		case 7:
			return 30;
		case 8:
			return 33;
		case 9:
			return 34;
		}
		return 0;
	}

	/**
	 * True for 0, 1, 5 to 49, and 500 and up. For these categories drawAnimationCentered reads
	 * motionHeights row 0, column 1.
	 */
	public static boolean usesHeightOffset(short category)
	{
		if ((category == 0) || (category == 1)
				|| ((category >= 5) && (category < 50)) || (category >= 500))
		{
			return true;
		}
		return false;
	}

	/**
	 * Advances an animation counter kept in the last element of state and draws the current frame
	 * centred in a box. The counter is incremented on every call before use. At 10000 or more,
	 * state[len-2] picks the action, the position is counter % 10000, and it wraps back to 10000;
	 * below 10000, state[len-3] picks the action and the position wraps to 0. The whole state
	 * array is also passed to drawComposite as the per-slot index array.
	 */
	public static void drawAnimationCentered(Graphics g, short objectType, byte variant, short[] state,
			int centerX, int centerY, int offsetX, int offsetY, boolean flip)
	{
		if (state == null)
		{
			return;
		}
		int idx = state.length - 1;
		state[idx]++;
		int animFrameIndex = 0;
		if (state[idx] >= 10000)
		{
			// The action is adjusted before lookup. Action 4 adds variant, action 0 with a
			// positive variant becomes 12 + variant - 1 (variant 2 gives 13), and flip adds 41 (13
			// becomes 54). That sortOrders row gives the motion in column 0.
			short movementPhase = state[idx - 1];
			if (state[idx - 1] == 4)
			{
				movementPhase += (short) variant;
			}
			if ((movementPhase == 0) && (variant > 0))
			{
				movementPhase += 12 + (variant - 1);
			}
			if (flip)
			{
				movementPhase += 41;
			}
			// Counter 10004 reads position 4. If the motion has only 4 frames, the counter is
			// reset to 10000 and position 0 is shown.
			if ((state[idx] % 10000 < getMotions(objectType)[getSortOrders(objectType)[movementPhase][0]].length))
			{
				animFrameIndex = getMotions(objectType)[getSortOrders(objectType)[movementPhase][0]][state[idx] % 10000];
			}
			else
			{
				state[idx] = 10000;
				animFrameIndex = getMotions(objectType)[getSortOrders(objectType)[movementPhase][0]][state[idx] % 10000];
			}
		}
		else
		{
			short movementPhase = state[idx - 2];
			if (state[idx - 2] == 4)
			{
				movementPhase += (short) variant;
			}
			if ((movementPhase == 0) && (variant > 0))
			{
				movementPhase += 12 + (variant - 1);
			}
			if (flip)
			{
				movementPhase += 41;
			}
			// Below 10000 the counter is the position itself, so past the motion's end it restarts
			// at 0.
			if (state[idx] < getMotions(objectType)[getSortOrders(objectType)[movementPhase][0]].length)
			{
				animFrameIndex = getMotions(objectType)[getSortOrders(objectType)[movementPhase][0]][state[idx]];
			}
			else
			{
				state[idx] = 0;
				animFrameIndex = getMotions(objectType)[getSortOrders(objectType)[movementPhase][0]][state[idx]];
			}
		}
		// With offsetY 40, an adjustment of 20 and row 0, column 2 equal to 5, y moves down by 40
		// - 10 - 5 = 25, because the shift applies to the whole difference.
		int adjustHeight = 0;
		if (usesHeightOffset(objectType))
		{
			adjustHeight = getMotionHeights(objectType)[0][1];
		}
		// Center horizontally within the given area.
		centerX += offsetX >> 1;
		// Align vertically using the motion height data.
		centerY += offsetY - (offsetY - adjustHeight >> 1)
				- getMotionHeights(objectType)[0][2];
		// Draw the current animation frame.
		drawComposite(g, getImages(objectType), getFrames(objectType)[animFrameIndex], getTiles(objectType), state,
				centerX, centerY, false, objectType, null);
	}

	/**
	 * Uses the same counter stepping and action adjustment as drawAnimationCentered, but without
	 * the offset of 41 and without centring, so the frame is drawn at offsetX, offsetY as given.
	 */
	public static void drawAnimation(Graphics g, short objectType, byte variant, short[] state,
			int offsetX, int offsetY, boolean flip)
	{
		if (state == null)
		{
			return;
		}
		int animFrameIdx = state.length - 1;
		state[animFrameIdx]++;
		int frameIndex = 0;
		if (state[animFrameIdx] >= 10000)
		{
			short animPhase = state[animFrameIdx - 1];
			if (state[animFrameIdx - 1] == 4)
			{
				animPhase += (short) variant;
			}
			if ((animPhase == 0) && (variant > 0))
			{
				animPhase += 12 + (variant - 1);
			}
			if ((state[animFrameIdx] % 10000 < getMotions(objectType)[getSortOrders(objectType)[animPhase][0]].length))
			{
				frameIndex = getMotions(objectType)[getSortOrders(objectType)[animPhase][0]][state[animFrameIdx] % 10000];
			}
			else
			{
				state[animFrameIdx] = 10000;
				frameIndex = getMotions(objectType)[getSortOrders(objectType)[animPhase][0]][state[animFrameIdx] % 10000];
			}
		}
		else
		{
			short animPhase = state[animFrameIdx - 2];
			if (state[animFrameIdx - 2] == 4)
			{
				animPhase += (short) variant;
			}
			if ((animPhase == 0) && (variant > 0))
			{
				animPhase += 12 + (variant - 1);
			}
			if (state[animFrameIdx] < getMotions(objectType)[getSortOrders(objectType)[animPhase][0]].length)
			{
				frameIndex = getMotions(objectType)[getSortOrders(objectType)[animPhase][0]][state[animFrameIdx]];
			}
			else
			{
				state[animFrameIdx] = 0;
				frameIndex = getMotions(objectType)[getSortOrders(objectType)[animPhase][0]][state[animFrameIdx]];
			}
		}
		// Draw the current animation frame.
		drawComposite(g, getImages(objectType), getFrames(objectType)[frameIndex], getTiles(objectType), state,
				offsetX, offsetY, false, objectType, null);
	}

	/**
	 * Draws the first frame of the motion for action parameter through sortOrders[parameter][0].
	 * It is placed by that action's motionHeights row: x moves by half of column 0, and y by
	 * column 1 minus column 2. Column 0 of 30 with offsetX 100 gives x 115.
	 */
	public static void drawStill(Graphics g, short objectType, int parameter, int offsetX, int offsetY)
	{
		Image[] images = getImages(objectType);
		short[][] equipFrames = getFrames(objectType);
		short[][] sequences = getMotions(objectType);
		short[][] alternateSequences = getSortOrders(objectType);
		short[][] metadata = getTiles(objectType);
		// First frame of the action's motion.
		short frameNum = sequences[alternateSequences[parameter][0]][0];
		byte anchorX = getMotionHeights(objectType)[parameter][0];
		byte anchorY = getMotionHeights(objectType)[parameter][1];
		drawComposite(g, images, equipFrames[frameNum], metadata, null, offsetX
				+ (anchorX >> 1), offsetY + anchorY - getMotionHeights(objectType)[parameter][2], false, objectType, null);
	}

	/**
	 * Maps a unit's layer and kind to an icon id by adding offset to a fixed base. Layers 0 and 1
	 * use separate bases for kind 100 and kind 0 and return 278 without the offset for other
	 * kinds; unlisted layers return 279.
	 */
	public static int getIconId(Unit u, int offset)
	{
		switch (u.layer)
		{
		case 0:
			if (u.kind == 100)
			{
				return offset + 462;
			}
			else if (u.kind == 0)
			{
				return offset + 472;
			}
			return 278;
		case 1:
			if (u.kind == 100)
			{
				return offset + 467;
			}
			if (u.kind == 0)
			{
				return offset + 477;
			}
			return 278;
		case 2:
			return offset + 359;
		case 5:
			return offset + 430;
		case 6:
			return offset + 433;
		case 7:
			return offset + 436;
		case 8:
			return offset + 439;
		case 9:
			return offset + 442;
		}
		return 279;
	}

	public static void drawUnitIcon(Graphics g, Unit u, int x, int y)
	{
		// Kinds 100 and 0 use phase as the offset. Other kinds use extra, with negative values
		// clamped to 0, so extra -3 gives the base icon.
		short index;
		if ((u.kind == 100) || (u.kind == 0))
		{
			index = u.phase;
		}
		else
		{
			if (u.extra < 0)
			{
				index = 0;
			}
			else
			{
				index = u.extra;
			}
		}
		int offset = getIconId(u, index);
		MainCanvas.settings.drawIcon(g, offset, x, y, 0);
	}
}
