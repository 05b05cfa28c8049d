package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.jvm.internal.impl.descriptors.ParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ReceiverParameterDescriptor;

public final class ValueProvider extends Lambda<ParameterDescriptor> implements Function0<ParameterDescriptor> {

    /* Selects which branch of invoke() is taken; only 0 and 1 are valid. */
    public final int id;

    public final Object target;

    public ValueProvider(final int id, final Object target) {
        super(0);
        this.id = id;
        this.target = target;
    }

    @Override
    public final ParameterDescriptor invoke() {
        // Both valid ids cast target to ReceiverParameterDescriptor, so a target of another type
        // throws ClassCastException.
        switch(this.id) {
            default:
                // throw null raises NullPointerException for any other id.
                throw null;
            case 1:
                return (ReceiverParameterDescriptor)this.target;
            case 0:
                return (ReceiverParameterDescriptor)this.target;
        }
    }
}
