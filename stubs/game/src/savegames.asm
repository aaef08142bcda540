; Stand-in for the game's save-game code (not the game itself).
sg_menu:
    call sg_disk
    ret
sg_disk:
    ld a,1
    ret
