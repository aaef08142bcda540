; Stand-in for the game's bank 5 code (not the game itself), assembled after the main source.
; b5_syms.inc holds the main source's symbols.
    include "b5_syms.inc"
B5_VALID equ #7F81
    org #4000
b5_start:
    ld a,1
    ld (B5_VALID),a
    ret
fp_install:
    ret
sg_boot:
    ret
b5_end:
    save "Y1.BIN",b5_start,b5_end-b5_start
