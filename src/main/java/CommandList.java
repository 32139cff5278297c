/*
 * Keeps menu items built from channel records in three buckets: a main list, a secondary list and
 * a list of numbered groups, each holding MenuItem objects tagged with that bucket's priority.
 * addCommand routes a record into one bucket by its primary code. The getters return the live
 * vectors held in the fields, so callers see later additions. Group slots below a requested index
 * are padded with placeholder items so indices stay aligned, and getGroup withholds any group that
 * still holds a placeholder.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class CommandList {

    Vector mainCommands = new Vector();
   
    Vector secondaryCommands = new Vector();
  
    Vector groupedCommands = new Vector();

    /**
     * Priorities are read when each MenuItem is created, so changing these public statics affects
     * only items added afterwards.
     */
    public static int mainPriority = 7;          
  
    public static int secondaryPriority = 6;     
    
    public static int groupPriority = 5;        

    public CommandList() {
        
        //Make sure no previously stored commands remain.
        mainCommands.removeAllElements();
        secondaryCommands.removeAllElements();
        groupedCommands.removeAllElements();
    }

    public void clearMainCommands() {        
        secondaryCommands.removeAllElements();
    }

    public void clearSecondaryCommands() {
        groupedCommands.removeAllElements();
    }
    
    /**
     * primary selects the bucket: 1 is main, 2 is secondary, 3 is grouped under index group, and
     * any other value stores nothing. A null record is ignored; otherwise the record's programs
     * are cleared before it is wrapped in a MenuItem.
     */
    public void addCommand(ChannelRecord strData, int primary, int group) {

        if(strData == null) {
            return;
        }

        //Erase the stored programs.
        strData.clearPrograms();

        String channelName = new String(strData.channelName);

        switch (primary) {
        case 1 :

            mainCommands.addElement(new MenuItem(channelName, strData, CommandList.mainPriority));
            break;
     
        case 2 :
            secondaryCommands.addElement(new MenuItem(channelName, strData, CommandList.secondaryPriority));
            break;
            
        case 3 :
            
            //Fill missing lower group indices with placeholder groups.
            while(group > groupedCommands.size())
            {
                groupedCommands.addElement(new Vector());               
                ChannelRecord strDummy = new ChannelRecord();
                String channelNameDummy = new String("DummyCommandName");
                ((Vector)groupedCommands.elementAt(groupedCommands.size() -1)).addElement(new MenuItem(channelNameDummy, strDummy, CommandList.groupPriority));
            }
            //Add the Menu Item under that group index.
            if(groupedCommands.size() == group) {
                groupedCommands.addElement(new Vector());
            }
            //A placeholder left there by a higher group gives way to the real item.
            Vector groupItems = (Vector)groupedCommands.elementAt(group);
            if(groupItems.size() == 1 && ((MenuItem)groupItems.firstElement()).label.compareTo("DummyCommandName") == 0) {
                groupItems.removeAllElements();
            }
            
            ((Vector)groupedCommands.elementAt(group)).addElement(new MenuItem(channelName, strData, CommandList.groupPriority));
            
            Enumeration dbgEnum = ((Vector)groupedCommands.elementAt(group)).elements();      
            while(dbgEnum.hasMoreElements())
            {
                Command nextCmd = ((MenuItem)dbgEnum.nextElement()).command;
                if(nextCmd == null) {
                }
            }
            break;
        default:
            break;
        }
    }

    public Vector getMainCommands() {
        return mainCommands;
    }

    public Vector getSecondaryCommands() {
        return secondaryCommands;
    }
    
    /**
     * Returns null for an index past the last slot, or for a slot where any item's command label
     * equals the placeholder label; otherwise it returns the live vector for that group. A
     * negative index passes the size check and then makes elementAt throw.
     */
    public Vector getGroup(int group) {

        if(groupedCommands.size() -1 < group) {
            return (Vector) null;
        }
        
        //A group that holds a placeholder entry is not shown.
        if(((Vector)groupedCommands.elementAt(group)) != null) {
            Enumeration dbgEnum = ((Vector)groupedCommands.elementAt(group)).elements();      
            while(dbgEnum.hasMoreElements()) {
                Command nextCmd = ((MenuItem)dbgEnum.nextElement()).command;
                if(nextCmd.getLabel().compareTo("DummyCommandName") == 0) {
                    return (Vector) null;
                }
            }
        }
       
        return (Vector)groupedCommands.elementAt(group);        
    }
}
