/**
 * Holds name, text and detail strings for an item, along with the ChatClient passed at
 * construction.
 */
class ItemInfo 
{
	ItemInfo(ChatClient client)
	{
		this.client = client;
	}

	private final ChatClient client;
	
	String name;
	String text;
	String detail;
	
	
}
