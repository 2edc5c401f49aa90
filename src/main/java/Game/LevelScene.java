/*
 * Runs one level: startLevel picks a HUD panel and two layer sets from levelTable, builds the
 * scrolling layers, then loadStage fills a circular doubly linked actor list whose head is a
 * sentinel Actor(-1). Each frame update either drives the pause menu or advances stage rules and
 * actors, then moves the camera and clamps it. render draws back layers, actors, front layers, the
 * HUD and the menu, in that order. Most state is static and shared with other classes: camera,
 * cameraX/cameraY, objectList, player and stats.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene
{
	
	/**
	 * When non-null, getViewHeight and getViewWidth take the viewport size from CanvasHelper
	 * instead of the screen size.
	 */
	private CanvasHelper canvasHelper;

	/**
	 * When false, update clamps cameraX into 0..viewWidth-screenWidth; freeScrollY does the same
	 * for cameraY.
	 */
	public boolean freeScrollX;
	public boolean freeScrollY;
	public static Camera camera;
	/**
	 * While shaking is set and currentTime is before shakeUntil, update adds random jitter to the
	 * camera.
	 */
	private boolean shaking;
	private long shakeUntil;
	/**
	 * Top-left of the view in pixels, taken from the camera's fixed point position minus its
	 * center; loadStage sets both to -1 so render draws nothing until update has run.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int offsetY;
	public static int offsetX;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Both are zeroed by startLevel and advance only on frames without a visible box; tick paces
	 * the stage 3 drain and the stage 5 spawns.
	 */
	public static int frameCount;
	public static int tick;
	public static int spawnTimer;
	/**
	 * Sentinel head of the actor ring; render walks it forward through next, update walks it
	 * backward through prev.
	 */
	public static Actor objectList;
	public static Actor player;
	/**
	 * When set, render draws actors in phase 1 after all others, sorted by y.
	 */
	private boolean depthSorted = false;
    
	/**
	 * Parallel per-layer arrays, back set first at indexes 0..bgLayerCount-1 and front set after
	 * it.
	 */
	private static Image[] tileImages = null;
	private static Drawable[] animations = null;
	private static int[] scrollOffsets = null;
	private static int[] scrollSpeeds = null;
	private static int[] layerY = null;
	private static int[] layerParallax = null;
	private static int[] layerColors = null;
	private static int[] layerGradients = null;
	/**
	 * Index where front layers start; render splits the two draw passes here.
	 */
	private static int bgLayerCount;
	// Six ints per layer: kind, resource or color, second resource or color, y adjustment, parallax percent, scroll speed
	private static final int layerData[][] = new int[][]{ { 0, 145, -1, 0, 100, 0, 0, 143, -1, 16, 100, 0, 3, 13487615, 9605887, 0, 10, 0 }, { 0, -1, -1, 24, 0, 0, 0, -1, -1, 9, 80, 0, 0, -1, -1, 46, 70, 0, 0, -1, -1, 51, 10, 0, 0, -1, -1, 0, 10, 0, 1, 7050446, -1, 0, 0, 0 }, { 0, -1, -1, -75, 100, 0, 1, 3449522, -1, 0, 100, 0, 2, -1, -1, 7, 100, -37, 0, -1, -1, 12, 100, 0, 0, -1, -1, 51, 80, 0, 3, 13487615, 9605887, 0, 10, 0 }, { 0, -1, -1, 101, 0, 0, 2, -1, -1, 0, 100, 112 }, { 0, 144, -1, 0, 100, 0, 0, 143, -1, 16, 100, 0, 3, 13487615, 9605887, 0, 10, 0 }, { 0, 150, -1, 0, 100, 0, 0, 149, -1, 7, 100, 0, 3, 13487615, 9605887, 0, 10, 0 }, { 0, 156, -1, 46, 0, 0, 3, 13487615, 9605887, 0, 10, 0 } };
	/**
	 * Counters shared with actors; stats[2], stats[3] and stats[4] are bar levels from 0 to 100,
	 * stats[0] and stats[5] are shown as counts.
	 */
	public static int stats[] = new int[6];
	/**
	 * Per panel: base frame, then three pairs of x advance and slot type; slot type -1 draws
	 * nothing.
	 */
	private static int[][] hudLayout = new int[][]{ { 0, 26, 1, 49, 5, 34, 3 }, { 1, 31, 0, 42, 2, 28, 4 }, { 2, 31, 0, 42, 2, 28, 4 }, { 2, 40, 0, 60, 5, 36, -1 }, { 1, 27, 4, 53, 6, 36, -1 }, { 1, 27, -1, 40, -1, 36, -1 }, { 2, 27, 1, 33, 7, 42, 8 }};
	private static Drawable hudSprite;
	/**
	 * -1 turns the HUD off, as levelTable gives for stage 4.
	 */
	private static int hudPanel;
	private static int[] levelTable = new int[42];
	public static int overlayDepth = 0;
	public boolean inMenu;
	public boolean savedBoxVisible;
	/**
	 * Values 0 to 3 select a menu row; 80, 81 and 82 mean a text page from row 2, row 3 or row 1
	 * is shown instead of the list.
	 */
	private int menuIndex;
	private int savedLeftSoftkey;
	private int savedRightSoftkey;
	private String[] menuLines;
	/**
	 * Set from outside; the next update rebuilds the current stage through resetLevel.
	 */
	public static boolean needsReset;

	// Seven entries per stage; entries 4 to 6 select the HUD panel and the back and front layer sets
	static {
		// Blocks are written in stage order, so stage n starts at 7*n; for stage 3 that gives
		// panel 0, back set 0 and front set 5.
		int cfgPos = 0;
		levelTable[cfgPos] = -1;
		levelTable[cfgPos + 1] = -1;
		levelTable[cfgPos + 2] = -1;
		levelTable[cfgPos + 3] = -1;
		levelTable[cfgPos + 4] = 1;
		levelTable[cfgPos + 5] = 0;
		levelTable[cfgPos + 6] = -1;
		cfgPos += 7;
		levelTable[cfgPos] = -1;
		levelTable[cfgPos + 1] = -1;
		levelTable[cfgPos + 2] = -1;
		levelTable[cfgPos + 3] = -1;
		levelTable[cfgPos + 4] = 2;
		levelTable[cfgPos + 5] = 2;
		levelTable[cfgPos + 6] = -1;
		cfgPos += 7;
		levelTable[cfgPos] = -1;
		levelTable[cfgPos + 1] = -1;
		levelTable[cfgPos + 2] = -1;
		levelTable[cfgPos + 3] = -1;
		levelTable[cfgPos + 4] = 1;
		levelTable[cfgPos + 5] = 4;
		levelTable[cfgPos + 6] = -1;
		cfgPos += 7;
		levelTable[cfgPos] = -1;
		levelTable[cfgPos + 1] = -1;
		levelTable[cfgPos + 2] = -1;
		levelTable[cfgPos + 3] = -1;
		levelTable[cfgPos + 4] = 0;
		levelTable[cfgPos + 5] = 0;
		levelTable[cfgPos + 6] = 5;
		cfgPos += 7;
		levelTable[cfgPos] = -1;
		levelTable[cfgPos + 1] = -1;
		levelTable[cfgPos + 2] = -1;
		levelTable[cfgPos + 3] = -1;
		levelTable[cfgPos + 4] = -1;
		levelTable[cfgPos + 5] = 6;
		levelTable[cfgPos + 6] = -1;
		cfgPos += 7;
		levelTable[cfgPos] = -1;
		levelTable[cfgPos + 1] = -1;
		levelTable[cfgPos + 2] = -1;
		levelTable[cfgPos + 3] = -1;
		levelTable[cfgPos + 4] = 3;
		levelTable[cfgPos + 5] = 0;
		levelTable[cfgPos + 6] = -1;
	}

	/**
	 * Allocates the layer arrays for both sets, then fills them, stacking each set upward from the
	 * screen bottom. layerY keeps the y at which a layer was placed, its bottom edge, before that
	 * layer's own height is taken off for the next one. For example an image 40 pixels high with
	 * adjustment 16 puts the next layer at screenHeight-24, overlapping by 16. Kinds 1 and 3 move
	 * y only by the adjustment, and kind 2 with a missing resource leaves y unchanged.
	 */
	private static void buildLayers(int backSet, int frontSet) {
		int nA = 0;
		int nB = 0;
		if(backSet >= 0) {
			nA = layerData[backSet].length / 6;
		}
		if(frontSet >= 0) {
			nB = layerData[frontSet].length / 6;
		}
		bgLayerCount = nA;
		// With no layers in either set the arrays keep their previous contents and the loop below
		// does not run.
		if((nA + nB) > 0) {
			tileImages = new Image[nA + nB];
			animations = new Drawable[nA + nB];
			scrollOffsets = new int[nA + nB];
			layerY = new int[nA + nB];
			scrollSpeeds = new int[nA + nB];
			layerParallax = new int[nA + nB];
			layerColors = new int[nA + nB];
			layerGradients = new int[nA + nB];
		}
		int y = GameScreen.screenHeight;
		int source = backSet;
		int index = 0;
		int line = 0;
		while(index < nA + nB) {
			// The front set restarts stacking from the screen bottom, independent of the back set.
			if(index == nA) {
				source = frontSet;
				y = GameScreen.screenHeight;
				line = 0;
			}
			layerParallax[index] = layerData[source][(line * 6) + 4];
			scrollSpeeds[index] = layerData[source][(line * 6) + 5];
			scrollOffsets[index] = 0;
			layerY[index] = y;
			layerColors[index] = -1;
			layerGradients[index] = -1;
			tileImages[index] = null;
			animations[index] = null;
			switch(layerData[source][(line * 6) + 0]) {
				case 0:
					int imgId;
					if((imgId = layerData[source][(line * 6) + 1]) != -1) {
						tileImages[index] = GameScreen.loadImage(imgId);
						// Images are drawn bottom-anchored at layerY, so the next layer sits on
						// top of this one.
						y -= tileImages[index].getHeight() - layerData[source][(line * 6) + 3];
					} else {
						tileImages[index] = null;
						y -= layerData[source][(line * 6) + 3];
					}
					break;
				case 1:
					layerColors[index] = layerData[source][(line * 6) + 1];
					tileImages[index] = null;
					y -= layerData[source][(line * 6) + 3];
					break;
				case 2:
					if(layerData[source][(line * 6) + 1] != -1 && layerData[source][(line * 6) + 2] != -1) {
						animations[index] = new Drawable(layerData[source][(line * 6) + 1], layerData[source][(line * 6) + 2]);
						animations[index].setAnimation(0);
						y -= animations[index].height - layerData[source][(line * 6) + 3];
					}
					break;
				case 3:
					layerColors[index] = layerData[source][(line * 6) + 1];
					layerGradients[index] = layerData[source][(line * 6) + 2];
					tileImages[index] = null;
					y -= layerData[source][(line * 6) + 3];
					break;
			}
			index++;
			line++;
		}
	}

	/**
	 * Draws layers from index to-1 down to from, so lower indexes land on top; to of -1 means
	 * through the last layer. Scroll offsets are in 1/256 pixel and drift by the layer speed on
	 * every call, so drawing also animates. Tiles start at minus the parallax-scaled camera x plus
	 * scroll, modulo tile width: cameraX 300, parallax 10 and width 128 give a start of -30, then
	 * 98, 226, and so on until past the screen edge.
	 */
	private void drawLayers(Graphics g, int from, int to) {
		if(tileImages == null) {
			return;
		}
		if(to == -1) {
			to = tileImages.length;
		}
		for(int i = to - 1; i >= from; i--) {
			if(tileImages[i] != null) {
				scrollOffsets[i] -= scrollSpeeds[i];
				// Wraps the offset back into range so the shifted tile start stays within one tile
				// width.
				if(scrollOffsets[i] < 0) {
					scrollOffsets[i] += GameScreen.screenWidth << 8;
				} else if(scrollOffsets[i] > tileImages[i].getWidth() << 8) {
					scrollOffsets[i] -= tileImages[i].getWidth() << 8;
				}
				// With the view as tall as the screen this is -cameraY, so layers follow the
				// camera vertically at full rate.
				int dy = getViewHeight() - (cameraY + screenHeight);
				for(int startX = -((cameraX * layerParallax[i]) / 100 + (scrollOffsets[i] >> 8)) % tileImages[i].getWidth(); startX < GameScreen.screenWidth; startX += tileImages[i].getWidth()) {
					g.drawImage(tileImages[i], startX, layerY[i] + dy, 36);
				}
			} else if(layerColors[i] != -1) {
				// A color layer fills from the bottom edge of the layer above it, the next index,
				// or from 0 when it is the last one.
				int y = i + 1 < to ? layerY[i + 1] : 0;
				if(layerGradients[i] != -1) {
					int fromColor = layerGradients[i];
					int toColor = layerColors[i];
					// Colors run from layerGradients at the top to layerColors at the bottom over
					// h rows; when h is 0 or less nothing is drawn.
					int h = layerY[i] - y;
					int r0 = (fromColor & 16711680) >> 16;
					int g0 = (fromColor & 65280) >> 8;
					int b0 = fromColor & 255;
					int dR = ((toColor & 16711680) >> 16) - r0;
					int dG = ((toColor & 65280) >> 8) - g0;
					int dB = (toColor & 255) - b0;
					int row = 0;
					// vertical gradient drawn in bands as tall as the layer's parallax value
					while(row < h) {
						g.setColor(r0 + ((dR * row) / h), g0 + ((dG * row) / h), b0 + ((dB * row) / h));
						g.fillRect(0, y + row, GameScreen.screenWidth, layerParallax[i]);
						row += layerParallax[i];
					}
				} else {
					// Solid color fills from y down to the bottom of the screen.
					g.setColor(layerColors[i]);
					g.fillRect(0, y, GameScreen.screenWidth, GameScreen.screenHeight - y);
				}
			} else if(animations[i] != null) {
				scrollOffsets[i] -= scrollSpeeds[i];
				if(scrollOffsets[i] < 0) {
					scrollOffsets[i] += GameScreen.screenWidth << 8;
				} else if(scrollOffsets[i] > animations[i].width << 8) {
					scrollOffsets[i] -= animations[i].width << 8;
				}
				int dy = getViewHeight() - (cameraY + screenHeight);
				for(int startX = -((cameraX * layerParallax[i]) / 100 + (scrollOffsets[i] >> 8)) % animations[i].width; startX < GameScreen.screenWidth; startX += animations[i].width) {
					// Animations are placed by their top edge, so height is subtracted to keep the
					// bottom at layerY.
					animations[i].draw(g, startX, (layerY[i] + dy) - animations[i].height);
				}
				// The animation steps once per drawLayers call, not once per tile.
				animations[i].advance();
			}
		}
	}

	/**
	 * Creates a fresh panel sprite even when id is -1; drawHud checks hudPanel first, so that
	 * sprite is then unused.
	 */
	private static void setHud(int id) {
		hudPanel = id;
		hudSprite = new Drawable(129, 107);
	}

	private static void clearHud() {
		hudSprite = null;
	}

	/**
	 * Fills the bar's bound box from its left side up to level percent of its width in 2-pixel
	 * columns. Each column after the first moves the color one step toward colorTo, with steps
	 * sized over total/2 columns. A channel stops changing when the next step would leave 0..255.
	 * For example a 40-pixel bar at level 50 draws 20 pixels in 10 columns.
	 */
	private static void drawBar(Graphics g, int x, int y, Drawable bar, int colorFrom, int colorTo, int level) {
		int total = bar.getBoundRight() - bar.getBoundLeft();
		int height = bar.getBoundBottom() - bar.getBoundTop();
		int value = (level * total) / 100;
		int steps = total / 2;
		int dR = (((colorTo & 16711680) >> 16) - ((colorFrom & 16711680) >> 16)) / steps;
		int dG = (((colorTo & 65280) >> 8) - ((colorFrom & 65280) >> 8)) / steps;
		int dB = ((colorTo & 255) - (colorFrom & 255)) / steps;
		int sR = (colorFrom & 16711680) >> 16;
		int sG = (colorFrom & 65280) >> 8;
		int sB = colorFrom & 255;
		g.setColor(colorFrom);
		for(int px = 0; px < value; px += 2) {
			// The last column is narrower when value is odd.
			int w = px + 2 < value ? 2 : value - px;
			g.fillRect(x + bar.boxLeft + bar.getBoundLeft() + px, y + bar.boxTop + bar.getBoundTop(), w, height);
			if(sR + dR >= 0 && sR + dR < 256) {
				sR += dR;
			}
			if(sG + dG >= 0 && sG + dG < 256) {
				sG += dG;
			}
			if(sB + dB >= 0 && sB + dB < 256) {
				sB += dB;
			}
			g.setColor(sR, sG, sB);
		}
	}

	/**
	 * Draws the base panel at the right screen edge with the lives count, then walks three slots
	 * from the panel's left edge. The first switch picks the icon animation and frame, and for
	 * slots 7 and 8 the text. The second switch draws bars for slots 0, 1 and 5 and builds the
	 * text for slots 3, 4 and 6. Slot 2 shows only an icon whose frame is stats[1].
	 */
	private void drawHud(Graphics g) {
		if(hudPanel == -1) {
			return;
		}
		hudSprite.setAnimation(0);
		hudSprite.setFrame(hudLayout[hudPanel][0]);
		hudSprite.draw(g, GameScreen.screenWidth, 0);
		GameScreen.drawText(g, "x" + GameScreen.lives, GameScreen.screenWidth + hudSprite.x, hudSprite.y);
		int x = GameScreen.screenWidth - hudSprite.width;
		for(int i = 0; i < 3; i++) {
			x += hudLayout[hudPanel][(i << 1) + 1];
			int t = hudLayout[hudPanel][(i << 1) + 2];
			int k = 0;
			int anim = -1;
			String s = null;
			switch(t) {
				case 0:
					anim = 1;
					k = 1;
					break;
				case 1:
					anim = 1;
					k = 2;
					break;
				case 2:
					anim = 2;
					k = stats[1];
					break;
				case 3:
					anim = 3;
					break;
				case 4:
					anim = 4;
					break;
				case 5:
					anim = 1;
					k = 0;
					break;
				case 6:
					anim = 7;
					break;
				case 7:
					anim = 5;
					int c = 0;
					// Counts set bits in all 32 bits of keyCount; keyCount 11 (binary 1011) shows
					// "x3".
					for(int j = 0; j < 32; j++) {
						if((GameScreen.keyCount & 1 << j) != 0) {
							c++;
						}
					}
					s = "x" + c;
					break;
				case 8:
					anim = 6;
					s = GameScreen.secretCount + "/" + 4;
					break;
			}
			if(anim != -1) {
				hudSprite.setAnimation(anim);
				hudSprite.setFrame(k);
				hudSprite.draw(g, x, 0);
			}
			switch(t) {
				case 0:
					drawBar(g, x, 0, hudSprite, 185438, 171982, stats[2]);
					break;
				case 1:
					drawBar(g, x, 0, hudSprite, 16711680, 64569, stats[3]);
					break;
				case 3:
					s = stats[5] + "/" + 5;
					break;
				case 4:
					s = "x" + stats[0];
					break;
				case 5:
					drawBar(g, x, 0, hudSprite, 185438, 171982, stats[4]);
					break;
				case 6:
					s = "x" + stats[5];
					break;
			}
			// Text is drawn only for slots that have both an icon and a string, just right of the
			// icon bounds.
			if(anim != -1 && s != null) {
				GameScreen.drawText(g, s, (x + hudSprite.boxLeft) + hudSprite.getBoundRight(), 18);
			}
		}
	}

	/**
	 * The level size is copied from the screen size, so offsetX and offsetY come out as 0.
	 */
	public LevelScene() {
		super();
		LevelScene.screenWidth = GameScreen.screenWidth;
		LevelScene.screenHeight = GameScreen.screenHeight;
		LevelScene.offsetX = GameScreen.screenWidth - LevelScene.screenWidth >> 1;
		LevelScene.offsetY = GameScreen.screenHeight - LevelScene.screenHeight >> 1;
		LevelScene.camera = new Camera(LevelScene.screenWidth, LevelScene.screenHeight);
		this.shaking = false;
		this.shakeUntil = -1;
	    
	}

	public final int getViewHeight() {
		if(canvasHelper != null) {
			return CanvasHelper.getViewportHeight();
		}
		return GameScreen.screenHeight;
	}

	private int getViewWidth() {
		if(canvasHelper != null) {
			return CanvasHelper.getViewportWidth();
		}
		return GameScreen.screenWidth;
	}

	/**
	 * Both locals hold the sentinel, so this cuts the sentinel's own links and drops the list
	 * head; it dereferences objectList, so a stage must have been loaded. Every loaded image
	 * resource is then unloaded and the HUD sprite is released before a collection is requested.
	 */
	public final void dispose() {
		Actor prev = objectList;
		Actor next = objectList;
		objectList = null;
		prev.prev = null;
		next.next = null;
		if(canvasHelper != null) {
			canvasHelper = null;
		}
		for(int i = 0; i < ImageResource.TABLE.length; i++) {
			if(ImageResource.TABLE[i] != null) {
				ImageResource.TABLE[i].unload();
			}
		}
		clearHud();
		System.gc();
	}

	/**
	 * Inserts through the sentinel with insertBefore.
	 */
	private Actor spawn(int id) { 
		return spawnObject(id, objectList, false);
	}

	/**
	 * Returns null when the id is out of range or its resource slot is empty; otherwise loads the
	 * id's own resource and those it needs before linking a new actor next to anchor. Ids 10 to 19
	 * in the list also fall into the case 0 branch, so they load 39 and 44.
	 */
	private static Actor spawnObject(int id, Actor anchor, boolean after) {
		if(id >= ImageResource.COUNT) {
			return null;
		}

		if(ImageResource.TABLE[id] == null) {
			return null;
		} else {
			ImageResource.TABLE[id].load();
			// load the resources this object type depends on
			switch(id) {
				case 10:
				case 11:
				case 13:
				case 14:
				case 16:
				case 17:
				case 19:
					ImageResource.TABLE[39].load();
					// falls through
				case 0:
					ImageResource.TABLE[44].load();
					break;
				case 9:
					ImageResource.TABLE[37].load();
					ImageResource.TABLE[38].load();
					break;
				case 22:
					ImageResource.TABLE[23].load();
					// Slot 24 is loaded only if present; the other slots here are loaded without a
					// check.
					if(ImageResource.TABLE[24] != null) {
						ImageResource.TABLE[24].load();
					}
					ImageResource.TABLE[29].load();
					ImageResource.TABLE[30].load();
					break;
				case 29:
					ImageResource.TABLE[30].load();
					break;
				case 32:
					ImageResource.TABLE[29].load();
					ImageResource.TABLE[30].load();
					break;
				case 34:
					ImageResource.TABLE[36].load();
					break;
				case 40:
					ImageResource.TABLE[41].load();
					ImageResource.TABLE[42].load();
					ImageResource.TABLE[29].load();
					ImageResource.TABLE[30].load();
					ImageResource.TABLE[33].load();
					break;
				case 45:
				case 52:
					ImageResource.TABLE[46].load();
					break;
				case 47:
					ImageResource.TABLE[49].load();
					break;
				default:
					break;
			}
			Actor o = new Actor(id);
			if(after) {
				anchor.insertAfter(o);
			} else {
				anchor.insertBefore(o);
			}
			return o;
		}
	}

	public static void setPlayer(Actor p, boolean immediate) {
		LevelScene.player = p;
		// Sets bit 128 on the chosen actor before the camera is pointed at it.
		p.flags |= 128;
		LevelScene.camera.setTarget(p, immediate);
	}

	/**
	 * Creates length actors of type 31, each linked right after anchor, spaced dx apart from x.
	 * startX and startY receive the whole span and score the per-actor dy step. With dx 19200,
	 * which is 75 pixels, and a 240-pixel screen, length is 122880/19200 = 6, enough to cover
	 * twice the screen width.
	 */
	private void spawnRow(int x, int dx, int y, int dy, int length, Actor anchor) {
		for(int i = 0; i < length; i++) {
			Actor o = spawnObject(31, anchor, true);
			o.startX = dx * length;
			o.startY = dy * length;
			o.x = x + (i * dx);
			o.score = i * dy;
			o.y = (getViewHeight() << 8) + y;
		}
	}

	/**
	 * Unlinks the sentinel as dispose does and reloads the current stage; unlike startLevel,
	 * layers, HUD and the stat presets in startLevel are left untouched.
	 */
	private void resetLevel() {
		Actor prev = objectList;
		Actor next = objectList;
		objectList = null;
		prev.prev = null;
		next.next = null;
		loadStage(GameScreen.stage);
	}

	// Object coordinates are fixed point with 8 fractional bits
	private void loadStage(int id) {
		// -1 makes render skip until update has computed a real camera position.
		cameraY = -1;
		cameraX = -1;
		inMenu = false;
		needsReset = false;
		objectList = new Actor(-1);
		// A one-node ring: the sentinel links to itself, so walks stop at once when empty.
		objectList.next = objectList.prev = objectList;
		switch(id) {
			case 0:
				freeScrollX = true;
				stats[2] = 0;
				stats[1] = 0;
				player = spawn(22);
				Actor line;
				(line = spawnObject(28, player, true)).x = 441600;
				line.y = getViewHeight() << 8;
				Actor mark;
				(mark = spawnObject(27, player, true)).x = 364800;
				mark.y = getViewHeight() << 8;
				Actor judge;
				(judge = spawn(33)).x = judge.startX = line.x + (line.sprite.x << 8);
				judge.y = judge.startY = line.y + (line.sprite.y << 8);
				this.spawnRow(line.x, 19200, -11520, 5, (GameScreen.screenWidth << 1 << 8) / 19200, line);
				player.x = (GameScreen.screenWidth >> 1) << 8;
				// The subtraction binds before the shift, so this is (viewHeight - half the line
				// height) << 8.
				player.y = getViewHeight() - (line.sprite.height >> 1) << 8;
				player.flags |= 2;
				LevelScene.camera.setTarget(player, true);
				break;
			case 1:
				player = spawn(32);
				freeScrollX = true;
				stats[2] = 0;
				stats[1] = 0;
				(line = spawnObject(28, player, true)).x = 384000;
				line.y = getViewHeight() << 8;
				(mark = spawnObject(27, player, true)).x = 364800;
				mark.y = getViewHeight() << 8;
				(judge = spawn(33)).x = judge.startX = line.x + (line.sprite.x << 8);
				judge.y = judge.startY = line.y + (line.sprite.y << 8);
				judge.owner = player;
				judge.flags |= 2;
				this.spawnRow(line.x, 19200, -11520, 1, (GameScreen.screenWidth << 1 << 8) / 19200, line);
				player.x = (GameScreen.screenWidth >> 1) << 8;
				player.y = getViewHeight() - (line.sprite.height >> 1) << 8;
				player.flags |= 2;
				LevelScene.camera.setTarget(player, true);
				break;
			case 2:
				freeScrollX = true;
				stats[2] = 0;
				stats[1] = 0;
				player = spawn(40);
				player.y = (GameScreen.screenHeight << 8) - 7680;
				player.x = GameScreen.screenWidth << 8;
				// Built directly rather than through spawnObject, so no resources are loaded for
				// type 42.
				Actor circle = new Actor(42);
				player.insertAfter(circle);
				circle.x = player.x;
				circle.y = player.y;
				this.spawnRow(circle.x, 19200, -11520, 5, (GameScreen.screenWidth << 1 << 8) / 19200, circle);
				LevelScene.camera.setTarget(player, true);
				break;
			case 3:
				freeScrollX = true;
				depthSorted = true;
				stats[4] = 100;
				stats[3] = 100;
				stats[5] = 0;
				Actor chariot;
				(chariot = spawn(45)).sprite.setAnimation(0);
				chariot.setPosition(90, GameScreen.screenHeight - 30);
				LevelScene.setPlayer(chariot, true);
				// Makes three more chariots, each the owner of the one before it, so the player
				// heads a chain of four; alternate rows sit at screenHeight-45 and
				// screenHeight-15.
				for(int i = 0; i < 3; i++) {
					Actor prev = chariot;
					(chariot = spawn(45)).sprite.setAnimation(i + 1);
					chariot.setPosition(240 + (i * 150), (GameScreen.screenHeight - 60) + 15 + (i & 1) * 30);
					prev.owner = chariot;
				}
				Actor post;
				(post = spawn(54)).setPosition(540, GameScreen.screenHeight);
				post.score = 1344000;
				camera.smoothShift = 7;
				camera.setPosition(690, 210);
				camera.setTarget(player, false);
				camera.maxOffset = 13440;
				break;
			case 4:
				setPlayer(spawn(47), true);
				player.x = (GameScreen.screenWidth >> 1) << 8;
				player.y = (getViewHeight() << 8) - 2304;
				Actor sight;
				(sight = spawnObject(48, player, true)).x = ((((GameScreen.screenWidth >> 1) << 8) * 3) >> 2);
				sight.y = 11904;
				// Owners chain player to sight to target, and the cross also points at target.
				player.owner = sight;
				Actor target;
				(target = spawnObject(50, sight, true)).x = ((((GameScreen.screenWidth >> 1) << 8) * 3) >> 2);
				target.y = 11904;
				target.flags |= 2;
				target.setState(1);
				sight.owner = target;
				Actor cross;
				(cross = spawnObject(51, target, true)).x = (GameScreen.screenWidth >> 1) << 8;
				cross.y = (GameScreen.screenHeight - 137) << 8;
				cross.owner = target;
				GameScreen.showBox(GameScreen.loadText(65),(GameScreen.screenWidth - 15), (GameScreen.screenHeight - 15), true);
				break;
			case 5:
				freeScrollX = true;
				depthSorted = true;
				stats[2] = 0;
				stats[4] = 100;
				player = spawn(52);
				player.startX = player.x = (GameScreen.screenWidth >> 1) << 8;
				player.y = (getViewHeight() << 8) - 1920;
				LevelScene.camera.setTarget(player, true);
				Actor rival = null;
				for(int i = 0; i < 1; i++) {
					rival = spawnObject(53, player, true);
					rival.counter = 0;
					rival.startX = rival.x = player.x + 1920;
					rival.startY = rival.y = (getViewHeight() << 8) - 4224;
					rival.flags |= 2;
				}
				(mark = spawn(27)).x = GameScreen.screenWidth << 8;
				mark.y = getViewHeight() << 8;
				(line = spawn(28)).x = mark.x + 2304000;
				line.y = getViewHeight() << 8;
				line.flags |= 2;
				(judge = spawn(33)).owner = player;
				judge.x = judge.startX = line.x + (line.sprite.x << 8);
				judge.y = judge.startY = line.y + (line.sprite.y << 8);
				// Length 1 makes a single row actor at the mark.
				this.spawnRow(mark.x, 307200, -7680, 200, 1, line);
				GameScreen.showBox(GameScreen.loadText(61), (GameScreen.screenWidth - 15), (GameScreen.screenHeight - 15), true);
				break;
			case 11:
				setPlayer(spawn(34), false);
				for(int i = 0; i < 2; i++) {
					Actor o = spawn(35);
					o.payload = new byte[2];
					o.payload[0] = 20;
				}
				Actor flash;
				(flash = spawnObject(44, player, true)).setState(0);
				break;
			default:
				// Health scaled to a percent on a base of 4, so health 3 gives 75.
				stats[3] = (GameScreen.health * 100) / 4;
				break;
		}
		// Every actor is put in state -1 after the whole stage is built, walking from the tail
		// back to the head.
		for(Actor o = objectList.prev; o != objectList; o = o.prev) {
			o.setState(-1);
		}
	}

	/**
	 * HUD and layers are chosen before actors are spawned, and the stat presets below run after
	 * loadStage, so they override what it set, for example stats[4] becomes 3 for stage 11.
	 */
	public final void startLevel(int id) {
		int offset = id * 7;
		setHud(levelTable[(offset) + 4]);
		buildLayers(levelTable[(offset) + 5], levelTable[(offset) + 6]);
		loadStage(id);
		tick = 0;
		frameCount = 0;
		switch(id) {
			case 0:
			case 1:
			case 2:
				stats[0] = 3;
				stats[5] = 0;
				break;
			case 3:
				stats[0] = 0;
				break;
			case 11:
				stats[0] = 10;
				stats[5] = 0;
				stats[4] = 3;
				break;
		}
	}

	/**
	 * Input bit 1 moves up and bit 8 moves down, wrapping through rows 0 to 3, but only while the
	 * list is shown. Bits 0x30 select and bit 0x40 goes back. Row 0 resumes, restoring the saved
	 * softkeys and box. Rows 1 to 3 open a text page numbered 82, 80 or 81. On page 82, select
	 * turns sound on and back turns it off; either choice saves and returns to row 1.
	 */
	private void updateMenu() {
		if(this.menuIndex < 80) {
			if((GameScreen.input & 1) != 0) {
				this.menuIndex--;
				if(this.menuIndex < 0) {
					this.menuIndex = 3;
				}
			} else if((GameScreen.input & 8) != 0) {
				this.menuIndex++;
				if(this.menuIndex > 3) {
					this.menuIndex = 0;
				}
			}
		}
		// Softkeys are reset before the switch and some cases overwrite them again.
		if((GameScreen.input & 0x30) != 0) {
			GameScreen.leftSoftkey = 0;
			GameScreen.rightSoftkey = -1;
			switch(this.menuIndex) {
				case 0:
					GameScreen.leftSoftkey = this.savedLeftSoftkey;
					GameScreen.rightSoftkey = this.savedRightSoftkey;
					GameScreen.boxVisible = this.savedBoxVisible;
					this.inMenu = false;
					return;
				case 1:
					this.menuLines = GameScreen.wrapText(GameScreen.loadText(2), GameScreen.screenWidth);
					GameScreen.rightSoftkey = 4;
					this.menuIndex = 82;
					break;
				case 2:
					this.menuLines = GameScreen.wrapText(GameScreen.loadText(6), GameScreen.screenWidth);
					GameScreen.rightSoftkey = 4;
					this.menuIndex = 80;
					break;
				case 3:
					this.menuLines = GameScreen.wrapText(GameScreen.loadText(20), GameScreen.screenWidth);
					GameScreen.rightSoftkey = 4;
					this.menuIndex = 81;
					break;
				case 80:
					GameScreen.leftSoftkey = -1;
					GameScreen.nextState = 2;
					GameScreen.menuPage = 4;
					return;
				case 81:
					GameScreen.nextState = 7;
					return;
				case 82:
					GameScreen.setSoundEnabled(true);
					GameScreen.saveGame();
					this.menuIndex = 1;
					break;
			}
		} else if((GameScreen.input & 0x40) != 0) {
			GameScreen.leftSoftkey = 0;
			GameScreen.rightSoftkey = -1;
			switch(this.menuIndex) {
				case 80:
					this.menuIndex = 2;
					return;
				case 81:
					this.menuIndex = 3;
					return;
				case 82:
					GameScreen.setSoundEnabled(false);
					GameScreen.saveGame();
					this.menuIndex = 1;
					break;
			}
		}
	}

	/**
	 * Order each frame: menu, pause request, pending reset, stage rules, then actors, camera,
	 * shake and clamping. While a box is visible, actors and tick stay frozen but the camera still
	 * follows.
	 */
	public final void update() {
		if(inMenu) {
			updateMenu();
			return;
		}
		if(GameScreen.rightSoftkey == 2 && (GameScreen.input & 0x40) != 0) {
			inMenu = true;
			menuIndex = 0;
			savedBoxVisible = GameScreen.boxVisible;
			GameScreen.boxVisible = false;
			savedLeftSoftkey = GameScreen.leftSoftkey;
			savedRightSoftkey = GameScreen.rightSoftkey;
			GameScreen.leftSoftkey = 0;
			GameScreen.rightSoftkey = -1;
			return;
		}
		if(needsReset) {
			resetLevel();
		}
		switch(GameScreen.stage) {
			case 3:
				// Stage 3 starts past 138240, which is 540 pixels, where its post stands; from
				// then on stats[3] drops by one every other tick down to 0.
				if(player.x >= 138240 && !GameScreen.boxVisible) {
					if((tick & 1) == 0 && stats[3] > 0) {
						stats[3]--;
					}
					if(player.state == -1) {
						camera.smoothShift = 2;
						player.setState(0);
						spawnTimer = GameScreen.randomRange(20, 30);
						if(stats[0] == 0) {
							GameScreen.showBox(GameScreen.loadText(75), (GameScreen.screenWidth - 15), (GameScreen.screenHeight - 15), true);
						}
					} else {
						// Spawns an item one screen ahead in one of the lanes 15 pixels apart,
						// then rearms the timer.
						if(--spawnTimer == 0) {
							int place = GameScreen.randomRange(0, 3);
							Actor o = spawn(46);
							o.setPosition((player.x >> 8) + GameScreen.screenWidth, (GameScreen.screenHeight - 60) + (15 * place));
							o.sprite.setAnimation(GameScreen.randomRange(0, 2));
							o.setState(-1);
							spawnTimer = GameScreen.randomRange(20, 30);
						}
						// Five collected items finish the run once: stats[0] rises and the player
						// leaves state 0.
						if(stats[5] == 5 && player.state == 0) {
							stats[0]++;
							player.setState(1);
						}
					}
				}
				break;
			case 5:
				// Every 200 ticks, once the player is more than a screen from the start, an item
				// appears one screen ahead.
				if(tick % 200 == 0 && player.x > GameScreen.screenWidth << 8) {
					Actor object = spawn(46);
					object.x = player.x + (GameScreen.screenWidth << 8);
					object.y = (GameScreen.screenHeight - GameScreen.randomRange(5, 40)) << 8;
					object.sprite.setAnimation(1);
					object.setState(-1);
				}
				break;
		}
		if(GameScreen.boxVisible) {
			// Only input exactly 16 dismisses the box, not 16 combined with other bits.
			if(GameScreen.input == 16) {
				GameScreen.boxVisible = false;
			}
		} else {
			for(Actor object = objectList.prev; object != objectList; object = object.prev) {
				// Off-screen actors are updated only when flag bit 2 is set.
				if(object.isOnScreen() || (object.flags & 2) != 0) {
					object.update();
				}
			}
			tick++;
			frameCount++;
		}
		LevelScene.camera.follow();
		cameraX = (LevelScene.camera.posX >> 8) - LevelScene.camera.centerX;
		cameraY = (LevelScene.camera.posY >> 8) - LevelScene.camera.centerY;
		if(shaking) {
			if(GameScreen.currentTime() >= shakeUntil) {
				shaking = false;
			} else {
				// Jitter is centered by subtracting half the range: about ±2 pixels across and ±10
				// down.
				cameraX += GameScreen.randomRange(0, 4) - (4 >> 1);
				cameraY += GameScreen.randomRange(0, 20) - (20 >> 1);
			}
		}
		// With the view the same size as the screen both limits are 0, so non-free axes stay
		// pinned at 0.
		int maxX = getViewWidth() - LevelScene.screenWidth;
		int maxY = getViewHeight() - LevelScene.screenHeight;
		if(!freeScrollX) {
			if(cameraX < 0) {
				cameraX = 0;
			}
			if(cameraX > maxX) {
				cameraX = maxX;
			}
		}
		if(!freeScrollY) {
			if(cameraY < 0) {
				cameraY = 0;
			}
			if(cameraY > maxY) {
				cameraY = maxY;
			}
		}
	}

	/**
	 * Fills the screen, then either centers the four menu rows vertically with a bar behind the
	 * selected one, or centers the wrapped page text.
	 */
	private void drawMenu(Graphics g) {
		g.setColor(2692629);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if(this.menuIndex < 80) {
			String s = null;
			int y = (GameScreen.screenHeight - (GameScreen.lineHeight << 2)) >> 1;
			for(int i = 0; i < 4; i++) {
				switch(i) {
					case 0:
						s = GameScreen.loadText(21);
						break;
					case 1:
						String sound = GameScreen.loadText(22) + GameScreen.loadText(26) + " ";
						if(GameScreen.soundEnabled) {
							s = sound + GameScreen.loadText(14);
							break;
						}
						s = sound + GameScreen.loadText(13);
						break;
					case 2:
						s = GameScreen.loadText(11);
						break;
					case 3:
						s = GameScreen.loadText(19);
						break;
				}
				if (i == this.menuIndex) {
					g.setColor(16751632);
					g.fillRect(0, y - GameScreen.fontAscent, GameScreen.screenWidth, GameScreen.fontHeight);
				}
				GameScreen.drawText(g, s, (GameScreen.screenWidth - GameScreen.measureText(s)) >> 1, y);
				y += GameScreen.lineHeight;
			}
		} else {
			int y = (GameScreen.screenHeight - (GameScreen.lineHeight * this.menuLines.length)) >> 1;
			for (int i = 0; i < this.menuLines.length; i++) {
				GameScreen.drawText(g, this.menuLines[i], (GameScreen.screenWidth - GameScreen.measureText(this.menuLines[i])) >> 1, y);
				y += GameScreen.lineHeight;
			}
		}
	}

	/**
	 * Draws back layers, then actors, then front layers, then the HUD when overlayDepth is 0 or
	 * less, with the menu last on top.
	 */
	public final void render(Graphics g) {
		if(LevelScene.cameraX == -1) {
			return;
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		drawLayers(g, 0, bgLayerCount);
		// In stages 6 and 7, type 2 actors are drawn first, behind the rest; the unsorted path
		// below skips type 2.
		if(GameScreen.stage == 6 || GameScreen.stage == 7) {
			for(Actor object = objectList.next; object != objectList; object = object.next) {
				if(object.type == 2) {
					object.render(g);
				}
			}
		}
		if(depthSorted) {
			// objects in phase 1 are drawn last, ordered by increasing y
			int count = 0;
			// Starts the search limit at twice the view height in fixed point; max ends as the
			// smallest y of all actors.
			int max = (getViewHeight() << 1) << 8;
			for(Actor object = objectList.next; object != objectList; object = object.next) {
				if(object.phase != 1) {
					object.render(g);
				} else {
					count++;
				}
				if(object.y < max) {
					max = object.y;
				}
			}
			// Each pass draws phase-1 actors at y equal to max and finds the next larger y; with y
			// values 100, 200, 200 the passes draw 100, then both 200s, and the last pass draws
			// nothing.
			do {
				int max2 = (getViewHeight() << 1) << 8;
				for(Actor object = objectList.next; object != objectList; object = object.next) {
					if(object.phase == 1) {
						if(object.y == max) {
							object.render(g);
						} else if(object.y < max2 && object.y > max) {
							max2 = object.y;
						}
					}
				}
				max = max2;
			} while(--count >= 0);
		} else {
			for(Actor object = objectList.next; object != objectList; object = object.next) {
				if(object.type != 2) {
					object.render(g);
				}
			}
		}
		drawLayers(g, bgLayerCount, -1);
		if(LevelScene.overlayDepth <= 0) {
			drawHud(g);
		}
		if(inMenu) {
			drawMenu(g);
		}
	}

	/**
	 * Returns the first match walking forward from the head, or null.
	 */
	public static Actor findByType(int type) {
		for(Actor o = objectList.next; o != objectList; o = o.next) {
			if(o.type == type) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Searches only after o, up to the sentinel, so it returns null when o is the last of its
	 * type.
	 */
	public static Actor findNextOfSameType(Actor o) {
		int id = o.type;
		for(Actor no = o.next; no != objectList; no = no.next) {
			if(no.type == id) {
				return no;
			}
		}
		return null;
	}
}
