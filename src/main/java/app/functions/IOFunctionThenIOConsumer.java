package app.functions;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;

/**
 * Composes an {@link IOFunction} with an {@link IOConsumer} that receives its result.
 *
 */

public final class IOFunctionThenIOConsumer<T> implements IOConsumer<T> {

    /** Holds the Function as a field */
    public final IOFunction function;
    public final IOConsumer consumer;

    /**
     * Constructs an instance with the given function and consumer.
     *
     * @param function A {@link IOFunction}.
     */
    public IOFunctionThenIOConsumer(final IOFunction function, final IOConsumer consumer) {
        this.function = function;
        this.consumer = consumer;
    }

    /**
     * Accepts the given value to perform this operation on.
     */
    @Override
    public final void accept(final T t) throws IOException {
        // The consumer receives the function's result, not t. An IOException from the function
        // skips the consumer.
        IOFunctions.acceptThen(function, consumer, t);
    }

    @Override
    public IOConsumer<T> andThen(IOConsumer<? super T> consumerInner) {
        // On accept, the order is function, then consumer, then consumerInner.
        return Consumers.chainConsumers(this, consumerInner);
    }

}
