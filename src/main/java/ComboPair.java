/**
 * An entry of the port list. GetPorts only names it.
 */
public class ComboPair
{
}
