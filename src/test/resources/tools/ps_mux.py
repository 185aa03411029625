#!/usr/bin/env python3
# Made with: ffmpeg -f lavfi -i testsrc=size=176x144:rate=5 -t 6 -c:v libx264 -profile:v baseline -bf 0 -g 15 -b:v 32k -maxrate 40k -bufsize 40k -pix_fmt yuv420p -x264-params repeat-headers=1 -f h264 clip.h264 && python3 ps_mux.py clip.h264 src/main/resources/20090605_141427.mp4
"""PS as the client's demuxer reads it: a 40-byte IMKH media header (demux type 2), then one pack
(stuffing 6, picture number in its last 4 bytes) per picture; I pictures carry a PSM with the 0x40
and 0x42 descriptors (width, height, frame period); each picture's NAL units (SEI dropped, 4-byte
start codes) go in PES of at most 2 KB with the priority bit set; the last one's header ends in 0xFC."""
import struct, sys

W, H, FPS, MAX = 176, 144, 5, 2048

def crc32(b):  # MPEG-2 CRC
    c = 0xFFFFFFFF
    for x in b:
        c ^= x << 24
        for _ in range(8):
            c = (c << 1 ^ 0x04C11DB7 if c & 0x80000000 else c << 1) & 0xFFFFFFFF
    return struct.pack('>I', c)

def pack(scr, seq):
    return bytes([0, 0, 1, 0xBA, 0x44 | scr >> 27 & 0x38 | scr >> 28 & 3, scr >> 20 & 255,
                  scr >> 12 & 0xF8 | 4 | scr >> 13 & 3, scr >> 5 & 255, scr << 3 & 0xF8 | 4, 1,
                  0, 1, 0x93, 0xFE, 0xFF, 0xFF]) + struct.pack('>I', seq)

def psm():
    t = 90000 // FPS
    info = bytes([0x40, 4, 0x48, 0x4B, 0, 1, 0x42, 14, 0, 0, 0, 0]) + struct.pack('>HH', W, H) + \
        bytes([0, 0, 0, t >> 15, t >> 7 & 255, t << 1 & 254])
    body = bytes([0xE0, 0xFF]) + struct.pack('>H', len(info)) + info + bytes([0, 4, 0x1B, 0xE0, 0, 0])
    head = bytes([0, 0, 1, 0xBC]) + struct.pack('>H', len(body) + 4) + body
    return head + crc32(head)

def pes(data, pts, last):
    hdr = bytes([0x80, 6, 0x21 | pts >> 29 & 14, pts >> 22 & 255, pts >> 14 & 254 | 1, pts >> 7 & 255,
                 pts << 1 & 254 | 1]) if pts is not None else bytes([0, 1])
    hdr += bytes([0xFC if last else 0xFF])
    return bytes([0, 0, 1, 0xE0]) + struct.pack('>H', 1 + len(hdr) + len(data)) + bytes([0x88]) + hdr + data

es = open(sys.argv[1], 'rb').read().replace(b'\x00\x00\x00\x01', b'\x00\x00\x01').split(b'\x00\x00\x01')[1:]
aus, cur = [], None
for nal in es:
    kind = nal[0] & 31
    if cur is None or kind in (1, 5, 7, 9) and any(n[0] & 31 in (1, 5) for n in cur):
        cur = []
        aus.append(cur)
    if kind != 6:
        cur.append(nal)
out = b'IMKH' + bytes(4) + struct.pack('<HH', 2, 0x100) + bytes(28)
for i, au in enumerate(aus):
    data = b''.join(b'\x00\x00\x00\x01' + n for n in au)
    pts = 3600 + i * 90000 // FPS
    out += pack(pts, i) + (psm() if any(n[0] & 31 == 5 for n in au) else b'')
    parts = [data[k:k + MAX] for k in range(0, len(data), MAX)]
    out += b''.join(pes(p, pts if k == 0 else None, k == len(parts) - 1) for k, p in enumerate(parts))
    print(len(data), end=' ')
open(sys.argv[2], 'wb').write(out)
print('\n%d pictures, %d bytes' % (len(aus), len(out)))
