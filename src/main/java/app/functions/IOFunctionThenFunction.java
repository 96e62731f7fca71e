package app.functions;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

/**
 * Composes an {@link IOFunction} with a {@link Function} applied to its result.
 *
 */

public final class IOFunctionThenFunction<T, R> implements IOFunction<T, R> {

    /** Holds the Function as a field */
    public final IOFunction<T, R> function;
    /**
     * nextFunction maps R to R, so the composed function keeps the first function's result type.
     */
    public final Function<? super R, ? extends R> nextFunction;

    /**
     * Constructs an instance with the given functions.
     *
     * @param function A {@link IOFunction} used to produced the input for the next function.
     * @param nextFunction The {@link Function} that contains the second part of the method chain.
     */
    public IOFunctionThenFunction(final IOFunction<T, R> function, final Function<? super R, ? extends R> nextFunction) {
        this.function = function;
        this.nextFunction = nextFunction;
    }

    /**
     * Every andThen and compose here wraps this object in a new composition and leaves it
     * unchanged.
     */
    @Override
    public IOConsumer andThen(Consumer consumer) {
        return IOFunctions.thenConsumer(this, consumer);
    }

    @Override
    public IOConsumer andThen(IOConsumer consumer) {
        return IOFunctions.thenIOConsumer(this, consumer);
    }

    @Override
    public IOFunction andThen(Function function) {
        return IOFunctions.thenFunction(this, function);
    }

    @Override
    public IOFunction andThen(IOFunction function) {
        return IOFunctions.thenIOFunction(this, function);
    }

    @Override
    public final R apply(T t) throws IOException {
        // function runs first. Its IOException stops the chain before nextFunction runs.
        return IOFunctions.applyThenFunction(function, nextFunction, t);
    }

    @Override
    public IOFunction compose(Function function) {
        return IOFunctions.afterFunction(this, function);
    }

    @Override
    public IOFunction compose(IOFunction function) {
        return IOFunctions.afterIOFunction(this, function);
    }

    /**
     * The returned supplier feeds the supplied value to this function each time it is asked.
     */
    @Override
    public IOSupplier compose(Supplier supplier) {
        return IOFunctions.supplierThenApply(this, supplier);
    }

    @Override
    public IOSupplier compose(IOSupplier supplier) {
        return IOFunctions.ioSupplierThenApply(this, supplier);
    }

}
