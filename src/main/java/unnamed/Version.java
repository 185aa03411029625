/*
 * Packs a major number and a date into one int for the release constants; the minor argument is
 * accepted but dropped.
 */
package unnamed;

/**
 * Version encoding scheme:
 * -----------------------------------------------------------------------------
 * | 31  24 | 23  16 | 15      10 | 9     6 | 5   0 |
 * |--------+--------+------------+---------+-------|
 * | Major    unused   Year-2000    Month     Day   |
 * -----------------------------------------------------------------------------
 * The minor number is not encoded.
 */
public final class Version
{
    public static final int RELEASE_2006 = (int)pack(2, 0, 2006, 4, 27);
    public static final int RELEASE_2008 = (int)pack(3, 0, 2008, 2, 28);

    private static long pack(int major, int minor, int year, int month, int day)
    {
        // Each part is masked to its field width, so out-of-range parts wrap silently: year - 2000
        // keeps 6 bits (0 to 63), the month 4 bits and the day 6 bits.
        return ((major & 0xFF) << 24) |
                (((year - 2000) & 0x3F) << 10) |
                ((month & 0xF) << 6) |
                (day & 0x3F);
    }
}
