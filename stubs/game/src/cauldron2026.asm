; Stand-in for the game's title and bank code (not the game itself). title_intro is 12 bytes,
; the size of the bodies the editor's previews put in its place.
title_intro:
    ld a,1
    call b5_call
    call title_music
    jp title_wait_fire_1
    nop
title_music:
    ld a,(music_intro)
    ld hl,music_steps
    jp title_wait_fire_1
music_start_row:
    db 0
music_intro:
    db 1
title_wait_fire_1:
    ret
b5_call:
    ret
enter_cave_room:
    ld a,(entered_flag)
    ret
entered_flag:
    db 0
    defs 8,0              ; preserve former home wrapper size
    include "music2026.inc"
