package com.belnozo.model.firmware;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import legacy.smart.util.SmartException;

/**
 * A Motorola S-record (S37) firmware file. Every record is checked (type, length, checksum); the S0 header's
 * data is ASCII "key=value" pairs separated by ';': pid (as "0x1A2B"), release, and for HHS scanners swid
 * (software id) and ptpid (pass-through PID), e.g. "pid=0x1A2B;release=2.1.0".
 */
public class S37FirmwareData {

    public File fileS37;
    public String release;
    public String pid;
    public boolean checkPid = true;
    public String hhsSwid;
    public String hhsPassthroughPid;

    public S37FirmwareData(File file) throws Exception {
        fileS37 = file;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
        for (int i = 0; i < lines.size(); i++) {
            byte[] data = record(lines.get(i), i + 1);
            if (lines.get(i).startsWith("S0")) {
                for (String pair : new String(data, 2, data.length - 2, StandardCharsets.US_ASCII).split(";")) {
                    String[] kv = pair.split("=", 2);
                    String v = kv.length > 1 ? kv[1].trim() : "";
                    switch (kv[0].trim()) {
                        case "pid": pid = v; break;
                        case "release": release = v; break;
                        case "swid": hhsSwid = v; break;
                        case "ptpid": hhsPassthroughPid = v; break;
                        default: break;
                    }
                }
            }
        }
        if (pid == null || release == null) {
            throw new SmartException(file.getName() + ": no S0 header with pid and release");
        }
    }

    /** Address and data bytes of one checked record; lineNo counts from 1. */
    private static byte[] record(String line, int lineNo) throws SmartException {
        line = line.trim();
        if (!line.matches("S[0-35-9]([0-9A-Fa-f]{2}){3,}")) {
            throw new SmartException("S37 line " + lineNo + ": not an S-record");
        }
        int count = Integer.parseInt(line.substring(2, 4), 16);
        if (line.length() != 4 + 2 * count) {
            throw new SmartException("S37 line " + lineNo + ": wrong length");
        }
        byte[] b = new byte[count - 1];
        int sum = count;
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(line.substring(4 + 2 * i, 6 + 2 * i), 16);
            sum += b[i] & 0xFF;
        }
        if ((~sum & 0xFF) != Integer.parseInt(line.substring(line.length() - 2), 16)) {
            throw new SmartException("S37 line " + lineNo + ": wrong checksum");
        }
        return b;
    }
}
