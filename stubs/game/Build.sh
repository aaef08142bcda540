#!/bin/sh
# Stand-in for the game's build script (a host program that is not rebuilt here). It compiles the
# stand-in assembler from tools/rasm_src when tools/rasm_native is missing, assembles the saved
# sources with the Enhanced data in a temporary folder and copies the six game files into disk/.
fail() { echo "$1"; echo "Build fehlgeschlagen"; exit 1; }
cd "$(dirname "$0")" || fail "Cannot enter the project folder"
if [ ! -f tools/rasm_native ]; then
    echo "Compiling tools/rasm_src/rasm.c"
    (cd tools/rasm_src && "${CC:-cc}" rasm.c -O2 -DNO_3RD_PARTIES -DRASM_PRODUCTION_WITHOUT_AUTOTEST -lm -o ../rasm_native) || fail "Cannot compile the assembler"
fi
rasm="$(pwd)/tools/rasm_native"
work=$(mktemp -d) || fail "Cannot create a temporary folder"
trap 'rm -rf "$work"' EXIT
cp -R src/. "$work" || fail "Cannot copy the sources"
mkdir -p disk || fail "Cannot create disk/"
(cd "$work" && "$rasm" hexenkueche.asm -DCOLOR=1 -o game -s) || fail "Assembly of hexenkueche.asm failed"
sed -n 's/^\([A-Za-z_][A-Za-z0-9_.]*\) \(#[0-9A-F]*\)$/\1 equ \2/p' "$work/game.sym" > "$work/b5_syms.inc"
(cd "$work" && "$rasm" bank5.asm -DCOLOR=1 -o bank5) || fail "Assembly of bank5.asm failed"
for file in E1 G1 I1 X1 L1 Y1; do
    cp "$work/$file.BIN" disk/ || fail "Cannot write disk/$file.BIN"
    echo "Wrote disk/$file.BIN"
done
echo "Build complete"
