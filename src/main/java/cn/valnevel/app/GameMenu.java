/*
 * Runs the main menu on top of the Menu base class. It picks an icon sprite for each row, draws it
 * or falls back to the row's text, and handles the actions for music, the cycling option and state
 * change. Icon sprites are loaded lazily into a static cache keyed by sprite-table index. onReset
 * empties that cache and clears the initialized flag, so the next paint runs init again and
 * rebuilds the layout and root menu. Menu id 10 is a paged view: it swaps row drawing for a pager
 * and turns left/right style keys into page turns.
 */
package cn.valnevel.app;

import app.ui2.FrameClock;
import app.ui2.Level;
import app.ui2.Menu;
import app.ui2.ResourceCache;
import app.ui2.TextCatalog;
import resource.DataReader;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 主菜单
 */
public final class GameMenu extends Menu {

	/**
	 * 菜单位置
	 */
	private static int[] bounds = {-10, 0, 240, 300 };
	
	/**
	 * 已载入的项目图标，和项目ID对应的位置区域
	 */
	private static Hashtable itemCache = new Hashtable();
	private static Hashtable iconIds = new Hashtable();
		
	/**
	 * Measures the item spacing from frame data of sprite row 12 and centres a five-row block
	 * vertically. With a spacing of 30, y = ((320-150)>>1)-40 = 45 and the height is 150. The
	 * sprite is released once it has been measured.
	 */
	public GameMenu() {	
		Level level = DataReader.createSprite( //
				ResourceData.levelTable[12][0], //
				new String[] {ResourceData.levelTable[12][1]});
		level.setAnimation(0,-1);
		int[] caps = level.renderFrameData( 0, 0);
		Menu.itemSpacing = caps[3] - caps[1];
		bounds = new //
				int[]{ -10
					, ((320-Menu.itemSpacing*5)>>1)-40
					
					, 0x78, Menu.itemSpacing*5
				};
		
		DataReader.release(level, true, true);		
	}
	
	private static Level getCachedItem(int idx) {
		// A negative index means the row has no icon, and the caller then draws text instead.
		if(idx<0) return null;
		Level level = (Level) itemCache.get(new Integer(idx));
		if (level == null) {
			level = DataReader.createSprite( //
					ResourceData.levelTable[idx][0], //
					new String[] {ResourceData.levelTable[idx][1]});
			// Failed loads are not cached, so a missing sprite is retried on every call.
			if(level != null) {
				itemCache.put(new Integer(idx), level);
				level.setAnimation(0,-1);
			}
		}
		return level;
	}
	
	public final String getItemText(int id) {
		return (id >= 0 ? TextCatalog.getText(id) : "");
	}

	public final int[][] getItems() {
		return menuTable;
	}

	public final int[] getLayout() {		
		return bounds; 
	}

	/**
	 * These rows are built once, when the class is initialised, from whatever Menu.itemSpacing
	 * holds then; the constructor's later assignment does not rebuild them. Only rows of 13 or
	 * more values carry the four-value rectangle read in onInit.
	 */
	private static int[][] menuTable = {
			{0,	-1, 18, 0,	1875,	0,	0, 0, 0, 10, 10, 40, 20}
			, {0, -1, 8, 1,	428,	8,	8, 0,	0, 180, 160+Menu.itemSpacing, 40, Menu.itemSpacing}
			, {8, 4, 10, 1, 592, 0, 10, 0, 0, 180, 160+(Menu.itemSpacing*3), 40, Menu.itemSpacing}
			, {8, 22, 11, 2, 592, 0, 0, 0, 0}

			, {0, 27, 19, 1, 436, 0, 0, 0, 0, 60, 160+(Menu.itemSpacing<<2), 40, Menu.itemSpacing}
			, {0, 28, 20, 2, 555, 0, 20, 0, 0, 60, 160+(Menu.itemSpacing<<2), 40, Menu.itemSpacing}
	};

	public final void drawHeader(Graphics g, int resId) {
		// Clears the whole 240x320 screen to black through FrameClock.graphics before drawing the
		// sprite centred on g.
		FrameClock.graphics.setColor(0);
		FrameClock.graphics.fillRect(0, 0, 240, 320);
		Level level = GameScreen.loadSprite(resId);
		if (level != null) {
			level.update();
			level.setPosition(120, 160);
			level.render(g);
		}
	}

	public final void drawItemRow(Graphics g, int[] item, int mode,int x,int y,int w,int h) {
		switch (Menu.currentMenuId) {
		case 10: {
			GameMenuScreen.drawPager(g);
			GameScreen.setEnabledKeys(false, true);
			return;
		}
		default: {
			Level level = null;	
			switch (item[2]) {
			case 8: {
				// The music row shows sprite 12 while music is on and sprite 13 while it is off.
				level = getCachedItem( (GameScreen.musicOn ? 12 : 13) );
				break;
			}
			case 22: {
				// A tickCount of 0, or any value outside 1..2, keeps sprite 34.
				int idx = 34;
				// 按 tickCount 选择图标
				switch (GameScreen.tickCount) {
					case 1:
						idx = 35;
						break;
					case 2:
						idx = 36;	
						break;
					default:
						break;
				}
				level = getCachedItem(idx);
				break;
			}
			// 普通项目
			default: {
				level = getCachedItem(item[1]);
			}
			}
		
			switch (mode) {
			case 1: {
				// Mode 1 shifts the row 10 px right and plays animation 1; every other mode plays
				// animation 0.
				x+=10;
				if(level!=null)
					level.setAnimation(1,-1);
				break;
			}
			default: {
				if(level!=null)
					level.setAnimation(0,-1);
				break;
			}
			}			

			if(level!=null) {
				level.update();
				level.setPosition(x + (w>>1), y+(h>>1));
				level.render(g);
			} else {
				// 没有图标时绘制文字
				Font f= g.getFont();
				// Adding half the font height to the centre and anchoring at BOTTOM centres the
				// text vertically in the cell.
				g.drawString(this.getItemText(item[4]
				                                   ), x + (w>>1), y+(h>>1)+(f.getHeight()>>1), Graphics.HCENTER|Graphics.BOTTOM);
			}
		}
		}
	}	

	public final void setDescription(String caps, int[] item) {
		Graphics g = FrameClock.graphics;
		// Here the array is read as a rectangle: the text is centred over x + width/2, and its
		// bottom sits at the top edge shifted by menuOffsetY.
		int x = item[0] + (item[2] >> 1);
		int y = item[1] + Menu.menuOffsetY;
		g.setColor(0xff0000);
		FrameClock.drawText(caps, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final boolean isSelectable(int[] item) {
		// Only column 6 value 20 returns true, after switching to state 5 and stopping the menu.
		// The other actions change state in place and return false.
		switch (item[6]) {
			case 20: {
				GameScreen.changeState(5);
				reset();
				stop();
				return true;
			}
			case 8: {
				// The music flag is left unchanged when no title music is loaded.
				if(GameScreen.gameplayScreen.titleMusic!=null) {
					GameScreen.musicOn = !GameScreen.musicOn;
					if(GameScreen.musicOn) {
						// 播放背景音乐
						GameScreen.gameplayScreen.titleMusic.startLoop(-1);
						break;
					}
					GameScreen.gameplayScreen.titleMusic.stop();
				}
				break;
			}
			case 22: {
				// Cycles 0, 1, 2, 0; for example 2 becomes (2+1)%3 = 0, which drawItemRow shows as
				// sprite 34.
				GameScreen.tickCount = (GameScreen.tickCount + 1) % 3;
				break;
			}
			default: {
				break;
			}
		}
		return false;
	}

	public final void onEnter(int[] previous, int[] current) {
		// Preloads the icons of both rows so the next draw does not have to load them.
		if(previous!=null) {
			getCachedItem( previous[1] );			
		}
		if(current!=null) {			
			getCachedItem( current[1] );
		}
	}

	public final void onStackChanged(int depth) {
		GameScreen.setEnabledKeys(true, true);
	}

	public final void onReset() {
		// Releases every cached sprite's image and detaches it before clearing the map. Clearing
		// initialized makes paint call init again.
		Enumeration enm = itemCache.keys();
		while (enm.hasMoreElements()) {
			Integer id = (Integer) enm.nextElement();
			Level item = (Level) itemCache.get(id);
			ResourceCache.release(item.getSprite(), true, true);
			item.setSprite(null);
		}
		itemCache.clear();
		initialized = false;
	}
	
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (!initialized) {
			init();
		}
		super.paint(g);
	}
	
	public final void onInit() {
		int count = menuTable.length;
		// Because the rows are visited from the end, the earlier row would win if two rows shared
		// a column-2 id.
		for (int i = count - 1; i >= 0; i--) {
			// 扩展项目
			int[] additional = new int[4];
			if (menuTable[i].length >= 13) {
				System.arraycopy(menuTable[i], 9, additional, 0, 4);
				iconIds.put(new Integer(menuTable[i][2]),
						additional);
			}
		}

		// 下面进行子菜单的开展
		super.showMenu(18);
		hideDesc();
		GameScreen.initStrings("确认", "返回");
		GameScreen.setEnabledKeys(true, true);
	}

	public final boolean handleKey(int keyCode) {
		switch(Menu.currentMenuId) {
		// On the pager menu, page keys are consumed here and the base class never sees them. Every
		// other key goes to the base class, and true is returned in all cases.
		case 10: {
			switch (keyCode) {
				case -4:
				case '6':
				case '8': {
					// Browsing wraps at both ends of ResourceData.pageTexts.
					if (++GameMenuScreen.curPage >= ResourceData.pageTexts.length)
						GameMenuScreen.curPage = 0;
					return true;
				}
				case -3:
				case '2':
				case '4': {
					if (--GameMenuScreen.curPage < 0)
						GameMenuScreen.curPage = ResourceData.pageTexts.length - 1;
					return true;
				}
				default:
					break;
			}
			break;
		}
		default:
			break;
		}
		super.handleKey(keyCode);
		return true;
	}
	
}
