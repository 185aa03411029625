/*
 * Turns an incoming status code into another numbering through the switch in mapStatus and leaves
 * the answer in the static lastError, which getLastError reads and setLastError overwrites
 * directly. Callers call mapStatus and then getLastError; a later mapStatus with a mapped code, or
 * any setLastError, replaces the value for every caller in between.
 */
package unnamed;

/**
 * Translates one set of codes into another. The result is kept in one static field that all
 * callers share.
 */
public final class ErrorCode
{
    /**
     * Starts at 0, the same value code 1 maps to, so reading 0 does not show whether mapStatus ran.
     */
    private static int lastError = 0x0;

    /**
     * Returns whatever the most recent mapStatus or setLastError stored; for example mapStatus(5)
     * followed by this call yields 13, and a following mapStatus(2) leaves it at 13.
     */
    public static int getLastError()
    {
        return lastError;
    }

    /**
     * Accepts any int with no range check, so a value that no case of mapStatus produces can be
     * stored and read back.
     */
    public static void setLastError(int lastError)
    {
        ErrorCode.lastError = lastError;
    }

    /**
     * Codes with no case leave lastError unchanged, so the previous mapping persists. That covers
     * 0, 2, 19-21, 24-29, 39-47, negatives and anything above 53.
     */
    public static void mapStatus(int code)
    {
        // The mapping keeps no order: 11 gives 20 while 12 gives 19, and 5 gives 13 while 6 gives
        // 6, so no result can be worked out from the codes next to it.
        switch (code)
        {
            case 1:
            {
                lastError = 0;
            }
            break;

            case 3:
            {
                lastError = 1;
            }
            break;

            case 4:
            {
                lastError = 2;
            }
            break;

            case 5:
            {
                lastError = 13;
            }
            break;

            case 6:
            {
                lastError = 6;
            }
            break;

            case 7:
            {
                lastError = 4;
            }
            break;

            case 8:
            {
                lastError = 15;
            }
            break;

            // 9 and 10 both map to 16.
            case 9:
            case 10:
            {
                lastError = 16;
            }
            break;

            case 11:
            {
                lastError = 20;
            }
            break;

            case 12:
            {
                lastError = 19;
            }
            break;

            case 13:
            {
                lastError = 23;
            }
            break;

            case 14:
            {
                lastError = 11;
            }
            break;

            case 15:
            {
                lastError = 18;
            }
            break;

            case 16:
            {
                lastError = 22;
            }
            break;

            case 17:
            {
                lastError = 14;
            }
            break;

            case 18:
            {
                lastError = 5;
            }
            break;

            // From here the targets move to a higher band: 22 and 23 give 48 and 49, and 30 gives
            // 47, below both.
            case 22:
            {
                lastError = 48;
            }
            break;

            case 23:
            {
                lastError = 49;
            }
            break;

            case 30:
            {
                lastError = 47;
            }
            break;

            case 31:
            {
                lastError = 52;
            }
            break;

            case 32:
            {
                lastError = 28;
            }
            break;

            case 33:
            {
                lastError = 29;
            }
            break;

            // 34 and 35 both map to 55.
            case 34:
            case 35:
            {
                lastError = 55;
            }
            break;

            case 36:
            {
                lastError = 56;
            }
            break;

            // 37 gives 54, lower than the 56 that 36 gives.
            case 37:
            {
                lastError = 54;
            }
            break;

            case 38:
            {
                lastError = 57;
            }
            break;

            // 48 to 53 map to 78 to 83, each exactly 30 higher; for example 50 gives 80.
            case 48:
            {
                lastError = 78;
            }
            break;

            case 49:
            {
                lastError = 79;
            }
            break;

            case 50:
            {
                lastError = 80;
            }
            break;

            case 51:
            {
                lastError = 81;
            }
            break;

            case 52:
            {
                lastError = 82;
            }
            break;

            case 53:
            {
                lastError = 83;
            }
            break;
        }
    }
}
