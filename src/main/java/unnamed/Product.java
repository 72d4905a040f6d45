package unnamed;

/**
 * A product the billing service sells: its id and the code a purchase names it by.
 */
public final class Product {
    private final int id;
    private final String code;

    /**
     * Both values are fixed here. ProductComparator orders products by id.
     */
    public Product(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public final int getId() {
        return id;
    }

    public final String getCode() {
        return code;
    }
}
