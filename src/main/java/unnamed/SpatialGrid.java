/*
 * Divides a width-by-height area into square cells of 200 units, each holding an ObjectPools, and
 * returns the cells that a rectangle or a line touches. Queries reuse one result vector and one
 * coordinate pair, so each call overwrites what the previous call returned. clear empties every
 * cell and leaves the grid with no cell array.
 */
package unnamed;

public final class SpatialGrid {

    private int width;
    private int height;
    private int cellSize;
    private int cols;
    private int rows;
    private ObjectPools[][] cells;
    private final ObjectVector result;
    private final int[] cellIndex;

    public SpatialGrid(int width, int height, int extra) {
        result = new ObjectVector();
        this.width = width;
        this.height = height;
        cellSize = 200;
        // The added 1 covers a remainder and the far edge: width 450 gives 3 columns, and width
        // 400 also gives 3, so x 400 falls in column 2.
        cols = width / 200 + 1;
        rows = height / 200 + 1;
        cellIndex = new int[2];
        cellIndex[0] = 0;
        cellIndex[1] = 0;
        allocateCells();
    }

    private void allocateCells() {
        // Cells are indexed [column][row].
        cells = new ObjectPools[cols][rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                cells[x][y] = new ObjectPools();
            }
        }
    }

    public void clear() {
        result.removeAllElements();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                cells[x][y].clear();
                cells[x][y] = null;
            }
        }
        cells = null;
    }

    private int[] cellCoords(int x, int y) {
        int cellX = x / cellSize;
        int cellY = y / cellSize;
        // Out-of-range coordinates clamp to a border cell. With 3 columns, x -50 gives column 0
        // (Java division truncates -50/200 to 0) and x 900 gives column 2.
        cellX = Math.max(0, Math.min(cols - 1, cellX));
        cellY = Math.max(0, Math.min(rows - 1, cellY));
        cellIndex[0] = cellX;
        cellIndex[1] = cellY;
        // This returns the shared cellIndex array, so its values must be read before the next
        // cellCoords call.
        return cellIndex;
    }

    private ObjectPools cellAt(int col, int row) {
        return cells[col][row];
    }

    public ObjectPools getCell(int x, int y) {
        int[] coords = cellCoords(x, y);
        return cellAt(coords[0], coords[1]);
    }

    public ObjectVector queryRect(int x1, int y1, int x2, int y2, boolean snap) {
        result.removeAllElements();
        if (snap) {
            int[] start = cellCoords(x1, y1);
            // Both values go into locals here because the second cellCoords call overwrites the
            // same array.
            int startCol = start[0];
            int startRow = start[1];
            int[] end = cellCoords(x2, y2);
            int endCol = end[0];
            int endRow = end[1];
            // Rows and columns run from start to end inclusive; if the end lies left of or above
            // the start, that loop adds nothing.
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    ObjectPools cell = cellAt(col, row);
                    result.addElement(cell);
                }
            }
            return result;
        }
        // only the end point is clamped to the grid area
        int clampX2 = Math.min(Math.max(x2, 0), width);
        int clampY2 = Math.min(Math.max(y2, 0), height);
        // Each element of the traced list is read as an int array holding a column and a row.
        ObjectVector cells = Geometry.traceLine(x1, y1, clampX2, clampY2, cellSize);
        int count = cells.elementCount;
        for (int i = 0; i < count; i++) {
            int[] coord = (int[]) cells.elementAt(i);
            ObjectPools cell = cellAt(coord[0], coord[1]);
            result.addElement(cell);
        }
        return result;
    }
}
