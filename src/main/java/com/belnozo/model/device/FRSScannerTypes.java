package com.belnozo.model.device;

import java.util.Map;

/**
 * What the program knows about FRS scanner types, keyed by the hardware id (byte 1 of the
 * READ_VERSION reply): HDL timeouts in ms, accepted PIDs ("0x" + upper-case hex), and the model
 * text a scanner reports mapped to the model name of its ConfigRepository folder.
 */
public class FRSScannerTypes {

    /** Hardware id of the simulated FRS scanner. */
    public static final byte SIM_FRS_HWID = (byte) 0x21;

    public static final Map<Byte, Integer> scannerTypeToHDLTimeout = Map.of(SIM_FRS_HWID, 5000);

    public static final Map<Byte, Integer> scannerTypeToHDLFinalLineTimeout = Map.of(SIM_FRS_HWID, 20000);

    public static final Map<Byte, String[]> scannerTypeToPid = Map.of(SIM_FRS_HWID, new String[] {"0x5A01"});

    public static final Map<String, String> scannerTextToXmlText = Map.of("SIM FR200", "SIMFR200");
}
