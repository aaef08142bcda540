#!/usr/bin/env python3
"""Stand-in for the game's HTML exporter (a host program that is not rebuilt here).

It writes index.html into the output folder: the English title texts and the project's saved
data files, packed into the page. It prints a line per step and exits non-zero with a message
when the project folder is incomplete.
"""
import argparse
import base64
import html
import pathlib
import sys

DATA = ["gfx/sprites", "gfx/tiles_cave", "gfx/tiles_land", "gfx/door", "gfx/door_small",
        "level/cave_blocks", "level/land_columns", "level/rooms", "level/land"]
TITLES = ["credit1", "credit2", "copyright", "press_fire"]


def saved(root, name):
    """The Enhanced file where it exists, else the Classic one."""
    folder, item = name.split("/")
    enhanced = root / "src" / {"gfx": "gfx_color", "level": "level_enhanced"}[folder] / (item + ".bin")
    return enhanced if enhanced.is_file() else root / "src" / folder / (item + ".bin")


def main():
    parser = argparse.ArgumentParser(description="Export the game as an HTML page.")
    parser.add_argument("--output", required=True)
    output = pathlib.Path(parser.parse_args().output)
    root = pathlib.Path.cwd()
    files = [saved(root, name) for name in DATA]
    files += [root / "src" / "title_editor" / ("en_txt_%s.bin" % item) for item in TITLES]
    files.append(root / "src" / "music2026.inc")
    missing = [str(path.relative_to(root)) for path in files if not path.is_file()]
    if missing:
        print("Project folder is incomplete, missing: " + ", ".join(missing))
        return 1
    texts = []
    for path in files[len(DATA):len(DATA) + len(TITLES)]:
        text = path.read_bytes().split(b"$")[0].decode("latin-1")
        texts.append(html.escape(text).replace("\r", "<br>"))
        print("Read title text " + path.name)
    packed = []
    for path in files:
        packed.append('<script type="application/octet-stream" data-name="%s">%s</script>'
                      % (path.relative_to(root).as_posix(), base64.b64encode(path.read_bytes()).decode("ascii")))
        print("Packed " + path.relative_to(root).as_posix())
    output.mkdir(parents=True, exist_ok=True)
    page = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Cauldron 2026</title></head>\n<body>\n"
            + "\n".join("<p>%s</p>" % text for text in texts) + "\n" + "\n".join(packed) + "\n</body></html>\n")
    (output / "index.html").write_text(page, encoding="utf-8")
    print("Wrote " + str(output / "index.html"))
    return 0


if __name__ == "__main__":
    sys.exit(main())
