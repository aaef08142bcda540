; Stand-in for the game's main source (not the game itself): the tables the editor reads, the
; lines its previews rewrite, and the six files the snapshot is built from. It is assembled by
; the stand-in assembler in tools/rasm_src; the edited graphics, levels, objects, movement, doors,
; exits, titles and music reach the saved files through incbin and include.

SPR_WITCH_FLY_L equ #01
SPR_WITCH_FLY_R equ #02
SPR_BAT equ #03
SPR_SPIDER equ #04
SPR_WITCH_WALK_L equ #05
SPR_GHOST equ #06
SPR_FROG equ #07
SPR_SKULL equ #08
SPR_RAT equ #09
SPR_SNAKE equ #0A
SPR_EYE equ #0C
SPR_CAULDRON equ #14
SPR_KEY equ #18
SPR_MUSHROOM equ #1E
SPR_PLATFORM equ #24
SPR_BIRD equ #28
SPR_HEDGEHOG equ #2A
game_language equ #68FF

; ---- E1.BIN: start-up, room handling and the level data ----
    org #1800
start:
    call title_intro
    call enter_cave_room
    ld a,#93
    ld (current_room),a
    jp main_loop
    defs #18C0-$,0
preview_boot:
    defs 16,0             ; a preview places its start-up code here
main_loop:
    call read_joystick
    jp main_loop
leave_cave:
    call editor_door_return
    ld a,#1F
    ld (exit_screen),a
    ld a,#1E
    ld (exit_x),a
    ld d,#0A
    ld a,#07
    ld (exit_mode),a
    ret
read_joystick:
    ret
editor_door_return:
    ret
current_room:
    db 0
exit_screen:
    db 0
exit_x:
    db 0
exit_mode:
    db 0
level_data:
ifdef COLOR
    incbin "level_enhanced/cave_blocks.bin"
    incbin "level_enhanced/land_columns.bin"
    incbin "level_enhanced/rooms.bin"
    incbin "level_enhanced/land.bin"
else
    incbin "level/cave_blocks.bin"
    incbin "level/land_columns.bin"
    incbin "level/rooms.bin"
    incbin "level/land.bin"
endif
e1_end:

; ---- X1.BIN (bank 4): tiles and doors ----
    org #4500
x1_start:
ifdef COLOR
    incbin "gfx_color/tiles_cave.bin"
    incbin "gfx_color/tiles_land.bin"
    incbin "gfx_color/door.bin"
    incbin "gfx_color/door_small.bin"
else
    incbin "gfx/tiles_cave.bin"
    incbin "gfx/tiles_land.bin"
    incbin "gfx/door.bin"
    incbin "gfx/door_small.bin"
endif
x1_end:

; ---- L1.BIN (bank 4): title screen ----
    org #6900
l1_start:
    incbin "gfx/title_logo.bin"
    incbin "gfx/title_logo_en.bin"
    incbin "title_editor/shared_credit.bin"
    incbin "title_editor/de_pos_txt_credit1.bin"
    incbin "title_editor/de_txt_credit1.bin"
    incbin "title_editor/de_pos_txt_credit2.bin"
    incbin "title_editor/de_txt_credit2.bin"
    incbin "title_editor/de_pos_txt_copyright.bin"
    incbin "title_editor/de_txt_copyright.bin"
    incbin "title_editor/de_pos_txt_press_fire.bin"
    incbin "title_editor/de_txt_press_fire.bin"
    incbin "title_editor/en_pos_txt_credit1.bin"
    incbin "title_editor/en_txt_credit1.bin"
    incbin "title_editor/en_pos_txt_credit2.bin"
    incbin "title_editor/en_txt_credit2.bin"
    incbin "title_editor/en_pos_txt_copyright.bin"
    incbin "title_editor/en_txt_copyright.bin"
    incbin "title_editor/en_pos_txt_press_fire.bin"
    incbin "title_editor/en_txt_press_fire.bin"
    incbin "title_editor/fr_pos_txt_credit1.bin"
    incbin "title_editor/fr_txt_credit1.bin"
    incbin "title_editor/fr_pos_txt_credit2.bin"
    incbin "title_editor/fr_txt_credit2.bin"
    incbin "title_editor/fr_pos_txt_copyright.bin"
    incbin "title_editor/fr_txt_copyright.bin"
    incbin "title_editor/fr_pos_txt_press_fire.bin"
    incbin "title_editor/fr_txt_press_fire.bin"
l1_end:

; ---- G1.BIN: tables, title code, save games and music ----
    org #93DA
g1_start:
ink_start:
ifdef COLOR
    db #14,#0B,#0C,#0A,#15,#12,#1C,#06,#1A,#0B,#18,#0F,#03,#0D,#19,#00
else
    db #14,#0B,#0C,#0A,#15,#12,#1C,#06,#1A,#0B,#18,#0F,#03,#0D,#19,#00
endif
pal_cave:
ifdef COLOR
    db #14,#04,#15,#06,#12,#02,#0B,#07
    db #14,#1C,#0C,#0E,#0A,#03,#0B,#06
    db #14,#16,#12,#1A,#19,#09,#0B,#0E
    db #14,#05,#0D,#1D,#0F,#18,#0B,#06
    db #14,#0C,#0A,#0B,#18,#0F,#03,#1C
else
    db #14,#04,#15,#06,#0D,#0D,#0D,#0D
    db #14,#1C,#0C,#0E,#0D,#0D,#0D,#0D
    db #14,#16,#12,#1A,#0D,#0D,#0D,#0D
    db #14,#05,#0D,#1D,#0D,#0D,#0D,#0D
    db #14,#0C,#0A,#0B,#0D,#0D,#0D,#0D
endif
pal_land:
ifdef COLOR
    db #14,#16,#12,#1A,#0A,#15,#1B,#0B
    db #14,#04,#15,#17,#02,#15,#1B,#0B
    db #14,#1C,#0E,#0A,#19,#15,#1B,#0B
    db #14,#10,#1D,#0D,#0F,#15,#1B,#0B
else
    db #14,#16,#12,#1A,#1A,#1A,#1A,#1A
    db #14,#04,#15,#17,#1A,#1A,#1A,#1A
    db #14,#1C,#0E,#0A,#1A,#1A,#1A,#1A
    db #14,#10,#1D,#0D,#1A,#1A,#1A,#1A
endif
tab_room_exits:
ifdef COLOR
    incbin "level_enhanced/room_exits.bin"
else
    db #FF,#01,#0A,#FF,#00,#02,#0B,#FF,#01,#03,#0C,#FF,#02,#04,#0D,#FF
    db #03,#05,#0E,#AD,#04,#06,#0F,#FF,#05,#07,#10,#8A,#06,#08,#11,#FF
    db #07,#09,#FF,#FF,#08,#0A,#FF,#FF,#09,#0B,#FF,#00,#0A,#0C,#FF,#01
    db #0B,#0D,#FF,#02,#0C,#0E,#FF,#03,#0D,#0F,#FF,#04,#0E,#10,#FF,#05
    db #0F,#11,#FF,#06,#10,#FF,#FF,#07,#FF,#14,#FF,#83,#FF,#FF,#FF,#A1
    db #12,#15,#FF,#FF,#14,#16,#FF,#FF,#15,#17,#FF,#FF,#16,#18,#FF,#FF
    db #17,#19,#FF,#FF,#18,#1A,#FF,#FF,#19,#1B,#FF,#FF,#1A,#1C,#FF,#FF
    db #1B,#1D,#FF,#FF,#1C,#1E,#FF,#FF,#1D,#1F,#FF,#FF,#1E,#20,#FF,#FF
    db #1F,#21,#FF,#FF,#20,#22,#FF,#FF,#21,#23,#FF,#FF,#22,#24,#FF,#FF
    db #23,#25,#FF,#FF,#24,#26,#FF,#FF,#25,#27,#FF,#FF,#26,#28,#FF,#FF
    db #27,#29,#FF,#FF,#28,#2A,#FF,#FF,#29,#2B,#FF,#FF,#2A,#2C,#FF,#FF
    db #2B,#2D,#FF,#FF,#2C,#2E,#FF,#FF,#2D,#2F,#FF,#FF,#2E,#FF,#FF,#FF
    db #FF,#31,#FF,#A5,#30,#32,#FF,#FF,#31,#33,#FF,#FF,#32,#34,#FF,#96
    db #33,#35,#FF,#FF,#34,#36,#FF,#FF,#35,#37,#FF,#FF,#36,#38,#FF,#FF
    db #37,#39,#FF,#FF,#38,#3A,#FF,#FF,#39,#3B,#FF,#FF,#3A,#3C,#FF,#FF
    db #3B,#3D,#FF,#FF,#3C,#3E,#FF,#FF,#3D,#3F,#FF,#FF,#3E,#FF,#FF,#FF
endif
tab_room_pal:
    db #00,#01,#02,#03,#00,#01,#02,#03,#00,#01,#02,#03,#00,#01,#02,#03
    db #00,#01,#02,#04,#00,#01,#02,#03,#00,#01,#02,#03,#00,#01,#02,#03
    db #00,#01,#02,#03,#00,#01,#02,#03,#00,#01,#02,#03,#00,#01,#02,#03
    db #00,#01,#02,#03,#00,#01,#02,#03,#00,#01,#02,#03,#00,#01,#02,#03
tab_land_pal:
    db #04,#01,#02,#03,#00,#09,#02,#03,#00,#01,#0E,#03,#00,#01,#02,#13
    db #00,#01,#02,#03,#08,#01,#02,#03,#00,#0D,#02,#03,#00,#01,#12,#03
    db #00,#01,#02,#07,#00,#01,#02,#03,#0C,#01,#02,#03,#00,#11,#02,#03
    db #00,#01,#06,#03,#00,#01,#02,#0B,#00,#01,#02,#03,#10,#01
tab_house_rooms:
    db #0A,#06,#16,#33,#21,#13,#25,#30,#2D,#04,#03,#12
tab_door_locations:
ifdef COLOR
    incbin "level_enhanced/door_locations.bin"
else
    db #0A,#40,#00,#06,#16,#40,#00,#33,#21,#58,#01,#13
    db #25,#40,#00,#30,#2D,#40,#00,#04,#03,#40,#00,#12
endif
tab_room_enemies:
ifdef COLOR
    incbin "level_enhanced/room_enemies.bin"
else
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#02,#06,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#04,#08,#50,#64,#05,#09,#6E,#78,#06,#24
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#07,#0C,#50,#64,#08,#28,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#08,#28,#50,#6E,#09,#2A,#6E,#82,#0A,#03
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#0A,#03,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#0B,#04,#50,#6E,#0C,#06,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#0E,#08,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#10,#24,#50,#64,#11,#0C,#6E,#78,#12,#28
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#13,#2A,#50,#64,#14,#03,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#3C,#78,#00,#15,#5A,#78,#00,#16,#78,#78,#00,#17
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#16,#06,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#17,#07,#50,#6E,#18,#08,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#1A,#24,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#1C,#28,#50,#64,#1D,#2A,#6E,#78,#1E,#03
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#1F,#04,#50,#64,#20,#06,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#20,#06,#50,#6E,#21,#07,#6E,#82,#22,#08
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#22,#08,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#23,#09,#50,#6E,#24,#24,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#26,#28,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#28,#03,#50,#64,#29,#04,#6E,#78,#2A,#06
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#2B,#07,#50,#64,#2C,#08,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#2C,#08,#50,#6E,#2D,#09,#6E,#82,#2E,#24
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#2E,#24,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#2F,#0C,#50,#6E,#30,#28,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#32,#03,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#34,#06,#50,#64,#00,#07,#6E,#78,#01,#08
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#02,#09,#50,#64,#03,#24,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#03,#24,#50,#6E,#04,#0C,#6E,#82,#05,#28
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#05,#28,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#06,#2A,#50,#6E,#07,#03,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#5A,#09,#06,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
    db #0C,#96,#00,#02,#32,#50,#0B,#08,#50,#64,#0C,#09,#6E,#78,#0D,#24
    db #00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00,#00
endif
tab_move_ptr_0:
ifdef COLOR
    incbin "level_enhanced/movement_00.bin"
else
    db #FD
endif
tab_move_ptr_1:
ifdef COLOR
    incbin "level_enhanced/movement_01.bin"
else
    db #11,#02,#02,#00,#1E,#04,#03,#01,#FF,#00
endif
tab_move_ptr_2:
ifdef COLOR
    incbin "level_enhanced/movement_02.bin"
else
    db #18,#04,#03,#00,#25,#08,#01,#02,#32,#05,#02,#00,#FD,#00
endif
tab_move_ptr_3:
ifdef COLOR
    incbin "level_enhanced/movement_03.bin"
else
    db #1F,#08,#01,#00,#FF,#00
endif
tab_move_ptr_4:
ifdef COLOR
    incbin "level_enhanced/movement_04.bin"
else
    db #26,#05,#02,#00,#33,#09,#03,#00,#FD,#00
endif
tab_move_ptr_5:
ifdef COLOR
    incbin "level_enhanced/movement_05.bin"
else
    db #2D,#09,#03,#00,#3A,#06,#01,#01,#0B,#0A,#02,#02,#FF,#02
endif
tab_move_ptr_6:
ifdef COLOR
    incbin "level_enhanced/movement_06.bin"
else
    db #34,#06,#01,#00,#FD,#00
endif
tab_move_ptr_7:
ifdef COLOR
    incbin "level_enhanced/movement_07.bin"
else
    db #3B,#0A,#02,#00,#0C,#0F,#03,#03,#FF,#01
endif
tab_move_ptr_8:
ifdef COLOR
    incbin "level_enhanced/movement_08.bin"
else
    db #42,#0F,#03,#00,#13,#01,#01,#00,#20,#02,#02,#00,#FD,#00
endif
tab_move_ptr_9:
ifdef COLOR
    incbin "level_enhanced/movement_09.bin"
else
    db #0D,#01,#01,#00,#FF,#00
endif
tab_move_ptr_10:
ifdef COLOR
    incbin "level_enhanced/movement_10.bin"
else
    db #14,#02,#02,#00,#21,#04,#03,#02,#FD,#00
endif
tab_move_ptr_11:
ifdef COLOR
    incbin "level_enhanced/movement_11.bin"
else
    db #1B,#04,#03,#00,#28,#08,#01,#03,#35,#05,#02,#02,#FF,#02
endif
tab_move_ptr_12:
ifdef COLOR
    incbin "level_enhanced/movement_12.bin"
else
    db #22,#08,#01,#00,#FD,#00
endif
tab_move_ptr_13:
ifdef COLOR
    incbin "level_enhanced/movement_13.bin"
else
    db #29,#05,#02,#00,#36,#09,#03,#01,#FF,#00
endif
tab_move_ptr_14:
ifdef COLOR
    incbin "level_enhanced/movement_14.bin"
else
    db #30,#09,#03,#00,#3D,#06,#01,#02,#0E,#0A,#02,#00,#FD,#00
endif
tab_move_ptr_15:
ifdef COLOR
    incbin "level_enhanced/movement_15.bin"
else
    db #37,#06,#01,#00,#FF,#00
endif
tab_move_ptr_16:
ifdef COLOR
    incbin "level_enhanced/movement_16.bin"
else
    db #3E,#0A,#02,#00,#0F,#0F,#03,#00,#FD,#00
endif
tab_move_ptr_17:
ifdef COLOR
    incbin "level_enhanced/movement_17.bin"
else
    db #45,#0F,#03,#00,#16,#01,#01,#01,#23,#02,#02,#02,#FF,#02
endif
tab_move_ptr_18:
ifdef COLOR
    incbin "level_enhanced/movement_18.bin"
else
    db #10,#01,#01,#00,#FD,#00
endif
tab_move_ptr_19:
ifdef COLOR
    incbin "level_enhanced/movement_19.bin"
else
    db #17,#02,#02,#00,#24,#04,#03,#03,#FF,#01
endif
tab_move_ptr_20:
ifdef COLOR
    incbin "level_enhanced/movement_20.bin"
else
    db #1E,#04,#03,#00,#2B,#08,#01,#00,#38,#05,#02,#00,#FD,#00
endif
tab_move_ptr_21:
ifdef COLOR
    incbin "level_enhanced/movement_21.bin"
else
    db #25,#08,#01,#00,#FF,#00
endif
tab_move_ptr_22:
ifdef COLOR
    incbin "level_enhanced/movement_22.bin"
else
    db #2C,#05,#02,#00,#39,#09,#03,#02,#FD,#00
endif
tab_move_ptr_23:
ifdef COLOR
    incbin "level_enhanced/movement_23.bin"
else
    db #33,#09,#03,#00,#40,#06,#01,#03,#11,#0A,#02,#02,#FF,#02
endif
tab_move_ptr_24:
ifdef COLOR
    incbin "level_enhanced/movement_24.bin"
else
    db #3A,#06,#01,#00,#FD,#00
endif
tab_move_ptr_25:
ifdef COLOR
    incbin "level_enhanced/movement_25.bin"
else
    db #41,#0A,#02,#00,#12,#0F,#03,#01,#FF,#00
endif
tab_move_ptr_26:
ifdef COLOR
    incbin "level_enhanced/movement_26.bin"
else
    db #0C,#0F,#03,#00,#19,#01,#01,#02,#26,#02,#02,#00,#FD,#00
endif
tab_move_ptr_27:
ifdef COLOR
    incbin "level_enhanced/movement_27.bin"
else
    db #13,#01,#01,#00,#FF,#00
endif
tab_move_ptr_28:
ifdef COLOR
    incbin "level_enhanced/movement_28.bin"
else
    db #1A,#02,#02,#00,#27,#04,#03,#00,#FD,#00
endif
tab_move_ptr_29:
ifdef COLOR
    incbin "level_enhanced/movement_29.bin"
else
    db #21,#04,#03,#00,#2E,#08,#01,#01,#3B,#05,#02,#02,#FF,#02
endif
tab_move_ptr_30:
ifdef COLOR
    incbin "level_enhanced/movement_30.bin"
else
    db #28,#08,#01,#00,#FD,#00
endif
tab_move_ptr_31:
ifdef COLOR
    incbin "level_enhanced/movement_31.bin"
else
    db #2F,#05,#02,#00,#3C,#09,#03,#03,#FF,#01
endif
tab_move_ptr_32:
ifdef COLOR
    incbin "level_enhanced/movement_32.bin"
else
    db #36,#09,#03,#00,#43,#06,#01,#00,#14,#0A,#02,#00,#FD,#00
endif
tab_move_ptr_33:
ifdef COLOR
    incbin "level_enhanced/movement_33.bin"
else
    db #3D,#06,#01,#00,#FF,#00
endif
tab_move_ptr_34:
ifdef COLOR
    incbin "level_enhanced/movement_34.bin"
else
    db #44,#0A,#02,#00,#15,#0F,#03,#02,#FD,#00
endif
tab_move_ptr_35:
ifdef COLOR
    incbin "level_enhanced/movement_35.bin"
else
    db #0F,#0F,#03,#00,#1C,#01,#01,#03,#29,#02,#02,#02,#FF,#02
endif
tab_move_ptr_36:
ifdef COLOR
    incbin "level_enhanced/movement_36.bin"
else
    db #16,#01,#01,#00,#FD,#00
endif
tab_move_ptr_37:
ifdef COLOR
    incbin "level_enhanced/movement_37.bin"
else
    db #1D,#02,#02,#00,#2A,#04,#03,#01,#FF,#00
endif
tab_move_ptr_38:
ifdef COLOR
    incbin "level_enhanced/movement_38.bin"
else
    db #24,#04,#03,#00,#31,#08,#01,#02,#3E,#05,#02,#00,#FD,#00
endif
tab_move_ptr_39:
ifdef COLOR
    incbin "level_enhanced/movement_39.bin"
else
    db #2B,#08,#01,#00,#FF,#00
endif
tab_move_ptr_40:
ifdef COLOR
    incbin "level_enhanced/movement_40.bin"
else
    db #32,#05,#02,#00,#3F,#09,#03,#00,#FD,#00
endif
tab_move_ptr_41:
ifdef COLOR
    incbin "level_enhanced/movement_41.bin"
else
    db #39,#09,#03,#00,#0A,#06,#01,#01,#17,#0A,#02,#02,#FF,#02
endif
tab_move_ptr_42:
ifdef COLOR
    incbin "level_enhanced/movement_42.bin"
else
    db #40,#06,#01,#00,#FD,#00
endif
tab_move_ptr_43:
ifdef COLOR
    incbin "level_enhanced/movement_43.bin"
else
    db #0B,#0A,#02,#00,#18,#0F,#03,#03,#FF,#01
endif
tab_move_ptr_44:
ifdef COLOR
    incbin "level_enhanced/movement_44.bin"
else
    db #12,#0F,#03,#00,#1F,#01,#01,#00,#2C,#02,#02,#00,#FD,#00
endif
tab_move_ptr_45:
ifdef COLOR
    incbin "level_enhanced/movement_45.bin"
else
    db #19,#01,#01,#00,#FF,#00
endif
tab_move_ptr_46:
ifdef COLOR
    incbin "level_enhanced/movement_46.bin"
else
    db #20,#02,#02,#00,#2D,#04,#03,#02,#FD,#00
endif
tab_move_ptr_47:
ifdef COLOR
    incbin "level_enhanced/movement_47.bin"
else
    db #27,#04,#03,#00,#34,#08,#01,#03,#41,#05,#02,#02,#FF,#02
endif
tab_move_ptr_48:
ifdef COLOR
    incbin "level_enhanced/movement_48.bin"
else
    db #2E,#08,#01,#00,#FD,#00
endif
tab_move_ptr_49:
ifdef COLOR
    incbin "level_enhanced/movement_49.bin"
else
    db #35,#05,#02,#00,#42,#09,#03,#01,#FF,#00
endif
tab_move_ptr_50:
ifdef COLOR
    incbin "level_enhanced/movement_50.bin"
else
    db #3C,#09,#03,#00,#0D,#06,#01,#02,#1A,#0A,#02,#00,#FD,#00
endif
tab_move_ptr_51:
ifdef COLOR
    incbin "level_enhanced/movement_51.bin"
else
    db #43,#06,#01,#00,#FF,#00
endif
tab_move_ptr_52:
ifdef COLOR
    incbin "level_enhanced/movement_52.bin"
else
    db #0E,#0A,#02,#00,#1B,#0F,#03,#00,#FD,#00
endif
tab_anim_ptr_1:
    db #0C,#04,#05,#FD
tab_anim_ptr_2:
    db #10,#08,#09,#0A,#FE
tab_anim_ptr_3:
    db #14,#0C,#0D,#0E,#0F,#FF
tab_anim_ptr_4:
    db #18,#10,#FD
tab_anim_ptr_5:
    db #08,#14,#15,#FE
tab_anim_ptr_6:
    db #0C,#18,#19,#1A,#FF
tab_anim_ptr_7:
    db #10,#1C,#1D,#1E,#1F,#FD
tab_anim_ptr_8:
    db #14,#20,#FE
tab_anim_ptr_9:
    db #18,#24,#25,#FF
tab_anim_ptr_10:
    db #08,#28,#29,#2A,#FD
tab_anim_ptr_11:
    db #0C,#2C,#2D,#2E,#2F,#FE
tab_anim_ptr_12:
    db #10,#79,#7A,#7B,#FF
tab_anim_ptr_13:
    db #14,#34,#35,#FD
tab_anim_ptr_14:
    db #18,#38,#39,#3A,#FE
tab_anim_ptr_15:
    db #08,#3C,#3D,#3E,#3F,#FF
tab_anim_ptr_16:
    db #0C,#40,#FD
tab_anim_ptr_17:
    db #10,#44,#45,#FE
tab_anim_ptr_18:
    db #14,#48,#49,#4A,#FF
tab_anim_ptr_19:
    db #18,#4C,#4D,#4E,#4F,#FD
tab_anim_ptr_20:
    db #08,#50,#FE
tab_anim_ptr_21:
    db #0C,#54,#55,#FF
tab_anim_ptr_22:
    db #10,#58,#59,#5A,#FD
tab_anim_ptr_23:
    db #14,#5C,#5D,#5E,#5F,#FE
tab_anim_ptr_24:
    db #18,#60,#FF
tab_anim_ptr_25:
    db #08,#64,#65,#FD
tab_anim_ptr_26:
    db #0C,#68,#69,#6A,#FE
tab_anim_ptr_27:
    db #10,#6C,#6D,#6E,#6F,#FF
tab_anim_ptr_28:
    db #14,#70,#FD
tab_anim_ptr_29:
    db #18,#03,#04,#FE
tab_anim_ptr_30:
    db #08,#07,#08,#09,#FF
tab_anim_ptr_31:
    db #0C,#0B,#0C,#0D,#0E,#FD
tab_anim_ptr_32:
    db #10,#0F,#FE
tab_anim_ptr_33:
    db #14,#13,#14,#FF
tab_anim_ptr_34:
    db #18,#17,#18,#19,#FD
tab_anim_ptr_35:
    db #08,#1B,#1C,#1D,#1E,#FE
tab_anim_ptr_36:
    db #0C,#1F,#FF
tab_anim_ptr_37:
    db #10,#23,#24,#FD
tab_anim_ptr_38:
    db #14,#27,#28,#29,#FE
tab_anim_ptr_39:
    db #18,#2B,#2C,#2D,#2E,#FF
tab_anim_ptr_40:
    db #08,#2F,#FD
tab_anim_ptr_41:
    db #0C,#33,#34,#FE
tab_land_objs:
ifdef COLOR
    dw tab_land_spawns+21*0
    dw tab_land_spawns+21*1
    dw tab_land_spawns+21*2
    dw tab_land_spawns+21*3
    dw tab_land_spawns+21*4
    dw tab_land_spawns+21*5
    dw tab_land_spawns+21*6
    dw tab_land_spawns+21*7
    dw tab_land_spawns+21*8
    dw tab_land_spawns+21*9
    dw tab_land_spawns+21*10
    dw tab_land_spawns+21*11
    dw tab_land_spawns+21*12
    dw tab_land_spawns+21*13
    dw tab_land_spawns+21*14
    dw tab_land_spawns+21*15
    dw tab_land_spawns+21*16
    dw tab_land_spawns+21*17
    dw tab_land_spawns+21*18
    dw tab_land_spawns+21*19
    dw tab_land_spawns+21*20
    dw tab_land_spawns+21*21
    dw tab_land_spawns+21*22
    dw tab_land_spawns+21*23
    dw tab_land_spawns+21*24
    dw tab_land_spawns+21*25
    dw tab_land_spawns+21*26
    dw tab_land_spawns+21*27
    dw tab_land_spawns+21*28
    dw tab_land_spawns+21*29
    dw tab_land_spawns+21*30
    dw tab_land_spawns+21*31
    dw tab_land_spawns+21*32
    dw tab_land_spawns+21*33
    dw tab_land_spawns+21*34
    dw tab_land_spawns+21*35
    dw tab_land_spawns+21*36
    dw tab_land_spawns+21*37
    dw tab_land_spawns+21*38
    dw tab_land_spawns+21*39
    dw tab_land_spawns+21*40
    dw tab_land_spawns+21*41
    dw tab_land_spawns+21*42
    dw tab_land_spawns+21*43
    dw tab_land_spawns+21*44
    dw tab_land_spawns+21*45
    dw tab_land_spawns+21*46
    dw tab_land_spawns+21*47
    dw tab_land_spawns+21*48
    dw tab_land_spawns+21*49
    dw tab_land_spawns+21*50
    dw tab_land_spawns+21*51
    dw tab_land_spawns+21*52
    dw tab_land_spawns+21*53
    dw tab_land_spawns+21*54
    dw tab_land_spawns+21*55
    dw tab_land_spawns+21*56
    dw tab_land_spawns+21*57
    dw tab_land_spawns+21*58
    dw tab_land_spawns+21*59
    dw tab_land_spawns+21*60
    dw tab_land_spawns+21*61
else
    dw tab_land_objs_0
    dw tab_land_objs_1
    dw tab_land_objs_2
    dw tab_land_objs_3
    dw tab_land_objs_4
    dw tab_land_objs_5
    dw tab_land_objs_6
    dw tab_land_objs_7
    dw tab_land_objs_8
    dw tab_land_objs_9
    dw tab_land_objs_10
    dw tab_land_objs_11
    dw tab_land_objs_12
    dw tab_land_objs_13
    dw tab_land_objs_14
    dw tab_land_objs_15
    dw tab_land_objs_16
    dw tab_land_objs_17
    dw tab_land_objs_18
    dw tab_land_objs_19
    dw tab_land_objs_20
    dw tab_land_objs_21
    dw tab_land_objs_22
    dw tab_land_objs_23
    dw tab_land_objs_24
    dw tab_land_objs_25
    dw tab_land_objs_26
    dw tab_land_objs_27
    dw tab_land_objs_28
    dw tab_land_objs_29
    dw tab_land_objs_30
    dw tab_land_objs_31
    dw tab_land_objs_32
    dw tab_land_objs_33
    dw tab_land_objs_34
    dw tab_land_objs_35
    dw tab_land_objs_36
    dw tab_land_objs_37
    dw tab_land_objs_38
    dw tab_land_objs_39
    dw tab_land_objs_40
    dw tab_land_objs_41
    dw tab_land_objs_42
    dw tab_land_objs_43
    dw tab_land_objs_44
    dw tab_land_objs_45
    dw tab_land_objs_46
    dw tab_land_objs_47
    dw tab_land_objs_48
    dw tab_land_objs_49
    dw tab_land_objs_50
    dw tab_land_objs_51
    dw tab_land_objs_52
    dw tab_land_objs_53
    dw tab_land_objs_54
    dw tab_land_objs_55
    dw tab_land_objs_56
    dw tab_land_objs_57
    dw tab_land_objs_58
    dw tab_land_objs_59
    dw tab_land_objs_60
    dw tab_land_objs_61
endif
ifdef COLOR
tab_land_spawns:
    incbin "level_enhanced/land_spawns.bin"
else
tab_land_objs_0:
    db #FF
tab_land_objs_1:
    db #14,#50,#01,#28,#FF
tab_land_objs_2:
    db #14,#50,#02,#07,#3C,#69,#03,#0A,#FF
tab_land_objs_3:
    db #14,#50,#03,#0A,#3C,#69,#04,#0C,#64,#82,#05,#03,#FF
tab_land_objs_4:
    db #FF
tab_land_objs_5:
    db #14,#50,#05,#03,#FF
tab_land_objs_6:
    db #14,#50,#06,#28,#3C,#69,#07,#07,#FF
tab_land_objs_7:
    db #14,#50,#07,#07,#3C,#69,#08,#0A,#64,#82,#09,#0C,#FF
tab_land_objs_8:
    db #FF
tab_land_objs_9:
    db #14,#50,#09,#0C,#FF
tab_land_objs_10:
    db #14,#50,#0A,#03,#3C,#69,#0B,#28,#FF
tab_land_objs_11:
    db #14,#50,#0B,#28,#3C,#69,#0C,#07,#64,#82,#0D,#0A,#FF
tab_land_objs_12:
    db #FF
tab_land_objs_13:
    db #14,#50,#0D,#0A,#FF
tab_land_objs_14:
    db #14,#50,#0E,#0C,#3C,#69,#0F,#03,#FF
tab_land_objs_15:
    db #14,#50,#0F,#03,#3C,#69,#10,#28,#64,#82,#11,#07,#FF
tab_land_objs_16:
    db #FF
tab_land_objs_17:
    db #14,#50,#11,#07,#FF
tab_land_objs_18:
    db #14,#50,#12,#0A,#3C,#69,#13,#0C,#FF
tab_land_objs_19:
    db #14,#50,#13,#0C,#3C,#69,#14,#03,#64,#82,#15,#28,#FF
tab_land_objs_20:
    db #FF
tab_land_objs_21:
    db #14,#50,#15,#28,#FF
tab_land_objs_22:
    db #14,#50,#16,#07,#3C,#69,#17,#0A,#FF
tab_land_objs_23:
    db #14,#50,#17,#0A,#3C,#69,#18,#0C,#64,#82,#19,#03,#FF
tab_land_objs_24:
    db #FF
tab_land_objs_25:
    db #14,#50,#19,#03,#FF
tab_land_objs_26:
    db #14,#50,#1A,#28,#3C,#69,#1B,#07,#FF
tab_land_objs_27:
    db #14,#50,#1B,#07,#3C,#69,#1C,#0A,#64,#82,#1D,#0C,#FF
tab_land_objs_28:
    db #FF
tab_land_objs_29:
    db #14,#50,#1D,#0C,#FF
tab_land_objs_30:
    db #14,#50,#1E,#03,#3C,#69,#1F,#28,#FF
tab_land_objs_31:
    db #14,#50,#1F,#28,#3C,#69,#20,#07,#64,#82,#21,#0A,#FF
tab_land_objs_32:
    db #FF
tab_land_objs_33:
    db #14,#50,#21,#0A,#FF
tab_land_objs_34:
    db #14,#50,#22,#0C,#3C,#69,#23,#03,#FF
tab_land_objs_35:
    db #14,#50,#23,#03,#3C,#69,#24,#28,#64,#82,#25,#07,#FF
tab_land_objs_36:
    db #FF
tab_land_objs_37:
    db #14,#50,#25,#07,#FF
tab_land_objs_38:
    db #14,#50,#26,#0A,#3C,#69,#27,#0C,#FF
tab_land_objs_39:
    db #14,#50,#27,#0C,#3C,#69,#28,#03,#64,#82,#29,#28,#FF
tab_land_objs_40:
    db #FF
tab_land_objs_41:
    db #14,#50,#29,#28,#FF
tab_land_objs_42:
    db #14,#50,#2A,#07,#3C,#69,#2B,#0A,#FF
tab_land_objs_43:
    db #14,#50,#2B,#0A,#3C,#69,#2C,#0C,#64,#82,#2D,#03,#FF
tab_land_objs_44:
    db #FF
tab_land_objs_45:
    db #14,#50,#2D,#03,#FF
tab_land_objs_46:
    db #14,#50,#2E,#28,#3C,#69,#2F,#07,#FF
tab_land_objs_47:
    db #14,#50,#2F,#07,#3C,#69,#30,#0A,#64,#82,#31,#0C,#FF
tab_land_objs_48:
    db #FF
tab_land_objs_49:
    db #14,#50,#31,#0C,#FF
tab_land_objs_50:
    db #14,#50,#32,#03,#3C,#69,#33,#28,#FF
tab_land_objs_51:
    db #14,#50,#33,#28,#3C,#69,#34,#07,#64,#82,#00,#0A,#FF
tab_land_objs_52:
    db #FF
tab_land_objs_53:
    db #14,#50,#00,#0A,#FF
tab_land_objs_54:
    db #14,#50,#01,#0C,#3C,#69,#02,#03,#FF
tab_land_objs_55:
    db #14,#50,#02,#03,#3C,#69,#03,#28,#64,#82,#04,#07,#FF
tab_land_objs_56:
    db #FF
tab_land_objs_57:
    db #14,#50,#04,#07,#FF
tab_land_objs_58:
    db #14,#50,#05,#0A,#3C,#69,#06,#0C,#FF
tab_land_objs_59:
    db #14,#50,#06,#0C,#3C,#69,#07,#03,#64,#82,#08,#28,#FF
tab_land_objs_60:
    db #FF
tab_land_objs_61:
    db #14,#50,#08,#28,#FF
endif
    include "cauldron2026.asm"
    include "savegames.asm"
g1_end:

; ---- I1.BIN: entry point and sprites ----
    org #C800
i1_start:
    jp start
ifdef COLOR
    incbin "gfx_color/sprites.bin"
else
    incbin "gfx/sprites.bin"
endif
i1_end:

    save "E1.BIN",#1800,e1_end-#1800
    save "G1.BIN",g1_start,g1_end-g1_start
    save "I1.BIN",i1_start,i1_end-i1_start
    save "X1.BIN",x1_start,x1_end-x1_start
    save "L1.BIN",l1_start,l1_end-l1_start
