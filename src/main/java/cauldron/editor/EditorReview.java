/*
 * Turns project states into readable text for the history list and an advisory room report.
 * `changes` compares two bank maps byte by byte and maps the first differing offset to a record
 * number, using each bank's record size. `history` applies it to each consecutive pair of undo
 * states, ending with the working state. `room` samples cave pixels from the working and classic
 * data to compare geometry, check the spawn box, enemies, platforms and exit edges, and it only
 * ever writes text.
 */
package cauldron.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

///
///  Review helpers that summarise data changes into broad "what changed"
///  labels for the history list and give advisory room checks.
///
public final class EditorReview
{
    private EditorReview() {}

    /// Human-friendly summary of which banks changed between two states.
    public static String changes(Map<String, byte[]> before, Map<String, byte[]> after)
    {
        StringBuilder result = new StringBuilder();
        // Banks are taken from before; after must hold each of them with at least the same length.
        for (String bank : before.keySet())
        {
            byte[] old = before.get(bank), now = after.get(bank); int changed = 0, first = -1;
            for (int index = 0; index < old.length; ++index) if (old[index] != now[index]) { ++changed; if (first < 0) first = index; }
            if (changed == 0) continue;
            if (result.length() > 0) result.append("; ");
            // Record sizes are 126 bytes per sprite frame, 50 per cave room, 10 per overworld
            // screen, and 32 per room-enemy block with 4-byte slots. For example, first = 70 in
            // room_enemies gives room 2, slot 70 % 32 / 4 = 1.
            result.append(bank.equals("sprites") ? "Sprite frame " + first / 126
                : bank.equals("rooms") ? "Cave room " + first / 50
                : bank.equals("land") ? "Overworld screen " + first / 10
                : bank.equals("room_enemies") ? "Room " + first / 32 + ", enemy slot " + first % 32 / 4
                : bank).append(" (").append(changed).append(" changed bytes)");
        }
        return result.length() == 0 ? "No data change" : result.toString();
    }

    /// One readable summary for every undo state, including the live head.
    public static List<String> history(Project project)
    {
        // Copied so that appending the live state leaves project.undo untouched. n undo states
        // give n entries numbered from 001, and an empty undo list gives none.
        List<Map<String, byte[]>> states = new ArrayList<>(project.undo);
        states.add(project.working);
        List<String> result = new ArrayList<>();
        for (int index = 0; index + 1 < states.size(); ++index)
            result.add(String.format("%03d  %s", index + 1, changes(states.get(index), states.get(index + 1))));
        return result;
    }

    private static int pixel(Project project, Map<String, byte[]> data, int room, int x, int y)
    {
        // Each room is 10 × 5 tiles of 16 × 32 pixels, which is 160 × 160. For example, x = 37 and
        // y = 70 read tile byte 2·10 + 2 = 22 of the room, at pixel (5, 6).
        int tile = data.get("rooms")[room * 50 + (y / 32) * 10 + (x / 16)] & 255;
        return project.getPixel(data, Project.Kind.CAVE, tile, x % 16, y % 32);
    }

    ///
    ///  Advisory level review. The findings are hints, not errors.
    ///
    public static String room(Project project, int roomIndex)
    {
        StringBuilder result = new StringBuilder("ROOM ").append(roomIndex)
            .append(" \u2014 ADVISORY CHECK\n\nGeometry only: no jump simulation or quest-state simulation.\n")
            .append("Entrances can intentionally be blocked from one side.\n")
            .append("These observations never prevent saving, building or testing.\n\n");

        // Compares all 25,600 pixels against the original data.
        boolean classicRoom = true;
        for (int y = 0; y < 160; ++y)
            for (int x = 0; x < 160; ++x)
                if (pixel(project, project.working, roomIndex, x, y) != pixel(project, project.original, roomIndex, x, y))
                    classicRoom = false;
        result.append(classicRoom ? "Room geometry matches Classic.\n" : "Room geometry differs from Classic.\n");

        // Slot 0 fields 0 and 1 give the spawn position, with y moved up by 40. The 12 × 21 box is
        // clipped to the room.
        int spawnX = project.enemy(roomIndex, 0, 0), spawnY = project.enemy(roomIndex, 0, 1) - 40;
        int hazards = 0;
        for (int y = Math.max(0, spawnY); y < Math.min(160, spawnY + 21); ++y)
            for (int x = Math.max(0, spawnX); x < Math.min(160, spawnX + 12); ++x)
                if (pixel(project, project.working, roomIndex, x, y) == 6) ++hazards;
        if (hazards > 0) result.append("Spawn overlaps ").append(hazards).append(" hazard-pen pixels; check in Test room.\n");

        // Only slots 1 to 7 with a nonzero field 3 are checked. The edge limits are 160 across and
        // 200 down.
        for (int slot = 1; slot < 8; ++slot)
            if (project.enemy(roomIndex, slot, 3) != 0)
            {
                int x = project.enemy(roomIndex, slot, 0), y = project.enemy(roomIndex, slot, 1);
                if (x + 12 > 160 || y + 21 > 200)
                    result.append("Enemy ").append(slot).append(" extends beyond the room edge (may be intentional).\n");
                if (project.enemy(roomIndex, slot, 3) == 36)
                {
                    // Only the first frame of sequence 36 is searched for pen 7.
                    boolean support = false; int[] frames = project.animationFrames.get(36);
                    for (int value : project.pixels(project.working, Project.Kind.SPRITE, frames[0])) if (value == 7) support = true;
                    if (!support) result.append("Platform ").append(slot).append(" has no pen-7 support pixels.\n");
                }
            }

        String[] exitNames = {"Left", "Right", "Down", "Up"};
        // Four entries per room, ordered left, right, down, up. Only values below 64 are reported
        // as connections.
        int[] exits = project.palettes.get("roomExits");
        for (int direction = 0; direction < 4; ++direction)
            if (exits[roomIndex * 4 + direction] < 64)
            {
                int openNow = 0, openClassic = 0;
                for (int offset = 0; offset < 160; ++offset)
                {
                    // Left scans column 0, right column 159, down row 159 and up row 0.
                    int x = direction < 2 ? (direction == 0 ? 0 : 159) : offset;
                    int y = direction < 2 ? offset : (direction == 2 ? 159 : 0);
                    if (pixel(project, project.working, roomIndex, x, y) != 7) ++openNow;
                    if (pixel(project, project.original, roomIndex, x, y) != 7) ++openClassic;
                }
                result.append(exitNames[direction]).append(" connection to room ")
                    .append(exits[roomIndex * 4 + direction]).append(": ").append(openNow)
                    .append(" edge pixels without floor pen 7");
                if (openNow == openClassic) result.append(" (Classic count unchanged)");
                result.append(".\n");
            }
        return result.append("\nTest room is the authoritative check for movement and collisions.").toString();
    }
}
