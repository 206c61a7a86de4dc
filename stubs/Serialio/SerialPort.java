// Stand-in for the commercial Serialio serial-port library, which no registry serves.
// The program only names this type; SerialPortLocal is the port it uses.
package Serialio;

public interface SerialPort
{
}
