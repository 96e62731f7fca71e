package app.functions;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;

/**
 * Composes an {@link IOFunction} with a {@link Consumer} that receives its result.
 *
 */

public final class IOFunctionThenConsumer<T> implements IOConsumer<T> {

    /** Holds the Function as a field */
    public final IOFunction function;
    public final Consumer consumer;

    /**
     * Constructs an instance with the given function and consumer.
     *
     * @param function A {@link IOFunction}.
     */
    public IOFunctionThenConsumer(final IOFunction function, final Consumer consumer) {
        this.function = function;
        this.consumer = consumer;
    }

    /**
     * Accepts the given value to perform this operation on.
     */
    @Override
    public final void accept(final T t) throws IOException {
        // The consumer gets the function's result. If the function throws, the consumer is not
        // called.
        IOFunctions.acceptThenConsumer(function, consumer, t);
    }

    /**
     * On accept, the order is function, then consumer, then after.
     */
    @Override
    public IOConsumer<T> andThen(IOConsumer<? super T> after) {
        return Consumers.chainConsumers(this, after);
    }

}
