/*
 * Runs a hierarchical menu built from a subclass's table of int rows. Column 0 goes to the header,
 * column 2 is the menu id, column 3 is the nesting level, column 4 indexes description text, and
 * the low bits of column 5 mark rows the cursor skips. showMenu copies one menu's rows into a
 * vector, and handleKey moves the cursor and pushes or pops up to four saved positions. paint
 * draws the rows on the top row's level and then scrolls by one row. init must run before showMenu
 * because it creates the vector and the stacks.
 */
package app.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Menu
{

    private static boolean initFlag = false;
    /**
     * Height in pixels of each drawn row.
     */
    public static int itemSpacing = 20;
    /**
     * Added to the layout's y to place the first row.
     */
    public static int menuOffsetY = 20;
    private int levCnt;
    /**
     * Number of rows on the level of the row where countSameLevel began.
     */
    private int levEntCnt;
    /**
     * When set, paint sends the text for currentIndex to setDescription; loadItem keeps it set
     * only while currentIndex is non-negative.
     */
    private boolean showDesc;
    private int currentId;
    private int currentIndex;
    /**
     * Rows copied from the getItems table by showMenu, in table order; itemCount tracks its size.
     */
    private Vector items;
    private int itemCount;
    private int cursorIndex;
    /**
     * Index of the first row paint draws.
     */
    private int topIndex;
    private int selectedRow;
    protected static int currentMenuId;
    /**
     * Parallel stacks of saved state, one slot per level pushed; handleKey never goes past depth
     * 4.
     */
    private int historyStack[];
    private int indexStack[];
    private int parentIds[];
    private int idStack[];
    private int stackDepth;
    public boolean running;
    /** Set while the menu is shown over play; cleared when the menu is left. */
    public boolean finished;
    /**
     * Last vertical step, -1 or 1; paint uses it to scroll when the cursor row was not drawn.
     */
    private int direction;
    protected boolean initialized;

    public abstract String getItemText(int index);

    public abstract int[][] getItems();

    public abstract int[] getLayout();

    /**
     * Decides whether confirming a row with no child rows ends the menu loop.
     */
    public abstract boolean isSelectable(int item[]);

    public abstract void drawHeader(Graphics g, int id);

    public abstract void drawItemRow(Graphics g, int row[], int mode, int x, int y, int width, int height);

    public abstract void setDescription(String text, int layout[]);

    /**
     * Called with the previous and the new cursor row after the cursor has moved.
     */
    public abstract void onEnter(int from[], int to[]);

    public abstract void onStackChanged(int depth);

    public abstract void onReset();

    public abstract void onInit();

    public Menu()
    {
        levCnt = 1;
        showDesc = false;
        currentId = currentIndex = -1;
        stackDepth = 0;
        running = false;
        direction = -1;
    }

    /**
     * Runs once until reset clears initialized; onInit runs after the stacks and the vector exist.
     */
    public final void init()
    {
        if(initialized)
            return;
        historyStack = new int[5];
        indexStack = new int[5];
        parentIds = new int[5];
        idStack = new int[5];
        items = new Vector();
        levCnt = 6;
        if(levCnt <= 0)
            levCnt = 1;
        onInit();
        initialized = true;
    }

    /**
     * onReset runs before any state is cleared. Clearing initialized makes the next init rebuild
     * the stacks and the vector.
     */
    public final void reset()
    {
        onReset();
        cursorIndex = topIndex = 0;
        stackDepth = 0;
        if(items != null)
            items.removeAllElements();
        itemCount = 0;
        currentIndex = -1;
        currentMenuId = -1;
        selectedRow = -1;
        initialized = false;
    }

    /**
     * onStackChanged is called even when the stack is empty and nothing is restored.
     */
    private void popState()
    {
        if(stackDepth > 0)
        {
            stackDepth--;
            currentIndex = indexStack[stackDepth];
            currentMenuId = idStack[stackDepth];
            // Unpacks the pair saved by handleKey: (3 << 16) + 1 restores cursor 3 and top 1.
            cursorIndex = historyStack[stackDepth] >> 16;
            topIndex = historyStack[stackDepth] & 0xFFFF;
            currentId = parentIds[stackDepth];
            countSameLevel(topIndex);
        }
        onStackChanged(stackDepth);
    }

    /**
     * onEnter fires only when the cursor actually moved.
     */
    private boolean moveSelection(int direction, boolean flag)
    {
        int oldCursorIndex = cursorIndex;
        boolean moved;
        if(moved = findNextVisible(direction, false, 0))
            onEnter((int[])items.elementAt(oldCursorIndex), (int[])items.elementAt(cursorIndex));
        return moved;
    }

    /**
     * Steps from the cursor (or from the top row when scrollTop is set) and checks at most
     * itemCount rows. The target is the start row's level plus levelDelta. An unflagged row deeper
     * than the target is skipped, a row on the target level is a match, and a shallower row ends
     * the scan with no match. Only a match moves cursorIndex or topIndex. For example, from level
     * 1 with levelDelta 1, a next row on level 2 matches, while a next row on level 1 stops the
     * scan.
     */
    private boolean findNextVisible(int direction, boolean scrollTop, int levelDelta)
    {
        int scanCount = 0;
        int idx = scrollTop ? topIndex : cursorIndex;
        boolean found = false;
        Vector list = items;
        int targetLevel = ((int[])list.elementAt(idx))[3] + levelDelta;
        int count = itemCount;
        while(scanCount++ < count && (idx += direction) >= 0 && idx < count)
        {
            int entry[] = (int[])list.elementAt(idx);
            // Rows with either of the two low bits of column 5 set are not stopped on.
            if((entry[5] & 3) != 0)
            {
                // A flagged row ends the scan without a match when the row after it is on the target
                // level; a flagged row at either end of the list has none after it.
                if(idx + direction < 0 || idx + direction >= count || ((int[])list.elementAt(idx + direction))[3] != targetLevel)
                    continue;
            } else
            {
                if(entry[3] > targetLevel)
                    continue;
                if(entry[3] >= targetLevel)
                    found = true;
            }
            break;
        }
        if(found)
            if(scrollTop)
            {
                topIndex = idx;
            } else
            {
                cursorIndex = idx;
                // On entering a child level the child row also becomes the top row, so the child
                // list is drawn from its start.
                if(levelDelta != 0)
                    topIndex = cursorIndex;
            }
        return found;
    }

    /**
     * Codes -3 and -1 and keys 2 and 4 move up; -4 and -2 and keys 6 and 8 move down; -6 confirms
     * and -7 goes back. Any other code returns false so the caller can handle it.
     */
    public boolean handleKey(int keyCode)
    {
        boolean flag = true;
        switch(keyCode)
        {
        case -3:
        case -1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM4:
            direction = -1;
            moveSelection(direction, false);
            break;

        case -4:
        case -2:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
            direction = 1;
            moveSelection(direction, false);
            break;

        case -6:
        {
            int currentItem[] = (int[])items.elementAt(cursorIndex);
            int submenuId = currentItem[2];
            int savedCursor = cursorIndex;
            // When four levels are already saved, the child is still entered but nothing is saved
            // for it, so back returns to the last saved level.
            boolean pushed = stackDepth < 4;
            if(pushed)
            {
                // Cursor index in the high 16 bits, top index in the low 16 bits.
                historyStack[stackDepth] = (cursorIndex << 16) + topIndex;
                indexStack[stackDepth] = currentIndex;
                parentIds[stackDepth] = currentId;
                idStack[stackDepth] = currentMenuId;
                stackDepth++;
            }
            onStackChanged(stackDepth);
            // No child row directly follows the cursor, so a push is undone. A selectable row
            // then ends the menu loop.
            if(!findNextVisible(1, false, 1))
            {
                if(pushed)
                    popState();
                if(isSelectable((int[])items.elementAt(cursorIndex)))
                    running = false;
            } else
            {
                Log.info("\u8FDB\u5165\u5B50\u83DC\u5355.");
                // submenuId is the column 2 value of the row confirmed, read before the cursor
                // moved; it is found in the full table, not in the vector.
                int idx = findItemIndex(submenuId);
                loadItem(idx);
                // Counts rows on the confirmed row's level, starting at that row.
                countSameLevel(savedCursor);
            }
        }
        break;

        case -7:
            if(stackDepth > 0)
                popState();
            else
                stop();
            break;

        default:
            flag = false;
            break;
        }
        return flag;
    }

    public final void stop()
    {
        running = false;
        finished = false;
    }

    /**
     * Walks cursorIndex from topIndex through rows on the top row's level and draws them until the
     * layout height (layout[3]) is filled, then restores both indices. After that it shifts
     * topIndex by one row: down when the cursor row lies past the bottom, up when it lies above
     * the layout top, and in the last move direction when the cursor row was not drawn.
     */
    public void paint(Graphics g)
    {
        Graphics screen = FrameClock.graphics;
        // The clip is set on the FrameClock graphics, not on g.
        screen.setClip(0, 0, 240, 320);
        int menuSize[] = getLayout();
        drawHeader(g, currentId);
        if(showDesc)
            setDescription(getItemText(currentIndex), menuSize);
        int count = 0;
        int backupCursorIndex = cursorIndex;
        // With at most one level, the list always starts at the cursor.
        if(levCnt <= 1)
            topIndex = cursorIndex;
        int backupTopIndex = topIndex;
        int x0 = menuSize[0];
        int y0 = menuSize[1] + menuOffsetY;
        int selectedY = -1;
        int lineHeight;
        lineHeight = itemSpacing;
        cursorIndex = topIndex;
        int level = ((int[])items.elementAt(cursorIndex))[3];
        for(int itemLimit = itemCount; y0 < menuSize[1] + menuSize[3] && count++ < itemLimit;)
        {
            int row[] = (int[])items.elementAt(cursorIndex);
            // Mode 1 marks the cursor row and mode 2 marks every other row.
            int mode = cursorIndex != backupCursorIndex ?
                       2 : 1;
            if(mode == 1)
                selectedY = y0;
            if(row[3] < level)
                break;
            if(row[3] > level)
            {
                continue;
            }
            drawItemRow(g, row, mode, x0, y0, menuSize[2], lineHeight);
            y0 += lineHeight;
            if(!findNextVisible(1, false, 0))
                break;
            if(cursorIndex == topIndex)
                break;
        }

        cursorIndex = backupCursorIndex;
        topIndex = backupTopIndex;
        if(selectedY >= 0)
        {
            int menuSize2[] = getLayout();
            if(selectedY >= menuSize2[1]) {
                // With layout y 40, height 200 and rows 20 high, a cursor row at y 280 gives 260 >
                // 240, so the top moves down one row.
                if(selectedY - lineHeight > menuSize2[1] + menuSize2[3])
                    findNextVisible(1, true, 0);
                return;
            }
            findNextVisible(-1, true, 0);
        } else {
            findNextVisible(direction, true, 0);
        }
    }

    /**
     * Finds the table row whose column 2 equals menuId and appends the rows after it, stopping at
     * the first row shallower than it; the found row itself is not copied. An unknown id is logged
     * and nothing changes. The step forward and then back leaves the cursor on a row it can stop
     * on, and onEnter fires if the backward step moved.
     */
    public final void showMenu(int menuId)
    {
        selectedRow = findItemIndex(menuId);
        if(selectedRow < 0)
        {
            Log.error("\u9519\u8BEF\u7684\u83DC\u5355ID " + menuId);
            return;
        }
        currentMenuId = menuId;
        int items2[][] = getItems();
        int itemCount2 = items2.length;
        int idx = selectedRow;
        int selectedRowLevel = items2[idx][3];
        for(int i = idx + 1; i < itemCount2; i++)
        {
            int item[];
            if((item = items2[i])[3] < selectedRowLevel)
                break;
            int position = itemCount;
            items.insertElementAt(item, position);
            itemCount++;
        }

        loadItem(idx);
        countSameLevel(0);
        cursorIndex = 0;
        findNextVisible(1, false, 0);
        moveSelection(-1, false);
    }

    /**
     * i indexes the getItems table, not the items vector.
     */
    private void loadItem(int i)
    {
        int currentItem[] = getItems()[i];
        currentMenuId = currentItem[2];
        currentIndex = currentItem[4];
        currentId = currentItem[0];
        if(showDesc)
            showDesc = currentIndex >= 0;
    }

    protected final void hideDesc()
    {
        showDesc = false;
    }

    /**
     * Counts rows on the level of row i, from i onward. The count stops at the first shallower
     * row, flagged or not, and flagged rows are not counted. For levels 1, 2, 1, 0 starting at 0
     * the result is 2.
     */
    private void countSameLevel(int i)
    {
        levEntCnt = 0;
        if(items == null)
            return;
        int firstItem[];
        int level = (firstItem = (int[])items.elementAt(i))[3];
        int idx = i;
        int itemLevel;
        for(int limit = itemCount; idx < limit;)
        {
            int item[];
            itemLevel = (item = (int[])items.elementAt(idx++))[3];
            if((item[5] & 3) != 0)
            {
                if(level > itemLevel)
                    return;
                continue;
            }
            if(level > itemLevel)
                break;
            if(level == itemLevel)
                levEntCnt++;
        }

    }

    /**
     * Linear search for the first table row whose column 2 equals id; -1 if there is none.
     */
    private int findItemIndex(int id)
    {
        int items[][] = getItems();
        int itemCount = items.length;
        for(int idx = 0; idx < itemCount; idx++)
            if(items[idx][2] == id)
                return idx;

        return -1;
    }

}
