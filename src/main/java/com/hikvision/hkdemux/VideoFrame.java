/*
 * Holds the shared frame that HkDemuxer fills and hands to its listener, plus three static
 * routines that rebuild pixel blocks from transform coefficients. The header objects and packet
 * header slots are created once by the sized constructor and reused for every group, while data is
 * the caller's array set by HkDemuxer.create. Each static routine scales coefficients by a dequant
 * table, runs a two-pass inverse integer transform, adds the result to a prediction read from src
 * in 6-bit fixed point and writes bytes to dst. idct4x4Add clamps explicitly; the other two pass
 * values through PredictionUtil.atLeast and atMost with bounds 0 and 255. The routines use no
 * instance state.
 */
package com.hikvision.hkdemux;

import unnamed.PredictionUtil;

/**
 * Shared frame. data holds one group header and its stored packets, length is the bytes used, and
 * packetHeaders has one payload length per stored packet.
 */
public final class VideoFrame {
    /**
     * Not allocated here; HkDemuxer.create points it at the caller's array.
     */
    public byte[] data;
    /**
     * Bytes used in data; HkDemuxer resets it to 0 at each group header and after each delivery.
     */
    public int length;
    public FileHeader fileHeader;
    public GroupHeader groupHeader;
    /**
     * Each slot holds the payload length of one stored packet, indexed by the decoder's
     * packetCount.
     */
    public PacketHeader[] packetHeaders;

    /**
     * size fixes the number of packet headers, and so the most packets one group can store
     * before delivery.
     */
    public VideoFrame(int size) {
        this.fileHeader = new FileHeader();
        this.groupHeader = new GroupHeader();
        this.packetHeaders = new PacketHeader[size];
        for (int i = 0; i < size; ++ i) {
            // Every slot is filled so HkDemuxer.create can reset their lengths without null
            // checks.
            this.packetHeaders[i] = new PacketHeader();
        }

        this.length = 0;
    }

    /**
     * Leaves every field null and length 0; HkDemuxer.create returns Integer.MIN_VALUE for a frame
     * whose headers are null.
     */
    public VideoFrame() {
    }
    
    // 4x4块的反量化、逆整数变换、补偿
    public static void idct4x4Add(byte[] dst, int dstIndex, byte[] src, int srcIndex, short[] block, short[] dequant, int stride) {
        // tmp holds the first pass's output and then, in place, the second pass's residual,
        // indexed [row][column] as the final loop reads it.
        int [][] tmp = new int[4][4];
        int [] check = new int[4];
        int [] tmp1 = new int[4];
        
        int x, y;
        
        // Gathers coefficients x, x+4, x+8 and x+12 of the 16-entry block; those at x and x+8 use
        // dequant[x], those at x+4 and x+12 use dequant[x+4], so dequant is read only at indices 0
        // to 7.
        for(x=0; x<4; x++) {
            //反量化
            check[0] = block[x] * dequant[x];
            check[1] = block[x+4] * dequant[x+4]; 
            check[2] = block[x+8] * dequant[x];
            check[3] = block[x+12] * dequant[x+4];
            
            //变换
            tmp1[0] = check[0] + check[2];
            tmp1[1] = check[0] - check[2];
            tmp1[2] = (check[1]>>1) - check[3];
            tmp1[3] = check[1] + (check[3]>>1);
    	    
            tmp[x][0] = tmp1[0] + tmp1[3];
            tmp[x][3] = tmp1[0] - tmp1[3];
            tmp[x][1] = tmp1[1] + tmp1[2];
            tmp[x][2] = tmp1[1] - tmp1[2];
        }    
    	
        for(x=0; x<4; x++) {
            // Second pass over the first pass's results; each column is read fully into check
            // before its four entries are overwritten, which makes the in-place update valid.
            check[0] = tmp[0][x];
            check[1] = tmp[1][x];
            check[2] = tmp[2][x];
            check[3] = tmp[3][x];
            
            tmp1[0] = check[0] + check[2];
            tmp1[1] = check[0] - check[2];
            tmp1[2] = (check[1]>>1) - check[3];
            tmp1[3] = check[1] + (check[3]>>1);
            
            tmp[0][x] = tmp1[0] + tmp1[3];
            tmp[3][x] = tmp1[0] - tmp1[3];
            tmp[1][x] = tmp1[1] + tmp1[2];
            tmp[2][x] = tmp1[1] - tmp1[2];
        }  
    	
        // src rows are 16 bytes apart while dst rows are stride bytes apart, so src must be a
        // buffer with rows 16 bytes apart.
        for(y=0; y<4; y++, srcIndex+=16, dstIndex+=stride) {            
            int val0 = src[srcIndex] & 0xff;
            int val1 = src[srcIndex + 1] & 0xff;
            int val2 = src[srcIndex + 2] & 0xff;
            int val3 = src[srcIndex + 3] &0xff;
            
            // The prediction is scaled by 64 to match the transform's 6 fractional bits, and
            // adding 32 before the shift rounds. Example: a lone dequantized DC of 64 gives 64 in
            // every residual entry, so (64 + 64p + 32) >> 6 is p + 1 for every pixel p.
            val0 = val0 << 6;
            val1 = val1 << 6;
            val2 = val2 << 6;
            val3 = val3 << 6;
            
            val0 = (tmp[y][0] + val0 + (1<<5)) >> 6;
            val1 = (tmp[y][1] + val1 + (1<<5)) >> 6;
            val2 = (tmp[y][2] + val2 + (1<<5)) >> 6;
            val3 = (tmp[y][3] + val3 + (1<<5)) >> 6;
            
            // Each result is clamped to 0..255 before the byte cast, so large residuals saturate
            // instead of wrapping.
            val0 = (val0 < 0) ? 0 : val0;
            val0 = (val0 > 0xff) ? 0xff : val0;
            
            val1 = (val1 < 0) ? 0 : val1;
            val1 = (val1 > 0xff) ? 0xff : val1;
           
            val2 = (val2 < 0) ? 0 : val2;
            val2 = (val2 > 0xff) ? 0xff : val2;
            
            val3 = (val3 < 0) ? 0 : val3;
            val3 = (val3 > 0xff) ? 0xff : val3;
            
            dst[dstIndex] = (byte)val0;
            dst[dstIndex+1] = (byte)val1;
            dst[dstIndex+2] = (byte)val2;
            dst[dstIndex+3] = (byte)val3;
            // The reconstructed pixels also replace the prediction in src, so src holds the output
            // block after the call.
            src[srcIndex] = (byte)val0;
            src[srcIndex+1] = (byte)val1;
            src[srcIndex+2] = (byte)val2;
            src[srcIndex+3] = (byte)val3;
        }
    }

  
    //8x8块的反量化、逆整数变换、补偿
    public static void idct8x8Add(byte[] dst, int dstIndex, byte[] src, int srcIndex, short[][] block, short[] dequant, int stride_dst) {
        // a and b hold the even and odd butterfly terms of one 8-point line at a time.
        short [] a = new short[8];
        short [] b = new short[8];
        int i, j;
        
        // check first holds dequantized coefficients and is reused for the second pass's output.
        short [][] check = new short[8][8]; //check的值:(8*8)
        short [][] tmp = new short[8][8];  //tmp的值:(8*8)
        
    	int val;
    	
    	for(i=0; i<8; i++){
    		// block[k] holds two coefficient rows: its first eight entries fill check row 2k and
    		// its last eight row 2k+1. Rows 0 and 4 use dequant[0..7], odd rows dequant[8..15],
    		// rows 2 and 6 dequant[16..23], so dequant needs 24 entries; the short cast keeps the
    		// low 16 bits of each product.
    		check[0][i] = (short)(block[0][i] * dequant[i]);    
    	}
    	
    	for(i=0; i<8; i++){
    		check[1][i] = (short)(block[0][i+8]*dequant[i+8]);
    	}
    	
    	for(i=0; i<8; i++){
    		check[2][i] = (short)(block[1][i]*dequant[i+16]);
    	}
    	
    	for(i=0; i<8; i++){
    		check[3][i] = (short) (block[1][i+8] * dequant[i+8]);
    	}
    	
    	for(i=0; i<8; i++){
    		check[4][i] = (short)(block[2][i]*dequant[i]);
    	}
    	
    	for(i=0; i<8; i++){
    		check[5][i] = (short)(block[2][i+8]*dequant[i+8]);
    	}
    	
    	for(i=0; i<8; i++){
    		check[6][i] = (short)(block[3][i]*dequant[i + 16]);
    	}
    	
    	for(i=0; i<8; i++){
    		check[7][i] = (short)(block[3][i+8]*dequant[i+8]);
    	}
    	// First pass of the H.264 8x8 inverse transform down column i: a[0], a[4], a[2] and a[6]
    	// combine the even rows, a[1], a[3], a[5] and a[7] the odd rows, and tmp[k][i] receives
    	// output k. Every intermediate is cast to short.
    	for(i=0; i<8; i++)  {                                               
    		a[0] = (short)(check[0][i] + check[4][i]);                               
    		a[4] = (short)(check[0][i] - check[4][i]);                               
    		a[2] = (short)((check[2][i]>>1) - check[6][i]);                          
    		a[6] = (short)(check[2][i] + (check[6][i]>>1));                          
    		b[0] = (short)(a[0] + a[6]);                                           
    		b[2] = (short)(a[4] + a[2]);                                           
    		b[4] = (short)(a[4] - a[2]);                                           
    		b[6] = (short)(a[0] - a[6]);                                           
    		a[1] = (short)(-check[3][i] + check[5][i] - check[7][i] - (check[7][i]>>1));
    		a[3] = (short)(check[1][i] + check[7][i] - check[3][i] - (check[3][i]>>1));  
    		a[5] = (short)(-check[1][i] + check[7][i] + check[5][i] + (check[5][i]>>1)); 
    		a[7] = (short)(check[3][i] + check[5][i] + check[1][i] + (check[1][i]>>1));  
    		b[1] = (short)(a[1] + (a[7]>>2));                                      
    		b[7] = (short)(-(a[1]>>2) + a[7]);                                           
    		b[3] = (short)(a[3] + (a[5]>>2));                                      
    		b[5] = (short)((a[3]>>2) - a[5]);                                    
    		tmp[0][i] = (short)(b[0] + b[7]);                                         
    		tmp[1][i] = (short)(b[2] + b[5]);                                                                 
    		tmp[2][i] = (short)(b[4] + b[3]);                                           
    		tmp[3][i] = (short)(b[6] + b[1]);                                           
    		tmp[4][i] = (short)(b[6] - b[1]);                                           
    		tmp[5][i] = (short)(b[4] - b[3]);                                           
    		tmp[6][i] = (short)(b[2] - b[5]);                                           
    		tmp[7][i] = (short)(b[0] - b[7]);                                         
    	}     
    	
    	
    	// Second pass runs along row i of tmp and writes column i of check, and the final loop
    	// then reads check[j][i] as residual row j, column i.
    	for(i=0; i<8; i++)  {                                                      
    		a[0] = (short)(tmp[i][0] + tmp[i][4]);                                   
    		a[4] = (short)(tmp[i][0] - tmp[i][4]);                                   
    		a[2] = (short)((tmp[i][2]>>1) - tmp[i][6]);                              
    		a[6] = (short)(tmp[i][2] + (tmp[i][6]>>1));                              
    		b[0] = (short)(a[0] + a[6]);                                           
    		b[2] = (short)(a[4] + a[2]);                                           
    		b[4] = (short)(a[4] - a[2]);                                           
    		b[6] = (short)(a[0] - a[6]);                                           
    		a[1] = (short)(-tmp[i][3] + tmp[i][5] - tmp[i][7] - (tmp[i][7]>>1));      
    		a[3] = (short)(tmp[i][1] + tmp[i][7] - tmp[i][3] - (tmp[i][3]>>1));       
    		a[5] = (short)(-tmp[i][1] + tmp[i][7] + tmp[i][5] + (tmp[i][5]>>1));      
    		a[7] = (short)(tmp[i][3] + tmp[i][5] + tmp[i][1] + (tmp[i][1]>>1));       
    		b[1] = (short)(a[1] + (a[7]>>2));                                       
    		b[7] = (short)(-(a[1]>>2) + a[7]);                                            
    		b[3] = (short)(a[3] + (a[5]>>2));                                      
    		b[5] = (short)((a[3]>>2) - a[5]);                                           
    		check[0][i] = (short)(b[0] + b[7]);                                         
    		check[1][i] = (short)(b[2] + b[5]);                                           
    		check[2][i] = (short)(b[4] + b[3]);                                           
    		check[3][i] = (short)(b[6] + b[1]);                                           
    		check[4][i] = (short)(b[6] - b[1]);                                           
    		check[5][i] = (short)(b[4] - b[3]);                                           
    		check[6][i] = (short)(b[2] - b[5]);                                           
    		check[7][i] = (short)(b[0] - b[7]);                                         
    	} 
    	
    	for(i=0; i<8; i++) {
            for(j=0; j<8; j++) {
                // src rows are 16 bytes apart and dst rows stride_dst apart; unlike idct4x4Add,
                // src is not written back. The same 6-bit scaling and +32 rounding as idct4x4Add
                // apply.
                val = src[srcIndex + (j<<4) + i] & 0xff;
                val <<= 6;
                val += (short) check[j][i];
                val += (1<<5);
                val >>= 6;
                val = PredictionUtil.atLeast((short) 0, (short) val);
                val = PredictionUtil.atMost((short) 255, (short) val);
               
                dst[dstIndex + j*stride_dst + i] = (byte) val;
            }
        }
    }
    
    // 对4个DC系数做哈达玛逆变换，再对8x8区域内的4个4x4块做逆整数变换、补偿
    public static void inverseHadamardIdct(byte[] dst, int dstIndex, byte[] src, short[][] block, short[] dequant, int stride_dst)
    {	
        // lt numbers the four 4x4 sub-blocks of the 8x8 area and indexes block.
        int i, j, p, lp, lt;
        
        int [] a = new int[4];
        
        int iOffset;
        int [][] tmp = new int[4][4];
        
        int [] check = new int[4];
        int [] tmp1 = new int[4];
        
        //反量化
        for(i=0; i<4; i++){
            
            // Scaling is done in place, so block holds dequantized values after the call, and a
            // second call on the same block scales again. The compound assignment keeps the low 16
            // bits of each product.
            for(j=0; j<4; j++){
                block[i][j] *= dequant[j];
                block[i][j+4] *= dequant[j+4];
                block[i][j+8] *= dequant[j];
                block[i][j+12] *= dequant[j+4];                 
            }
             // check[i] keeps sub-block i's scaled DC so each of the four DC outputs below can
             // read all four inputs while block[k][0] is being overwritten.
             check[i] =  block[i][0];         
        }
      
        // Halved rounding down, as H.264 does. Example: DCs 0, 65, 0 and 0 give 32, -33, 32 and -33.
        block[0][0] = (short) ((check[0]+check[1]+check[2]+check[3]) >> 1);
        block[1][0] = (short) ((check[0]-check[1]+check[2]-check[3]) >> 1);
        block[2][0] = (short) ((check[0]+check[1]-check[2]-check[3]) >> 1);
        block[3][0] = (short) ((check[0]-check[1]-check[2]+check[3]) >> 1);
        
        // Sub-blocks go in raster order: lt 0 at offset (0,0), 1 at column 4, 2 at row 4, and 3 at
        // row 4, column 4; each one's DC is the Hadamard output from above.
        for (i = 0, lt = 0; i < 8; i += 4) {
            for (j = 0; j < 8; j += 4, lt++) {
                // First pass takes coefficients p, p+4, p+8 and p+12 of sub-block lt and writes
                // tmp[p][0..3]; the lp loop below forms outputs 0 and 3, then 1 and 2, as sums and
                // differences.
                for (p = 0; p < 4; p++) {
                    for (lp = 0; lp < 4; lp++) {                                
                        tmp1[lp] = block[lt][(lp<<2)+p];
                    }
                    
                    a[0] = tmp1[0] + tmp1[2];  
                    a[1] = tmp1[0] - tmp1[2];
                    a[2] = (tmp1[1]>>1) - tmp1[3];
                    a[3] = tmp1[1] + (tmp1[3]>>1);
                    
                    for (lp = 0; lp < 2; lp++) 
                    {               
                        tmp[p][lp] = a[lp] + a[3-lp];                                       
                        tmp[p][3-lp] = a[lp] - a[3-lp];                       
                    }
                }

                // Second pass reads each column of tmp into tmp1 before overwriting it, so the
                // in-place update is valid.
                for (p = 0; p < 4; p++) 
                {
                    for (lp = 0; lp < 4; lp++) 
                    {                                
                        tmp1[lp] = tmp[lp][p]; 
                    }
                    
                    a[0] = tmp1[0] + tmp1[2]; 
                    a[1] = tmp1[0] - tmp1[2];
                    a[2] = (tmp1[1] >>1) - tmp1[3];
                    a[3] = tmp1[1] + (tmp1[3]>>1);
                    
                    for (lp = 0; lp < 2; lp++) 
                    {
                        tmp[lp][p] = a[lp] + a[3 - lp]; 
                        tmp[3-lp][p] = a[lp] - a[3 - lp];
                    }
                }
                
                // iOffset is the sub-block's top-left pixel in dst.
                iOffset = dstIndex + i*stride_dst+j;
                for (lp = 0; lp < 4; lp++) 
                {
                    for (p = 0; p < 4; p++) 
                    {
                        // src is read as an 8-byte-wide block indexed from 0, independent of
                        // dstIndex. Example: i 4, lp 1, j 4 and p 2 read src[46] and write
                        // dst[iOffset + stride_dst + 2].
                        int value = src[((i+lp)<<3)+(j+p)]&0xff;
                        value <<= 6;                                
                        value += tmp[lp][p];   
                        value += (1<<5);
                        value >>= 6;
                        value = PredictionUtil.atLeast((short) 0, (short) value);
                        value = PredictionUtil.atMost((short) 255, (short) value);
                        
                        dst[iOffset + lp*stride_dst + p] = (byte) value;
                    }
                }

            }
        }  
        
    }

}
