/*
 * A plain holder of package-visible counts and int or short arrays, with no methods and no
 * initialization.
 */
package unnamed;

public final class ReconBuffers {

	int blockCount;

	int listCount;

	int nodeCount;

	int levelCount;

	int tileCount;

	int[][] blocks;

	short[][] lists;

	short[] nodes;

	short[][] levels;

	short[][][] tiles;

	short[][][] tileData;
}
