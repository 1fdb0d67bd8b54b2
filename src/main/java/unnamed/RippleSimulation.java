package unnamed;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class RippleSimulation {

    private boolean useVbo =  false;
    private IndexBuffer indexVbo;
    private VertexBuffer xVbo, yVbo, zVbo, laplacianVbo, normalVbo;

    private ViewCamera camera;

    private int sizeX;

    private int sizeY;

    private int indexCount;
    private int viewOffsetX=0, viewOffsetY=0;
    private float xStartPad, xEndPad, yStartPad, yEndPad;
    private float eyeX, eyeY, eyeZ;
    private float xMin, xMax, xSpacing, xRatio;
    private float yMin, yMax, ySpacing, yRatio;
    private float cursorX, cursorY; //координаты курсора в локальной системе. Пока 1 рябь на одно нажатие.
    private float lastPosition;

    private FloatBuffer xBuffer;
    private FloatBuffer yBuffer;
    private FloatBuffer zBuffer;
    private FloatBuffer normalBuffer;
    private FloatBuffer laplacianBuffer;
    private ShortBuffer indexBuffer;

    private float xData [];
    private float yData [];
    private float zData [];
    private float normalData [];
    private float laplacianData[];

    private float [][] laplacian;

    private float [] xs;
    private float [] ys;

    private float [] xWeights;
    private float [] yWeights;

 /**
     * Предыдущие значения высоты для каждого узла, t-1.
     */
    private float prevHeight[][];

    /**
     * Текущие значения высоты для каждого узла, t.
     */
    private float currHeight[][];

    /**
     * Следующие значения высоты для каждого узла, t+1. Производная явной разностной схемы.
     */
    private float nextHeight[][];

    /**
     * Запасная ссылка для обмена массивов высоты.
     */
    private float [][] spareHeight;

    /**
     * Vector to normal on XY plane for each point
     */
     private float normalX[][];

     /**
     * Vector to normal on Z for each point
     */
     private float normalY[][];

     private float normalZ [][];

    /**
     * Множитель напряжения.
     */
    private float tension;
    
    /**
     * Sharpness of a random drop.
     */
    public float dropSharpness;

    /**
     * Sharpness of touch and scroll ripples.
     */
    public float cursorSharpness;

    /**
     * Damping of the ripple with the time; 0 means no damping.
     */
    public float damping;

    /**
     * Множитель временнОго интервала. Тайм-степ.
     */
    public float stepScale;


    private MotionEvent lastEvent;
    /**
     * Chance of a waterdrop to occur each frame (in %)
     */
    public float dropChance;

    /**
     * Depth below which the current drop stops being applied
     */
    public float reflectThreshold;

    /**
     * Coordinates of the recent drop.
     */
    private int centerX, centerY;
    private boolean pickPending, canPick, touchActive, cursorMoved;
    private boolean needsDrop;
    private int rippleDirection;

    private long pickIntervalMs;
    private long lastPickTime;

    /**
     * Creates a height-field grid whose node spacing grows from the max coordinate towards the min one.
     * Fills the height values with zero.
     *
     * @param xMin - the grid extends in x until a node falls below this value
     * @param xMax - first node in x
     * @param xSpacing - distance between the first two nodes in x
     * @param xRatio - relative growth of each next interval in x; 0 keeps the spacing constant
     * @param yMin
     * @param yMax
     * @param ySpacing
     * @param yRatio
     */
    public RippleSimulation(float xMin, float xMax, float xSpacing, float xRatio, float yMin, float yMax, float ySpacing, float yRatio, ViewCamera camera){

        this.camera = camera;
        cursorX = 0;
        cursorY = 0;
        pickPending = false;
        canPick = true;
        touchActive = false;
        cursorMoved = false;
        needsDrop = true;

        rippleDirection = 0;
        pickIntervalMs = 300; //задержка на обработку
        lastPickTime = System.currentTimeMillis();

        tension = 100;
        dropSharpness = 40;
        cursorSharpness = 40;
        damping =  0.008f;
        stepScale = 0.15f;
        dropChance = 2f;
        reflectThreshold = 0.05f;

        // Runs after tension is set, because the weights and normals depend on it.
        rebuild(xMin, xMax, xSpacing, xRatio, yMin, yMax, ySpacing, yRatio);

    }

    /**
     * Is used in {@link #draw(ShaderProgram)}
     */
    private void computeNormals() {
        //Boundary values are special cases
        //Left boundary (x = 0)
        for (int y = 0; y <= sizeY - 1; y++) {
            // Each normal is tension times the cross product of the forward edge vectors (dx, dh,
            // 0) and (0, dh, dz), with height on world y. This gives (-dh_x * dz, dx * dz, -dx *
            // dh_z), which is not unit length.
            normalX[y][0] = - tension * (nextHeight[y][1] - nextHeight[y][0]) * (ys[y + 1] - ys[y]);
            normalZ[y][0] = - xWeights[0] * (nextHeight[y + 1][0] - nextHeight[y][0]);
        }
        //Down boundary (y = 0)
        for (int x = 0; x <= sizeX - 1; x++) {
            normalX[0][x] = - (nextHeight[0][x + 1] - nextHeight[0][x]) * yWeights[0];
            normalZ[0][x] = - tension * (xs[x + 1] - xs[x]) * (nextHeight[1][x] - nextHeight[0][x]);
        }
        //Right boundary (x = sizeX)
        for (int y = 0; y <= sizeY - 1; y++) {
            // The last column has no right neighbour, so h[sizeX - 1] - h[sizeX] stands in as
            // minus the forward slope.
            normalX[y][sizeX] = tension * (nextHeight[y][sizeX - 1] - nextHeight[y][sizeX]) * (ys[y + 1] - ys[y]);
            normalZ[y][sizeX] = - xWeights[sizeX] * (nextHeight[y + 1][sizeX] - nextHeight[y][sizeX]);
        }
        //Top boundary (y - sizeY)
        for (int x = 0; x <= sizeX - 1; x++) {
            normalX[sizeY][x] = - (nextHeight[sizeY][x + 1] - nextHeight[sizeY][x]) * yWeights[sizeY];
            normalZ[sizeY][x] = tension * (xs[x + 1] - xs[x]) * (nextHeight[sizeY - 1][x] - nextHeight[sizeY][x]);
        }
        //Top right corner x - sizeX, y - sizeY
        normalX[sizeY][sizeX] = (nextHeight[sizeY][sizeX - 1] - nextHeight[sizeY][sizeX]) * yWeights[sizeY];
        normalZ[sizeY][sizeX] = xWeights[sizeX] * (nextHeight[sizeY - 1][sizeX] - nextHeight[sizeY][sizeX]);
        //Interior values are common
        for (int y = 1; y <= sizeY - 1; y++) {
            for (int x = 1; x <= sizeX - 1; x++) {
                normalX[y][x] = - (nextHeight[y][x + 1] - nextHeight[y][x]) * yWeights[y];
                normalZ[y][x] = - xWeights[x] * (nextHeight[y + 1][x] - nextHeight[y][x]);
            }
        }

        // Stride 3 per vertex. Only slots 0 and 2 are written here; slot 1 keeps the value set in
        // rebuild.
        int s = 0;
        for (int y = 0; y <= sizeY; y++) {
            for (int x = 0; x <= sizeX; x++) {
                normalData[s] = normalX[y][x];
                normalData[s + 2] = normalZ[y][x];
                s += 3;
            }
        }
        normalBuffer.position(0);
        normalBuffer.put(normalData);
        normalBuffer.position(0);
    }

    /**
     * Advances the wave equation by one step and refreshes the height and Laplacian buffers.
     */
    private void stepSimulation() {

        // Edge nodes are pinned to zero every step, so waves reflect from the grid border. Every
        // entry of nextHeight is written either here or below, which matters because nextHeight is
        // the recycled oldest height map.
        for (int x = 0; x <= sizeX; x++) {
            nextHeight[0][x] = 0;
            nextHeight[sizeY][x] = 0;
        }
        for (int y = 0; y <= sizeY; y++) {
            nextHeight[y][0] = 0;
            nextHeight[y][sizeX] = 0;
        }

        //For each y
        float ampDamp = (2 - damping);
        float currDamp = (1 - damping);
        for (int y = 1; y <= sizeY - 1; y++){
            //Simulate interior values
            //generate 2nd derivative on xy plane
            for (int x = 1; x <= sizeX - 1; x++) {
                // Five-point Laplacian in index units. It ignores the uneven spacing of xs and ys,
                // so the wave speed is uniform in nodes, not in world units.
                laplacian[y][x] = (currHeight[y - 1][x] + currHeight[y + 1][x] + currHeight[y][x + 1] + currHeight[y][x - 1]) - 4.0f * currHeight[y][x];
                // Explicit leapfrog step: next = curr + (1 - damping) * (curr - prev) + stepScale
                // * laplacian. Damping shrinks the velocity term each frame, and 0 leaves it
                // untouched. With unit node spacing this scheme stays bounded only while stepScale
                // is at most 0.5.
                nextHeight[y][x] = ampDamp * currHeight[y][x] -
                        currDamp * prevHeight[y][x] +
                        stepScale * laplacian[y][x];
            }
        }

        afterStep();

        int s = 0;
        for (int y = 0; y <= sizeY; y++) {
            for (int x = 0; x <= sizeX; x++) {
                yData[s] = nextHeight[y][x];
                s++;
            }
        }
        yBuffer.position(0);
        yBuffer.put(yData);
        yBuffer.position(0);

        // Edge entries of laplacian are never written and stay 0.
        s = 0;
        for (int y = 0; y <= sizeY; y++) {
            for (int x = 0; x <= sizeX; x++) {
                laplacianData[s] = laplacian[y][x];
                s++;
            }
        }
        laplacianBuffer.position(0);
        laplacianBuffer.put(laplacianData);
        laplacianBuffer.position(0);
    }

    /**
     * Return index(es) for a point with x and y indices such that
     * 0 <= x <= sizeX and 0 <= y <= sizeY
     * @param xIndex - index of x
     * @param yIndex - index of y
     * @return index of a vertex
     */
    private short indexAt(int yIndex, int xIndex) {
        // Vertices are stored row by row with x varying fastest, matching xData, yData and zData.
        // For example, sizeX = 3 gives indexAt(2, 1) = 1 + 2 * 4 = 9. The cast keeps only the low
        // 16 bits, which GL_UNSIGNED_SHORT reads as 0..65535, so (sizeX + 1) * (sizeY + 1) must
        // not exceed 65536.
        return (short) (xIndex + yIndex * (sizeX + 1));
    }

    /**
     * Rebuilds the grid coordinates, height maps, normals and all render buffers.
    */
    private void rebuild(float xMin, float xMax, float xSpacing, float xRatio, float yMin, float yMax, float ySpacing, float yRatio) {

        // Shares the lock with draw and setUseVbo, so the arrays are never replaced in the middle
        // of a frame.
        synchronized (this) {

            //Creating xs
            ArrayList<Float> xUnequalList = new ArrayList<>();
            //1st coordinate as сrest
            xUnequalList.add(xMax);
            //use a list to put unequal vertices
            float currentVertexX = xMax - xSpacing;
            float prevVertexX = xMax;
            xUnequalList.add(currentVertexX);
            // The first interval is xSpacing and each next one is (1 + xRatio) times the previous,
            // until a node falls below xMin, so the last node lies below xMin. For example, xMax =
            // 1, xSpacing = 0.5, xRatio = 0 and xMin = 0 yield 1, 0.5, 0, -0.5 and sizeX = 3. The
            // loop surely ends for xSpacing > 0 and xRatio >= 0. A negative xRatio shrinks the
            // intervals, and they may never reach xMin.
            while (currentVertexX >= xMin) {
                float currentVertexDistance = prevVertexX - currentVertexX;
                float nextVertexX = currentVertexX - (currentVertexDistance + xRatio * currentVertexDistance);
                xUnequalList.add(nextVertexX);
                prevVertexX = currentVertexX;
                currentVertexX = nextVertexX;
            }
            //number of vertices = 1 (for crest) + intervals
            //number of xs = number of intervals + 1 = (1 + xs.Count - 1)
            sizeX = xUnequalList.size() - 1;
            xs = new float [sizeX + 1];
            for (int index = 0; index <= sizeX ; index++) {
                // Filled in reverse so xs ascends from the lowest node up to xMax.
                xs[sizeX - index] = xUnequalList.get(index);
            }

            // Each weight is tension times the forward interval at that node; the last node uses
            // the interval before it.
            xWeights = new float[sizeX + 1];
            for (int xInnerIndex = 1; xInnerIndex <= sizeX - 1; xInnerIndex++){
                xWeights[xInnerIndex] = tension * (xs[xInnerIndex + 1] - xs[xInnerIndex]);
            }
            xWeights[0] = tension * (xs[1] - xs[0]);
            xWeights[sizeX] = tension * (xs[sizeX] - xs[sizeX - 1]);

            //Creating ys
            ArrayList<Float> yUnequalList = new ArrayList<>();
            //1st coordinate as сrest
            yUnequalList.add(yMax);
            //use a list to put unequal vertices
            float currentVertexY = yMax - ySpacing;
            float prevVertexY = yMax;
            yUnequalList.add(currentVertexY);
            // Same construction as for xs, with the same conditions for ending.
            while (currentVertexY >= yMin) {
                float currentVertexDistanceY = prevVertexY - currentVertexY;
                float nextVertexY = currentVertexY - (currentVertexDistanceY + yRatio * currentVertexDistanceY);
                yUnequalList.add(nextVertexY);
                prevVertexY = currentVertexY;
                currentVertexY = nextVertexY;
            }
            //number of vertices = 1 (for crest) + intervals
            //number of ys = number of intervals + 1 = (1 + ys.Count - 1)
            sizeY = yUnequalList.size() - 1;
            ys = new float [sizeY + 1];
            for (int index = 0; index <= sizeY ; index++) {
                ys[sizeY - index] = yUnequalList.get(index);
            }

            yWeights = new float[sizeY + 1];
            for (int yInnerIndex = 1; yInnerIndex <= sizeY - 1; yInnerIndex++){
                yWeights[yInnerIndex] = tension * (ys[yInnerIndex + 1] - ys[yInnerIndex]);
            }
            yWeights[0] = tension * (ys[1] - ys[0]);
            yWeights[sizeY] = tension * (ys[sizeY] - ys[sizeY - 1]);

            if(ScreenInfo.width <ScreenInfo.height){
            //portrait
                xStartPad = 0.100f;
                xEndPad = 0f;

                yStartPad = 0.590f;
                yEndPad = 0.100f;
            } else {
            //landscape
                xStartPad = 0.620f;
                xEndPad = 0.520f;
                yStartPad = 0.660f;
                yEndPad = 0.050f;
            }

            // Stretches only the outer columns and rows so the mesh reaches the screen edges. The
            // weights were computed earlier, so they keep the unpadded edge spacing.
            xs[0] -= xStartPad;
            xs[sizeX] += xEndPad;
            ys[0] -= yStartPad;
            ys[sizeY] += yEndPad;

            //Not using direct buffers for these because they are only used for computation
            prevHeight = new float[sizeY + 1][sizeX + 1];
            currHeight = new float[sizeY + 1][sizeX + 1];
            nextHeight = new float[sizeY + 1][sizeX + 1];
            for (int y = 0; y <= sizeY; y++) {
                for (int x = 0; x <= sizeX; x++) {
                    prevHeight[y][x] = 0;
                    currHeight[y][x] = 0;
                    nextHeight[y][x] = 0;
                }
            }

            //Buffering for rendering
            xData = new float [(sizeY + 1) * (sizeX + 1)];
            int xIndex = 0;
            for (int y = 0; y <= sizeY; y++) {
                for (int x = 0; x <= sizeX; x++) {
                    // x and z positions depend only on the grid, so these buffers are filled once;
                    // only the height buffer changes per frame.
                    xData[xIndex] = xs[x];
                    xIndex++;
                }
            }
            // GL client-side pointers need direct buffers in native byte order; Float.SIZE /
            // Byte.SIZE is 4 bytes per float.
            ByteBuffer xByteBuffer = ByteBuffer.allocateDirect(xData.length * Float.SIZE / Byte.SIZE);
            xByteBuffer.order(ByteOrder.nativeOrder());
            xBuffer = xByteBuffer.asFloatBuffer();
            xBuffer.position(0);
            xBuffer.put(xData);
            xBuffer.position(0);

            yData = new float [(sizeY + 1) * (sizeX + 1)];
            int yIndex = 0;
            for (int y = 0; y <= sizeY; y++) {
                for (int x = 0; x <= sizeX; x++) {
                    yData[yIndex] = nextHeight[y][x];
                    yIndex++;
                }
            }
            ByteBuffer yByteBuffer = ByteBuffer.allocateDirect(yData.length * Float.SIZE / Byte.SIZE);
            yByteBuffer.order(ByteOrder.nativeOrder());
            yBuffer = yByteBuffer.asFloatBuffer();
            yBuffer.position(0);
            yBuffer.put(yData);
            yBuffer.position(0);

            zData = new float [(sizeY + 1) * (sizeX + 1)];
            int zIndex = 0;
            for (int y = 0; y <= sizeY; y++) {
                for (int x = 0; x <= sizeX; x++) {
                    zData[zIndex] = ys[y];
                    zIndex++;
                }
            }
            ByteBuffer zByteBuffer = ByteBuffer.allocateDirect(zData.length * Float.SIZE / Byte.SIZE);
            zByteBuffer.order(ByteOrder.nativeOrder());
            zBuffer = zByteBuffer.asFloatBuffer();
            zBuffer.position(0);
            zBuffer.put(zData);
            zBuffer.position(0);

            laplacian = new float[sizeY + 1][sizeX + 1];
            laplacianData = new float[(sizeY + 1) * (sizeX + 1)];
            ByteBuffer laplacianByteBuffer = ByteBuffer.allocateDirect(laplacianData.length * Float.SIZE / Byte.SIZE);
            laplacianByteBuffer.order(ByteOrder.nativeOrder());
            laplacianBuffer = laplacianByteBuffer.asFloatBuffer();
            laplacianBuffer.position(0);

            normalX = new float[sizeY + 1][sizeX + 1];
            normalY = new float[sizeY + 1][sizeX + 1];
            normalZ = new float[sizeY + 1][sizeX + 1];

            // The Y component, tension * dx * dz, depends only on grid spacing and never on
            // heights, so it is filled once.
            for (int y = 1; y <= sizeY - 1; y++) {
                for (int x = 1; x <= sizeX - 1; x++) {
                    normalY[y][x] = xWeights[x] * yWeights[y] / tension;
                }
            }
            //Boundary values are a bit simpler than interior ones
            //Left boundary (X always zero)
            for (int y = 0; y <= sizeY - 1; y++) {
                normalY[y][0] = xWeights[0] * (ys[y + 1] - ys[y]);
            }
            //Down boundary (Y always zero)
            for (int x = 0; x <= sizeX - 1; x++) {
                normalY[0][x] = (xs[x + 1] - xs[x]) * yWeights[0];
            }
            //Right boundary (x = sizeX)
            for (int y = 0; y <= sizeY - 1; y++) {
                normalY[y][sizeX] = xWeights[sizeX] * (ys[y + 1] - ys[y]);
            }
            //Top boundary (y - sizeY)
            for (int x = 0; x <= sizeX - 1; x++) {
                normalY[sizeY][x] = (xs[x + 1] - xs[x]) * yWeights[sizeY];
            }
            //Top right corner x - sizeX, y - sizeY
            normalY[sizeY][sizeX] = xWeights[sizeX] * yWeights[sizeY] / tension;

            // three components per vertex: normalX, normalY, normalZ
            normalData = new float [(sizeY + 1) * (sizeX + 1) * 3];
            int v = 0;
            for (int y = 0; y <= sizeY; y++) {
                for (int x = 0; x <= sizeX; x++) {
                    // Only slot 1 of each three-float vertex is set here, and computeNormals never
                    // overwrites it.
                    normalData[v + 1] = normalY[y][x];
                    v +=3;
                }
            }
            ByteBuffer normalByteBuffer = ByteBuffer.allocateDirect(normalData.length * Float.SIZE / Byte.SIZE);
            normalByteBuffer.order(ByteOrder.nativeOrder());
            normalBuffer = normalByteBuffer.asFloatBuffer();
            normalBuffer.position(0);

            // one triangle strip over all rows, joined by degenerate indices
            indexCount = 2 * (sizeX + 1) * sizeY + (sizeY - 1) * 2;
            short[] indexData = new short[indexCount];
            int i = 0;
            for (int y = 0; y <= sizeY - 1; y++) {
                if (y >= 1) {
                    indexData[i] = indexAt(y, 0);
                    i++;
                }
                for (int x = 0; x <= sizeX ; x++) {
                    indexData[i] = indexAt(y, x);
                    indexData[i + 1] = indexAt(y + 1, x);
                    i += 2;
                }
                if (y <= sizeY - 2) {
                    indexData[i] = indexAt(y + 1, sizeX);
                    i++;
                }
            }
            ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(indexData.length * Short.SIZE / Byte.SIZE);
            indexByteBuffer.order(ByteOrder.nativeOrder());
            indexBuffer = indexByteBuffer.asShortBuffer();
            indexBuffer.position(0);
            indexBuffer.put(indexData);
            indexBuffer.position(0);

            // The first drop after a rebuild starts at the grid centre.
            centerX = sizeX / 2;
            centerY = sizeY / 2;

            //using parameters to create next
            this.xMin = xMin;
            this.xMax = xMax;
            this.xSpacing = xSpacing;
            this.xRatio = xRatio;

            this.yMin = yMin;
            this.yMax = yMax;
            this.ySpacing = ySpacing;
            this.yRatio = yRatio;
        }
    }
    private void createBuffers() {
        releaseBuffers();
        xVbo = new VertexBuffer(GLES20.GL_STATIC_DRAW);
        yVbo = new VertexBuffer(GLES20.GL_DYNAMIC_DRAW);
        zVbo = new VertexBuffer(GLES20.GL_STATIC_DRAW);
        normalVbo = new VertexBuffer(GLES20.GL_DYNAMIC_DRAW);
        laplacianVbo = new VertexBuffer(GLES20.GL_DYNAMIC_DRAW);
        indexVbo = new IndexBuffer();

        if (xBuffer != null) {
            xVbo.upload(xBuffer);
        }
        if (yBuffer != null) {
            zVbo.upload(yBuffer);
        }
        if (zBuffer != null) {
            zVbo.upload(zBuffer);
        }
        if (normalBuffer != null) {
            normalVbo.upload(normalBuffer);
        }
        if (laplacianBuffer != null) {
            laplacianVbo.upload(laplacianBuffer);
        }
        if (indexBuffer != null) {
            indexVbo.upload(indexBuffer);
        }
    }
    private void updateDrops() {
        if (!needsDrop) {
            // dropChance is a percentage per frame; 2 means about one frame in fifty.
            if (Math.random() * 100 < dropChance) {
                centerY = (int) (sizeY * Math.random());
                centerX = (int) (sizeX * Math.random());
                // Clamping keeps the centre at least 20 nodes from each edge, so the ±16 stencil
                // stays 4 nodes inside. This holds only when sizeX and sizeY are at least 40.
                if (centerY < 20) {
                    centerY = 20;
                }
                if (centerY > sizeY - 20) {
                    centerY = sizeY - 20;
                }
                if (centerX < 20) {
                    centerX = 20;
                }
                if (centerX > sizeX - 20) {
                    centerX = sizeX - 20;
                }
                // A new drop starts only where the surface is nearly at rest, so it never lands on
                // a passing wave.
                needsDrop = (Math.abs(currHeight[centerY][centerX]) < 0.05f);
            }
        }

        //Determining if the drop is on and drawing it if it is on
        if (needsDrop) {
            //Drawing the drop on the current height map
            int xNear = 16;
            // The drop is pressed into currHeight every frame until the centre sinks below
            // -reflectThreshold. The first drop after a rebuild sits at sizeX / 2, sizeY / 2, so
            // each size must be at least 32 for this stencil to stay in range.
            for (int y = centerY - xNear; y <= centerY + xNear; y++) {
                for (int x = centerX - xNear; x <= centerX + xNear; x++) {
                    currHeight[y][x] -= 0.05f * dropInfluence(xs[x], ys[y], xs[centerX], ys[centerY]);
                }
            }
            //Stop once the drop has pushed the surface below the threshold
            if (currHeight[centerY][centerX] < -reflectThreshold) {
                needsDrop = false;
            }
        }
    }
    private float dropInfluence(float x, float y, float centerX, float centerY) {
        // Gaussian in world units: 1 at the centre. With dropSharpness = 40, a node 0.1 away gets
        // exp(-0.4), about 0.67.
        return (float) Math.exp(-dropSharpness * ((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)));
    }
    private void applyWaveScroll() {
        // Pushing stops once the wave at column sizeX - 6 is already high enough.
        if (currHeight[1][sizeX - 6] > 0.1f) {
            rippleDirection = 0;
        }
        if (rippleDirection == 0){
        }else if(rippleDirection > 0){
            // A scroll adds a ridge 0.01 high along every row, centred on column sizeX - 6 or
            // column 6, so sizeX must be at least 10.
            for (int y = 0; y <= sizeY; y++) {
                for (int x = sizeX - 10; x <= sizeX; x++) {
                    currHeight[y][x] += (float) Math.exp(- cursorSharpness * (xs[x] - xs[sizeX - 6]) * (xs[x] - xs[sizeX - 6])) * 0.01f;
                }
            }
        } else {
            for (int y = 0; y <= sizeY; y++) {
                for (int x = 0; x <= 6; x++) {
                    currHeight[y][x] += (float) Math.exp(-cursorSharpness * (xs[x] - xs[6]) * (xs[x] - xs[6])) * 0.01f;
                }
            }
        }
        // Reset every frame, so each scroll event pushes for one frame only.
        rippleDirection = 0;
    }
    /**
     * Hook after each simulation step; currently does nothing.
     */
    private void afterStep() {
    }
    private float cursorInfluence(float x, float y, float cX, float cY){
        return (float)Math.exp(-cursorSharpness * ((x - cX)*(x - cX) + (y - cY)*(y - cY)));
    }
    private void applyCursor() {
        //Pressing the surface at the touched point
        if (canPick && pickPending) {
            // Event coordinates are shifted by the view offset before unprojecting.
            float[] pickCoords = unprojectCursor( lastEvent.getX() - viewOffsetX, lastEvent.getY() - viewOffsetY );
            // Intersects the ray from the eye through the unprojected point with the plane of
            // height 0 (world y = 0), using t = -eyeY / (pickY - eyeY). The result is undefined
            // when the ray is parallel to that plane. World x maps to xs and world z to ys, so
            // cursorY is compared with ys.
            cursorX = eyeX - (pickCoords[0] - eyeX) * eyeY/ (pickCoords[1] - eyeY);
            cursorY = eyeZ - (pickCoords[2] - eyeZ) * eyeY/ (pickCoords[1] - eyeY);
            for (int y = 0; y <= sizeY; y++) {
                for (int x = 0; x <= sizeX; x++) {
                    // Every node is rewritten from prevHeight, so curr - prev becomes exactly the
                    // dent and any motion since the previous frame is dropped. The dent is 0.3
                    // deep at the touched point.
                    currHeight[y][x] = prevHeight[y][x] - 0.3f * cursorInfluence(xs[x], ys[y], cursorX, cursorY) ;
                }
            }
            cursorMoved = true;
        }
    }
    private boolean hasValidArrays() {
        return sizeY > 0 && sizeX > 0 &&
                xs.length == sizeX + 1 && ys.length == sizeY + 1 &&
                xWeights.length == sizeX + 1 && yWeights.length == sizeY + 1 &&
                prevHeight.length == sizeY + 1 && prevHeight[0].length == sizeX + 1 &&
                currHeight.length == sizeY + 1 && currHeight[0].length == sizeX + 1 &&
                nextHeight.length == sizeY + 1 && nextHeight[0].length == sizeX + 1 &&
                normalX.length == sizeY + 1 && prevHeight[0].length == sizeX + 1 &&
                normalY.length == sizeY + 1 && currHeight[0].length == sizeX + 1 &&
                normalZ.length == sizeY + 1 && nextHeight[0].length == sizeX + 1 &&
                laplacian.length == sizeY + 1 && laplacian[0].length == sizeX + 1 &&
                normalData.length == (sizeY + 1) * (sizeX + 1) * 3 && laplacianData.length == (sizeY + 1) * (sizeX + 1);
    }

    public void releaseBuffers() {
        if (xVbo != null) {
            xVbo.release();
        }
        if (yVbo != null) {
            yVbo.release();
        }
        if (zVbo != null) {
            zVbo.release();
        }
        if (laplacianVbo != null) {
            laplacianVbo.release();
        }
        if (normalVbo != null) {
            normalVbo.release();
        }
        if (indexVbo != null) {
            indexVbo.release();
        }
    }

    public void draw(ShaderProgram shader){
        synchronized (this) {

            // A frame whose arrays disagree with sizeX and sizeY is skipped entirely, including
            // the height rotation.
            if (hasValidArrays()) {
                eyeX = camera.getEyePosition().x;
                eyeY = camera.getEyePosition().y;
                eyeZ = camera.getEyePosition().z;

                // Inputs edit currHeight before the step reads it. The heights drawn below come
                // from nextHeight, and the maps are rotated only afterwards.
                applyCursor();
                updateDrops();
                applyWaveScroll();
                stepSimulation();

                computeNormals();

                // clearing screen & buffers time
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                // Drawing either from VBOs or from client-side arrays
                if (useVbo) {
                    yVbo.upload(yBuffer);
                    laplacianVbo.upload(laplacianBuffer);
                    normalVbo.upload(normalBuffer);

                    shader.setAttribBuffer(xVbo, "a_x", 1);
                    shader.setAttribBuffer(yVbo, "a_y", 1);
                    shader.setAttribBuffer(zVbo, "a_z", 1);
                    shader.setAttribBuffer(laplacianVbo, "a_laplas", 1);
                    shader.setAttribBuffer(normalVbo, "a_normal", 3);

                    indexVbo.bind();

                    GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

                    indexVbo.unbind();
                } else {
                    shader.setAttribPointer(xBuffer, "a_x", 1);
                    shader.setAttribPointer(yBuffer, "a_y", 1);
                    shader.setAttribPointer(zBuffer, "a_z", 1);
                    shader.setAttribPointer(laplacianBuffer, "a_laplas", 1);
                    shader.setAttribPointer(normalBuffer, "a_normal", 3);

                    GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
                }

                // Rotating the height maps: prev <- curr <- next
                spareHeight = prevHeight;
                prevHeight = currHeight;
                currHeight = nextHeight;
                // the old prev array is reused and fully rewritten as next
                nextHeight = spareHeight;
                // Once the dent is applied, picking is re-armed and the interval restarts from
                // now.
                if (cursorMoved) {
                    lastPickTime = System.currentTimeMillis();
                    pickPending = false;
                    touchActive = false;
                    cursorMoved = false;
                }
                canPick = true;
            }
        }
    }

    public boolean isUsingVbo(){
        return useVbo;
    }

    public void onScroll(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset ){
        // When xOffset grows, the push comes from the left side; otherwise it comes from the right.
        rippleDirection = xOffset > lastPosition ? -1 : 1;
        lastPosition = xOffset;
    }

    public void onTouch(MotionEvent event, int offsetX, int offsetY){

        viewOffsetX = offsetX;
        viewOffsetY = offsetY;

        // A touch closer than pickIntervalMs to the last applied dent is ignored.
        if (System.currentTimeMillis() - lastPickTime >= pickIntervalMs) {
            if (!touchActive) {
                // canPick stays false until the current draw ends, so the dent is applied once, on
                // the following frame. touchActive blocks further events until draw clears it
                // after the dent.
                canPick = false;
                touchActive = true;
                lastEvent = event;
                pickPending = true;
            }
        }
    }

    public void setParameters(float xMin, float xMax, float xSpacing, float xRatio, float yMin, float yMax, float ySpacing, float yRatio){
        if (this.xMin != xMin ||
                this.xMax != xMax ||
                this.xSpacing != xSpacing ||
                this.xRatio != xRatio ||
                this.yMin != yMin ||
                this.yMax != yMax ||
                this.ySpacing != ySpacing ||
                this.yRatio != yRatio )
        {
            rebuild(xMin, xMax, xSpacing, xRatio, yMin, yMax,  ySpacing, yRatio);
            // The VBOs still hold the old grid, so they are made anew from the new arrays.
            setUseVbo(useVbo);
            // Rebuild zeroes all heights, so a drop is requested to restart motion.
            needsDrop = true;
        }
    }

    public void setUseVbo(boolean newUseVbo) {
        synchronized (this) {
            // GL objects are created and released here, so this must run on the thread that owns
            // the GL context.
            if (useVbo) {
                releaseBuffers();
            }
            if (newUseVbo) {
                createBuffers();
            }

            useVbo = newUseVbo;
        }
    }

    public float[] unprojectCursor(float cursorX, float cursorY) {
        // window y is counted from the bottom of the viewport
        int winY = camera.viewport[3] - (int) cursorY - 1;

        float z = 100.f;
        float[] pickCoord = new float[4];
        GLU.gluUnProject(cursorX, winY, z, camera.modelViewMatrix, 0, camera.projectionMatrix, 0, camera.viewport, 0, pickCoord, 0);

        // gluUnProject yields a homogeneous point; dividing by w gives world coordinates.
        pickCoord[0] = pickCoord[0] / pickCoord[3];
        pickCoord[1] = pickCoord[1] / pickCoord[3];
        pickCoord[2] = pickCoord[2] / pickCoord[3];
        return pickCoord;
    }

}
