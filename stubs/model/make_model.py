#!/usr/bin/env python3
"""Makes the stand-in model files in this folder: vocab.json, merges.txt and a tiny transformer with
seeded random weights, as model-f32.bin (float32) and model-int8.bin (MIVIFEN8). No trained model can
be had here; these only let the tokenizer and both engines run. Run: python3 stubs/model/make_model.py"""
import json
import os
import random
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
MERGES = ["Ġ t", "h e", "Ġt he", "i n", "e r", "o n", "Ġ a", "Ġ i", "Ġ s", "r e"]
D_MODEL, N_LAYERS, N_HEADS, D_FFN, MAX_SEQ_LEN = 32, 2, 4, 64, 2048


def byte_chars():
    bs = list(range(33, 127)) + list(range(161, 173)) + list(range(174, 256))
    cs = bs[:]
    n = 0
    for b in range(256):
        if b not in bs:
            bs.append(b)
            cs.append(256 + n)
            n += 1
    return [chr(c) for _, c in sorted(zip(bs, cs))]


tokens = ["<pad>", "<unk>", "<bos>", "<eos>", "<user>", "<assistant>"] + byte_chars()
tokens += ["".join(m.split(" ")) for m in MERGES]
with open(os.path.join(HERE, "vocab.json"), "w", encoding="utf-8") as f:
    json.dump({t: i for i, t in enumerate(tokens)}, f, ensure_ascii=False)
with open(os.path.join(HERE, "merges.txt"), "w", encoding="utf-8") as f:
    f.write("#version: stand-in merges, made by make_model.py\n" + "\n".join(MERGES) + "\n")

rng = random.Random(20261216)
vocab = len(tokens)


def matrix(rows, cols):
    return [rng.gauss(0.0, 1.0 / cols ** 0.5) for _ in range(rows * cols)]


weights = [("emb", matrix(vocab, D_MODEL))]
for _ in range(N_LAYERS):
    weights += [("norm", [1.0] * D_MODEL)] + [("proj", matrix(D_MODEL, D_MODEL)) for _ in range(4)]
    weights += [("norm", [1.0] * D_MODEL), ("proj", matrix(D_FFN, D_MODEL)), ("proj", matrix(D_FFN, D_MODEL)),
                ("proj", matrix(D_MODEL, D_FFN))]
weights.append(("norm", [1.0] * D_MODEL))

for name, magic in (("model-f32.bin", b"MIVIFENF"), ("model-int8.bin", b"MIVIFEN8")):
    out = bytearray(magic + struct.pack("<6i", vocab, D_MODEL, N_LAYERS, N_HEADS, D_FFN, MAX_SEQ_LEN))
    for kind, values in weights:
        if kind == "norm" or magic != b"MIVIFEN8":
            out += struct.pack("<%df" % len(values), *values)
        else:
            scale = max(abs(v) for v in values) / 127.0
            out += struct.pack("<f", scale)
            out += struct.pack("<%db" % len(values), *[max(-127, min(127, round(v / scale))) for v in values])
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(out)
