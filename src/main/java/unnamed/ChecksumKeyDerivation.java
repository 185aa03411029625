/*
 * Folds the first inputLength bytes into an int sum, scales it modulo 2^32, and returns the
 * decimal digits of that number with each character moved into another ASCII range. A zero length
 * gives null.
 */
package unnamed;

public final class ChecksumKeyDerivation {
   public static byte[] deriveKeyBytes(byte[] initialBytes, int inputLength) {
      if (inputLength == 0) {
         return null;
      } else {
         int sum = 0;

         for (int i = 0; i < inputLength; i++) {
            // Because * and + bind tighter than ^, each term is (byte*(i+1)) XOR (i+1). Bytes are
            // signed and the sum can wrap; for {2}, 2 ^ 1 adds 3.
            sum += initialBytes[i] * (i + 1) ^ i + 1;
         }

         // A negative sum keeps its sign through %, so the text may start with '-', which the next
         // loop turns into 111. A sum of 3 gives "960652889".
         byte[] keyBytes = Long.toString((long) sum * 1751873395 % 4294967296L).getBytes();

         // Remap the decimal characters into other ASCII ranges.
         for (int j = 0; j < keyBytes.length; j++) {
            // '0'..'2' become 114..116, '3'..'4' become 98..99, '5'..'6' become 115..116, '7'..'8'
            // become 88..89, and '9' stays 57.
            if (keyBytes[j] < 51) {
               keyBytes[j] = (byte)(keyBytes[j] + 66);
            } else if (keyBytes[j] < 53) {
               keyBytes[j] = (byte)(keyBytes[j] + 47);
            } else if (keyBytes[j] < 55) {
               keyBytes[j] = (byte)(keyBytes[j] + 62);
            } else if (keyBytes[j] < 57) {
               keyBytes[j] = (byte)(keyBytes[j] + 33);
            }
         }

         return keyBytes;
      }
   }
}
