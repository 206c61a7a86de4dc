import java.util.ArrayList;

/**
 * The program packets of a file, in the order they are written.
 */
public class RfList
{
	private static final int HEADER_LEN = 10;
	private static final int LENGTH_OFFSET = 6;

	private final ArrayList<ReflashBuffer> list = new ArrayList<ReflashBuffer>();
	public int elements;

	/**
	 * Keeps a copy of the packet built in buffer: bytes 0 to 5 as they are, bytes 6 to 9 set to
	 * dataLength, then dataLength bytes of data from offset 10.
	 */
	public void Add(byte[] buffer, int dataLength)
	{
		ReflashBuffer packet = new ReflashBuffer();
		packet.len = HEADER_LEN + dataLength;
		packet.data = new byte[packet.len];
		System.arraycopy(buffer, 0, packet.data, 0, packet.len);
		for(int i = 0; i < 4; i++)
		{
			packet.data[LENGTH_OFFSET + i] = (byte) (dataLength >> (24 - 8 * i));
		}
		list.add(packet);
		elements = list.size();
	}

	/** Returns packet i, or null past the end. */
	public ReflashBuffer Index(int i)
	{
		if(i < 0 || i >= elements)
		{
			return null;
		}
		return list.get(i);
	}
}
