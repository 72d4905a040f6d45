package unnamed;

import com.lannolor.deathrace.RaceGame;

/**
 * Orders products by id. RaceGame makes one when the portal hands over its products and moves a
 * product ahead of every one that compares below it, so the largest id comes first.
 */
public final class ProductComparator {

    public ProductComparator(RaceGame game) {
    }

    /**
     * Below zero when the id of a is smaller than that of b, zero when equal, above zero otherwise.
     */
    public final int compare(Product a, Product b) {
        // Ids 3 and 7 give -4, so 3 sorts below 7.
        return a.getId() - b.getId();
    }
}
