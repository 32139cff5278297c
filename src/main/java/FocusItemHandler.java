/*
 * Draws and drives one focusable list row. It holds the row's leading and trailing images, leading
 * text and label, and paints them across the row left to right, or right to left in a Hebrew
 * locale. It also turns key presses into actions on the owning tabbed form. attach supplies the
 * container and fonts that setContent and paintContent read, so it has to come first. setContent
 * stores the text, reversed when right-to-left reversal applies, and starts or stops a text
 * scroller; refreshLabel later pulls the scroller's current text back into the label.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

final class FocusItemHandler
{
    /**
     * A value of -1 leaves the background unpainted in paintContent.
     */
    private int backgroundColor = -1;
    private int foregroundColor = -1;
    private Image endImage = null;
    private Image trailingImage = null;
    private Image leadingImage = null;
    private ImageItem imageItem = null;
    private String leadingText = null;
    private String label = null;
    private Font font = null;
    private Font focusFont = null;
    private TabbedForm handler = null;
    private Item item = null;

    /**
     * The row container. Its width is the start width for the scroller and, in a Hebrew locale,
     * the right edge from which painting runs.
     */
    private LineLayout container = null;

	/**
	 * Horizontal nudge added to every text x; attach bit-inverts it in a Hebrew locale.
	 */
	private int textOffsetX = 0;
    /**
     * Recomputed on each paint as the step from the leading image to the text.
     */
    private int gap = 0;
    private int padding = 0;
	
	private TextScroller marquee = null;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	
    public void setViewSize( int width, int height ) {
        viewWidth = width;
        viewHeight = height;
    }


	private boolean firstKey = true;
	private static int idCounter = 0;

    protected FocusItemHandler(Item inItem)
    {
        item = inItem;

        int layout = FringMidlet.getImageLayout();

        // Holds the leading image; its preferred height places the trailing image in paintContent.
        imageItem = new ImageItem("", null, layout, "");
		marquee = new TextScroller( this );
    }


    protected boolean isActive()
    {
        return true;
    }

    protected void attach(TabbedForm itemHandler, LineLayout cont, Font fLabel, Font fBody)
    {
        try
        {
            handler = itemHandler;
            container = cont;
            font = fLabel;
            focusFont = fBody;
            textOffsetX = FringMidlet.getTextOffsetX();
            this.padding = FringMidlet.getInnerPadding();
            if ( BidiUtil.isHebrewLocale() )
            {
                // XOR with all ones flips every bit, giving -x-1: an offset of 4 becomes -5, so
                // the text shifts the other way.
                textOffsetX ^= 0xFFFFFFFF;
            }
        }
        catch (Exception ex)
        {
        }

    }

    protected void setColors(int back, int foreground)
    {
        backgroundColor = back;
        foregroundColor = foreground;
    }

    protected int setContent(Image leading, String leadingTxt, String body, String lab,
            Image end, Image trailing, boolean scroll)
    {
		// Without scrolling, the body replaces the label, so lab is ignored.
		if ( !scroll )
			lab = body;

        try
        {
            // A right-to-left label is stored reversed when reversal is enabled. A null label
            // throws in toCharArray; the error is logged and the label is stored as null.
            if ( FringMidlet.isRtlReversalEnabled() && BidiUtil.isRightToLeft( lab.toCharArray() ) )
            {
                StringBuffer rev = new StringBuffer(lab);
                rev.reverse();
                label = rev.toString();
            }
            else
                label = lab;
        }
        catch (Exception e)
        {
            ErrorLog.logError("FocusItemHandler:drawLine: Error getting text:", e);
            label = lab;
        }

		// Narrows the scroller's width by the leading image's width: a container 176 wide with a
		// 16-pixel icon gives 160.
		int adjust = ( leading == null ? 0 : leading.getWidth() );
        if (label != null)
        {
            int startX = container.getWidth();
            marquee.startScroll( startX - adjust, label, focusFont, scroll);
            marquee.getCurrentText();
		}
        else
		{
			marquee.stopScroll();			
		}

        trailingImage = trailing;
        leadingImage = leading;
        imageItem.setImage(leading);

        try
        {
            // Same reversal as for the label. A null leadingTxt lands in the catch and stays null,
            // which paintContent treats as no leading text.
            if ( FringMidlet.isRtlReversalEnabled() && BidiUtil.isRightToLeft( leadingTxt.toCharArray() ) )
            {
                StringBuffer rev = new StringBuffer(leadingTxt);
                rev.reverse();
                leadingText = rev.toString();
            }
            else
                leadingText = leadingTxt;
        }
        catch (Exception e)
        {
            leadingText = leadingTxt;
        }
        endImage = end;

        return 0;
    }

    protected void onBlur()
    {
    }

    protected void handleKey(int keyCode)
    {

    	// The first key after construction is never forwarded; later keys go to the form when
    	// forwarding is enabled.
    	if ( FringMidlet.isKeyForwardingEnabled() && !firstKey ) {

        	handler.onTabIndex( keyCode );

    	}
    	firstKey = false;

        // For these three codes, a hidden form is shown and made unfocusable, and a visible
        // focusable form is made unfocusable.
        if( keyCode == -26 || keyCode == -25 || keyCode == -5 )
        {
            if(handler.isHidden())
            {
                handler.setHidden(false);
                handler.setFocusable(false);
                return;
            }

            if(!handler.isFocusable())
            {
                return;
            }

            handler.setFocusable(false);
            if(!handler.isCallTab())
            {
                return;
            }
        }
    }

    protected synchronized void handleCommand(Item item, int key, int keyCode)
    {
        // Negative keys other than -8 go through the key-code switch. -8 and non-negative keys
        // edit the form's text item when it has one; otherwise they just show the item.
        if( key < 0 && key != -8 )
        {
            switch( keyCode )
            {
            case -43:
                return;
            case -30:
                return;
            case -26:
            case -25:
                // Focus is turned on only for a call tab that is neither focusable nor hidden.
                if(!handler.isCallTab())
                {
                    return;
                }
                if(handler.isFocusable())
                {
                    return;
                }
                if(!handler.isHidden())
                {
                    handler.setFocusable(true);
                }
                return;
            case -11:
                // A call tab sends the back command, and any other tab except contacts restores
                // the tab. The contacts tab breaks out of the switch, and nothing more is done.
                if(handler.isCallTab())
                {
                    handler.dispatchCommand(AppCanvas.cmdBack, handler);
                    return;
                }
                if(!handler.isContactsTab())
                {
                    handler.restoreTab();
                    return;
                }
                break;
            case Canvas.UP:
            case Canvas.DOWN:
                // The item is brought into view before the vertical move is passed on to the form.
                if ( item != null )
                    handler.showItem( item );
                handler.forwardTabEvent( key );
                return;
            case Canvas.LEFT:
                if ( item != null )
                    handler.showItem( item );
                if ( handler.moveToTab(false) )
                    return;
                break;
            case Canvas.RIGHT:
                if ( item != null )
                    handler.showItem( item );
                if ( handler.moveToTab(true) )
                    return;
                break;
            default:
                if ( handleKeyAction(key, keyCode) )
                    return;
                break;
            }
        }
        else if ( handler.hasTextItem() )
        {
			// The item is refreshed here unless focus is kept. Contacts and chat tabs refresh
			// again and drop the backspace command from the chat screen.
			if(!FringMidlet.isKeepFocus())
			{
				handler.refreshItem();
			}
			if (handler.isContactsTab()) {
        		handler.refreshItem();
				UiManager.getInstance().getChatScreen().removeCommand( AppCanvas.cmdBackspace );
        		if ( FringMidlet.isClearOnRemove() )
        			handler.clearBackspace();
			} else if ( handler.isChatTab() ) {
        		handler.refreshItem();
				UiManager.getInstance().getChatScreen().removeCommand( AppCanvas.cmdBackspace );
			}
			// -8 removes the last character: "abc" becomes "ab", and an empty text stays empty.
			if (key == -8) {
				String val = handler.getItemText();
				if (val.length() > 0) {
					val = val.substring(0, val.length() - 1);
				}
				handler.setItemText(val);
			}
			// One redraw after all the edits above.
			handler.repaintTab();
		} else {
			handler.showItem( item );
        }
    }

	protected boolean handleKeyAction(int key, int keyCode)
	{
		// Returns true for -5 whatever it does, so the caller stops. In debug mode it pauses only
		// on tab 1; otherwise it selects on any tab except 1.
		if( key == -5 )
		{
			if ( FringMidlet.debugEnabled && handler.getCurrentTab() != 1 )
				return true;
            if ( FringMidlet.debugEnabled )
                handler.activatePause();
			else
				if ( handler.getCurrentTab() != 1 )
					handler.activateSelect();
			return true;
		}
		return false;
	}

    /**
     * Paints the leading image and text, the label (shortened to fit),
     * the trailing and end images and a divider line at the bottom.
     */
    protected void paintContent(Graphics g, int w, int h, int rightMargin)
    {
        try {
            //-- Paint background
            if (backgroundColor != -1)
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, w, h);
            }

            g.setColor(foregroundColor);

            int offset = 0;
            int endx = 0;
            int y = 0;
            // Row height plus padding less the bottom offset: 20 + 2 - 4 gives 18.
            gap = h + padding - FringMidlet.getBottomOffset();
            int textAnchor;
            int iconAnchor;
            int x;

			// In Hebrew the text runs leftwards from the container's right edge.
			if ( BidiUtil.isHebrewLocale() )
            {
                textAnchor = Graphics.TOP | Graphics.RIGHT;
                iconAnchor = Graphics.TOP | Graphics.LEFT;
                x = container.getWidth();
            }
            else
            {
                textAnchor = Graphics.TOP | Graphics.LEFT;
                iconAnchor = Graphics.TOP | Graphics.RIGHT;
                x = 0;
            }

            // The top offset is added to the y of each image.
            int gridHeight = FringMidlet.getTopOffset();

            //-- Paint the leading icon here
            if (leadingImage != null)
            {
                try
                {
                    int imageX = FringMidlet.getImageOffset() + FringMidlet.getHorizontalPadding();
                    // In Hebrew the offset is taken from the right edge, where x starts.
                    g.drawImage(leadingImage, BidiUtil.isHebrewLocale() ? x - imageX : imageX, gridHeight, textAnchor);
                }
                catch ( Exception e ) {
                	e.printStackTrace();
                }
                // Moves x past the icon by gap, leftwards in a Hebrew locale.
                x += BidiUtil.isHebrewLocale() ? -gap : gap;
            }
            if ( leadingText != null )
            {
				g.setFont( FringMidlet.getSmallFont() );
                g.drawString(leadingText, x+textOffsetX, (h - FringMidlet.getSmallFont().getHeight()) / 2 + FringMidlet.getVerticalOffset(), textAnchor);
            	x += BidiUtil.isHebrewLocale() ? -focusFont.stringWidth(leadingText) : focusFont.stringWidth(leadingText);
            }
            //-- Paint item description text here
            if (label != null)
            {
                g.setFont( FringMidlet.getNormalFont() );
                String endLabel = label;
                // A leading space separates the label from a leading image.
                if ( leadingImage != null )
                    endLabel = new StringBuffer().append( " " ).append( endLabel ).toString();

                // Reduce string to fit
                String checkStr = endLabel;
                // The edge offset is added and then taken away, so the limit is simply w.
                int checkStrWidth = w - FringMidlet.getEdgeOffset() + FringMidlet.getEdgeOffset();
                // Reserves room for the ".." suffix, twice its width.
                int ellipsisWidth = FringMidlet.getNormalFont().stringWidth( ".." ) * 2;
                // Drops one trailing char at a time until the width used so far (x, or in Hebrew the
                // width right of x) plus the text width plus the reserve is below the limit. An
                // empty string also ends the loop.
                while ( checkStr.length() > 0
                        && checkStrWidth <= (BidiUtil.isHebrewLocale() ? container.getWidth() - x : x)
                                + FringMidlet.getNormalFont().stringWidth( checkStr ) + ellipsisWidth )
                    checkStr = checkStr.substring( 0, checkStr.length() - 1 );
                // Any cut adds "..". With w 176 and x 40, characters are dropped until 40 plus the
                // text width plus the reserve is below 176.
                if ( !checkStr.equals( endLabel ) )
                    checkStr = new StringBuffer().append( checkStr ).append( ".." ).toString();
                g.drawString(checkStr, x+textOffsetX, (h - FringMidlet.getNormalFont().getHeight()) / 2 + FringMidlet.getVerticalOffset(), textAnchor);

                // x moves past the drawn text, so the trailing-image test sees only the space
                // left.
                x += BidiUtil.isHebrewLocale() ? -font.stringWidth( checkStr ) : font.stringWidth( checkStr );
            }
            
            //-- Paint trailing icon here
            if (trailingImage != null)
            {
                // In a Hebrew locale the trailing image sits 5 pixels from the left edge and is
                // drawn only if x still exceeds its width. Otherwise it is right-anchored 5 pixels
                // inside rightMargin and drawn only if the text end plus its width stays inside
                // the margin.
                if ( BidiUtil.isHebrewLocale() )
                {
                    if ( x - trailingImage.getWidth() > 0 )
                    {
                        // Drawing errors are swallowed so the rest of the row still paints.
                        try {
                            g.drawImage(trailingImage, 5, (h - trailingImage.getHeight()) / 2 + gridHeight, iconAnchor);
                        } catch ( IllegalArgumentException ie ) {
                        } catch ( Exception e ) {
                        }
                    }
                }
                else if ( x + trailingImage.getWidth() < rightMargin )
                {
                    try {
                        g.drawImage(trailingImage, rightMargin - 5,
                                (h - imageItem.getPreferredHeight()) / 2 + gridHeight, iconAnchor);
                    } catch ( IllegalArgumentException ie ) {
                    } catch ( Exception e ) {
                    }
                }

                // The end image is drawn only together with a trailing image, because this test
                // sits inside that block.
                if (endImage != null)
                {
                    try {
                        // Beside the trailing image, on the side towards the text.
                        if ( BidiUtil.isHebrewLocale() )
                        {
                            g.drawImage(endImage,
                                    endImage.getWidth() + trailingImage.getWidth() + 5,
                                    (h - endImage.getHeight()) / 2 + gridHeight, textAnchor);
                        }
                        else
                        {
                            g.drawImage(endImage,
                                    rightMargin - endImage.getWidth() - trailingImage.getWidth() - 5,
                                    (h - endImage.getHeight()) / 2 + gridHeight, textAnchor);
                        }
                    } catch ( IllegalArgumentException i ) {
                    } catch ( Exception e ) {
                    }
                }
            }

			// The grey divider along the bottom pixel row is drawn last so nothing covers it.
			g.setColor(70, 70, 70);
			g.drawLine(0, h - 1, w, h - 1);
        } catch ( Exception e ) {
        	e.printStackTrace();
        }

    }
	
	void refreshLabel() {
		try {
			// Pulls the scroller's current text into the label and asks the item to repaint. If
			// the item is not an ItemKeyHandler, the cast fails and the error is logged.
			label = marquee.getCurrentText();
			((ItemKeyHandler) item).requestRepaint();
		} catch ( Exception e ) {
			ErrorLog.logError("FocusItemHandler:repaint:  error repainting", e );
		}
		
	}
}
