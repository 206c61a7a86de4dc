/**
 * One program packet: the command byte, the sector byte, the address and the data length, each
 * big-endian in 4 bytes, then the data.
 */
public class ReflashBuffer
{
	public byte[] data;
	public int len;	//bytes to send, header included
}
