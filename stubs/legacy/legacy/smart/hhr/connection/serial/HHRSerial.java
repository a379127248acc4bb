/*
 * Stand-in for the maker's legacy.smart.hhr.connection.serial.HHRSerial: a Connection on a serial
 * port through jssc. The line is "RS232:<port>:<baud>:<N|E|O>:<databits>:<stopbits>".
 * A pty (e.g. socat's /dev/ttyUSB<n> link) answers setParams with false: that is tolerated.
 */
package legacy.smart.hhr.connection.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;
import legacy.smart.hhr.connection.Connection;

public class HHRSerial extends Connection {
    private final SerialPort port;
    private final InputStream in;

    public HHRSerial(String connectionLine) throws Exception {
        super(connectionLine);
        port = new SerialPort(connectionLine.split(":")[1]);
        port.openPort();
        applyParams();
        port.addEventListener(ev -> {
            try {
                byte[] b = port.readBytes();
                if (b != null) {
                    received(b, b.length);
                }
            } catch (SerialPortException e) {
                detectedDisconnect = true;
            }
        }, SerialPort.MASK_RXCHAR);
        out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    if (!port.writeBytes(java.util.Arrays.copyOfRange(b, off, off + len))) {
                        throw new IOException("write failed on " + port.getPortName());
                    }
                } catch (SerialPortException e) {
                    throw new IOException(e);
                }
            }
        };
        in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    byte[] r = receiveFast();
                    while (r.length == 0 && !getDetectedDisconnect()) {
                        r = receiveFast();
                    }
                    if (r.length == 0) {
                        return -1;
                    }
                    // what does not fit goes back to the front of the buffer
                    int n = Math.min(len, r.length);
                    System.arraycopy(r, 0, b, off, n);
                    if (n < r.length) {
                        unread(java.util.Arrays.copyOfRange(r, n, r.length));
                    }
                    return n;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            @Override
            public int available() {
                return pending();
            }
        };
    }

    private void applyParams() throws SerialPortException {
        String[] p = connectionLine.split(":");
        int parity = "E".equals(p[3]) ? SerialPort.PARITY_EVEN : "O".equals(p[3]) ? SerialPort.PARITY_ODD : SerialPort.PARITY_NONE;
        int stop = "2".equals(p[5]) ? SerialPort.STOPBITS_2 : SerialPort.STOPBITS_1;
        if (!port.setParams(Integer.parseInt(p[2]), Integer.parseInt(p[4]), stop, parity)) {
            log.debug("setParams refused on " + p[1] + " (a pty?): kept as it is");
        }
    }

    @Override
    public void setConnectionLine(String connectionLine) throws Exception {
        super.setConnectionLine(connectionLine);
        applyParams();
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    protected void closeLine() {
        try {
            if (port.isOpened()) {
                port.closePort();
            }
        } catch (SerialPortException e) {
            log.debug(e);
        }
    }
}
