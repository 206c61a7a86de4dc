public enum GuiEventType
{
	/** A device was detected; the source is its address. */
	GUI_EVENT_DETECT
}
