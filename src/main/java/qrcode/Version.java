/*
 * Holds a fixed table of versions, each pairing a version number with width, height, gapWidth,
 * gapHeight and an error-correction block layout, and looks one up by exact dimensions. The
 * constructor derives totalCodewords once from the ECBlocks it is given, so each Version carries
 * its codeword total without recomputing it. forDimensions rejects odd sizes first, then scans
 * VERSIONS linearly and returns the entry whose width and height both match. ECBlocks and ECBlock
 * are package-private holders read only through their getters.
 */
package qrcode;

import barcode.InvalidVersionException;

/*
 * A symbol version with its dimensions and error correction blocks.
 */
public final class Version {

    /**
     * Arguments run version number, width, height, gapWidth, gapHeight, then the block layout. The
     * first 24 entries are square and all later ones have width smaller than height, so
     * forDimensions(12, 36) finds version 28 but forDimensions(36, 12) throws.
     */
    private static final Version[] VERSIONS = {
            new Version(1, 10, 10, 8, 8, new ECBlocks(5, new ECBlock(1, 3))),
            new Version(2, 12, 12, 10, 10, new ECBlocks(7, new ECBlock(1, 5))),
            new Version(3, 14, 14, 12, 12, new ECBlocks(10, new ECBlock(1, 8))),
            new Version(4, 16, 16, 14, 14, new ECBlocks(12, new ECBlock(1, 12))),
            new Version(5, 18, 18, 16, 16, new ECBlocks(14, new ECBlock(1, 18))),
            new Version(6, 20, 20, 18, 18, new ECBlocks(18, new ECBlock(1, 22))),
            new Version(7, 22, 22, 20, 20, new ECBlocks(20, new ECBlock(1, 30))),
            new Version(8, 24, 24, 22, 22, new ECBlocks(24, new ECBlock(1, 36))),
            new Version(9, 26, 26, 24, 24, new ECBlocks(28, new ECBlock(1, 44))),
            new Version(10, 32, 32, 14, 14, new ECBlocks(36, new ECBlock(1, 62))),
            new Version(11, 36, 36, 16, 16, new ECBlocks(42, new ECBlock(1, 86))),
            new Version(12, 40, 40, 18, 18, new ECBlocks(48, new ECBlock(1, 114))),
            new Version(13, 44, 44, 20, 20, new ECBlocks(56, new ECBlock(1, 144))),
            new Version(14, 48, 48, 22, 22, new ECBlocks(68, new ECBlock(1, 174))),
            new Version(15, 52, 52, 24, 24, new ECBlocks(42, new ECBlock(2, 102))),
            new Version(16, 64, 64, 14, 14, new ECBlocks(56, new ECBlock(2, 140))),
            new Version(17, 72, 72, 16, 16, new ECBlocks(36, new ECBlock(4, 92))),
            new Version(18, 80, 80, 18, 18, new ECBlocks(48, new ECBlock(4, 114))),
            new Version(19, 88, 88, 20, 20, new ECBlocks(56, new ECBlock(4, 144))),
            new Version(20, 96, 96, 22, 22, new ECBlocks(68, new ECBlock(4, 174))),
            new Version(21, 104, 104, 24, 24, new ECBlocks(56, new ECBlock(6, 136))),
            new Version(22, 120, 120, 18, 18, new ECBlocks(68, new ECBlock(6, 175))),
            new Version(23, 132, 132, 20, 20, new ECBlocks(62, new ECBlock(8, 163))),
            new Version(24, 144, 144, 22, 22, new ECBlocks(new ECBlock(8, 156), new ECBlock(2, 155))),
            new Version(25, 8, 18, 6, 16, new ECBlocks(7, new ECBlock(1, 5))),
            new Version(26, 8, 32, 6, 14, new ECBlocks(11, new ECBlock(1, 10))),
            new Version(27, 12, 26, 10, 24, new ECBlocks(14, new ECBlock(1, 16))),
            new Version(28, 12, 36, 10, 16, new ECBlocks(18, new ECBlock(1, 22))),
            new Version(29, 16, 36, 14, 16, new ECBlocks(24, new ECBlock(1, 32))),
            new Version(30, 16, 48, 14, 22, new ECBlocks(28, new ECBlock(1, 49))),
            new Version(31, 8, 48, 6, 22, new ECBlocks(15, new ECBlock(1, 18))),
            new Version(32, 8, 64, 6, 14, new ECBlocks(18, new ECBlock(1, 24))),
            new Version(33, 8, 80, 6, 18, new ECBlocks(22, new ECBlock(1, 32))),
            new Version(34, 8, 96, 6, 22, new ECBlocks(28, new ECBlock(1, 38))),
            new Version(35, 8, 120, 6, 18, new ECBlocks(32, new ECBlock(1, 49))),
            new Version(36, 8, 144, 6, 22, new ECBlocks(36, new ECBlock(1, 63))),
            new Version(37, 12, 64, 10, 14, new ECBlocks(27, new ECBlock(1, 43))),
            new Version(38, 12, 88, 10, 20, new ECBlocks(36, new ECBlock(1, 64))),
            new Version(39, 16, 64, 14, 14, new ECBlocks(36, new ECBlock(1, 62))),
            new Version(40, 20, 36, 18, 16, new ECBlocks(28, new ECBlock(1, 44))),
            new Version(41, 20, 44, 18, 20, new ECBlocks(34, new ECBlock(1, 56))),
            new Version(42, 20, 64, 18, 14, new ECBlocks(42, new ECBlock(1, 84))),
            new Version(43, 22, 48, 20, 22, new ECBlocks(38, new ECBlock(1, 72))),
            new Version(44, 24, 48, 22, 22, new ECBlocks(41, new ECBlock(1, 80))),
            new Version(45, 24, 64, 22, 14, new ECBlocks(46, new ECBlock(1, 108))),
            new Version(46, 26, 40, 24, 18, new ECBlocks(38, new ECBlock(1, 70))),
            new Version(47, 26, 48, 24, 22, new ECBlocks(42, new ECBlock(1, 90))),
            new Version(48, 26, 64, 24, 14, new ECBlocks(50, new ECBlock(1, 118)))
    };

    // Every supported Version, ordered by versionNumber.

    private final int versionNumber;
    /**
     * width and height are what forDimensions matches on; gapWidth and gapHeight are stored and
     * returned as given.
     */
    private final int width;
    private final int height;
    private final int gapWidth;
    private final int gapHeight;
    /**
     * Total of data plus error-correction codewords over all blocks, fixed at construction.
     */
    private final int totalCodewords;
    /**
     * Block layout that totalCodewords is derived from; exposed only inside the package.
     */
    private final ECBlocks ecBlocks;

    // Private constructor
    private Version(int versionNumber, int width, int height, int gapWidth, int gapHeight, ECBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.width = width;
        this.height = height;
        this.gapWidth = gapWidth;
        this.gapHeight = gapHeight;
        this.ecBlocks = ecBlocks;

        // Calculate the total number of codewords
        int total = 0;
        // The error-correction count is per block and shared by every ECBlock group, so it is
        // added to each group's data codewords before multiplying by that group's block count.
        int ecCodewords = ecBlocks.getECCodewords();
        ECBlock[] bs = ecBlocks.getBlocks();
        for (ECBlock ecBlock : bs) {
            // Version 1: 1 × (3 + 5) = 8. Version 15: 2 × (102 + 42) = 288. Version 24, with two
            // groups and 62 error-correction codewords each: 8 × (156 + 62) + 2 × (155 + 62) =
            // 1744 + 434 = 2178.
            total += (ecBlock.getCount() * (ecBlock.getDataCodewords() + ecCodewords));
        }
        this.totalCodewords = total;
    }

    /**
     * Returns the version with exactly the given width and height.
     *
     * @return The version with these dimensions
     * @throws InvalidVersionException if either dimension is odd
     *                                 or if no version has these dimensions
     */
    public static Version forDimensions(int width, int height) throws InvalidVersionException {
        // Both dimensions must be even
        if ((width & 0x01) != 0 || (height & 0x01) != 0) {
            // Odd sizes fail here before any table lookup, e.g. (9, 10).
            throw InvalidVersionException.getInstance();
        }

        // Loop through the array of Version objects, testing each one
        // to determine whether it is the Version we want
        for (Version vs : VERSIONS) {
            // Both dimensions must match exactly; there is no rounding up to a larger version, so
            // (10, 12) finds no entry and throws below.
            if (vs.width == width && vs.height == height) {
                return vs;
            }
        }
        // The size we want is not supported
        throw InvalidVersionException.getInstance();
    }

    public final int getGapHeight() {
        return gapHeight;
    }

    public final int getGapWidth() {
        return gapWidth;
    }

    final ECBlocks getEcBlocks() {
        return ecBlocks;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getTotalCodewords() {
        return totalCodewords;
    }

    public final int getVersionNumber() {
        return versionNumber;
    }

    /**
     * @return this version's number
     */
    @Override
    public final String toString() {
        return String.valueOf(versionNumber);
    }

    /**
     * Error-correction layout: one per-block error-correction codeword count applied to every
     * ECBlock group it holds.
     */
    static final class ECBlocks {
        private final int ecCodewordsPerBlock;
        private final ECBlock[] blocks;

        /**
         * Single-group form, used by every entry in VERSIONS except version 24.
         */
        ECBlocks(int ecCodewordsPerBlock, ECBlock ecBlocks) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.blocks = new ECBlock[]{ecBlocks};
        }

        /**
         * Two-group form fixes ecCodewordsPerBlock at 62 instead of taking it as an argument;
         * version 24 is its only use in VERSIONS.
         */
        ECBlocks(ECBlock blocks1, ECBlock blocks2) {
            this.ecCodewordsPerBlock = 62;
            this.blocks = new ECBlock[]{blocks1, blocks2};
        }

        final int getECCodewords() {
            return ecCodewordsPerBlock;
        }

        /**
         * Returns the internal array itself, so writing to it changes this layout.
         */
        final ECBlock[] getBlocks() {
            return blocks;
        }
    }

    /**
     * A group of count blocks, each carrying dataCodewords data codewords.
     */
    static final class ECBlock {
        private final int count;
        private final int dataCodewords;

        ECBlock(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }

        final int getCount() {
            return count;
        }

        final int getDataCodewords() {
            return dataCodewords;
        }
    }
}
