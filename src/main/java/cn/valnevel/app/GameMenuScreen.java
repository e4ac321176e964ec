/*
 * Drives a title menu built on ScrollMenu, where each row of menuPara supplies an entry's icon,
 * caption id, flags and action code. The constructor measures a sprite to size rows, and paint and
 * onKeyPressed branch on the high 16 bits of GameScreen.stateWord. In phase 1 a background with a
 * cancel button shows until the first key press sets isDialogEnabled. After that the scrolling
 * menu with side arrows is drawn, or, in menuMode 10, a paged text view. Choosing an entry calls
 * onItemAction, which turns the row's action code into a state change, a music toggle or an
 * external launch. Icons and message buttons live in static fields that loadItems and LoadImage
 * fill and releaseItems empties, so they are shared by all instances.
 */
package cn.valnevel.app;

import app.ui.Launcher;

import app.ui2.CachedPage;
import app.ui2.Dialog;
import app.ui2.FrameClock;
import app.ui2.Level;
import app.ui2.Log;
import app.ui2.MathUtil;
import app.ui2.ResourceCache;
import app.ui2.TextCatalog;
import resource.DataReader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMenuScreen extends ScrollMenu{
 	/**
 	 * Starts false, and the first key press in phase 1 sets it to true. Until then paint shows
 	 * only the background and cancel button, and onKeyPressed passes no keys to the menu.
 	 */
 	private static boolean isDialogEnabled = false;
 	private static final int BTN_MSG_CANCEL = 1;
 	private static final int BTN_MSG_COUNT = 2;
 	/**
 	 * Both buttons are sprites made from page spec 9 in loadItems, using animation 0 and 1. Only
 	 * the cancel slot is drawn.
 	 */
 	private static Level[] msgButtons = new Level[BTN_MSG_COUNT];
 	/**
 	 * 菜单所使用的图片的资源缓存，关闭菜单时，全部释放
 	 */
 	private static Hashtable imageCache = new Hashtable();
 	/**
 	 * Holds captions for negative text ids, as read by itemCaptionById.
 	 */
 	private static Vector para = new Vector();
 	/**
 	 * Each row is read by column: 1 is the icon image index, 2 the item id, 4 the text id (a
 	 * negative id reads from para), 5 the flags (0x80 hides the icon, 0x100 hides the text), 6 the
 	 * action code for onItemAction, and 7 and 8 the row and difficulty. Only rows with 13 or
 	 * more entries carry columns 9 to 12.
 	 */
 	private static int[][] menuPara = {
 	 	{0,-1,1,0,639,0x100,0,0,0,10,10,40,20},
 	 	{0,0,2,1,1444,0x100,2,0,0,120,80,40,itemHeight},
 	 	{1,30,3,1,88,0x100,3,0,0,120,80,40,itemHeight},
 	 	{1,31,4,1,88,0x100,4,0,0,120,80,40,itemHeight},
 	 	{-1,2,9,1,1632,0x100,9,0,0,60,160+itemHeight*2,40,itemHeight},
 	 	{-1,12,8,1,428,0x108,8,0,0,180,160+itemHeight,40,itemHeight},
 	 	{8,4,10,1,592,0x100,10,0,0,180,160+itemHeight*3,40,itemHeight},
 	 	{8,22,11,2,592,0x180,0,0,0},
 	 	{0,5,12,1,47,0x100,0,0,0,60,160+itemHeight*4,40,itemHeight},
 	 	{0,29,13,2,19,0x100,13,0,0,60,160,40,itemHeight}
    };
 	
 	/**
 	 * Maps an item id (column 2) to that row's columns 9 to 12. Rows shorter than 13 entries, such
 	 * as item 11, get no entry.
 	 */
 	private static Hashtable exMenuPara = new Hashtable();
    private static final int M_COMM_SELECT = 17;

    private static final int BTN_MSG_LEFT = 120;
 	private static final int BTN_MSG_TOP = 280;
 	/**
 	 * Paint moves the cancel button here on every frame, overriding the position set in loadItems.
 	 */
 	private static int[] cancelButtonPos = new int[]{BTN_MSG_LEFT,BTN_MSG_TOP};
 	/**
 	 * Holds {120, 320-itemHeight-40, 0, itemHeight}, and paintBackground reads index 0 as the
 	 * arrow centre x and index 1 as the top y. With itemHeight 20 the strip is at y 260.
 	 */
 	private static int []availableRect;
 	/**
 	 * Public and static, so the page chosen in the pager survives between menu instances. It wraps
 	 * within ResourceData.pageTexts.
 	 */
 	public static int curPage = 0;
 	
 	private static Level LoadImage(int imageIndex) {
 		if (imageIndex < 0)
 			return null;
 		
 		// Images are cached by index until releaseItems releases them, so repeated focus changes do
 		// not reload.
 		Level img = (Level) imageCache.get(new Integer(imageIndex));
 		if (img == null) {
 			// Element 0 of a levelTable row names the sprite source and the remaining elements are
 			// resource names. This copy drops element 0.
 			final int resCount = ResourceData.levelTable[imageIndex].length-1;
 			final String[] res = new String[resCount];
 			System.arraycopy(ResourceData.levelTable[imageIndex], 1, res, 0, res.length);
 			img = DataReader.createSprite(ResourceData.levelTable[imageIndex][0], res);
 			// A failed load is not cached, so the next call with the same index tries again.
 			if (img != null) {
 				imageCache.put(new Integer(imageIndex), img);
 				img.setAnimation(0, -1);
 			}
 		}
 		
 		return img;
 	}
 	
 	public GameMenuScreen() {
 		// The loop runs from the last row back, so if two rows shared an item id, the earlier
 		// row's extra data would overwrite the later one's.
 		for (int i = menuPara.length-1; i >= 0; --i) {
 			if (menuPara[i].length >= 13) {
 				final int[] ex = new int[4]; 
 				System.arraycopy(menuPara[i], 9, ex, 0, ex.length);
 				exMenuPara.put(new Integer(menuPara[i][2]), ex);
 			}
 		}		
 		//--------Get Image-------
 		final Level picture = DataReader.createSprite(ResourceData.levelTable[0][0], new String[] {ResourceData.levelTable[0][1]});
 		picture.setAnimation(0, -1);
 		
 		// Row height comes from the frame bounds as bottom minus top (elements 3 and 1). The
 		// measuring sprite is then released at once.
 		final int[] boxRect = picture.renderFrameData(0,0);
 		itemHeight = (boxRect[3]-boxRect[1]);
 		scrollRange=110;
 		availableRect = new int[]{120,320-itemHeight-40,0,itemHeight};
 		// Restores the selection kept in prevIndex, so reopening the menu lands on the last chosen
 		// entry.
 		selectedIndex=prevIndex;
 		offsetY=availableRect[0];
 		DataReader.release(picture, false, false);
 		GameScreen.setEnabledKeys(true, false);
 	}
 	
 	public void paint(Graphics g) {
 		// The high half of stateWord selects the phase. Phase 0 only requests phase 1, and any
 		// other phase draws nothing.
 		switch (GameScreen.stateWord>>16) {
 		case 0:
 			GameScreen.setPendingState(1);break;
 		case 1:
 			if(!isDialogEnabled)
 			{
 				paintBackground(g,9);
 				if(!isDialogEnabled)
 				{
 					msgButtons[BTN_MSG_CANCEL].setPosition(cancelButtonPos[0],cancelButtonPos[1]);
 					msgButtons[BTN_MSG_CANCEL].update();
 					msgButtons[BTN_MSG_CANCEL].render(g);
 				}
 			}
 			else {
 				int[] item = getItem(selectedIndex);
 				// Entries with item id 14 or 16 suppress all drawing while selected, including the
 				// base menu.
 				switch(item[2]) {
	                case 14:
	                case 16:
	                    return;
	                default:
	                    super.paint(g);
	                    // In menuMode 10 the menu frame is drawn first, and then the background
	                    // and pager are painted, with the keys set to the second soft key only.
	                    switch (menuMode) {
	                        case 10:
	                        {
	                            paintBackground(g, 8);
	                            Graphics gc = FrameClock.graphics;
	                            gc.setClip(0, 0, 240, 320);
	                            drawPager(g);
	                            GameScreen.setEnabledKeys(false, true);
	                            return;
	                        }
	                    }
	                    return;
            	}
	        }
	    default:
	        return;
        }
    }

     public int[] getViewport() {
         return availableRect;
     }
 	public String itemCaptionById(int id) {
 		if (id >= 0) {
 			// Non-negative ids go straight to the text catalog.
 			return TextCatalog.getText(id);
 		}
 		else {
 			// Negative ids index para by their magnitude. Element 0 is padded in loadItems, so id
 			// -1 maps to the first real string.
 			return (String) para.elementAt(-id);
 		}
 	}
 	
 	public int[][] getItemTable() {
 		return menuPara;
 	}
 	public void paintBackground(Graphics g,int ID) {
        // The clear and fill go to FrameClock.graphics, while the sprite and arrows render to g.
        Graphics gc = FrameClock.graphics;
 		gc.setColor(0);
 		gc.fillRect(0, 0, 240, 320);
 		Level back = GameScreen.loadSprite(ID);
 		
 		if (back != null) {
 			back.update();
 			back.setPosition(120, 160);
 			back.render(g);
 		}
        if (isDialogEnabled) {
            // Modes 10 and 12 skip the arrows. Mode 10 draws its own at the screen edges through
            // drawPager.
            switch(menuMode){
                case 10:
                case 12:
                    return;
                default:{
                    // The arrows sit half a segment plus half a row from the strip's x. With
                    // scrollRange 110 and height 20 that is 120 ± 65, giving x of 55 and 185.
                    GameScreen.arrowSprites[0].setPosition(availableRect[0]-((scrollRange>>1)+(itemHeight>>1)),availableRect[1]+(itemHeight>>1));
                    GameScreen.arrowSprites[0].update();
                    GameScreen.arrowSprites[0].render(g);
                    GameScreen.arrowSprites[1].setPosition(availableRect[0]+((scrollRange>>1)+(itemHeight>>1)),availableRect[1]+(itemHeight>>1));
                    GameScreen.arrowSprites[1].update();
                    GameScreen.arrowSprites[1].render(g);
                    return;
                }
            }
        }
 	}
 	
 	public boolean onItemAction(int[] item) {
         Log.debug("OnItemSelected");
 		// Column 6 chooses the action. Rows with code 0 or 10 reach the default branch and return
 		// false, and true means the code was handled.
 		switch (item[6]) {
             case M_COMM_SELECT:{
                 // Only code 17 reads the row's own columns 7 and 8 for the row and difficulty.
                 // The other play codes fix them.
                 GameScreen.selectedRow = item[7];
                 GameScreen.curDif = item[8];
                 GameScreen.changeState(7);
                 return true;
             }
             case 7:
                 GameScreen.changeState(9);
                 return true;
             case 8:
                 // The assignment flips musicOn first, and the new value then decides whether the
                 // title music loops or stops.
                 if(GameScreen.musicOn = !GameScreen.musicOn)
                	 GameScreen.titleMusic.loop();
                 else
                	 GameScreen.titleMusic.stop();
                 return true;
            case 9:
                try {
                    MIDlet midlet = GameMIDlet.instance;

                    midlet.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        GameMIDlet.instance.destroyApp(true);
                    } catch (Exception e) {
                    }
                }
                return true;
            case 14:
                GameScreen.selectedRow = MathUtil.randomRange(0, 0);
                GameScreen.curDif = 1;
                GameScreen.changeState(7);
                return true;
            case 15:
                GameScreen.selectedRow = MathUtil.randomRange(0, 0);
                GameScreen.curDif = 2;
                GameScreen.changeState(7);
                return true;
            case 13:
                GameScreen.changeState(11);
                // State 11 is entered with two soft-key captions, and both keys are then enabled.
                GameScreen.initStrings("确定","取消");
                GameScreen.setEnabledKeys(true, true);
                return true;
            case 2:
                GameScreen.selectedRow = 0;
                GameScreen.curDif = 1;
                GameScreen.changeState(7);
                return true;
            case 5:
                GameScreen.selectedRow = 0;
                GameScreen.curDif = 2;
                GameScreen.changeState(7);
                return true;
            case 3:
                // With networking off, this switches to state 12. Otherwise it launches with the
                // pending Dialog data.
                if(!Dialog.networkEnabled){
                    GameScreen.changeState(12);
                    return true;
                } else{
                	final GameMIDlet midlet = GameMIDlet.instance;
                    Launcher.launch(midlet,Dialog.pending);
                }
                return true;
            case 4:
                Launcher.launch(GameMIDlet.instance);
                return true;
             default:
                 return false;
         }
    }
    public void updateLayout() {
 		// Once the dialog is enabled, the buttons stop being updated. Null slots left by
 		// releaseItems are skipped.
 		if (!isDialogEnabled) {
            Level[] buttons = msgButtons;
 			for (int i = 0; i < BTN_MSG_COUNT; i++) {
 				if (buttons[i] != null)
 					buttons[i].update();
 			}
 		}
 	}

    public void paintItem(Graphics g, int[] item, int x, int y, int w, int h) {
 		Level icon;
 		switch (item[2]) {
 		// The entry with item id 8 shows image 12 or 13 according to musicOn, so the icon tracks
 		// the music toggle.
 		case 8:
 			if (GameScreen.musicOn)
 				icon = LoadImage(12);
 			else
 				icon = LoadImage(13);
 			break;
 		default:
 			icon = LoadImage(item[1]);
 			break;
 		}
 		if (icon != null)
 			icon.setAnimation(0, -1);
 		if (((item[5] & 0x0080) == 0) && (icon != null)) {
 			icon.update();
 			icon.setPosition(x + (w>>1),
                     y + (h>>1));
 			icon.render(g);
 		}
 		if ((item[5] & 0x0100) == 0) {
 			int fh = g.getFont().getHeight();

 			GameScreen.textPainter.setColor(0xffffff);
 			x += w>>1;
 			// The text is bottom-anchored at the cell middle plus half the font height, so a
 			// single line is centred vertically. With h 20 and font height 16, its bottom is at
 			// y+18 and its top at y+2.
 			y += (h>>1) + (fh>>1);
            String text = itemCaptionById(item[4]);
            text = GameScreen.textPainter.wrapText(text, 230);
            GameScreen.textPainter.drawMultiLine(g, text, x,
                    y, Graphics.HCENTER | Graphics.BOTTOM);

 		}
 	}
 	
 	public static void drawPager(Graphics g)
 	{
 		// The pager arrows sit at fixed screen edges, x 10 and 230, at mid-height 160.
 		GameScreen.arrowSprites[0].setPosition(10, 160);
 		GameScreen.arrowSprites[0].update();
 		GameScreen.arrowSprites[0].render(g);
 		GameScreen.arrowSprites[1].setPosition(230, 160);
 		GameScreen.arrowSprites[1].update();
 		GameScreen.arrowSprites[1].render(g);
 		int lineHeight=GameScreen.textPainter.lineHeight;
 		GameScreen.textPainter.setColor(0xffffff);
 		String pageString = TextCatalog.getText(ResourceData.pageTexts[curPage]);
 		// The page body wraps to 180 pixels and starts at x 30, three text lines down from the
 		// top.
 		pageString = GameScreen.textPainter.wrapText(pageString, 180);
 		GameScreen.textPainter.drawMultiLine(g, pageString, 30,lineHeight*3, Graphics.TOP | Graphics.LEFT);
 		// The page counter, such as "2/5", sits at the bottom centre.
 		GameScreen.textPainter.drawMultiLine(g, ((curPage+1) + "/" + ResourceData.pageTexts.length),120, 320, Graphics.HCENTER | Graphics.BOTTOM);
 	}
 	public void paintLabel(final String label, final int[] contentRect) {
 		// contentRect is read as x, y, width. The label is centred on the width, with its bottom
 		// headerHeight below the top.
 		int tx = contentRect[0] + (contentRect[2]>>1);
 		int ty = contentRect[1] + this.headerHeight;
 		FrameClock.graphics.setColor(0xff0000);
 		FrameClock.drawText(label, tx, ty, Graphics.HCENTER | Graphics.BOTTOM);
 	}

 	public boolean onKeyPressed(int keyCode) {
 		switch (GameScreen.stateWord>>16) {
 		case 1:
 			// The first key press in phase 1 only enables the dialog and is not passed on to the
 			// menu.
 			if (!isDialogEnabled) {
 				isDialogEnabled = true;
 				GameScreen.setEnabledKeys(true, false);
 			}
 			else {
 				
 				switch (menuMode) {
 				case 10:
 					// left, 2 and 4 turn back a page; right, 6 and 8 turn forward
 					switch (keyCode) {
 					case -3:
 					case Canvas.KEY_NUM2:
 					case Canvas.KEY_NUM4:
 						curPage--;
 						// Paging wraps both ways. With five pages, going back from page 0 gives
 						// page 4, and going forward from page 4 gives page 0.
 						if (curPage < 0) {
 							curPage = ResourceData.pageTexts.length-1;
 						}
 						break;
 					case -4:
 					case Canvas.KEY_NUM6:
 					case Canvas.KEY_NUM8:
 						curPage++;
 						if (curPage >= ResourceData.pageTexts.length) {
 							curPage = 0;
 						}
 						break;
 					default:
 						super.onKeyPressed(keyCode);
 						break;
 					}
 					break;
 				default:
 					super.onKeyPressed(keyCode);
 					break;
 				}
 			}
 			// Every branch returns true, so all keys count as consumed whatever the phase.
 			return true;
 		default:
 			return true;
 		}
 	}

 	public void depthChanged(int lastLevel) {
 		// At a depth greater than 0 both soft keys are enabled. At the top level only the first
 		// one is.
 		if (lastLevel > 0) {
 			GameScreen.setEnabledKeys(true, true);
 		}
 		else {
 			GameScreen.setEnabledKeys(true, false);
 		}
 	}

 	public void focusChanged(int[] prev, int[] current) {
 		// Preloads both icons into the cache, so the next paint finds them without a load.
 		if (prev != null) {
 			LoadImage(prev[1]);
 		}
 		if (current != null) {
 			LoadImage(current[1]);
 		}
 	}

 	public void loadItems() {
 		enterSubMenu(1);
 		disableLabel();
 		para.addElement("站位字符串");
 		if(!isDialogEnabled){
 			// Element 0 of the page spec is the shared image source, and the rest are resource
 			// names. Both buttons are sprites of the one cached page.
 			final String[] resCfg = ResourceData.pageSpecs[9];
 			final String[] resName = GameUtil.sliceStrings(resCfg, 1, resCfg.length-1);
 			CachedPage button = ResourceCache.acquire(resCfg[0], resName);
 			for (int k = 0; k < BTN_MSG_COUNT; k++) {
 				msgButtons[k] = DataReader.createSprite(button);
 				msgButtons[k].setAnimation(k, -1);
 			}
 			msgButtons[BTN_MSG_CANCEL].setPosition(BTN_MSG_LEFT, 106);
 			GameScreen.initStrings("确认","返回");
 			// Both soft keys stay off until the first key press enables the dialog.
 			GameScreen.setEnabledKeys(false,false);
 		}
 	}

 	public void releaseItems() {
 		Level[] buttons = msgButtons;
 		// Each button is released and nulled so that a later loadItems rebuilds it and updateLayout
 		// skips it meanwhile.
 		for (int i = 0; i < buttons.length; i++) {
 			if (buttons[i] != null) {
 				DataReader.release(buttons[i], true, true);
 				buttons[i].setSprite(null);
 				buttons[i] = null;
 			}
 		}
 		// The cache is emptied only after the enumeration finishes, so the Hashtable is not
 		// changed while its keys are being walked.
 		Enumeration imgKeys = imageCache.keys();
 		while (imgKeys.hasMoreElements()) {
 			final Integer index = (Integer) imgKeys.nextElement();
 			final Level img = (Level) imageCache.get(index);
 			DataReader.release(img, true, true);
 		}
 		imageCache.clear();
 	}
}
