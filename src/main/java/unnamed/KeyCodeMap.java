package unnamed;

/**
 * Translates one set of codes into another. The result is kept in one static field that all
 * callers share.
 */
public final class KeyCodeMap
{
    /**
     * Starts at 0, the same value code 1 maps to, so reading 0 does not show whether mapCode ran.
     */
    private static int mappedCode = 0x0;

    public static int getMappedCode()
    {
        return mappedCode;
    }

    public static void setMappedCode(int mappedCode)
    {
        KeyCodeMap.mappedCode = mappedCode;
    }

    /**
     * Codes with no case leave mappedCode unchanged, so the previous mapping persists. That covers
     * 0, 2, 19-21, 24-29, 39-47, negatives and anything above 53.
     */
    public static void mapCode(int code)
    {
        switch (code)
        {
            case 1:
            {
                mappedCode = 0;
            }
            break;

            case 3:
            {
                mappedCode = 1;
            }
            break;

            case 4:
            {
                mappedCode = 2;
            }
            break;

            case 5:
            {
                mappedCode = 13;
            }
            break;

            case 6:
            {
                mappedCode = 6;
            }
            break;

            case 7:
            {
                mappedCode = 4;
            }
            break;

            case 8:
            {
                mappedCode = 15;
            }
            break;

            // 9 and 10 both map to 16.
            case 9:
            case 10:
            {
                mappedCode = 16;
            }
            break;

            case 11:
            {
                mappedCode = 20;
            }
            break;

            case 12:
            {
                mappedCode = 19;
            }
            break;

            case 13:
            {
                mappedCode = 23;
            }
            break;

            case 14:
            {
                mappedCode = 11;
            }
            break;

            case 15:
            {
                mappedCode = 18;
            }
            break;

            case 16:
            {
                mappedCode = 22;
            }
            break;

            case 17:
            {
                mappedCode = 14;
            }
            break;

            case 18:
            {
                mappedCode = 5;
            }
            break;

            case 22:
            {
                mappedCode = 48;
            }
            break;

            case 23:
            {
                mappedCode = 49;
            }
            break;

            case 30:
            {
                mappedCode = 47;
            }
            break;

            case 31:
            {
                mappedCode = 52;
            }
            break;

            case 32:
            {
                mappedCode = 28;
            }
            break;

            case 33:
            {
                mappedCode = 29;
            }
            break;

            // 34 and 35 both map to 55.
            case 34:
            case 35:
            {
                mappedCode = 55;
            }
            break;

            case 36:
            {
                mappedCode = 56;
            }
            break;

            case 37:
            {
                mappedCode = 54;
            }
            break;

            case 38:
            {
                mappedCode = 57;
            }
            break;

            case 48:
            {
                mappedCode = 78;
            }
            break;

            case 49:
            {
                mappedCode = 79;
            }
            break;

            case 50:
            {
                mappedCode = 80;
            }
            break;

            case 51:
            {
                mappedCode = 81;
            }
            break;

            case 52:
            {
                mappedCode = 82;
            }
            break;

            case 53:
            {
                mappedCode = 83;
            }
            break;
        }
    }
}
