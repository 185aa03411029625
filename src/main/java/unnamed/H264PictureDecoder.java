package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Picture;

/**
 * Decodes H.264 pictures (Annex-B byte stream) into the Y, Cb and Cr planes of a YuvFrame.
 * Parameter sets and reference pictures are kept from one call to the next.
 */
public final class H264PictureDecoder
{
	private final int width;
	private final int height;
	private final org.jcodec.codecs.h264.H264Decoder decoder;
	private byte[][] planes;

	public H264PictureDecoder(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.decoder = new org.jcodec.codecs.h264.H264Decoder();
		this.planes = new byte[3][((width + 15) & ~15) * ((height + 15) & ~15)];
	}

	/**
	 * Decodes the pictures in data[offset, offset + length); the last one is copied into out,
	 * cropped or padded to the size given to the constructor. Returns the number of pictures
	 * decoded; a picture that fails to decode is skipped.
	 */
	public final int decodeNalUnits(byte[] data, int offset, int length, YuvFrame out)
	{
		ByteBuffer stream = ByteBuffer.wrap(data, offset, length);
		List<ByteBuffer> picture = new ArrayList<ByteBuffer>();
		int decoded = 0;
		ByteBuffer nal;
		while ((nal = H264Utils.nextNALUnit(stream)) != null)
		{
			if (!nal.hasRemaining())
			{
				continue;
			}
			int type = nal.get(nal.position()) & 31;
			if (type == 7)
			{
				fitPlanes(nal);
			}
			// A slice whose first_mb_in_slice is 0 starts the next picture.
			if ((type == 1 || type == 5) && nal.remaining() > 1 && (nal.get(nal.position() + 1) & 0x80) != 0
					&& hasSlice(picture))
			{
				decoded += decodePicture(picture, out);
				picture = new ArrayList<ByteBuffer>();
			}
			picture.add(nal);
		}
		if (hasSlice(picture))
		{
			decoded += decodePicture(picture, out);
		}
		return decoded;
	}

	private static boolean hasSlice(List<ByteBuffer> nals)
	{
		for (int i = 0; i < nals.size(); i++)
		{
			int type = nals.get(i).get(nals.get(i).position()) & 31;
			if (type == 1 || type == 5)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the decoding planes large enough for the coded size the sequence parameter set gives.
	 */
	private void fitPlanes(ByteBuffer spsNal)
	{
		try
		{
			// read from a copy: the unescaping is done in place
			ByteBuffer rbsp = ByteBuffer.allocate(spsNal.remaining() - 1);
			rbsp.put((ByteBuffer) spsNal.duplicate().position(spsNal.position() + 1));
			rbsp.flip();
			SeqParameterSet sps = H264Utils.readSPS(rbsp);
			int size = ((sps.picWidthInMbsMinus1 + 1) << 4)
					* (((sps.picHeightInMapUnitsMinus1 + 1) << 4) << (sps.frameMbsOnlyFlag ? 0 : 1));
			if (size > planes[0].length)
			{
				planes = new byte[3][size];
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private int decodePicture(List<ByteBuffer> nals, YuvFrame out)
	{
		Picture pic;
		try
		{
			pic = decoder.decodeFrameFromNals(nals, planes);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return 0;
		}
		if (pic == null)
		{
			return 0;
		}
		copyPlane(pic, 0, out.yPlane, width, height);
		copyPlane(pic, 1, out.chromaPlanes[0], width / 2, height / 2);
		copyPlane(pic, 2, out.chromaPlanes[1], width / 2, height / 2);
		return 1;
	}

	/**
	 * jcodec holds each sample as its value minus 128; rows and columns beyond the decoded picture
	 * are left as they were.
	 */
	private static void copyPlane(Picture pic, int plane, byte[] dst, int dstWidth, int dstHeight)
	{
		byte[] src = pic.getPlaneData(plane);
		int stride = pic.getPlaneWidth(plane);
		int shift = plane == 0 ? 0 : 1;
		int startX = pic.getStartX() >> shift;
		int startY = pic.getStartY() >> shift;
		int w = Math.min(dstWidth, pic.getPlaneWidth(plane) - startX);
		int h = Math.min(dstHeight, pic.getPlaneHeight(plane) - startY);
		for (int y = 0; y < h; y++)
		{
			int s = (startY + y) * stride + startX;
			int d = y * dstWidth;
			for (int x = 0; x < w; x++)
			{
				dst[d + x] = (byte) (src[s + x] + 128);
			}
		}
	}
}
