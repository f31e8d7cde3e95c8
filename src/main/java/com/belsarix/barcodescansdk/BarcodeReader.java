/*
 * Runs a fixed chain of decoders over one scan run and keeps the first text any of them returns.
 * For that decoder it records the format, the completeness flag and the start and end indices in
 * public fields, which the caller reads afterwards. Across calls it also builds up hasCandidate
 * and hasPartial, and hasCandidate is passed into each decoder so later attempts can use earlier
 * hints. The same chain is searched by format to get prefix descriptions and to switch a format on
 * or off.
 */
package com.belsarix.barcodescansdk;

public class BarcodeReader {

    /**
     * Order matters because decode walks this array by index and jumps to index 3 when a decoder
     * ends its group, so entries 0 to 2 form the first group.
     */
    private DefaultScanOptions[] decoders = {
            new EanUpcReader(),
            new Ean13Reader(),
            new UpcEanDecoder(),
            new Code128Reader(),
            new Code39Reader(),
            new PatternDecoder()
    };

    public boolean hasCandidate = false;
    public boolean hasPartial = false;
    public int resultFormat = 0;
    public boolean resultFlag = false;
    public int resultStart = -1;
    public int resultEnd = -1;

    /**
     * Maps format codes 0 to 6 to their names; any other code returns null.
     */
    public String formatName(int formatType) {
        String result = null;
        switch (formatType) {
            case 0:
                result = "EAN13";
                break;
            case 1:
                result = "EAN8";
                break;
            case 2:
                result = "UPCA";
                break;
            case 3:
                result = "UPCE";
                break;
            case 4:
                result = "CODE128";
                break;
            case 5:
                result = "INTERLEAVED2of5";
                break;
            case 6:
                result = "CODE39";
                break;
        }
        return result;
    }

    public String decode(ScanRunTracker scanRun) {
        // The do-while reads decoders[0] before it checks count, so it relies on the array not
        // being empty.
        final int count = decoders.length;
        String result = null;
        int i = 0;
        do {
            DefaultScanOptions scanner = decoders[i];
            if (!scanner.enabled) {
                i += 1;
            } else {
                // Disabled decoders are skipped without being asked, so they add nothing to the
                // hint flags.
                result = scanner.decode(scanRun, hasCandidate);
                if (null != result) {
                    resultFormat = scanner.getFormat();
                    resultFlag = scanner.isComplete();
                    resultStart = scanner.getStartIndex();
                    resultEnd = scanner.getEndIndex();
                    break;
                }
                // Both hints only ever go from false to true, because nothing in this class clears
                // them.
                if (!hasCandidate && scanner.hasCandidate()) {
                    hasCandidate = true;
                }
                if (!hasPartial && scanner.isStartFound()) {
                    hasPartial = true;
                }
                i += 1;
                // A group end jumps to index 3 and skips the rest of the first group, unless that
                // jump would not move forward. For example, decoder 0 ends its group, i becomes 1
                // and is then set to 3; decoder 3 ends its group, i becomes 4, which is greater
                // than 3, so the loop stops.
                if (scanner.endsGroup()) {
                    if (i > 3) {
                        break;
                    }
                    i = 3;
                }
            }
        } while (i < count);
        return result;
    }

    /**
     * Returns the description from the first decoder that handles the format, or null if no
     * decoder handles it.
     */
    public String describePrefix(String text, int format) {
        String result = null;
        final int count = decoders.length;
        int i = 0;
        do {
            DefaultScanOptions scanner = decoders[i];
            if (scanner.handlesFormat(format)) {
                return scanner.describePrefix(text, format);
            }
            i += 1;
        } while (i < count);
        return result;
    }

    /**
     * Only the first decoder that handles the format is changed; if no decoder handles it, nothing
     * changes.
     */
    public void setFormatEnabled(boolean enabled, int format) {
        final int count = decoders.length;
        int i = 0;
        do {
            DefaultScanOptions scanner = decoders[i];
            if (scanner.handlesFormat(format)) {
                scanner.enabled = enabled;
                return;
            }
            i += 1;
        } while (i < count);
    }

}
