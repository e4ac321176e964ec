/*
 * Provides an abstract one-item-at-a-time menu with a horizontal slide between items; subclasses
 * supply the table, viewport and drawing. Table rows are read as: column 0 background id, column 2
 * menu id, column 3 depth level, column 4 label index, and column 5, whose low two bits mark
 * special rows. open prepares storage and calls loadItems, which is expected to fill items, for
 * example through enterSubMenu. Key presses move the selection and start a slide that paint
 * advances 8 px per frame. Soft key 1 pushes the current position onto a small stack and descends
 * or fires onItemAction, and soft key 2 pops back.
 */
package cn.valnevel.app;

import java.util.Vector;

import app.ui2.FrameClock;
import app.ui2.Log;

import javax.microedition.lcdui.Graphics;

/**
 * 平滑滚屏菜单框架
 */
public abstract class ScrollMenu {
	/**
	 * 从数据表中取得一个菜单项
	 * itemIndex 项目索引号
	 * 
	 * @return 表项
	 */
	public final int[] getItem(int itemIndex) {
		// Throws ArrayIndexOutOfBoundsException for an index outside the loaded items.
		return (int [])items.elementAt(itemIndex);
	}
	
	// 项目滚屏时移动的距离
	public static int scrollRange = 20;
	// 上一个选定项目的索引
	public int prevIndex;
	// 当前项目和上一个项目的绘制偏移量，和滚屏参数
	int offsetY;
	private int prevOffsetY, scrollStep, scrollRemain;
	// 是否正在滚屏
	private boolean scrolling;
	/**
	 * When true, searches wrap from the last loaded item to the first and back.
	 */
	private static boolean wrapAround = true;
	// 项目高度和标签的垂直偏移
	public static int itemHeight = 20, headerHeight = 20;
	// 横向方向上目标区域上能够显示几个图标(默认为1)
	private int lineWidth = 1;
	private int sameRowCount;
	// 是否显示标签
	private boolean showLabelText = false;
	// 背景资源号和标签的文字索引号
	private int currentItemId = -1;
	private int currentLabelIndex = -1;
	// Vector数据表(存储展开多级菜单的项目)
	private Vector items;
	// 总共菜单项的数目
	private int itemCount;
	// 定义选定的菜单项目索引和游标所在位置
	public int selectedIndex;
	private int cursorIndex;
	// 菜单在数据表中的索引和菜单ID
	protected int menuIndex, menuMode;
	// 堆栈中记录的位置索引
	private int[] stackPos;
	private int[] stackLabel;
	private int[] stackMode;
	private int[] stackTarget;
	// 堆栈深度
	private int stackDepth = 0;
	// 上次翻卷的方向(1=顺翻，-1=反翻)
	private int lastDir = -1;
	// 定义标志菜单初始化是否完成
	private boolean initialized;

	/**
	 * 取得标签文字
	 * @param labelIndex
	 * @return
	 */
	public abstract String itemCaptionById(int labelIndex);

	/**
	 * 菜单数据表
	 * @return
	 */
	public abstract int[][] getItemTable();

	/**
	 * 菜单显示区域
	 * @return
	 */
	public abstract int[] getViewport();

	/**
	 * 项目选择事件
	 * @param item
	 * @return
	 */
	public abstract boolean onItemAction(int [] item);
	
	/**
	 * 每帧绘制前更新布局
	 */
	public abstract void updateLayout();

	/**
	 * 绘制背景
	 * @param g
	 * @param resId
	 */
	public abstract void paintBackground(Graphics g,int resId);

	/**
	 * 绘制一个菜单项目
	 * @param g
	 * @param item
	 * @param x 横向偏移坐标
	 * @param y
	 * @param width
	 * @param height
	 */
	public abstract void paintItem(Graphics g, int[] item, int x, //
			int y, int width, int height);
	
	/**
	 * 绘制项目文字
	 * @param label
	 * @param pos
	 */
	public abstract void paintLabel(String label, int[] pos);

	/**
	 * 项目焦点改变事件
	 * @param previous
	 * @param focus
	 */
	public abstract void focusChanged(int[] previous,int[] focus);
	
	/**
	 * 堆栈深度改变事件
	 * @param depth
	 */
	public abstract void depthChanged(int depth);
	
	/**
	 * 释放菜单资源
	 */
	public abstract void releaseItems();

	/**
	 * 载入菜单项目
	 */
	public abstract void loadItems();

	/**
	 * 打开菜单，加载资源
	 */
	public final void open() {
		// Calling open again is ignored until close clears initialized. The four stacks hold 5
		// entries, while pushes stop at depth 4.
		if (initialized) return;
		stackPos = new int[5];
		stackLabel = new int[5];
		stackTarget = new int[5];
		stackMode = new int[5];
		items = new Vector();
		lineWidth = 6;
		if (lineWidth <= 0) {
			lineWidth = 1;
		}
		// 载入所有菜单选项
		loadItems();
		// Starts the outgoing-item offset half a scroll range to the left, -10 with the default
		// 20.
		prevOffsetY -= (scrollRange >> 1);
		initialized = true;
	}

	public final void close() {
		// 释放菜单及数据
		releaseItems();
		cursorIndex = 0;
		selectedIndex = 0;
		stackDepth = 0;
		if (items != null) items.removeAllElements();
		itemCount = 0;
		currentLabelIndex = -1;
		menuIndex = -1;
		menuMode = -1;
		initialized = false;
	}

	/**
	 * 后退菜单
	 */
	private void goBack() {
		// 回到父菜单
		if (stackDepth > 0) {
			// Restores the state saved by soft key 1 and recounts same-level rows from the
			// restored cursor. The depth notification is sent even when the stack was already
			// empty.
			stackDepth--;
			currentLabelIndex = stackLabel[stackDepth];
			menuMode = stackMode[stackDepth];
			selectedIndex = (stackPos[stackDepth] >> 16);
			cursorIndex = (stackPos[stackDepth] & 0x0ffff);
			currentItemId = stackTarget[stackDepth];
			this.countSameRow(cursorIndex);
		}
		// 返回菜单事件通知
		depthChanged(stackDepth);
	}

	/**
	 * 移动游标焦点
	 * @param dir
	 * @param doChange
	 * @return
	 */
	private boolean moveFocus(int dir, boolean doChange) {
		int last = selectedIndex;		
		boolean changed = false;
		// prevIndex is set even when nothing moves, so paint always slides from the item that was
		// selected before the key.
		prevIndex = last;
		if(changed=findNextItem(dir,false, 0)) {
			focusChanged((int[]) items.elementAt(last) //
					, (int[]) items.elementAt(selectedIndex));
		}		
		return changed;
	}

	/**
	 * 查找下一个项目
	 * @param dir 方向
	 * @param cursor 是否移动游标
	 * @param pos 目标层级的偏移
	 * @return
	 */
	private boolean findNextItem(int dir, boolean cursor, int pos) {
		boolean changed = false;
		int index = (cursor ? cursorIndex : selectedIndex), count = 0;
		Vector items = this.items;
		int[] prev;
		// The search goal is the start item's level plus pos; pos 1 looks for a child, and pos 0
		// looks for a sibling.
		int targetPosAt = ((int[]) items.elementAt(index))[3] + pos;
		int c =  itemCount;
		while (count++ < c) {
			index += dir;
			if (wrapAround == true) {
				if (index < 0) {
					index += c;
				}
				if (index >= c) {
					index -= c;
				}
			} else {
				if (index < 0 || index >= c) break;
			}
			// 带标记的项目，由其后一项的层级决定是否停下
			int[] nextData;
			// A flagged row is never chosen itself. The search stops without a match when the next
			// row in the same direction sits exactly at the goal level.
			if (((((int[]) items.elementAt(index))[5]) & 0x03) != 0) {
				nextData = (int[]) items.elementAt(index + dir);
				if (nextData[3] == targetPosAt) break;
				continue;
			} else {
				prev = (int[]) items.elementAt(index);
				// Deeper rows are skipped. The first row at or above the goal level ends the
				// search, and only an exact level match counts: from level 1 looking for 2, a
				// following level-2 row is chosen, but a level-1 row means there is no child.
				if (prev[3] <= targetPosAt) {
					// 找到了目标层级的项目
					if (prev[3] >= targetPosAt) {
						changed = true;
					}
					break;
				}
			}
		}
		if (changed) {
			if (cursor == true) {
				// 只设置游标的位置
				cursorIndex = index;
			} else {
				selectedIndex = index;
				// When descending, the cursor is moved to follow the new selection.
				if (pos != 0) cursorIndex = selectedIndex;
			}
		}
		return changed;
	}

	/**
	 * 按键处理
	 * @param key
	 * @return 是否已处理
	 */
	public boolean onKeyPressed(int key) {
		// Returns false only for keys not handled by the switch. Navigation keys are still
		// reported as handled while a slide is running, even though they are ignored.
		boolean processed = true;
		switch (key) {
		case -7: {
			// 软键2
			if (stackDepth > 0) {
				goBack();
			}
		}
			break;
		case -6: {
			// 软键1
			if (scrolling) break;
			scrollRemain = 0;
			offsetY = (getViewport())[0];
			// 进入一个子菜单
			int[] item = (int[]) items.elementAt(selectedIndex);
			int targetId = item[2];
			int position = selectedIndex;
			if (stackDepth < 4) {
				// Packs selection and cursor into one int: selection 3 and cursor 5 give (3<<16)+5
				// = 196613, which goBack splits with >>16 and &0xffff. Both indexes must stay
				// below 65536.
				stackPos[stackDepth] = (selectedIndex << 16) + cursorIndex;
				stackLabel[stackDepth] = currentLabelIndex;
				stackTarget[stackDepth] = currentItemId;
				stackMode[stackDepth] = menuMode;
				stackDepth++;
			}
			// 菜单项目改变事件通知
			depthChanged(stackDepth);			
			// 查找下一级的子项目
			if (!findNextItem(1,false, 1)) {
				// No child was found, so the push just made is undone and the selected row is
				// treated as a leaf action.
				goBack();
				onItemAction((int[]) items.elementAt(selectedIndex));
			} else {
				Log.debug("进入子菜单.");
				// 载入子菜单状态
				loadItemState(findItemIndexById(targetId));
				// 统计同级项目数
				this.countSameRow(position);
			}
		}
			break;
		case -2:
		case -4: 
		case '6':
		case '8': {
			// 选择下一个所关联的项目
			if (scrolling) break;
			lastDir = 1;
			moveFocus(lastDir,false);
			scrolling = true;
			prevOffsetY = offsetY;
			// The incoming item starts scrollRange px to the right. paint then steps it -8 per
			// frame: offsets 20 -> 12 -> 4, and on the third frame scrollRemain drops to -4 and
			// the offset snaps to viewport x.
			offsetY = (getViewport())[0] + scrollRange;
			scrollRemain = scrollRange;
			scrollStep = -8;
		}
			break;
		case -1:
		case -3: 
		case '2':
		case '4': {
			// 选择上一个所关联的项目
			if (scrolling) break;
			lastDir = -1;
			moveFocus(lastDir,false);
			scrolling = true;
			prevOffsetY = offsetY;
			offsetY = (getViewport())[0] - scrollRange;
			scrollRemain = scrollRange;
			scrollStep = 8;
		}
			break;
		default: {// 其他
			processed = false;
		}
		}
		return processed;
	}

	public void paint(Graphics g) {
		// 裁剪区域
		FrameClock.graphics.setClip(0, 0, 240, 320);
		int[] rect = getViewport();

		updateLayout();

		// 绘制背景
		paintBackground(g,this.currentItemId);
		// 如果开启显示标签
		if (showLabelText) {
			// 绘制标签
			paintLabel(itemCaptionById(currentLabelIndex), rect);
		}
		// 保存当前的索引号
		int savedSelected = this.selectedIndex;
		if (lineWidth <= 1) {
			this.cursorIndex = this.selectedIndex;
		}
		int savedIndex = this.cursorIndex;
		// Both items are drawn on the same row, at the viewport's top y; only their x offsets
		// differ.
		int y = rect[1];
		int selectedY = -1;
		int height = itemHeight;
		// Drawing uses the cursor as the selection, and both indexes are restored after drawing.
		this.selectedIndex = this.cursorIndex;
		Vector items = this.items;
		// 索引无效时在此抛出异常
		items.elementAt(this.selectedIndex);
		// 只在项目区域内绘制
		FrameClock.graphics.setClip(rect[0] - (scrollRange >> 1), rect[1] - (itemHeight >> 1), scrollRange, height << 1);
		// The clip box is scrollRange wide and two item heights tall, centred on the viewport's x
		// and starting half an item above its y.
		if (scrollRemain > 0) {
			scrollRemain -= 8;
			if (scrollRemain <= 0) {
				// 归位
				offsetY = getViewport()[0];
				scrolling = false;
			} else {
				// 滚屏
				offsetY += scrollStep;
				prevOffsetY += scrollStep;
			}
		}
		// 先画移出的项目，再画移入的项目
		paintItem(g, (int[]) items.elementAt(prevIndex), prevOffsetY, y, rect[2], height);
		// The outgoing item is drawn first so that the incoming item is drawn over it.
		int[] current = (int[]) items.elementAt(this.selectedIndex);
		if (this.selectedIndex == savedSelected) {
			selectedY = y;
		}
		paintItem(g, current, offsetY, y, rect[2], height);
		FrameClock.graphics.setClip(0, 0, 240, 320);

		this.selectedIndex = savedSelected;
		this.cursorIndex = savedIndex;
		// When cursor and selection match, the cursor steps forward only if the row lies below the
		// viewport bottom, or back if it lies above the top. Otherwise the cursor steps in the
		// last scroll direction.
		if (selectedY >= 0) {
			int[] viewport = getViewport();
			if (y >= viewport[1]) {
				if (y - height > viewport[1] + viewport[3]) {
					findNextItem(1,true,  0);
				}
				return;
			}
			findNextItem(-1,true, 0);
		} else {
			findNextItem(lastDir,true, 0);
		}
	}

	/**
	 * 进入一个子菜单
	 * @param menuId
	 */
	public final void enterSubMenu(int menuId) {
		// Items are appended after itemCount, so calling this twice without close() duplicates them.
		menuIndex = findItemIndexById(menuId);		
		// An unknown id leaves the menu unchanged except for menuIndex, which is set to -1.
		if (menuIndex < 0) {
			Log.error("错误的菜单ID " + menuId);
			return;
		}
		menuMode = 1;
		int[][] menuItems = getItemTable();
		int count = menuItems.length;
		int[] prev = menuItems[menuIndex];
		int level = prev[3];
		for (int i = menuIndex + 1; i < count; i++) {
			int[] item = menuItems[i];
			// Every following row at the entry's level or deeper is copied, which includes its
			// siblings. Copying stops at the first shallower row.
			if (item[3] < level)
				break;
			items.insertElementAt(item, itemCount++);
		}
		loadItemState(menuIndex);
		this.countSameRow(0);
		this.selectedIndex = 0;
		// Searching forward and then back settles the selection on a same-level item and fires
		// focusChanged, which also sets prevIndex for the first paint.
		findNextItem(1,false, 0);
		this.moveFocus(-1,false);
	}

	private void loadItemState(int itemIndex) {
		// menuMode takes the row's id. A negative label index turns label display off; a
		// non-negative one leaves the flag as it was.
		int[] item = getItemTable()[itemIndex];
		menuMode = item[2];
		currentLabelIndex = item[4];
		currentItemId = item[0];
		if (showLabelText) {
			showLabelText = (currentLabelIndex >= 0) ? true : false;
		}
	}

	protected final void disableLabel() {
		showLabelText = false;
	}

	/**
	 * Counts rows at the start row's level, stopping at the first shallower row. With levels
	 * 1,2,2,1,0 from index 0 the count is 2, and the scan stops at the 0.
	 */
	private void countSameRow(int index) {
		// 统计与起始项目同级的项目数
		sameRowCount = 0;
		if (items == null) return;
		int[] data = (int[])items.elementAt(index);
		int level = data[3];
		for (int d = index; d < itemCount; d++) {
			data = (int[])items.elementAt(d);
			if ((data[5] & 0x03) != 0) {
				if (level > data[3]) return;
			} else {
				// 比较层级
				if (level > data[3]) break;
				if (level == data[3]) {
					sameRowCount++;
				}

			}
		}

	}

	/**
	 * 通过菜单ID查找项目索引
	 * @param menuId
	 * @return
	 */
	private int findItemIndexById(int menuId) {
		// Linear scan over column 2 that returns the first matching row, or -1 when no row
		// matches.
		int[][] menuItems = getItemTable();
		int count = menuItems.length;
		for (int i = 0; i < count; i++) {
			if (menuItems[i][2] == menuId) {
				return i;
			}
		}
		return -1;
	}

}
