/*
 * Holds an id and two counters that stay -1 unless the three-argument constructor sets them.
 */
package unnamed;

public final class PreviewInfo {
   public int id = -1;
   public int refCount = -1;
   public int useCount = -1;

   public PreviewInfo() {
   }

   /**
    * Only id is taken from the arguments, and both counters start at 1.
    */
   public PreviewInfo(int reserved1, int reserved2, int id) {
      this.id = id;
      this.refCount = 1;
      this.useCount = 1;
   }
}
