/*
 * Models a straight wall that is both a collision body and a scene element. Each constructor sets
 * the endpoints and four corner points, then derives the segment vector, angle and bounding box
 * from the endpoints. handleHit queues an opponent and moves it to the hit point. update advances
 * each queued opponent and resets and drops it once it is finished. Drawing works per frame:
 * markVisible arms it, paintSprite fills the corner quad when a colour was given, and paint draws
 * the queued opponents and disarms it.
 */
package unnamed;

import com.lannolor.deathrace.Opponent;
import com.lannolor.deathrace.RaceScene;
import javax.microedition.lcdui.Graphics;

public final class Wall implements RaceScene, Obstacle2 {
    private int kind;
    private int height;
    private final Point[] endpoints;
    private final Point[] corners;
    private final Point[] bounds;
    private Vector2 segment;
    private int angle;
    private int colour;
    private boolean filled;
    private ObjectVector entities;
    private boolean visible;

    /**
     * Builds a wall whose corners are start, end, end, start, which is a zero-width quad. Colour
     * -1 keeps it unfilled, and kind 0 gives height 0.
     */
    public Wall(Point start, Point end,int layer,int type) {
        endpoints = new Point[2];
        this.endpoints[0] = start;
        this.endpoints[1] = end;
        corners = new Point[4];
        corners[0] = start;
        corners[1] = end;
        corners[2] = end;
        corners[3] = start;

        this.kind = 0;
        this.colour = -1;
        // Segment, angle and bounds all come from the endpoints, so the endpoints must be set
        // before these lines run.
        this.segment = new Vector2(endpoints[0], endpoints[1]);
        this.angle = segment.angle();
        this.bounds = computeBounds();
        this.initHeight(this.kind);
        this.filled = false;
        this.entities = new ObjectVector();
    }

    /**
     * The collision segment runs from q1 to q2, while the painted quad is built around p1 and p2.
     * The kind comes from layer.
     */
    public Wall(Point p1,Point p2, Point q1, Point q2,int layer,int size,int col)
    {
        endpoints = new Point[2];
        this.endpoints[0] = q1;
        this.endpoints[1] = q2;
        corners = new Point[4];
        // Points less than 10 apart in x count as near-vertical, so the quad spans x-1 to x+2 and
        // is raised by 3. Otherwise the quad spans 7 above and below each y. For example,
        // p1=(100,40) and p2=(104,90) give corners (99,37), (102,37), (106,87) and (103,87).
        if ((Geometry.absInt(p1.getX() - p2.getX()) < 10)) {
            corners[0]= new Point(p1.getX() - 1, p1.getY() - 3,1);
            corners[1]= new Point(p1.getX() + 1 + 1, p1.getY() - 3,1);
            corners[2]= new Point(p2.getX() + 1 + 1, p2.getY() - 3,1);
            corners[3]= new Point(p2.getX() - 1, p2.getY() - 3,1);
        }
        else
        {
            corners[0]= new Point(p1.getX(), p1.getY() - 7,1);
            corners[1]= new Point(p1.getX(), p1.getY() + 7,1);
            corners[2]= new Point(p2.getX(), p2.getY() + 7,1);
            corners[3]= new Point(p2.getX(), p2.getY() - 7,1);
        }
        this.kind = layer;
        this.colour = col;
        this.segment = new Vector2(this.endpoints[0], endpoints[1]);
        this.angle = segment.angle();
        this.bounds = computeBounds();
        this.initHeight(this.kind);
        // Only a colour other than -1 makes paintSprite fill the quad.
        this.filled = (this.colour != -1);
        this.entities = new ObjectVector();
    }

    public int getType() {
        return 3;
    }

    public int getPriority() {
        return 5;
    }

    public int getLayer3() {
        return 0;
    }

    public boolean isReady() {
        return true;
    }
    /**
     * Sets the height that belongs to the given kind of wall.
     * @param kind
     */
    private void initHeight(int kind) {
        // Kinds other than 0 and 1 leave height unchanged, which for a new wall is the int default
        // 0.
        switch (kind){
            case 0:
                this.height = 0;   
                break;
            case 1:
                this.height = 50;

        }
    }

    public Point[] getEndpoints() {
        return endpoints;

    }

    /**
     * Computes the axis-aligned bounding box of the endpoints.
     * @return the minimum and the maximum corner
     */
    private Point[] computeBounds() {
        Point[] vertices = new Point[] { this.endpoints[0], this.endpoints[1]};
        // Both corners start from the first endpoint, so the loop only widens them. For example,
        // (5,9) and (2,12) yield min (2,9) and max (5,12).
        Point min = new Point(vertices[0]);
        Point max = new Point(vertices[0]);
        for (int i = 0; i < vertices.length; i++) {
            Point p = vertices[i];
            if (p.x < min.x) {
                min.x = p.x;
            } else if (p.x > max.x) {
                max.x = p.x;
            }
            if (p.y < min.y) {
                min.y = p.y;
            } else if (p.y > max.y) {
                max.y = p.y;
            }
        }
        return new Point[] {min, max};
    }

    public Point[] getBounds() {
        return bounds;
    }

    public Vector2 getSegment() {
        return segment;
    }

    /**
     * The segment's angle in degrees: LayerStack and TrackLoader sort walls by its quadrant.
     */
    public int getAngle() {
        return angle;
    }

    public void setColour(int colour) {}


    public void onAttach(int obs) {}

    public void onDetach(int obs) {}

    public void setPosition(Point hit) {}

    public Vector2 getVector() {
        return new Vector2();
    }

    /**
     * @return the reference point
     */
    public Point getCenter() {
        return this.endpoints[0];
    }

    public int getKind() {
        return 0;
    }

    public int getOffset() {
        return 0;
    }

    public int getMass() {
        return 99999;
    }

    public int getHeight() {
        return height;
    }

    public int getCount() {
        return 10;
    }

    public boolean handleKey(int index, boolean location) {
        return false;
    }

    public void attach(RaceScene listener) {

    }

    public void handleHit(Opponent m, Point hit) {
        this.entities.addElement(m);
        m.setPosition(hit);
    }

    public boolean isActive() {
       return false;
    }

    public ObjectVector collide(SpatialGrid pool) {
        // Passes the endpoint coordinates in their stored order, not the sorted min/max bounds.
        ObjectVector query = pool.queryRect(this.endpoints[0].getX(), this.endpoints[0].getY(), this.endpoints[1].getX(), this.endpoints[1].getY(),false);
        return query;
    }

    public void update() {
        for (int i = 0 ; i < entities.elementCount; i++) {
            Opponent mobile = (Opponent) entities.elementAt(i);
            mobile.update();
            if (mobile.isFinished()) {
                mobile.reset();
                // The loop re-reads elementCount and steps i back after a removal, so slot i is
                // checked again on the next pass.
                entities.removeElement(mobile);
                i--;
            }
        }
    }

    public void markVisible() {
        visible = true;
    }

    public void paintOverlay(Graphics g) {
    }

    public void paintSprite(Graphics g) {
        // Painting happens only after markVisible, and paint clears the flag, so markVisible must be
        // called again each frame.
        if (visible){
            if (filled) {
                int x0 = corners[0].getX();
                int y0 = corners[0].getY();
                int x2 = corners[2].getX();
                int y2 = corners[2].getY();
                g.setColor(colour);
                // The quad is split along the diagonal from corner 0 to corner 2 into triangles
                // 0-3-2 and 0-2-1.
                g.fillTriangle(x0, y0, corners[3].getX(),corners[3].getY(), x2, y2);
                g.fillTriangle(x0, y0, x2, y2,corners[1].getX(), corners[1].getY());
            }
        }
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // Resetting here means paintSprite must run before paint in the same frame, or the
        // fill is lost.
        visible = false;
        // size is read once, so the list must not change while the opponents paint.
        for (int i = 0 , size = entities.elementCount; i < size ; i++) {
            Opponent mobile = (Opponent) entities.elementAt(i);
            mobile.paint(g);
        }


    }
}
