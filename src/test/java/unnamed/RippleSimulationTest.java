/*
 * Robolectric tests of RippleSimulation's height-field water. They cover grid layout and strip
 * indices, rebuilding on parameter changes, the first drop, damping and stability, fixed edges,
 * normals, and the client-array and VBO draw paths. A simulation rotates three height maps,
 * currHeight, prevHeight and nextHeight, through its draw calls, while needsDrop marks a centre
 * drop still being pressed in. The tests read these private fields by reflection and step the grid
 * by calling draw with a shader built from nulls and empty arrays. ScreenInfo is set to a portrait
 * size before each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RippleSimulationTest {

    /**
     * The shader only serves as the argument to draw; it is built from nulls and empty arrays.
     */
    private final ShaderProgram shader = new ShaderProgram(null, new String[0], null, new String[0]);

    @Before
    public void portrait() {
        ScreenInfo.width = 480;
        ScreenInfo.height = 800;
    }

    /** A 51 x 51 grid with no random drops; the first drop is still pending. */
    private RippleSimulation largeGrid() {
        // Steps of 0.02 across -0.5..0.5 give 50 cells, so 51 nodes a side.
        RippleSimulation sim = new RippleSimulation(-0.5f, 0.5f, 0.02f, 0, -0.5f, 0.5f, 0.02f, 0,
                new ViewCamera(480, 800));
        // With no random drops, the first drop is the only thing that stirs the water.
        sim.dropChance = 0;
        return sim;
    }

    private static <T> T field(RippleSimulation sim, String name) {
        return ReflectionHelpers.getField(sim, name);
    }

    private void dropAndSettle(RippleSimulation sim) {
        // Draws until needsDrop clears, which happens once the pressed centre has sunk below
        // -reflectThreshold.
        while (this.<Boolean>field(sim, "needsDrop")) {
            sim.draw(shader);
        }
    }

    /** The largest sum of squared heights seen over the given number of frames. */
    private float peakEnergy(RippleSimulation sim, int frames) {
        float peak = 0;
        for (int f = 0; f < frames; f++) {
            sim.draw(shader);
            float energy = 0;
            // Energy is taken from currHeight after each frame.
            for (float[] row : this.<float[][]>field(sim, "currHeight")) {
                for (float h : row) {
                    energy += h * h;
                }
            }
            peak = Math.max(peak, energy);
        }
        return peak;
    }

    @Test
    public void gridGrowsFromMaxPastMinWithPortraitPads() {
        RippleSimulation sim = new RippleSimulation(0, 1, 0.5f, 0, 0, 1, 0.25f, 1, new ViewCamera(480, 800));

        // x: even steps of 0.5 from 1 down past 0; y: steps 0.25, 0.5, 1 from 1 down past 0.
        assertArrayEquals(new float[]{-0.5f - 0.1f, 0, 0.5f, 1}, field(sim, "xs"), 1e-6f);
        assertArrayEquals(new float[]{-0.75f - 0.59f, 0.25f, 0.75f, 1 + 0.1f}, field(sim, "ys"), 1e-6f);

        // One strip per pair of rows, joined by repeating the last index and the next first one.
        short[] expected = {0, 4, 1, 5, 2, 6, 3, 7, 7, 4, 4, 8, 5, 9, 6, 10, 7, 11, 11, 8,
                8, 12, 9, 13, 10, 14, 11, 15};
        assertEquals(expected.length, (int) field(sim, "indexCount"));
        short[] indices = new short[expected.length];
        ShortBuffer indexBuffer = field(sim, "indexBuffer");
        // The read uses a duplicate, so the buffer's own position is not moved for later draws.
        indexBuffer.duplicate().get(indices);
        assertArrayEquals(expected, indices);
    }

    @Test
    public void setParametersRebuildsOnlyWhenAValueChanges() {
        RippleSimulation sim = new RippleSimulation(0, 1, 0.5f, 0, 0, 1, 0.25f, 0, new ViewCamera(480, 800));
        float[] xs = field(sim, "xs");
        // needsDrop is cleared so the test can see whether setParameters sets it again.
        ReflectionHelpers.setField(sim, "needsDrop", false);

        sim.setParameters(0, 1, 0.5f, 0, 0, 1, 0.25f, 0);
        // Identical values keep the same arrays and leave needsDrop unset, so nothing was rebuilt.
        assertSame(xs, field(sim, "xs"));
        assertFalse(field(sim, "needsDrop"));

        sim.setParameters(0, 1, 0.5f, 0, 0, 1, 0.125f, 0);
        assertNotSame(xs, field(sim, "xs"));
        // Halving the y step to 0.125 gives even steps from 1 down to -0.125, which is 10 entries;
        // a rebuilt grid also gets a new first drop.
        assertEquals(10, ((float[]) field(sim, "ys")).length);
        assertTrue(field(sim, "needsDrop"));
    }

    @Test
    public void firstDropPressesTheCentreUntilItSinksBelowTheThreshold() {
        RippleSimulation sim = largeGrid();
        int cx = this.<Integer>field(sim, "sizeX") / 2;
        int cy = this.<Integer>field(sim, "sizeY") / 2;
        boolean pressing = true;
        while (pressing) {
            // The map that takes the drop becomes prevHeight after the frame.
            float[][] heights = field(sim, "currHeight");
            float before = heights[cy][cx];
            sim.draw(shader);
            // Each pressing frame lowers the centre by exactly 0.05.
            assertEquals(before - 0.05f, heights[cy][cx], 1e-6f);
            pressing = field(sim, "needsDrop");
            // needsDrop stays set only while the centre is at or above -reflectThreshold.
            assertEquals(pressing, heights[cy][cx] >= -sim.reflectThreshold);
        }
        float[][] heights = field(sim, "currHeight");
        float before = heights[cy][cx];
        sim.draw(shader);
        // Once pressing stops, the next frame leaves that map unchanged, because no further 0.05
        // is subtracted.
        assertEquals(before, heights[cy][cx], 0);
    }

    /** Peak energy over the first 200 frames and over frames 800 to 1000. */
    private float[] earlyAndLatePeaks(float damping, float stepScale) {
        RippleSimulation sim = largeGrid();
        sim.damping = damping;
        sim.stepScale = stepScale;
        // The early peak covers frames 0 to 199; frames 200 to 799 are discarded, and the late
        // peak covers frames 800 to 999.
        float early = peakEnergy(sim, 200);
        peakEnergy(sim, 600);
        return new float[]{early, peakEnergy(sim, 200)};
    }

    @Test
    public void dampingDrainsTheWavesAndTheLargestStepStaysBounded() {
        float[] damped = earlyAndLatePeaks(0.008f, 0.15f);
        // With damping 0.008, the late peak must fall below a tenth of the early one.
        assertTrue(damped[1] < damped[0] / 10);

        float[] undamped = earlyAndLatePeaks(0, 0.5f);
        // With no damping, energy must stay within a factor of 2 of its early peak: the waves
        // neither die out nor grow.
        assertTrue(undamped[1] > undamped[0] / 2 && undamped[1] < undamped[0] * 2);

        // With damping the step stays bounded while it is at most (2 - damping) / 4.
        float[] largest = earlyAndLatePeaks(0.008f, (2 - 0.008f) / 4);
        assertTrue(largest[1] < largest[0] * 2);
    }

    @Test
    public void edgeNodesStayAtRestSoWavesReflect() {
        RippleSimulation sim = largeGrid();
        // nextHeight is the recycled oldest map, so its stale border must be overwritten with 0.
        for (float[] row : this.<float[][]>field(sim, "nextHeight")) {
            // Both borders of every row are set to 1, so a step that failed to rewrite the borders
            // would leave them visible.
            row[0] = row[row.length - 1] = 1;
        }
        peakEnergy(sim, 300);
        float[][] heights = field(sim, "currHeight");
        int last = heights.length - 1;
        float nearEdge = 0;
        for (int i = 0; i <= last; i++) {
            // The grid is 51 x 51, so one index runs over all four borders; each of them must be
            // exactly 0.
            assertEquals(0, heights[i][0] + heights[i][last] + heights[0][i] + heights[last][i], 0);
            nearEdge += Math.abs(heights[i][1]);
        }
        // Column 1 must have moved, which shows the waves reached the edge and were held there
        // rather than never arriving.
        assertTrue(nearEdge > 0);
    }

    @Test
    public void normalsPointUpWhenFlatAndTiltTowardsADent() {
        RippleSimulation sim = largeGrid();
        int sizeX = field(sim, "sizeX");
        int c = sizeX / 2;
        // With no drop the surface stays flat, so every normal triple must be (0, positive, 0).
        ReflectionHelpers.setField(sim, "needsDrop", false);
        sim.draw(shader);
        FloatBuffer normals = field(sim, "normalBuffer");
        // Normals are stored as x, y, z triples per vertex, with sizeX + 1 vertices per row.
        for (int i = 0; i < normals.capacity(); i += 3) {
            assertEquals(0, normals.get(i), 0);
            assertTrue(normals.get(i + 1) > 0);
            assertEquals(0, normals.get(i + 2), 0);
        }

        ReflectionHelpers.setField(sim, "needsDrop", true);
        dropAndSettle(sim);
        // Right of the dent centre the normal leans to -x, above it to -z.
        assertTrue(normals.get(3 * (c * (sizeX + 1) + c + 2)) < 0);
        assertTrue(normals.get(3 * ((c + 2) * (sizeX + 1) + c) + 2) < 0);
    }

    @Test
    public void drawsFromClientArraysAndFromVbos() {
        RippleSimulation sim = largeGrid();
        dropAndSettle(sim);
        FloatBuffer drawn = field(sim, "yBuffer");
        int centre = drawn.capacity() / 2;
        for (boolean vbo : new boolean[]{false, true}) {
            // On both paths, draw must still copy new heights into yBuffer, because the waves at
            // the centre keep moving after the drop.
            sim.setUseVbo(vbo);
            assertEquals(vbo, sim.isUsingVbo());
            float before = drawn.get(centre);
            sim.draw(shader);
            assertTrue(drawn.get(centre) != before);
        }

        // GL names are 0 under Robolectric, so give one buffer a name to see it released.
        VertexBuffer normalVbo = field(sim, "normalVbo");
        ReflectionHelpers.setField(normalVbo, "bufferId", 7);
        sim.setUseVbo(false);
        // Turning VBOs off must release normalVbo, which resets its id to 0.
        assertEquals(0, normalVbo.getBufferId());

        // A new grid while VBOs are on makes them anew from its arrays.
        sim.setUseVbo(true);
        IndexBuffer indexVbo = field(sim, "indexVbo");
        ReflectionHelpers.setField(indexVbo, "bufferId", 7);
        sim.setParameters(-0.5f, 0.5f, 0.025f, 0, -0.5f, 0.5f, 0.025f, 0);
        // Rebuilding with a 0.025 step while VBOs are on must release the old index buffer and put
        // a new object in its place.
        assertEquals(0, indexVbo.getBufferId());
        assertNotSame(indexVbo, field(sim, "indexVbo"));
    }
}
