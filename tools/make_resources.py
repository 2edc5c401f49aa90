#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources/res/: placeholder pictures
(blank, one flat colour each), the frame tables, the font table and blank MIDI tunes.
The texts (textN.txt) and the store address (70.dat) are written by hand.
Run from the project root: python3 tools/make_resources.py"""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources', 'res')


def png(id, width, height, rgba):
    """A picture of one flat colour (rgba, alpha 0 for a transparent one)."""
    row = b'\0' + bytes(rgba) * width
    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height))
            + chunk(b'IEND', b''))
    with open(os.path.join(OUT, '%d.png' % id), 'wb') as f:
        f.write(data)


def shorts(id, values):
    """A table read as a count, then that many shorts."""
    with open(os.path.join(OUT, '%d.dat' % id), 'wb') as f:
        f.write(struct.pack('>h', len(values)))
        f.write(struct.pack('>%dh' % len(values), *values))


def frame(w, h, left, top, bounds=None, attach=(0, 0)):
    """A frame of a flat picture: its size, its top-left from the anchor, the collision
    rectangle (left, top, right, bottom) from the anchor and the attach point."""
    if bounds is None:
        bounds = (left, top, left + w, top + h)
    return [0, 0, w, h, left, top] + list(bounds) + list(attach)


def table(id, animations):
    values = [len(animations)]
    for frames in animations:
        values.append(len(frames))
        for f in frames:
            values.extend(f)
    shorts(id, values)


def font():
    """Font table 78, format 0: every character is a block of the blank sheet 79."""
    line_height, spacing, space = 12, 1, 4
    ascent, descent = 9, 2
    header = [0, line_height | spacing << 8 | space << 12, ascent | descent << 8]
    count = 256
    glyphs = []
    index = []
    for ch in range(count):
        width, height = (2, 2) if chr(ch) in '.,' else (5, 9)
        offset = 0x10 | (height - 1)  # drawn from height - 1 above the line, sign bit 0x10
        bits = offset | height << 5 | width << 10
        index.append(len(header) + count + len(glyphs))
        glyphs.extend(struct.unpack('>hh', struct.pack('>I', bits)))
    shorts(78, header + index + glyphs)
    png(79, 5, 9, (255, 255, 255, 255))


def midi(id):
    """A valid MIDI file with no notes."""
    track = b'\x00\xff\x2f\x00'
    data = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)
    with open(os.path.join(OUT, '%d.dat' % id), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    font()
    # soft keys: 0 ok, 1 (unused), 2 menu / down, 3 up, 4 back, 5 next
    png(81, 12, 12, (255, 200, 0, 255))
    table(80, [[frame(12, 12, 0, 0)] * 6])
    # message box side and edge
    png(82, 4, 8, (120, 80, 40, 255))
    png(83, 8, 4, (160, 110, 50, 255))
    # story portraits
    for id in range(85, 92):
        png(id, 40, 48, (200, 150 + (id - 85) * 10, 120, 255))
    # splash logos
    for id in range(92, 96):
        png(id, 100, 50, (40 * (id - 91), 60, 160, 255))
    # music
    for id in range(104, 107):
        midi(id)
    # HUD 129 / 107: 0 panels (lives at the attach point), 1 bars (fill = collision
    # rectangle), 2 angle 0-9, 3-7 icons (their text after the collision rectangle)
    png(129, 176, 20, (90, 60, 30, 255))
    panels = [frame(w, 20, -w, 0, attach=(3 - w, 13)) for w in (140, 130, 176)]
    bars = [frame(38, 10, 0, 4, bounds=(1, 1, 37, 9))] * 3
    angle = [frame(14, 14, 0, 3)] * 10
    icon = [frame(10, 10, 0, 5, bounds=(0, 0, 12, 10))]
    table(107, [panels, bars, angle] + [icon] * 5)
    # event backgrounds (LevelScene.layerData); 149 is a transparent foreground
    png(143, 176, 80, (120, 170, 90, 255))
    png(144, 176, 40, (150, 130, 90, 255))
    png(145, 176, 40, (190, 160, 110, 255))
    png(149, 176, 220, (0, 0, 0, 0))
    png(150, 176, 10, (100, 80, 60, 255))
    png(156, 176, 60, (90, 140, 70, 255))
    # actors (ImageResource.TABLE)
    person = dict(bounds=(-6, -30, 6, 0))
    png(130, 16, 32, (220, 60, 60, 255))      # 22 javelin thrower
    table(108, [[frame(16, 32, -8, -32, attach=(6, -24), **person)] * 4])
    png(131, 24, 4, (240, 240, 200, 255))     # 23 javelin, an animation a tilt
    table(109, [[frame(24, 4, -12, -2)]] * 10)
    png(132, 4, 40, (255, 255, 255, 255))     # 27 line at the end of the run-up
    table(110, [[frame(4, 40, 0, -40)]])
    png(133, 8, 40, (230, 230, 230, 255))     # 28 take-off board / finish post
    table(111, [[frame(8, 40, 0, -40, attach=(4, -40))]])
    png(134, 16, 8, (60, 200, 60, 255))       # 29 timing window: 0 out, 1 marker inside
    table(112, [[frame(16, 8, -8, -4)] * 2])
    png(135, 4, 12, (250, 250, 0, 255))       # 30 timing marker: 0 moving, 1 missed, 2 hit
    table(113, [[frame(4, 12, -2, -6)] * 3])
    png(136, 6, 8, (255, 255, 255, 255))      # 31 distance digits 0-9
    table(114, [[frame(6, 8, 0, -8)] * 10])
    png(137, 16, 32, (60, 60, 220, 255))      # 32 jumper, 52 runner
    table(115, [[frame(16, 32, -8, -32, attach=(0, -16), **person)] * 6])
    png(138, 8, 16, (255, 120, 0, 255))       # 33 judge's flag
    table(116, [[frame(8, 16, -4, -16)] * 7])
    png(139, 16, 32, (200, 60, 200, 255))     # 40 hammer thrower: 0 start, 1 throw, 2.. run-up
    table(117, [[frame(16, 32, -8, -32, attach=(8, -16), **person)] * 14])
    png(140, 4, 24, (255, 255, 255, 255))     # 42 throwing circle: 0 its line, 1 the foul line
    table(118, [[frame(4, 24, 40, -24, bounds=(0, -24, 40, 0)),
                 frame(4, 24, 80, -24, bounds=(0, -24, 80, 0), attach=(80, -24))]])
    png(141, 8, 8, (80, 80, 80, 255))         # 41 hammer
    table(119, [[frame(8, 8, -4, -4)] * 2])
    png(142, 16, 32, (60, 160, 220, 255))     # 53 rival runners
    table(120, [[frame(16, 32, -8, -32, **person)] * 4] * 6)
    png(146, 6, 60, (255, 255, 255, 255))     # 54 post
    table(121, [[frame(6, 60, -3, -60)]])
    png(147, 12, 12, (250, 200, 0, 255))      # 46 bonus items: 0 stamina, 1 boost, 2 obstacle
    table(123, [[frame(12, 12, -6, -12)] * 6] * 3)
    png(148, 32, 24, (160, 100, 40, 255))     # 45 chariots: 0 the player's, 1-3 rivals
    table(122, [[frame(32, 24, -16, -24, bounds=(-14, -20, 14, 0))] * 2] * 4)
    png(151, 16, 32, (220, 60, 60, 255))      # 47 thrower: aiming left, middle, right
    table(124, [[frame(16, 32, -8, -32, attach=(0, -32))] * 3] * 3)
    png(152, 12, 12, (255, 0, 0, 255))        # 48 sight
    table(125, [[frame(12, 12, -6, -6)] * 2])
    png(153, 12, 12, (80, 80, 80, 255))       # 49 thrown stone, smaller with the distance
    table(126, [[frame(12 - 2 * k, 12 - 2 * k, k - 6, k - 6, bounds=(-3, -3, 3, 3))] * 2
                for k in range(5)])
    png(154, 20, 16, (120, 90, 60, 255))      # 50 target: one frame a hit
    table(127, [[frame(20, 16, -10, -8)] * 3])
    png(155, 16, 16, (255, 255, 255, 255))    # 51 scarecrow
    table(128, [[frame(16, 16, -8, -8)] * 3])


if __name__ == '__main__':
    main()
