/*
 * Loads, updates and draws a tile-map scene with its actors. readMap fills the base layer, an
 * optional overlay layer, a flag layer and animated tile sequences from a stream. Each tick,
 * update runs a confirmation dialog flow, advances tile animations and actor controllers, and
 * moves the camera. paintScreen keeps the base layer in two 240x320 off-screen images used in
 * turn: when the view moves by at most one tile, the previous image is drawn shifted and only the
 * exposed edge lines are redrawn. Actors are then drawn in y order, followed by the overlay layer,
 * speech bubbles, a one-shot effect and optional screen covers. loadScreen must run before
 * painting because it creates the buffers.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map scene screen that also draws rows for one menu through drawListItem and handles touches in
 * the bottom 20-pixel strip.
 */
public final class MapCanvas extends BaseScreen implements Overlay {

	public int mapId;

	public String mapName = null;

	/**
	 * Base layer in row-major order (index row * mapWidth + col), one byte per 24x24 tile; while
	 * animBuffer exists, a negative byte -k selects animation slot k.
	 */
	public byte[] tiles;
	/**
	 * Drawn straight to the screen after the actors, so its tiles appear above them; null when the
	 * map has two layers or fewer.
	 */
	public byte[] overlayTiles;
	/**
	 * Third per-cell layer from readMap, with the same row-major layout as tiles.
	 */
	public byte[] flagTiles;

	/**
	 * When set, paintScreen covers the top and bottom 48 pixels in black.
	 */
	public boolean showLetterbox = false;

	public boolean showOverlayColor = false;

	/**
	 * When set, paintScreen blacks out everything outside a square around focusActor and draws the
	 * tileset image at its four corners.
	 */
	public boolean showMenuFrame = false;
	/**
	 * Number of tiles the framed square extends past the focus actor on each side; 2 gives a
	 * 5-tile (120-pixel) square.
	 */
	public int frameMargin = 2;
	public TileSet tileset;

	public int mapWidth;
	public int mapHeight;

	private int layerCount;

	public int[] pendingIds = null;

	/**
	 * One byte array per animated sequence: index 0 is the frame delay in ticks, and the remaining
	 * bytes are tile indices.
	 */
	ByteArrayRing frameSequence;

	/**
	 * Slot i + 1 holds the current tile of sequence i; slot 0 is never written, so tile byte -1
	 * maps to the first sequence.
	 */
	private byte[] animBuffer;

	public Vector extras;

	public short[] tileCodes;

	public boolean enabled;

	public short[] eventCodes;

	public Object[] entries;

	/**
	 * Confirmation flow driven by update: 0 idle, 1 question requested, 2 waiting for the answer,
	 * 3 answer accepted and awaiting the check.
	 */
	public int confirmState;

	public Vector listeners;

	public Vector actors;

	/**
	 * Screen position of the map's top-left corner; between 240 - map width and 0 when the map is
	 * wider than the screen, or a positive centring margin when it is narrower.
	 */
	public int offsetX;
	public int offsetY;

	public int encounterSteps;

	/**
	 * When not scrolling, update recentres the camera on this actor every tick.
	 */
	SceneSprite focusActor;
	boolean scrolling;
	/**
	 * Maximum pixels moved per tick on the longer axis; 0 or less makes the scroll jump in one
	 * step.
	 */
	int scrollSpeed;
	private Vector visibleActors;
	private int animTick;
	private Image toolbarImage;

	/**
	 * Map pixel point that a scroll brings to the screen centre (120, 160).
	 */
	int focusAnchorX;
	int focusAnchorY;

	/**
	 * Delta seen on the last scroll step; if it repeats, clamping stopped the view and the scroll
	 * ends.
	 */
	private int lastScrollDx;
	private int lastScrollDy;
	/**
	 * Offsets the cached buffer was drawn with; paintScreen shifts that buffer by the difference.
	 */
	private int previousOffsetX;
	private int previousOffsetY;

	/**
	 * Visible tile range set by paintScreen (end exclusive) and shared with drawLayer and the
	 * animated-tile pass.
	 */
	private int firstCol;
	private int endCol;
	private int firstRow;
	private int endRow;
	private Image[] buffers;
	public Graphics[] bufferGraphics;
	/**
	 * Forces the next paint to draw the whole visible base layer instead of shifting the cached
	 * one.
	 */
	public boolean needsFullRedraw;
	/**
	 * Index of the buffer drawn this frame; the other buffer holds the previous frame.
	 */
	int bufferIndex;

	public MapCanvas() {
		this.listeners = new Vector();
		this.actors = new Vector();
		this.buffers = null;
		this.bufferGraphics = null;
		this.needsFullRedraw = true;
		this.bufferIndex = 0;
		this.visibleActors = new Vector();
		this.frameSequence = new ByteArrayRing();
		// -1 means no effect is waiting to be shown over an actor.
		this.pendingEffectId = -1;
		this.effect = new SpriteAnim("/system/ani/5.sp2", "/system/ani/5");
		this.effect.setFrame(0);
	}

	/**
	 * Creates the two off-screen buffers only once, so buffers kept by unload are reused; any
	 * exception ends loading silently.
	 */
	public final void loadScreen() {
		try {
			this.confirmState = 0;
			this.coinIcon = ImageLoader.getTileSet("system_12");
			if (this.buffers == null) {
				this.buffers = new Image[2];
				this.buffers[0] = Image.createImage(240, 320);
				this.buffers[1] = Image.createImage(240, 320);
				this.bufferGraphics = new Graphics[2];
				this.bufferGraphics[0] = this.buffers[0].getGraphics();
				this.bufferGraphics[1] = this.buffers[1].getGraphics();
			}
			if (this.toolbarImage == null) {
				this.toolbarImage = ImageLoader.loadImage("/toolbar.png");
			}
			if (this.mapName != null) {
				ImageLoader.loadTileSet(this.mapName, 24, 24);
			}
			// The buffers may hold another map or nothing, so the next frame must draw the whole
			// base layer.
			this.needsFullRedraw = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * Buffers and the tile set are kept when the scene mode is 2 or 3, so loadScreen can reuse them
	 * without building them again.
	 */
	public final void unload() {
		if (this.context.game.sceneMode != 3 && this.context.game.sceneMode != 2) {
			ImageLoader.release(this.mapName);
			this.buffers = null;
			this.bufferGraphics = null;
			System.gc();
		}
	}

	/**
	 * Stream layout: width and height as ints, a layer count byte, then a layer of mapWidth *
	 * mapHeight bytes each for tiles, an optional overlay and flags; a 20x15 map has 300 bytes per
	 * layer.
	 */
	final void readMap(final DataInputStream dataInputStream) {
		try {
			this.mapWidth = dataInputStream.readInt();
			this.mapHeight = dataInputStream.readInt();
			this.layerCount = dataInputStream.readByte();
			this.tiles = new byte[this.mapWidth * this.mapHeight];
			dataInputStream.readFully(this.tiles, 0, this.mapWidth * this.mapHeight);
			// The overlay layer exists only when the header reports more than two layers;
			// otherwise the previous map's overlay is dropped.
			this.overlayTiles = null;
			if (this.layerCount > 2) {
				this.overlayTiles = new byte[this.mapWidth * this.mapHeight];
				dataInputStream.readFully(this.overlayTiles, 0, this.mapWidth * this.mapHeight);
			}
			this.flagTiles = new byte[this.mapWidth * this.mapHeight];
			dataInputStream.readFully(this.flagTiles, 0, this.mapWidth * this.mapHeight);
			final int sequenceCount;
			// The readByte result is signed, so a count byte of 128 or more reads as negative and
			// no sequences are loaded; the previous map's animation buffer is dropped.
			this.animBuffer = null;
			if ((sequenceCount = dataInputStream.readByte()) > 0) {
				this.frameSequence.clear();
				// One extra slot because slot 0 is never used and sequence i is stored at i + 1.
				this.animBuffer = new byte[sequenceCount + 1];
				for (int i = 0; i < sequenceCount; ++i) {
					// A length byte N is followed by N + 1 bytes: the delay, then N frames; N = 3
					// reads 4 bytes.
					final byte[] sequence = new byte[dataInputStream.readByte() + 1];
					for (int j = 0; j < sequence.length; ++j) {
						sequence[j] = dataInputStream.readByte();
					}
					this.frameSequence.add(sequence);
				}
			}
			// The stream is closed here, so a caller cannot read from it afterwards; an exception
			// leaves the fields loaded so far and is swallowed.
			dataInputStream.close();
			System.gc();
		} catch (Exception ex) {
		}
	}

	public final void resetEncounterSteps() {
		// Fresh count drawn from the GameUtils random range, offset by its minimum.
		this.encounterSteps = GameUtils.randomInt(GameUtils.encounterStepsRange) + GameUtils.encounterStepsMin;
	}

	/**
	 * Does nothing when no actor has this id. Otherwise it disposes the actor, frees its animation
	 * only if no other actor uses the same sprite name, and removes it from actors.
	 */
	public final void removeActor(final int id) {
		final SceneSprite actor;
		if ((actor = this.findActor(id)) == null) {
			return;
		}
		int i = 0;
		int shared = 0;
		// the animation is only freed when no other actor uses the same sprite
		while (i < this.actors.size()) {
			final SceneSprite sceneSprite;
			if ((sceneSprite = (SceneSprite) this.actors.elementAt(i)).id != actor.id && sceneSprite.spriteName.equals(actor.spriteName)) {
				shared = 1;
				break;
			}
			++i;
		}
		if (actor != null) {
			actor.dispose();
			if (shared == 0) {
				actor.freeAnimation();
			} else {
				actor.animation = null;
			}
			System.out.println(this.actors.indexOf(actor));
			this.actors.removeElementAt(this.actors.indexOf(actor));
		}
	}

	/**
	 * Linear search of the party by id; returns null when there is no match.
	 */
	public final Combatant findCombatant(final int id) {
		for (int size = this.context.game.party.size(), i = 0; i < size; ++i) {
			final Combatant combatant;
			if ((combatant = (Combatant) this.context.game.party.elementAt(i)).id == id) {
				return combatant;
			}
		}
		return null;
	}

	/**
	 * Returns getStat(0, 0) of the first party member with this id, or 0 when none matches, so a 0
	 * result does not tell a missing member from a zero stat.
	 */
	public final int getCombatantStat(final int id) {
		for (int size = this.context.game.party.size(), i = 0; i < size; ++i) {
			if (((Combatant) this.context.game.party.elementAt(i)).id == id) {
				return ((Combatant) this.context.game.party.elementAt(i)).getStat(0, 0);
			}
		}
		return 0;
	}

	/**
	 * Returns the first actor with this id, or null when actors is null or has no match.
	 */
	public final SceneSprite findActor(final int id) {
		if (this.actors == null) {
			return null;
		}
		for (int i = 0; i < this.actors.size(); ++i) {
			final SceneSprite sceneSprite;
			if ((sceneSprite = (SceneSprite) this.actors.elementAt(i)).id == id) {
				return sceneSprite;
			}
		}
		return null;
	}

	/**
	 * Inactive actors skip their controller in update but still advance their animation.
	 */
	public final void setActorsActive(final boolean active) {
		for (int i = 0; i < this.actors.size(); ++i) {
			((SceneSprite) this.actors.elementAt(i)).active = active;
		}
	}

	/**
	 * Saves the old offsets, then applies the delta and clamps each axis on its own.
	 */
	private void scrollBy(final int dx, final int dy) {
		this.previousOffsetX = this.offsetX;
		this.previousOffsetY = this.offsetY;
		int pixelWidth;
		// A map no wider than the screen is centred: 8 columns = 192 pixels gives offsetX 24. A
		// wider map stays in [240 - width, 0]: 30 columns = 720 pixels allows -480..0.
		if ((pixelWidth = this.mapWidth * 24) <= 240) {
			this.offsetX = (240 - pixelWidth) / 2;
		} else {
			this.offsetX += dx;
			if (this.offsetX > 0) {
				this.offsetX = 0;
			}
			if (this.offsetX + pixelWidth < 240) {
				this.offsetX = 240 - pixelWidth;
			}
		}
		int pixelHeight;
		// Same rule for the vertical axis against 320 pixels.
		if ((pixelHeight = this.mapHeight * 24) <= 320) {
			this.offsetY = (320 - pixelHeight) / 2;
		} else {
			this.offsetY += dy;
			if (this.offsetY > 0) {
				this.offsetY = 0;
			}
			if (this.offsetY + pixelHeight < 320) {
				this.offsetY = 320 - pixelHeight;
			}
		}
	}

	/**
	 * Delta that puts the actor's centre (x + 12, y + spriteHeight / 2) at the screen centre. With
	 * offsetX -100 and actor x 300, dx = 120 + 100 - 300 - 12 = -92, and the new offsetX of -192
	 * puts x 312 at 120.
	 */
	final void centerOnFocus() {
		this.scrollBy(120 - this.offsetX - this.focusActor.x - 12, 160
				- this.offsetY - this.focusActor.y - GameUtils.spriteHeight / 2);
	}

	/**
	 * Draws one base-layer row (horizontal) or column, numbered by line, between from and to. Only
	 * indices above 0 are drawn, so animated cells are left to the per-frame pass in paintScreen.
	 */
	private void drawTileLine(final Graphics graphics, final TileSet set, final boolean horizontal, final int from,
			final int to, final int line) {
		final int linePos = line * 24;
		for (int i = from; i < to; ++i) {
			if (horizontal) {
				int tileIndex;
				if ((tileIndex = this.fixTileIndex(this.tiles[line * this.mapWidth + i])) > 0) {
					set.drawTile(graphics, tileIndex, this.offsetX + i * 24, this.offsetY + linePos);
				}
			} else {
				int tileIndex2;
				if ((tileIndex2 = this.fixTileIndex(this.tiles[i * this.mapWidth + line]))
						> 0) {
					set.drawTile(graphics, tileIndex2, this.offsetX + linePos, this.offsetY + i * 24);
				}
			}
		}
	}

	/**
	 * Draws the firstRow..endRow by firstCol..endCol block of a layer; mode 0 is used for the
	 * cached base layer and mode 1 for the overlay.
	 */
	private void drawLayer(final Graphics graphics, final TileSet set, final byte[] layer,
			final int mode) {
		final int startX = this.firstCol * 24;
		int drawY = this.offsetY + this.firstRow * 24;
		for (int i = this.firstRow; i < this.endRow; ++i) {
			int drawX = this.offsetX + startX;
			final int rowStart = i * this.mapWidth;
			for (int j = this.firstCol; j < this.endCol; ++j) {
				final int tileIndex;
				if ((tileIndex = this.fixTileIndex(layer[rowStart + j])) > 0) {
					set.drawTile(graphics, tileIndex, drawX, drawY);
				}
				// With mode 0 a static tile is drawn twice; in either mode animated tiles are
				// drawn from animBuffer.
				if (mode == 0 && tileIndex > 0) {
					set.drawTile(graphics, tileIndex, drawX, drawY);
				} else if (tileIndex < 0 && this.animBuffer != null) {
					// Tile byte -k draws the tile currently held in animation slot k.
					set.drawTile(graphics, this.animBuffer[-tileIndex], drawX, drawY);
				}
				drawX += 24;
			}
			drawY += 24;
		}
	}

	public final void update() {
		try {
			// State 1 is set outside this method. It asks a two-option choose question whose text
			// comes from an application property, with a built-in fallback.
			if (this.confirmState == 1) {
				this.confirmState = 2;
				String text;
				if ((text = Midlet.getProperty("SMS-Cheat-Text1")) == null) {
					text = "Gửi đi tin nhắn hồi phục toàn bộ?";
				}
				this.context.game.runCommand(new String[]{"choose", "-1", text, "Không|Có"},
						false);
				return;
			}
			// Waits until the dialog is done; choosing option 1 shows an info message and moves to
			// state 3, and any other choice returns to idle.
			if (this.confirmState == 2) {
				if (!this.context.game.dialog.isDone()) {
					return;
				}
				if (this.context.game.choice == 1) {
					this.context.game
							.runCommand(
									new String[]{"info", "Đang gửi...",
											new StringBuffer().append(2).toString(),
											new StringBuffer().append(1).toString()}, true);
					this.confirmState = 3;
				} else {
					this.confirmState = 0;
				}
				return;
			} else if (this.confirmState == 3) {
				this.confirmState = 0;
				if (GameUtils.checkCheatCode()) {
					this.context.game
							.runCommand(new String[]{"state", "-1", "-1"}, false);
					this.context.game.runCommand(new String[]{"info", "Toàn thể hồi phục"},
							false);
				}
				return;
			}
			if (this.animBuffer != null) {
				// each sequence holds its frame delay at index 0 followed by the tile frames
				for (int i = 0; i < this.frameSequence.list.size; ++i) {
					final ByteArrayRing sequences = this.frameSequence;
					final byte[] sequence = (byte[]) sequences.list.items[i % sequences.list.size];
					// Frame = sequence[(tick / delay) % frames + 1]; delay 4, 3 frames and tick 9
					// give 9 / 4 = 2 and 2 % 3 = 2, so index 3, the third frame.
					this.animBuffer[i + 1] = sequence[this.animTick / sequence[0] % (sequence.length - 1) + 1];
				}
				++this.animTick;
			}
			if (this.actors != null) {
				for (int j = 0; j < this.actors.size(); ++j) {
					SceneSprite sceneSprite;
					if ((sceneSprite = (SceneSprite) this.actors.elementAt(j)).active) {
						if (sceneSprite.controller != null) {
							sceneSprite.controller.update(sceneSprite);
						}
					}
					// Animations advance even for inactive actors.
					if (sceneSprite.animation != null) {
						sceneSprite.animation.advance();
					}
				}
			}
			if (this.scrolling) {
				// move the view towards the focus anchor, limited to scrollSpeed pixels per step
				final int dx = 120 - this.offsetX - this.focusAnchorX;
				final int dy = 160 - this.offsetY - this.focusAnchorY;
				boolean done = false;
				if (this.scrollSpeed > 0) {
					// Ends when the target is reached or when the delta did not change, meaning
					// scrollBy's clamping stopped the view.
					if (this.lastScrollDx == dx && this.lastScrollDy == dy
							|| dx == 0 && dy == 0) {
						done = true;
					} else {
						int stepX;
						int stepY;
						// The longer axis moves at most scrollSpeed, and the other axis is scaled
						// to keep a straight path. dx -50, dy 20 and speed 8 give stepX -8 and
						// stepY 20 * -8 / -50 = 3.
						if (Math.abs(dx) >= Math.abs(dy)) {
							stepX = ((Math.abs(dx) > this.scrollSpeed)
									? (GameUtils.sign(dx) * this.scrollSpeed) : dx);
							stepY = dy * stepX / dx;
						} else {
							stepY = ((Math.abs(dy) > this.scrollSpeed)
									? (GameUtils.sign(dy) * this.scrollSpeed) : dy);
							stepX = dx * stepY / dy;
						}
						this.scrollBy(stepX, stepY);
						this.lastScrollDx = dx;
						this.lastScrollDy = dy;
					}
				} else {
					this.scrollBy(dx, dy);
					done = true;
				}
				if (done) {
					this.scrolling = false;
					// Ending a scroll releases one count of the game's busyCount.
					--this.context.game.busyCount;
				}
			} else if (this.focusActor != null) {
				this.centerOnFocus();
			}
		} catch (Exception ex) {
			// Any exception during the update clears the GameUtils cache.
			GameUtils.clearCache();
		}
	}

	public final void paintScreen(final Graphics graphics) {
		try {
			final byte[] tiles = this.tiles;
			// The other buffer holds the previous frame and is the source for the shifted copy.
			int nextIndex = (this.bufferIndex + 1) % this.bufferGraphics.length;
			final Graphics buffer;
			(buffer = this.bufferGraphics[this.bufferIndex]).setClip(0, 0, 240, 320);
			buffer.setColor(0, 0, 0);
			buffer.fillRect(0, 0, 240, 320);
			TileSet tileSet = null;
			if ((tileSet = ImageLoader.getTileSet(this.mapName)) != null) {
				// Tiles fully or partly off the left edge: offsetX -100 gives 100 / 24 = 4.
				this.firstCol = (0 - this.offsetX) / 24;
				if (this.firstCol < 0) {
					this.firstCol = 0;
				}
				// mapWidth 30 and firstCol 4 give (26 * 24 - 240) / 24 = 16, so endCol = 30 - 16 +
				// 1 = 15, which draws columns 4..14.
				this.endCol = this.mapWidth - ((this.mapWidth - this.firstCol) * 24 - 240) / 24
						+ 1;
				if (this.endCol > this.mapWidth) {
					this.endCol = this.mapWidth;
				}
				this.firstRow = (0 - this.offsetY) / 24;
				if (this.firstRow < 0) {
					this.firstRow = 0;
				}
				// mapHeight 20 and firstRow 0 give (480 - 320) / 24 = 6, so endRow = 15; the
				// result is clamped to the map height.
				this.endRow = this.mapHeight - ((this.mapHeight - this.firstRow) * 24 - 320) / 24
						+ 1;
				if (this.endRow > this.mapHeight) {
					this.endRow = this.mapHeight;
				}
				// A move of more than a tile exposes more than the two edge lines that are redrawn
				// below, so the whole layer is drawn.
				if (Math.abs(this.previousOffsetX - this.offsetX) > 24
						|| Math.abs(this.previousOffsetY - this.offsetY) > 24) {
					this.needsFullRedraw = true;
				}
				if (this.needsFullRedraw) {
					this.drawLayer(buffer, tileSet, tiles, 0);
					this.needsFullRedraw = false;
					// The other buffer gets the same tiles, since frames drawn without a swap copy
					// from it.
					this.bufferGraphics[nextIndex].drawImage(this.buffers[this.bufferIndex], 0, 0, 20);
				} else {
					// reuse the previous frame shifted by the scroll delta and redraw only the exposed edges
					final int dx = this.offsetX - this.previousOffsetX;
					final int dy = this.offsetY - this.previousOffsetY;
					// Anchor 20 is TOP | LEFT; the previous frame is drawn shifted by the scroll
					// delta.
					buffer.drawImage(this.buffers[nextIndex], dx, dy, 20);
					// A negative dx exposes the right edge, so the last two visible columns are
					// drawn; two lines cover the partial column at the range end.
					if (dx < 0) {
						this.drawTileLine(buffer, tileSet, false, this.firstRow, this.endRow, this.endCol - 1);
						this.drawTileLine(buffer, tileSet, false, this.firstRow, this.endRow, this.endCol - 2);
					}
					if (dx > 0) {
						this.drawTileLine(buffer, tileSet, false, this.firstRow, this.endRow, this.firstCol);
						this.drawTileLine(buffer, tileSet, false, this.firstRow, this.endRow, this.firstCol + 1);
					}
					if (dy < 0) {
						this.drawTileLine(buffer, tileSet, true, this.firstCol, this.endCol,
								this.endRow - 1);
						this.drawTileLine(buffer, tileSet, true, this.firstCol, this.endCol, this.endRow - 2);
					}
					if (dy > 0) {
						this.drawTileLine(buffer, tileSet, true, this.firstCol, this.endCol, this.firstRow);
						this.drawTileLine(buffer, tileSet, true, this.firstCol, this.endCol, this.firstRow + 1);
					}
				}
				this.previousOffsetX = this.offsetX;
				this.previousOffsetY = this.offsetY;
			}
			// In solidFill mode the map, its animated tiles and the overlay are replaced by a
			// single fillColor fill.
			if (!this.context.game.solidFill) {
				synchronized (this.buffers) {
					graphics.drawImage(this.buffers[this.bufferIndex], 0, 0, 20);
				}
				if (tileSet != null) {
					// animated tiles are drawn over the cached buffer every frame
					final int startX = this.firstCol * 24;
					int drawY = this.offsetY + this.firstRow * 24;
					for (int row = this.firstRow; row < this.endRow; ++row) {
						int drawX = this.offsetX + startX;
						final int rowStart = row * this.mapWidth;
						for (int col = this.firstCol; col < this.endCol; ++col) {
							final byte tile;
							// Without an animation buffer, negative bytes are plain tiles already
							// in the cache, so nothing is drawn here.
							if ((tile = tiles[rowStart + col]) < 0 && this.animBuffer != null) {
								tileSet.drawTile(graphics, this.animBuffer[-tile], drawX, drawY);
							}
							drawX += 24;
						}
						drawY += 24;
					}
				}
			} else {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(this.context.game.fillColor[0],
						this.context.game.fillColor[1],
						this.context.game.fillColor[2]);
				graphics.fillRect(0, 0, 240, 320);
			}

			// The visible list is rebuilt each frame from the actors' map positions.
			this.visibleActors.removeAllElements();
	        for (int i = 0; i < this.actors.size(); i++) {
	            final SceneSprite sceneSprite = (SceneSprite) this.actors.elementAt(i);
	            final int width = sceneSprite.width;
	            final int height = sceneSprite.height;
	            final int screenX = this.offsetX + sceneSprite.x;
	            final int screenY = this.offsetY + sceneSprite.y;
	            // Kept if any part of the width x height box lies inside the 240x320 screen.
	            if (screenX > -width && screenX < 240 && screenY > -height && screenY < 320) {
	                int index;
	                // keep the visible actors sorted by y so lower ones are drawn on top
	                for (index = 0; index < this.visibleActors.size() && ((SceneSprite) this.visibleActors.elementAt(index)).y <= sceneSprite.y; ++index) {}
	                // Inserted after actors with equal y, so ties keep their order in actors.
	                this.visibleActors.insertElementAt(sceneSprite, index);
	            }
	        }
	        final int visibleCount = this.visibleActors.size();
	        for (int j = 0; j < visibleCount; ++j) {
	            final SceneSprite sceneSprite = (SceneSprite) this.visibleActors.elementAt(j);
	            // Hidden actors are skipped here but still take part in the bubble and effect pass
	            // below.
	            if (!sceneSprite.visible || sceneSprite.animation == null) { continue; }
	            sceneSprite.animation.draw(graphics, this.offsetX + sceneSprite.x, this.offsetY + sceneSprite.y);
	        }

			if (tileSet != null && this.overlayTiles != null
					&& !this.context.game.solidFill) {
				// Overlay tiles go straight to the screen after the actors, with no caching.
				this.drawLayer(graphics, tileSet, this.overlayTiles, 1);
			}
			if (GameUtils.speechBubbles != null) {
				GameUtils.speechBubbles.update();
				final int bubbleWidth = GameUtils.speechBubbles.getWidth();
				final int actorCount = this.visibleActors.size();
				for (int k = 0; k < actorCount; ++k) {
					SceneSprite sceneSprite;
					if ((sceneSprite = (SceneSprite) this.visibleActors.elementAt(k)).bubbleFrame != -1
							&& GameUtils.speechBubbles != null
							&& sceneSprite.bubbleDelay <= 0) {
						// Bubble centred over the 24-pixel tile, 48 pixels above the actor's y.
						GameUtils.speechBubbles.draw(graphics, sceneSprite.bubbleFrame, this.offsetX
								+ sceneSprite.x + ((24 - bubbleWidth) / 2), this.offsetY
								+ sceneSprite.y - 48);
					}
					// The effect plays once at the actor whose id matches, then the request is
					// cleared; it runs only while speechBubbles exists.
					if (sceneSprite.id == this.pendingEffectId) {
						this.pendingEffectId = -1;
						this.effect.restart();
						this.effect.draw(graphics, this.offsetX + sceneSprite.x, this.offsetY
								+ sceneSprite.y - 48);
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			if (this.showLetterbox) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 48);
				graphics.fillRect(0, 272, 240, 48);
			}
			if (this.showOverlayColor) {
				graphics.setColor(GameUtils.overlayColor[0], GameUtils.overlayColor[1],
						GameUtils.overlayColor[2]);
				// Alpha 255 is an opaque fill; any other value uses a translucent fill.
				if (GameUtils.overlayAlpha == 255) {
					graphics.setClip(0, 0, 240, 320);
					graphics.fillRect(0, 0, 240, 320);
				} else {
					ImageUtil.fillTranslucent(graphics, GameUtils.overlayAlpha);
				}
			}
			if (this.showMenuFrame) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				// Edges of a square of 2 * frameMargin + 1 tiles around the focus actor;
				// everything above, left, right and below it is filled black.
				final int top = this.focusActor.y + this.offsetY - (24 * this.frameMargin);
				graphics.fillRect(0, 0, 240, top);
				final int left = this.focusActor.x + this.offsetX - (24 * this.frameMargin);
				graphics.fillRect(0, top, left, 320);
				ImageUtil.drawImage(graphics, this.tileset.image, left, top, 0);
				final int right = this.focusActor.x + this.offsetX + 24 + (24 * this.frameMargin);
				graphics.fillRect(right, top, 240 - right, 320);
				ImageUtil.drawImage(graphics, this.tileset.image, right - this.tileset.getTileWidth(), top, 8192);
				final int bottom = this.focusActor.y + this.offsetY + 24 + (24 * this.frameMargin);
				graphics.fillRect(0, bottom, 240, 320 - bottom);
				ImageUtil.drawImage(graphics, this.tileset.image, right - this.tileset.getTileWidth(),
						bottom - this.tileset.getTileHeight(), 24576);
				ImageUtil.drawImage(graphics, this.tileset.image, left, bottom - this.tileset.getTileHeight(), 16384);
			}
			graphics.setClip(0, 0, 240, 320);
			if (this.toolbarImage != null && this.context.game.uiState == 4) {
				graphics.drawImage(this.toolbarImage, (240 - this.toolbarImage.getWidth()) / 2,
						320 - this.toolbarImage.getHeight(), 20);
			}
			// Swapping is skipped in uiState 1 or 2, the states in which paintMenu returns true,
			// so the next frame draws into the same buffer again.
			if (this.context.game.uiState != 1
					&& this.context.game.uiState != 2) {
				this.bufferIndex = nextIndex;
			}
		} catch (Exception ex) {
		}
	}

	public final boolean paintMenu(final Graphics g) {
		return this.context.game.uiState == 1
				|| this.context.game.uiState == 2;
	}

	/**
	 * Handles only menu id 20 with types 2, -1, 4 or 5 and returns false otherwise. It centres the
	 * name in a 180-pixel row minus the number column and icon widths, then draws the count (or
	 * the price with a coin icon for type 5); a String item shows 1.
	 */
	public final boolean drawListItem(final Graphics graphics, final Object item, final int x, final int y) {
		final int menuType = this.context.game.menu.getType();
		if (this.context.game.menu.getId() == 20
				&& (menuType == 2 || menuType == -1 || menuType == 4 || menuType == 5)) {
			int[] iconInfo = {0, 0, 0};
			int amount = 0;
			String s = null;
			final Object selected = this.context.game.menu.numberColumn();
			graphics.setClip(0, 0, 240, 320);
			// Vertical offset that centres 11-pixel digits in a row of rowHeight - 2.
			final int textOffset = Math.abs(LevelTable.rowHeight - 2 - 11) / 2;
			if (item instanceof Item) {
				s = ((Item) item).name;
				amount = ((Item) item).count;
				iconInfo = GameUtils.drawItemIcon(graphics, x, y, (Item) item);
				if (this.context.game.menu.getType() == 5) {
					amount = ((Item) item).price;
				}
			} else if (item instanceof String) {
				s = (String) item;
				amount = 1;
			}
			graphics.setColor(GameUtils.titleColor);
			GameUtils
					.drawText(
							graphics,
							s,
							x
									+ (180 - (21 + ((FontInfo) selected).getWidth() - iconInfo[2]) - GameUtils.stringWidth(s))
									/ 2, y);
			if (this.context.game.menu.getType() == 5) {
				final int iconOffset = Math.abs(LevelTable.rowHeight - 2 - 12) / 2;
				this.coinIcon.drawTile(graphics, 0, x + (180 - ((FontInfo) selected).getWidth() - this.coinIcon.getTileWidth() - 1), y + iconOffset);
				GameUtils.drawNumber(graphics, "system_11", x + (180 - ((FontInfo) selected).getWidth() - 12), y + textOffset, amount, false, false);
			} else {
				GameUtils.drawNumber(graphics, "system_11", x + (180 - ((FontInfo) selected).getWidth()), y + textOffset, amount, true, false);
			}
			return true;
		}
		return false;
	}

	public final boolean drawExtra(final Graphics graphics) {
		return false;
	}

	/**
	 * A byte of -56 with no animation buffer becomes 200.
	 */
	private int fixTileIndex(final int tile) {
		if (tile >= 0) {
			return tile;
		}
		// negative values are animated tiles while an animation buffer exists, otherwise unsigned indices
		if (this.animBuffer != null) {
			return tile;
		}
		int index;
		if ((index = tile) + 256 < 256) {
			index += 256;
		}
		return index;
	}

	public final void pointerPressed(final int x, final int y) {
		final SceneSprite player = this.findActor(0);
		// Touches count only in the strip with 300 < y < 320. x 1..47 opens screen 1; 193..239
		// does the same and reloads the intro entries; 99..141 runs soft-key trigger 2; other x
		// below 98 runs trigger 0; x 143..192 runs trigger 3.
		if (x > 0 && x < 48 && 300 < y && y < 320) {
			// The first two regions need an actor with id 0, whose moveState is reset before
			// switching.
			player.moveState = 0;
			ScreenManager.reset();
			this.context.game.switchTo(1);
		} else if (192 < x && x < 240 && 300 < y && y < 320) {
			player.moveState = 0;
			ScreenManager.reset();
			this.context.game.switchTo(1);
			// The menu's loadScreen has listed the entries already; they are read again here.
			this.context.menuScreen.introEntries.removeAllElements();
			this.context.menuScreen.introCount = 0;
			String entry;
			// Reads properties SMS-Intro31 up to SMS-Intro50 and stops at the first missing one.
			// Each entry is split at its first three spaces and its first ';', so "a b c d;" gives
			// {"a", "b", "c", "d"}.
			for (int i = 31; i < 51 && (entry = Midlet.getProperty(new StringBuffer("SMS-Intro").append(i)
					.toString())) != null; ++i) {
				++this.context.menuScreen.introCount;
				final int first = entry.indexOf(32);
				final int second = entry.indexOf(32, first + 1);
				final int third = entry.indexOf(32, second + 1);
				final int end = entry.indexOf(59);
				final String part1 = entry.substring(0, first);
				final String part2 = entry.substring(first + 1, second);
				final String part3 = entry.substring(second + 1, third);
				final String part4 = entry.substring(third + 1, end);
				this.context.menuScreen.introEntries.addElement(new String[]{part1, part2,
						part3, part4});
			}
			// Selection, scroll position and top-level flag are reset to match the reloaded list.
			this.context.menuScreen.selectedIndex = 0;
			this.context.menuScreen.scrollOffset = 0;
			this.context.menuScreen.atTopLevel = false;
		} else if (98 < x && x < 142 && 300 < y && y < 320) {
			final int trigger;
			// A trigger value of -1 means this soft key has no action.
			if ((trigger = this.context.game.softKeyTriggers[2]) != -1) {
				ScreenManager.reset();
				this.context.game.runCommand(
						new String[]{"trigger",
								new StringBuffer().append(trigger).toString()},
						false);
			}
		} else if (98 > x && 300 < y && y < 320) {
			final int trigger;
			if ((trigger = this.context.game.softKeyTriggers[0]) != -1) {
				ScreenManager.reset();
				this.context.game.runCommand(new String[]{"trigger", new StringBuffer().append(trigger).toString()}, false);
			}
		} else {
			final int trigger;
			if (x > 142 && 300 < y && y < 320 && (trigger = this.context.game.softKeyTriggers[3]) != -1) {
				ScreenManager.reset();
				this.context.game.runCommand(new String[]{"trigger", new StringBuffer().append(trigger).toString()}, false);
			}
		}
	}

	/**
	 * Loaded by loadScreen and drawn by drawListItem on price rows.
	 */
	private TileSet coinIcon;
	private SpriteAnim effect;
	public int pendingEffectId;
}
