/*
 * Draws the tab bar of a TabBar2 owner onto a Graphics and records in public fields which slots
 * were drawn and where the tab area lies. paint reads the owner's focus, current index, open-tab
 * flags, scroll offset, colors, pending ids, blink state and sand-glass frame, and it rewrites the
 * owner's images array. A focused owner, or current index 1, gets only a background fill. A single
 * open tab gets a title bar. Otherwise a window of open tabs is drawn with the selected one
 * raised, icons drawn last, left and right arrows, a mail icon and a sand glass. Key and pointer
 * events reach the host's focus item only when the host reports no tabs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBarPainter
{
private final TabBar2 owner;
protected TabBarPainter(TabBar2 owner)
    {
    this.owner = owner;
    }


protected void paint(Graphics g, int w, int h)
    {
    // A height of exactly 146 first calls onLeave on the owner's view, which must be a
    // LifecycleCallback or the cast fails.
    if (h == 146)
        ((LifecycleCallback)owner.view).onLeave();
    // In this case only the background is filled: no icons are changed and tabIndexes keeps its
    // previous value.
    if (owner.focused || owner.currentIndex == 1)
        {
        g.setColor(owner.bgColor);
        g.fillRect(0, 0, w, h);
        return;
        }
        // All four sand-glass frames are fetched on every paint. sandGlass1 also sets the left
        // offset of both arrows in the multi-tab path.
        Image sandGlass1 = ImageResources.getIcon("SANDGLASS1");
        Image sandGlass2 = ImageResources.getIcon("SANDGLASS2");
        Image sandGlass3 = ImageResources.getIcon("SANDGLASS3");
        Image sandGlass4 = ImageResources.getIcon("SANDGLASS4");
        Image currentSandGlass = null;
        Image selectedChatImage = null;
        Image selectedListImage = null;
        Image unselectedChatImage = null;
        Image unselectedListImage = null;
        // An average color above 160 counts as a light bar, so selected icons are black and
        // unselected ones white; at 160 or below it is the reverse.
        if (owner.avgColor > 160)
        {
            selectedListImage = ImageResources.getIcon("LIST_BLACK");
            unselectedListImage = ImageResources.getIcon("LIST_WHITE");
            selectedChatImage = ImageResources.getIcon("CHAT_BLACK");
            unselectedChatImage = ImageResources.getIcon("CHAT_WHITE");
        }
        else
        {
            selectedListImage = ImageResources.getIcon("LIST_WHITE");
            unselectedListImage = ImageResources.getIcon("LIST_BLACK");
            selectedChatImage = ImageResources.getIcon("CHAT_WHITE");
            unselectedChatImage = ImageResources.getIcon("CHAT_BLACK");
        }
        // Slot 0 always gets the list icon and slots 1 to 42, as far as the bar has them, get the
        // chat icon. Slots from 43 up keep the image they already hold.
        owner.images[0] = unselectedListImage;
        for(int i=1; i<43 && i<owner.images.length; i++)
            {
            owner.images[i] = unselectedChatImage;
            }
        // No open tabs is rejected here, after the images array has already been rewritten.
        if (owner.selectedCount == 0)
            throw new IllegalStateException("TabBar:TabItemHandler:paint _openTabs==0");
        // In the single-tab path tabIndexes holds only the current index. An exception here is
        // logged and does not return, so drawing falls through to the multi-tab code below.
        try
            {
            if (owner.selectedCount == 1)
                {
		tabIndexes = new int[1];
		tabIndexes[0] = owner.currentIndex;
                // Frames 1 to 4 pick a sand-glass image. Any other value leaves currentSandGlass
                // null, and the list icon and title below are then skipped.
                switch(owner.sandGlassFrame)
                    {
                    case 1: currentSandGlass = sandGlass1; break;
                    case 2: currentSandGlass = sandGlass2; break;
                    case 3: currentSandGlass = sandGlass3; break;
                    case 4: currentSandGlass = sandGlass4; break;
                    default: break;
                    }
                g.setColor(owner.bgColor);
                g.fillRect(0, 0, w, h);
                g.setColor(owner.fgColor);
                Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                g.setFont(f);
                g.setColor(owner.focusColor);
                if (owner.sandGlassRunning)
                    g.drawImage(currentSandGlass, 0, h/2, Graphics.LEFT|Graphics.VCENTER );
                // The list icon and the title are placed after the sand-glass width. For example,
                // a 16-wide glass and a 20-wide icon put the icon at x = 5+16 = 21 and the title
                // at x = 5+16+20+10 = 51.
                if (selectedListImage != null && currentSandGlass != null)
                    {
                    g.drawImage(selectedListImage, 5 + currentSandGlass.getWidth(), h/2-selectedListImage.getHeight()/2+1, Graphics.TOP|Graphics.LEFT);
                    g.drawString(owner.title, 5 + currentSandGlass.getWidth() + selectedListImage.getWidth()+10, h/2-f.getHeight()/2, Graphics.TOP|Graphics.LEFT);
                    }
                // The focus color set above also draws the bottom line that closes the single bar.
                g.drawLine(0, h-1, w, h-1);
		return;
		}
	} catch (Exception e) {
            ErrorLog.logError("TabBar:TabItemHandler:paint: error painting single bar:", e);
	}
        
        // The yellow chat icon is used both as the right-hand mail icon and, while blinking, as
        // the icon of pending tabs; its width reserves room at the right end.
        Image unselectedPhoneImage = ImageResources.getIcon("CHAT_YELLOW");
        int headerTriangleHeight = FringMidlet.getIconSize();
        int headerTriangleWidth = headerTriangleHeight / 2;
        int margin = 0;
        int indicatorY = (h - headerTriangleHeight) / 2;
        int halfSpace = FringMidlet.getSpacing();
        int selRadius = FringMidlet.getCornerRadius();
        int selTriangleWidth = FringMidlet.getGap(); // offset of rounded corner triangles
        int mailIconWidth = unselectedPhoneImage.getWidth();
        // The left area is the sand-glass width, or the mail icon width if that frame is missing,
        // with halfSpace on each side.
        int phoneIconWidth = sandGlass1 != null ? halfSpace + sandGlass1.getWidth() + halfSpace : 
                    halfSpace + mailIconWidth + halfSpace;
        // At most five tabs are shown and tabIndexes gets showTabs entries, so selectedCount must
        // not be lower than the number of open tabs the loop records.
        int showTabs = owner.selectedCount < 5 ? owner.selectedCount : 5;
	tabIndexes = new int[showTabs];
	try
            {
            int top = 0;
            int left = 0;
            int right = w + FringMidlet.getEdgeOffset();
            int firstOpenTab = -1;
            int lastOpenTab = 0;
	    int selectedIndicatorX = 0;
            int selectedIndicatorY = top;
            Vector vectorTiles = new Vector();
	    g.setColor(owner.bgColor);
	    g.fillRect(left, top, w, h);
	    // Tabs start after the left area, a halfSpace, the left arrow's width and another
	    // halfSpace; tabsEnd keeps this starting x.
	    int curX = left+phoneIconWidth+halfSpace+headerTriangleWidth+halfSpace;
            tabsEnd = curX;
            if (FringMidlet.getIndicatorOffset() == 0)
                selectedIndicatorY = top;
            else
                selectedIndicatorY = top + (FringMidlet.getIndicatorOffset() / 2);
	    g.setColor(owner.focusColor);
	    g.drawLine(left, h-1, w-5, h-1);
	    g.setColor(owner.bgColor);
            int tabHeight = h;
            // spareSpace is what remains for tabs after the right arrow, the mail icon and their
            // spacing. For example, w=240, curX=40, halfSpace=2, arrow width 6 and mail width 16
            // give 240-(40+2+6+2+16+2)=172, so three tabs get 172/3=57 pixels each.
            spareSpace = w - (curX + halfSpace + headerTriangleWidth + halfSpace + mailIconWidth + halfSpace);
            tabsWidth = tabsEnd + spareSpace;
	    int tabWidth = spareSpace / showTabs - margin;
            Image currentIcon = selectedListImage;
            int nextIdx = 0;
            int tabCount = 0;
            // nextIdx counts the open tabs seen so far. A tab is drawn only when scrollOffset <=
            // count < scrollOffset+5, so an offset of 1 shows the first through fifth open tabs.
            // The loop stops at the first open tab past the window, which leaves nextIdx one
            // beyond it.
            for (int i=0; i<owner.images.length; i++)
                {
                if (owner.selected[i])
                    {
                    nextIdx++; // count open tabs so those before the scroll offset are skipped
                    if (nextIdx >= owner.scrollOffset)
                        {
                        if (nextIdx - owner.scrollOffset >= 5)
                            break;
                        if (firstOpenTab == -1)
                            firstOpenTab = i;
                        lastOpenTab = i;
                        Image aTab = owner.images[i];
			tabIndexes[tabCount++] = i;
                        // Unselected tabs are filled in the foreground color as a rounded block
                        // with a square bottom. The selected tab is only located here and is drawn
                        // after the loop.
                        if (owner.currentIndex != i)
                            {
                            g.setColor(owner.fgColor);
                            g.fillRect(curX, tabHeight-1-selRadius/2, tabWidth, tabHeight-1);
                            g.fillRoundRect(curX, selectedIndicatorY+1, tabWidth, tabHeight-1, selRadius, selRadius);
                            }
                        else
                            {
                            // A slot from 43 up shows its own stored image when selected. Lower
                            // slots switch to the selected version of the list or chat icon.
                            if (i >= 43)
                                currentIcon = aTab;
                            selectedIndicatorX = curX;
                            if (aTab == unselectedListImage)
                                currentIcon = selectedListImage;
                            else if (aTab == unselectedChatImage)
                                currentIcon = selectedChatImage;
                            }
			// While blinking, a tab whose slot indexOfId finds in pendingIds shows the yellow chat
			// icon.
			if (owner.blinkOn && owner.indexOfId(owner.pendingIds, i) != -1)
			    aTab = ImageResources.getIcon("CHAT_YELLOW");
			// The icon is centered using the slot's stored image width and queued rather than
			// drawn. Only unselected icons are queued here; the selected icon is queued after the
			// loop.
			TileSpec le = new TileSpec(this, aTab, curX+(tabWidth-owner.images[i].getWidth())/2, 
						   (selectedIndicatorY+tabHeight)/2+1, Graphics.LEFT|Graphics.VCENTER);
                        if (owner.currentIndex != i)
			    vectorTiles.addElement(le);
                        curX += tabWidth + margin;
			}
                    }
                }
            // The selected tab is widened by selTriangleWidth on each side so its arcs reach over
            // its neighbors, then trimmed where it has none. For example, with tabWidth 57 and a
            // gap of 4, a middle tab is 65 wide and starts 4 to the left, a first tab is 61 wide
            // and is not shifted, and a tab that is both first and last is 57 wide.
            int tbWidth = tabWidth+selTriangleWidth*2; // bring arc left to curve next to preceeding tab
            if (owner.currentIndex != firstOpenTab)
                selectedIndicatorX -= selTriangleWidth;
            else
                tbWidth -= selTriangleWidth;
            if(owner.currentIndex == lastOpenTab)
                tbWidth -= selTriangleWidth;
            // The selected tab is filled with the background color. Its outline is drawn in the
            // focus color with a height reaching past the bar's height.
            g.setColor(owner.bgColor);
            // fill main part of tab
            g.fillRect(selectedIndicatorX, tabHeight-1-selRadius/2, 
                       tbWidth, tabHeight-1);
            g.fillRoundRect(selectedIndicatorX, selectedIndicatorY+1, 
                            tbWidth, tabHeight+1, selRadius, selRadius);
            // draw tab
	    g.setColor(owner.focusColor);
            g.drawRoundRect(selectedIndicatorX, selectedIndicatorY, 
                            tbWidth, tabHeight+3, selRadius, selRadius);
	    int triangleX = 0;
	    int triangleY = 0;
	    triangleX = selectedIndicatorX; 
	    vectorTiles.addElement(new TileSpec(this, currentIcon, selectedIndicatorX+(tbWidth-owner.images[owner.currentIndex].getWidth())/2, 
                                                (selectedIndicatorY+tabHeight)/2+1, Graphics.LEFT|Graphics.VCENTER));
            g.setColor(owner.bgColor);
            // This clears the strip inside the outline and small squares just outside both lower
            // corners, which also erases the focus line drawn earlier under the selected tab.
            g.fillRect(selectedIndicatorX+1, tabHeight-1-selRadius/2, tbWidth-1, tabHeight-1);
            g.setColor(owner.bgColor);
            g.fillRect(triangleX-selRadius/2, triangleY+tabHeight-selRadius/2, selRadius/2+1, selRadius/2+1);
            g.fillRect(triangleX+tbWidth, triangleY+tabHeight-selRadius/2, selRadius/2, selRadius/2+1);
            // A first tab gets an outlined curve on its left; on its right it gets a filled
            // foreground corner when more tabs follow, or an outlined curve when it is also last.
            // Any other tab gets a filled foreground corner on its left, and on its right an
            // outlined curve if it is last or a filled corner if it is not.
            if (owner.currentIndex == firstOpenTab)
                {
                g.setColor(owner.focusColor);
                g.drawRoundRect(triangleX-selRadius, triangleY+tabHeight-selRadius-1, 
                                selRadius, selRadius, selRadius/2+2, selRadius/2+2);
                // clear inside the triangle
                g.setColor(owner.bgColor);
                g.fillRect(triangleX-selRadius, triangleY+tabHeight-selRadius-2, 
                           selRadius, selRadius/2);
                g.fillRect(triangleX-selRadius, triangleY+tabHeight-selRadius-1, 
                           selRadius/2, selRadius);
                if (owner.currentIndex != lastOpenTab)
                    {
                    g.setColor(owner.fgColor);
                    g.fillRoundRect(triangleX+tbWidth, triangleY+tabHeight-selRadius, 
                                    selRadius, selRadius, selRadius/2, selRadius/2);
                    }
                else
                    {
                    g.setColor(owner.focusColor);
                    g.drawRoundRect(triangleX+tbWidth, triangleY+tabHeight-selRadius-1, 
                                selRadius, selRadius, selRadius/2+2, selRadius/2+2);
                    g.setColor(owner.bgColor);
                    g.fillRect(triangleX+tbWidth+1, triangleY+tabHeight-selRadius-2, 
                           selRadius+2, selRadius/2);
                    g.fillRect(triangleX+tbWidth+selRadius/2, triangleY+tabHeight-selRadius-1, 
                           selRadius/2+2, selRadius);
                    }
                }
            else
                {
                if (owner.currentIndex == lastOpenTab)
                    {
                    g.setColor(owner.focusColor);
                    g.drawRoundRect(triangleX+tbWidth, triangleY+tabHeight-selRadius-1, 
                                selRadius, selRadius, selRadius/2+2, selRadius/2+2);
                    // clear inside the triangle
                    g.setColor(owner.bgColor);
                    g.fillRect(triangleX+tbWidth+1, triangleY+tabHeight-selRadius-2, 
                           selRadius+2, selRadius/2);
                    g.fillRect(triangleX+tbWidth+selRadius/2, triangleY+tabHeight-selRadius-1, 
                           selRadius/2+2, selRadius);
                    }
                else
                    {
                    g.setColor(owner.fgColor);
                    g.fillRoundRect(triangleX+tbWidth, triangleY+tabHeight-selRadius, 
                                    selRadius, selRadius, selRadius/2, selRadius/2);
                    }
                g.setColor(owner.fgColor);
                g.fillRoundRect(triangleX-selRadius+1, triangleY+tabHeight-selRadius, 
                                    selRadius, selRadius, selRadius/2, selRadius/2);
                }
	    // Queued icons are drawn after all tab shapes so they sit on top, with the unselected
	    // icons first and the selected icon last.
	    for (int i=0; i<vectorTiles.size(); i++)
		{
		g.drawImage(((TileSpec)vectorTiles.elementAt(i)).getImage(), 
			    ((TileSpec)vectorTiles.elementAt(i)).getTileX(), 
			    ((TileSpec)vectorTiles.elementAt(i)).getTileY(), 
			    ((TileSpec)vectorTiles.elementAt(i)).getTileSize() 
			    );
		}
            int halfHeaderTriangleHeight = headerTriangleHeight/2;
            // The two indicator offset terms cancel, so this equals indicatorY as long as
            // getIndicatorOffset returns the same value on both calls.
            int tindicatorY = selectedIndicatorY+(indicatorY-(FringMidlet.getIndicatorOffset() == 0 ? 0 : (FringMidlet.getIndicatorOffset()/2)));
            // At current index 0 the left arrow is painted in the background color to hide it.
            // Otherwise it is filled in the foreground color, or in the background color while
            // blink is off and the first pending id lies before the first visible tab.
            if (owner.currentIndex < 1)
                {
                if (owner.pendingIds.size() > 0)
                    {
                    }
                // erase the left arrow
                g.setColor(owner.bgColor);
                g.drawLine(headerTriangleWidth, tindicatorY+halfHeaderTriangleHeight+1, headerTriangleWidth+headerTriangleWidth, tindicatorY+1);
                g.drawLine(headerTriangleWidth, tindicatorY+halfHeaderTriangleHeight+1, headerTriangleWidth+headerTriangleWidth, tindicatorY+headerTriangleHeight+1);
                g.drawLine(headerTriangleWidth+headerTriangleWidth, tindicatorY+1, headerTriangleWidth+headerTriangleWidth, tindicatorY+headerTriangleHeight+1);
                // Both arrow branches use sandGlass1's width, so that frame must be loaded for
                // this path; a failure is caught below, logged and rethrown.
                g.fillTriangle(1+sandGlass1.getWidth(), tindicatorY+halfHeaderTriangleHeight+1, 
                              1+headerTriangleWidth+sandGlass1.getWidth(), tindicatorY+1, 
                            1+headerTriangleWidth+sandGlass1.getWidth(), tindicatorY+headerTriangleHeight+1);
                }
            else    
                {
                int listColor = owner.fgColor;
                if (!owner.blinkOn && !owner.pendingIds.isEmpty())
                    if (((Integer)owner.pendingIds.firstElement()).intValue() < firstOpenTab)
                        listColor = owner.bgColor;
                g.setColor(listColor);
                g.fillTriangle(headerTriangleWidth+sandGlass1.getWidth(), tindicatorY+halfHeaderTriangleHeight+1, 
                              headerTriangleWidth+headerTriangleWidth+sandGlass1.getWidth(), tindicatorY+1, 
                            headerTriangleWidth+headerTriangleWidth+sandGlass1.getWidth(), tindicatorY+headerTriangleHeight+1);
                }
            // The mail icon sits at the right edge shifted by the edge offset and is drawn only
            // while blinkOn is set.
            int mailIconX = right-(unselectedPhoneImage.getWidth()+1);
            if (owner.blinkOn)
		{
                g.drawImage(unselectedPhoneImage, mailIconX-halfSpace, 
                            (tindicatorY-indicatorY+tabHeight)/2+1, Graphics.LEFT|Graphics.VCENTER);
                }
            if (owner.sandGlassRunning)
                {
                // The running sand glass is drawn over the left area after everything else, with
                // the same frame choice as the single-tab path.
                switch(owner.sandGlassFrame)
                    {
                    case 1: currentSandGlass = sandGlass1; break;
                    case 2: currentSandGlass = sandGlass2; break;
                    case 3: currentSandGlass = sandGlass3; break;
                    case 4: currentSandGlass = sandGlass4; break;
                    default: break;
                    }
                g.drawImage(currentSandGlass, 0, h/2, Graphics.LEFT|Graphics.VCENTER );
                }
            // right arrow, hidden when the last visible tab is selected
            int indicatorX = halfSpace+this.tabsWidth;
	    // The arrow is shown when the current tab lies left of the last visible tab, or when the
	    // loop stopped at an open tab beyond the window. It is painted in the background color
	    // while blink is off and the last pending id lies right of the last visible tab.
	    if (owner.currentIndex < lastOpenTab || nextIdx-owner.scrollOffset >= 5)
		{
		int listColor = owner.fgColor;
		if (!owner.blinkOn && !owner.pendingIds.isEmpty())
		    if (((Integer)owner.pendingIds.lastElement()).intValue() > lastOpenTab)
			listColor = owner.bgColor;
		
		g.setColor(listColor);
		g.fillTriangle(indicatorX, tindicatorY+1, indicatorX, tindicatorY+headerTriangleHeight+1, indicatorX+headerTriangleWidth, tindicatorY+headerTriangleHeight/2+1);
		
		}
	    else
		{
		// A hidden arrow is redrawn in the background color, both outline and fill, which erases
		// anything drawn there before.
		g.setColor(owner.bgColor);g.drawLine(indicatorX, tindicatorY+1, indicatorX, tindicatorY+headerTriangleHeight+1);
		g.drawLine(indicatorX, tindicatorY+1, indicatorX+headerTriangleWidth, tindicatorY+headerTriangleHeight/2+1);
		g.drawLine(indicatorX, tindicatorY+headerTriangleHeight+1, indicatorX+headerTriangleWidth, tindicatorY+headerTriangleHeight/2+1);
		g.fillTriangle(indicatorX, tindicatorY+1, indicatorX, tindicatorY+headerTriangleHeight+1, indicatorX+headerTriangleWidth, tindicatorY+headerTriangleHeight/2+1);
		}
            } // end try
            catch (Exception e)
		{
                // Unlike the single-tab path, an error here is logged and then thrown again as a
                // RuntimeException.
                ErrorLog.logError("TabBar:TabItemHandler:paint: ERROR on multi tab paint:", e);
                throw new RuntimeException("TabBar:TabItemHandler:paint: ERROR on multi tab paint: "+e);
		}
    } // end paint
/**
 * A key release reaches the host's focus item only when the host has no tabs, and that item must
 * implement ItemKeyHandler.
 */
protected void handleKeyReleased(int keyCode)
    {
    if (owner.host.hasTabs())
        return;
    ((ItemKeyHandler)owner.host.getFocusItem()).keyReleased(keyCode);
    }
/**
 * A pointer event goes the same way, passed to onItemKey with a null first argument and the
 * pointer coordinates.
 */
protected void handlePointer(int mouseX, int mouseY)
    {
    if (owner.host.hasTabs())
        return;
    ((ItemKeyHandler)owner.host.getFocusItem()).onItemKey(null, mouseX, mouseY);
    }
/**
 * Holds the slots drawn by the last multi-tab paint in screen order, or only the current index
 * after a single-tab paint; entries the loop did not fill stay 0.
 */
public int[] tabIndexes;
/**
 * Equals tabsEnd plus spareSpace; the right arrow is placed halfSpace past it.
 */
public int tabsWidth;
/**
 * The x where the first tab begins.
 */
public int tabsEnd;
/**
 * The width shared among the visible tabs, before it is divided per tab.
 */
public int spareSpace;
}
