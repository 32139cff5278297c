/*
 * Form that shows a wrapped header above a ChoiceGroup holding at most 7 of the choices kept in
 * items, starting at firstIndex. Calls that change choices update items first, then refreshChoices
 * rewrites the visible window from it. readSelection pulls the user's flags back from the group
 * into items. A resize is forwarded as sizeChangedCommand to the listener given to
 * setCommandListener.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/***
 * ChoiceListForm shows a list of choices together with a header.
 * At most 7 choices are shown in the choice group at a time.
 */
public class ChoiceListForm extends TitledForm
{
	/**
	 * Items index shown at choice-group position 0; the visible window is items[firstIndex]
	 * through items[firstIndex + 6].
	 */
	private int firstIndex;
	Vector/* <ChoiceItem> */ items = new Vector();
	TitledContainer header;
	Font font;
	
	private ChoiceGroup choiceGroup;
	
	public static final Command selectCommand = new Command(LocaleStrings.getString(254),List.SELECT_COMMAND.getCommandType(), List.SELECT_COMMAND.getPriority());

	private CommandListener commandListener = null;
	private int choiceType;
	
	public ChoiceListForm(String title, int choiceType)
	{
		super("minifring", FringMidlet.getTitleFont());
		font = Font.getDefaultFont();
		header = new ScrollingTextItem( this, FringMidlet.getItemLabel(), "Select one:" );
		
		header.setText(TextFormatter.wrap(title, FringMidlet.getNormalFont()));
		this.choiceType = choiceType;
		choiceGroup = new ChoiceGroup( null, choiceType );
		
		append(header);
		append(choiceGroup);
	}

	protected void sizeChanged( int w, int h )
	{
		super.sizeChanged( w, h );
		
		if( FringMidlet.setScreenSize( w, h )) {
		
			// setCommandListener must have been called before a resize, or
			// commandListener is null here.
			commandListener.commandAction( TitledForm.sizeChangedCommand, this );
		}
	}
	
	public void setCommandListener( CommandListener listener )
	{
		super.setCommandListener( listener );	
		commandListener = listener;
	}
	
	public int addChoice( String text, Image icon )
	{
		// Index in items, not in choiceGroup: adding a ninth choice returns 8 while the group
		// stays at 7 entries.
		int result = items.size(); 

		items.addElement( new ChoiceItem( text, icon ));
		
		if(choiceGroup.size() < 7 ) {

			int idx = choiceGroup.append( text, icon );

			choiceGroup.setFont( idx, FringMidlet.getNormalFont() );
		}
		
		return result;
	}
	
	public void setChecked( int index, boolean set )
	{
		((ChoiceItem) items.elementAt( index )).selected = set;
		refreshChoices();
	}

	public void updateChoice( int index, String text, Image icon )
	{
		ChoiceItem item = ((ChoiceItem) items.elementAt( index ));
		item.text = text;
		item.icon = icon; 
	
		refreshChoices();
	}

	/**
	 * index is a choice-group position, so it reaches only the visible window; font just keeps the
	 * last font set.
	 */
	public void setChoiceFont( int index, Font f )
	{
		font = f;
		choiceGroup.setFont( index, f );
	}

	protected void readSelection( boolean[] booleans )
	{
		// The group holds min(size, 7) entries, so sflags matches it; the copy back expects
		// firstIndex plus that count to stay within items.
		int chCount = Math.min( items.size(), 7 );		
		boolean[] sflags = new boolean[chCount];
		choiceGroup.getSelectedFlags( sflags );
		
		boolean doRefresh = false;		

		for( int iSrc = firstIndex, iDest = 0; iSrc < firstIndex + chCount; ++iSrc, ++iDest )
		{
			if( ((ChoiceItem) items.elementAt( iSrc )).selected != sflags[iDest] ) {

				((ChoiceItem) items.elementAt( iSrc )).selected = sflags[iDest];

				doRefresh = true;
			}
		}	
		
		if( doRefresh ) {
			
			refreshChoices();
		}
		
		// booleans must hold at least size() entries; items outside the window report their stored
		// flag.
		for( int iSrc = 0; iSrc < items.size(); ++iSrc ) {
			
			booleans[iSrc] = ((ChoiceItem) items.elementAt( iSrc )).selected;
		}
	}

	public String getChoiceText( int index )
	{
		return ((ChoiceItem) items.elementAt( index )).text;
	}

	public int size()
	{
		return items.size();
	}
	
	private void refreshChoices()
	{
		int chCount = Math.min( items.size(), 7 );
		boolean[] sflags = new boolean[chCount];

		for( int iSrc = firstIndex, iDest = 0; iSrc < firstIndex + chCount; ++iSrc, ++iDest ) {

			ChoiceItem item = (ChoiceItem) items.elementAt( iSrc );
			
			// set() replaces entries in place, so the group must already hold chCount entries,
			// which addChoice ensures.
			choiceGroup.set( iDest, item.text, item.icon );

			sflags[iDest] = item.selected;
		}
		
		choiceGroup.setSelectedFlags( sflags );
		
		FringMidlet.display.setCurrentItem( header );
	}
}
