/*
 * Loads each resource id through the game's own loader methods, called by reflection in a stepped
 * emulator, and checks the slot each loader fills. The ids run by kind: images 0 to 14, tilesets
 * 15 to 36, sprites 37 to 51, frames 52 to 56 with animations 57 to 61, and fonts 62 to 64. Map
 * data, campaign levels, music 68 to 70 and the strings of five languages follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every resource path, opened through the game's own loaders inside MicroEmulator. */
public class ResourcesIT {
    @Test
    public void everyResourceLoadsIntoItsSlot() throws Exception {
        Emulator phone = Emulator.start().stepFrames();
        Object[] images = (Object[]) phone.get("images");
        for (int id = 0; id <= 14; id++) {
            phone.call("ensureImage", id);
            assertNotNull("image " + id, images[id]);
        }
        // A tileset's tile size times its column and row counts must equal the whole image's size;
        // for example, 16-pixel tiles in 8 columns need a 128-pixel-wide image.
        int[] columns = (int[]) phone.get("tilesetColumns");
        int[] rows = (int[]) phone.get("tilesetRows");
        for (int id = 15; id <= 36; id++) {
            int slot = (Integer) phone.call("ensureTile", id);
            int width = (Integer) phone.call("getTileWidth", slot);
            int height = (Integer) phone.call("getTileHeight", slot);
            assertTrue("tileset " + id, width > 0 && height > 0);
            assertEquals("tileset " + id + " width", width * columns[slot], phone.call("imageWidth", id));
            assertEquals("tileset " + id + " height", height * rows[slot], phone.call("imageHeight", id));
        }
        Object[][] frames = (Object[][]) phone.get("spriteImages");
        for (int id = 37; id <= 51; id++) {
            int slot = (Integer) phone.call("ensureSprite", id);
            // spriteInfo holds each slot's header word, which must equal this constant, and the
            // slot's first frame image must be built.
            assertEquals("sprite " + id + " header", 0x53505233, ((int[]) phone.get("spriteInfo"))[slot]);
            assertTrue("sprite " + id + " frames", frames[slot] != null && frames[slot].length > 0 && frames[slot][0] != null);
        }
        for (int id = 52; id <= 56; id++) {
            // Each frame id's animation is five ids further on, so frames 52 to 56 go with
            // animations 57 to 61; frameInfo is read at slot + 20.
            int slot = (Integer) phone.call("prepareFrame", id);
            assertTrue("frame " + id, ((int[]) phone.get("frameInfo"))[slot + 20] > 0);
            int animation = (Integer) phone.call("loadAnimation", id + 5);
            // The seat plays sequences 0 (idle), 1 (fidget) and 2 to 6 (speaking moods).
            for (int sequence = 0; sequence <= 6; sequence++) {
                assertTrue("animation " + (id + 5) + " sequence " + sequence, (Integer) phone.call("getSequenceLength", animation, sequence) >= 1);
            }
        }
        for (int id = 62; id <= 64; id++) {
            int slot = (Integer) phone.call("ensureFont", id);
            // fontInfo holds -2 for a font built on its glyph sheet, and the font must give a
            // positive width for a short string.
            assertEquals("font " + id + " built on its glyph sheet", -2, ((int[]) phone.get("fontInfo"))[slot]);
            assertTrue("font " + id + " measures text", (Integer) phone.call("stringWidth", slot, "Abc") > 0);
        }
        // After these three commands, the map's 256 attribute bytes and a size of at least 11 by
        // 13 must be in place.
        phone.call("executeCommand", 0x110000);
        phone.call("executeCommand", 0x110001);
        phone.call("executeCommand", 0x110002);
        assertEquals(256, ((byte[]) phone.get("attrBytes")).length);
        assertTrue("map at least 11 x 13", phone.getInt("mapWidth") >= 11 && phone.getInt("mapHeight") >= 13);
        // The start level loads first; the campaign then has 48 nodes, each with four exit bytes.
        phone.call("loadStartLevel");
        phone.call("loadLevelData");
        assertEquals("campaign nodes", 48, ((byte[]) phone.get("levelStates")).length);
        assertEquals("node exits", 48 * 4, ((byte[]) phone.get("levelExits")).length);
        Object[] players = (Object[]) phone.get("soundPlayers");
        for (int id = 68; id <= 70; id++) {
            int slot = (Integer) phone.call("loadSound", id);
            assertNotNull("music " + id, players[slot]);
        }
        // Every language must load the same 286 strings with none null, so label indices used by
        // other tests hold in each language.
        for (int language = 0; language < 5; language++) {
            phone.call("loadStrings", language);
            String[] labels = (String[]) phone.get("labels");
            assertEquals("strings of language " + language, 286, labels.length);
            for (int i = 0; i < labels.length; i++) {
                assertNotNull("string " + i + " of language " + language, labels[i]);
            }
        }
    }
}
