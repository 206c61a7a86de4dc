/**
 * Lets the comm side tell the window about events, such as a Wifi device connecting.
 */
public interface GuiEvent
{
	void event(GuiEventType event, String source, boolean set);
}
