package unnamed;

import d.a.a.a.v0.b.h0;
import d.a.a.a.v0.b.n0;
import d.u.c.k;

public final class ValueProvider extends k implements d.u.b.a<h0> {

    /* Selects which branch of a() is taken; only 0 and 1 are valid. */
    public final int id;

    public final Object target;

    public ValueProvider(final int id, final Object target) {
        this.id = id;
        this.target = target;
        super(0);
    }

    @Override
    public final Object a() {
        // Both valid ids cast target to n0, so a target of another type throws ClassCastException.
        switch(this.id) {
            default:
                // throw null raises NullPointerException for any other id.
                throw null;
            case 1:
                return (n0)this.target;
            case 0:
                return (n0)this.target;
        }
    }
}
