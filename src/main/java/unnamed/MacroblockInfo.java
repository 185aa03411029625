/*
 * Holds a macroblock's type and 16-bit coded-cell map, which decodeMacroblock rewrites.
 */
package unnamed;

public final class MacroblockInfo {
    public short type = 0;
    public short codedBlocks = 0;
}
