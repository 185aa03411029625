/*
 * Groups per-decoder state into one mutable holder with package-private fields: frame and
 * macroblock sizes, slice counters, buffers, neighbour samples and helper objects. The constructor
 * creates the four helper objects, the three ReferenceFrame contexts and the fixed-size tables.
 * Every other array or object field is left null by the constructor, and every numeric field
 * starts at zero.
 */
package unnamed;

public final class DecoderContext {
   int frameWidth;
   int frameHeight;
   int mbWidth;
   int mbHeight;
   int sliceIndex;
   int sliceCount;
   BitReader sequenceParams;
   int picOrderCnt;
   int frameNum;
   int refIdx;
   int qpDelta;
   int chromaQp;
   int bitDepth;
   short[] scalingList;
   short[][] dequantTable;
   char leftNeighbor;
   char topNeighbor;
   char curPixel;
   SliceTables entropyDecoder;
   FrameBuffer residualReader;
   MotionState motionState;
   ReconBuffers intraPredictor;
   byte[] inputBuffer;
   byte[] outputBuffer;
   int bitOffset;
   PacketInfo[] refPicList0;
   PacketInfo[] refPicList1;
   int sliceDataLength;
   short[] coeffBuffer;
   int coeffCount;
   short[] levelScale;
   int lumaOffset;
   short[][] mvBuffer;
   int mvCount;
   short[][] refBuffer;
   int mbAddr;
   int mbSkipRun;
   int lastMbAddr;
   int mbTypeCount;
   int cbpValue;
   int blkIndex;
   int subMbType;
   byte predMode;
   boolean isSecondField;
   boolean isField;
   boolean isMbaff;
   boolean hasResidual;
   boolean isConstrained;
   short[] cachedMvs;
   ReferenceFrame cabacCtxA;
   ReferenceFrame cabacCtxB;
   /**
    * cabacCtxC is created here, while cabacCtxA and cabacCtxB are created in the constructor, so
    * all three are non-null once construction ends.
    */
   ReferenceFrame cabacCtxC = new ReferenceFrame();
   AlertUtil deblockFilter;
   CodeTable[] sliceList;
   Band[][] mbGrid;
   int poc;
   int frameCounter;
   int errorCount;

   public DecoderContext() {
      this.entropyDecoder = new SliceTables();
      this.residualReader = new FrameBuffer();
      this.motionState = new MotionState();
      this.intraPredictor = new ReconBuffers();
      // Two rows of eight entries. scalingList below holds eight entries and cachedMvs holds two.
      this.dequantTable = new short[2][8];
      this.scalingList = new short[8];
      this.frameCounter = 0;
      this.cachedMvs = new short[2];
      this.cabacCtxA = new ReferenceFrame();
      this.cabacCtxB = new ReferenceFrame();
   }
}
