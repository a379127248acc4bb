package com.belnozo.model.macro;

import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.util.LRes;

/**
 * A macro read from a macro file: its firmware upgrade steps, in order.
 *
 * The file is text, one step a line: {@code <blocks to upgrade>;<blocks whose PID is checked>}, each a comma list
 * of APP and BOOT (the second may be empty), e.g. {@code APP,BOOT;APP}. Empty lines and lines starting with '#'
 * are skipped.
 */
public class MacroParameter {

    /** Each step as {blocks to upgrade, blocks whose PID is checked}. */
    private final List<String[]> mSteps = new ArrayList<>();

    /**
     * Reads a macro file.
     *
     * @param file the macro file
     * @throws IOException when the file cannot be read or is no macro; the message says why
     */
    public MacroParameter(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split(";", -1);
            String blocks = parts.length == 2 ? blocks(parts[0]) : null;
            String checked = parts.length == 2 ? blocks(parts[1]) : null;
            if (blocks == null || blocks.isEmpty() || checked == null) {
                throw new IOException(MessageFormat.format(LRes.getString("MACRO_FILE_BAD_LINE"), i + 1, line));
            }
            mSteps.add(new String[] { blocks, checked });
        }
        if (mSteps.isEmpty()) {
            throw new IOException(LRes.getString("MACRO_FILE_NO_STEPS"));
        }
    }

    /** The comma list of blocks in upper case, "" when empty, null when a name is neither APP nor BOOT. */
    private static String blocks(String list) {
        if (list.isBlank()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (String name : list.split(",", -1)) {
            name = name.trim().toUpperCase();
            if (!name.equals("APP") && !name.equals("BOOT")) {
                return null;
            }
            names.add(name);
        }
        return String.join(",", names);
    }

    /**
     * @return each step as {blocks to upgrade, blocks whose PID is checked}
     */
    public List<String[]> getSteps() {
        return mSteps;
    }

    /**
     * @return a new executor for each step, configured with its blocks
     */
    public List<IMacroExecutor> getMacroExecutorList() {
        List<IMacroExecutor> executors = new ArrayList<>();
        for (String[] step : mSteps) {
            FirmwareUpgradePage page = new FirmwareUpgradePage();
            page.setSequenceBlock(step[0]);
            page.setCheckBlockPID(step[1]);
            executors.add(page);
        }
        return executors;
    }
}
