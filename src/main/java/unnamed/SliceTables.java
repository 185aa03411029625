/*
 * Plain holder of six short tables, A and B two-dimensional and C to F three-dimensional, each
 * with row and column counts, left unset by the constructor.
 */
package unnamed;

public final class SliceTables 
{
    int sliceFDepth;
    short sliceA[][];
   	int sliceARows;
   	int sliceACols;
   	short sliceB[][];
   	int sliceBRows;
   	int sliceBCols;
   	short sliceC[][][];
   	int sliceCRows;
   	int sliceCCols;
   	short sliceD[][][];
   	int sliceDRows;
   	int sliceDCols;
   	short sliceE[][][];
   	int sliceERows;
   	int sliceECols;
   	short sliceF[][][];
   	int sliceFRows;
   	int sliceFCols;

  	public SliceTables()
	{
	}
}
