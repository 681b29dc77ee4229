package coldfusion.filter;

/**
 * A link of the chain that a request runs through: each filter does its part and hands the
 * request to the next one.
 */
public abstract class FusionFilter {
    protected final FusionFilter next;

    protected FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public abstract void invoke(FusionContext context) throws Throwable;
}
